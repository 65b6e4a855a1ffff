/* Stand-in for the host game (Minecraft): class_342, a single-line text field widget (text, caret, selection). Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

public class class_342 extends class_339 {
	private final class_327 textRenderer;
	private final List<BiFunction<String, Integer, class_5481>> formatters = new ArrayList<>();
	private String text = "";
	private int maxLength = 32;
	private int selectionStart;
	private int selectionEnd;
	private int editableColor = 0xFFE0E0E0;
	private Consumer<String> changedListener;

	public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
		super(x, y, width, height, text);
		this.textRenderer = textRenderer;
	}

	public String method_1882() {
		return this.text;
	}

	public void method_1852(String text) {
		this.text = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
		this.method_1883(this.text.length(), false);
		this.onChanged(text);
	}

	/** Sets the listener told of every text change (the chat screen's is method_23945). */
	public void method_1863(Consumer<String> changedListener) {
		this.changedListener = changedListener;
	}

	private void onChanged(String newText) {
		if (this.changedListener != null) {
			this.changedListener.accept(newText);
		}
	}

	/** Replaces the selection (or inserts at the caret) with the text, within the length limit. */
	public void method_1867(String text) {
		int start = Math.min(this.selectionStart, this.selectionEnd);
		int end = Math.max(this.selectionStart, this.selectionEnd);
		int room = this.maxLength - this.text.length() + (end - start);
		if (room <= 0) {
			return;
		}
		String inserted = text.length() > room ? text.substring(0, room) : text;
		this.text = new StringBuilder(this.text).replace(start, end, inserted).toString();
		this.method_1883(start + inserted.length(), false);
		this.onChanged(this.text);
	}

	public int method_1881() {
		return this.selectionStart;
	}

	public void method_1883(int cursor, boolean shiftKeyPressed) {
		this.selectionStart = Math.max(0, Math.min(this.text.length(), cursor));
		if (!shiftKeyPressed) {
			this.selectionEnd = this.selectionStart;
		}
	}

	public void method_1880(int maxLength) {
		this.maxLength = maxLength;
		if (this.text.length() > maxLength) {
			this.text = this.text.substring(0, maxLength);
			this.method_1883(Math.min(this.selectionStart, maxLength), false);
		}
	}

	public void method_1868(int color) {
		this.editableColor = color;
	}

	/** Adds a formatter that turns the visible text (and its start index) into styled text for drawing. */
	public void method_73210(BiFunction<String, Integer, class_5481> formatter) {
		this.formatters.add(formatter);
	}

	@Override
	public boolean method_25400(class_11905 input) {
		if (!this.method_25370() || !this.field_22763) {
			return false;
		}
		int codePoint = input.comp_4793();
		if (codePoint < 32 || codePoint == 127 || codePoint == 167) {
			return false;
		}
		this.method_1867(input.method_74226());
		return true;
	}

	@Override
	public boolean method_25404(class_11908 input) {
		if (!this.method_25370() || !this.field_22763) {
			return false;
		}
		// Only backspace, delete, left, right, home and end are handled, and none of them extend a
		// selection; the game's field also handles shift-selection, control word jumps, and
		// select-all, copy, cut and paste, which here fall to the default and return false.
		switch (input.comp_4795()) {
			case 259 -> {
				if (this.selectionStart == this.selectionEnd && this.selectionStart > 0) {
					this.selectionEnd = this.selectionStart - 1;
				}
				this.method_1867("");
				return true;
			}
			case 261 -> {
				if (this.selectionStart == this.selectionEnd && this.selectionStart < this.text.length()) {
					this.selectionEnd = this.selectionStart + 1;
				}
				this.method_1867("");
				return true;
			}
			case 262 -> {
				this.method_1883(this.selectionStart + 1, false);
				return true;
			}
			case 263 -> {
				this.method_1883(this.selectionStart - 1, false);
				return true;
			}
			case 268 -> {
				this.method_1883(0, false);
				return true;
			}
			case 269 -> {
				this.method_1883(this.text.length(), false);
				return true;
			}
			default -> {
				return false;
			}
		}
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		if (!this.field_22764 || !this.method_25405(click.comp_4798(), click.comp_4799())) {
			return false;
		}
		this.method_25365(true);
		// The caret is placed by measuring from the start of the text; the game's field also adds
		// its horizontal scroll offset, which this stub does not track.
		int relative = (int) Math.floor(click.comp_4798()) - this.method_46426() - 4;
		String visible = this.textRenderer == null ? this.text : this.textRenderer.method_27523(this.text, Math.max(0, relative));
		this.method_1883(visible.length(), false);
		return true;
	}
}
