/* Stand-in for the host game (Minecraft): class_7529, the multi-line text edit box widget and its builder. Only members the mod uses. */
package net.minecraft;

import java.util.function.Consumer;

/**
 * Imitates the game's multi-line edit box: a builder sets position and style, text is capped at a
 * length limit and every change goes to one listener.
 */
public class class_7529 extends class_339 {
	private final class_327 textRenderer;
	private final int textColor;
	private final boolean textShadow;
	private final boolean hasBackground;
	private final boolean hasOverlay;
	private String text = "";
	private int maxLength = Integer.MAX_VALUE;
	private Consumer<String> changeListener = text -> {
	};
	private double scrollY;

	class_7529(class_327 textRenderer, int x, int y, int width, int height, class_2561 message, int textColor,
			boolean textShadow, boolean hasBackground, boolean hasOverlay) {
		super(x, y, width, height, message);
		this.textRenderer = textRenderer;
		this.textColor = textColor;
		this.textShadow = textShadow;
		this.hasBackground = hasBackground;
		this.hasOverlay = hasOverlay;
	}

	public static class_11380 method_71507() {
		return new class_11380();
	}

	public void method_44402(int maxLength) {
		if (maxLength < 0) {
			throw new IllegalArgumentException("Character limit cannot be negative");
		}
		this.maxLength = maxLength;
		if (this.text.length() > maxLength) {
			this.method_44400(this.text.substring(0, maxLength));
		}
	}

	public void method_44401(Consumer<String> changeListener) {
		this.changeListener = changeListener;
	}

	public void method_44400(String text) {
		String clipped = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
		this.text = clipped;
		this.changeListener.accept(clipped);
	}

	public String method_44405() {
		return this.text;
	}

	/**
	 * Unlike the game's widget, which edits at a movable cursor and handles selection, arrow and
	 * clipboard keys, this stub always appends typed text at the end, deletes only the last code
	 * point on Backspace (GLFW 259) and adds a newline on Enter (257 or keypad 335).
	 */
	public boolean method_25400(class_11905 input) {
		if (!this.method_25370()) {
			return false;
		}
		String typed = input.method_74226();
		int room = this.maxLength - this.text.length();
		if (room <= 0) {
			return true;
		}
		this.method_44400(this.text + (typed.length() > room ? typed.substring(0, room) : typed));
		return true;
	}

	public boolean method_25404(class_11908 input) {
		if (!this.method_25370()) {
			return false;
		}
		if (input.comp_4795() == 259) {
			if (!this.text.isEmpty()) {
				int end = this.text.offsetByCodePoints(this.text.length(), -1);
				this.method_44400(this.text.substring(0, end));
			}
			return true;
		}
		if (input.comp_4795() == 257 || input.comp_4795() == 335) {
			if (this.text.length() < this.maxLength) {
				this.method_44400(this.text + "\n");
			}
			return true;
		}
		return false;
	}

	public boolean method_25402(class_11909 click, boolean doubled) {
		return this.method_25405(click.comp_4798(), click.comp_4799());
	}

	public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
		return this.method_25370();
	}

	public boolean method_25406(class_11909 click) {
		return false;
	}

	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		this.scrollY = Math.max(0.0, this.scrollY - verticalAmount * 9.0 / 2.0);
		return true;
	}

	public static class class_11380 {
		private int x;
		private int y;
		private int textColor = -2039584;
		private boolean textShadow = true;
		private boolean hasBackground = true;
		private boolean hasOverlay = true;

		public class_11380 method_71508(int x) {
			this.x = x;
			return this;
		}

		public class_11380 method_71512(int y) {
			this.y = y;
			return this;
		}

		public class_11380 method_71514(int textColor) {
			this.textColor = textColor;
			return this;
		}

		public class_11380 method_71511(boolean textShadow) {
			this.textShadow = textShadow;
			return this;
		}

		public class_11380 method_71513(boolean hasBackground) {
			this.hasBackground = hasBackground;
			return this;
		}

		public class_11380 method_71515(boolean hasOverlay) {
			this.hasOverlay = hasOverlay;
			return this;
		}

		public class_7529 method_71509(class_327 textRenderer, int width, int height, class_2561 message) {
			return new class_7529(textRenderer, this.x, this.y, width, height, message, this.textColor,
					this.textShadow, this.hasBackground, this.hasOverlay);
		}
	}
}
