/* Stand-in for the host game (Minecraft): class_2583, the style of a text component. Only members the mod uses. */
package net.minecraft;

import java.util.Objects;

public final class class_2583 {
	/** The style with nothing set. */
	public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null);
	private static final class_11719 DEFAULT_FONT = new class_11719.class_11721(class_2960.method_60656("default"));

	private final Integer color;
	private final Boolean bold;
	private final Boolean italic;
	private final Boolean underlined;
	private final Boolean strikethrough;
	private final class_2558 clickEvent;
	private final class_11719 font;

	private class_2583(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
			class_2558 clickEvent, class_11719 font) {
		this.color = color;
		this.bold = bold;
		this.italic = italic;
		this.underlined = underlined;
		this.strikethrough = strikethrough;
		this.clickEvent = clickEvent;
		this.font = font;
	}

	/** Where the glyphs come from; the default font when none is set. */
	public class_11719 method_27708() {
		return this.font != null ? this.font : DEFAULT_FONT;
	}

	/** Copy with an RGB colour. */
	public class_2583 method_36139(int rgb) {
		return new class_2583(rgb & 0xFFFFFF, this.bold, this.italic, this.underlined, this.strikethrough, this.clickEvent, this.font);
	}

	/** Copy with the colour of a formatting code; codes without a colour leave the colour unchanged. */
	public class_2583 method_10977(class_124 color) {
		return color != null && color.method_532() != null ? this.method_36139(color.method_532()) : this;
	}

	/** Copy with a formatting code applied: a colour replaces the colour, a modifier switches on. */
	public class_2583 method_27706(class_124 formatting) {
		if (formatting == null) {
			return this;
		}
		if (formatting.method_543()) {
			return this.method_10977(formatting);
		}
		if (formatting == class_124.field_1055) {
			return this.method_36140(true);
		}
		if (formatting == class_124.field_1073) {
			return this.method_30938(true);
		}
		return this;
	}

	/** Copy with bold set (null unsets). */
	public class_2583 method_10982(Boolean bold) {
		return new class_2583(this.color, bold, this.italic, this.underlined, this.strikethrough, this.clickEvent, this.font);
	}

	/** Copy with italic set (null unsets). */
	public class_2583 method_10978(Boolean italic) {
		return new class_2583(this.color, this.bold, italic, this.underlined, this.strikethrough, this.clickEvent, this.font);
	}

	/** Copy with underline set (null unsets). */
	public class_2583 method_30938(Boolean underline) {
		return new class_2583(this.color, this.bold, this.italic, underline, this.strikethrough, this.clickEvent, this.font);
	}

	/** Copy with strikethrough set (null unsets). */
	public class_2583 method_36140(Boolean strikethrough) {
		return new class_2583(this.color, this.bold, this.italic, this.underlined, strikethrough, this.clickEvent, this.font);
	}

	/** Copy with a click action. */
	public class_2583 method_10958(class_2558 clickEvent) {
		return new class_2583(this.color, this.bold, this.italic, this.underlined, this.strikethrough, clickEvent, this.font);
	}

	/** Copy with a glyph source. */
	public class_2583 method_27704(class_11719 font) {
		return new class_2583(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.clickEvent, font);
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof class_2583 style
				&& Objects.equals(this.color, style.color)
				&& Objects.equals(this.bold, style.bold)
				&& Objects.equals(this.italic, style.italic)
				&& Objects.equals(this.underlined, style.underlined)
				&& Objects.equals(this.strikethrough, style.strikethrough)
				&& Objects.equals(this.clickEvent, style.clickEvent)
				&& Objects.equals(this.font, style.font);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.clickEvent, this.font);
	}

	@Override
	public String toString() {
		return "Style{color=" + (this.color == null ? null : String.format("#%06X", this.color))
				+ ", bold=" + this.bold + ", italic=" + this.italic + ", underlined=" + this.underlined
				+ ", strikethrough=" + this.strikethrough + ", clickEvent=" + this.clickEvent + ", font=" + this.font + "}";
	}
}
