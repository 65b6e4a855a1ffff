/* Stand-in for the host game (Minecraft): class_124, the chat formatting codes (colors and styles). Only members the mod uses. */
package net.minecraft;

import java.util.regex.Pattern;

public enum class_124 {
	field_1060('a', 5635925),
	field_1075('b', 5636095),
	field_1061('c', 16733525),
	field_1076('d', 16733695),
	field_1068('f', 16777215),
	field_1080('7', 11184810),
	field_1055('m', true),
	field_1073('n', true);

	private static final Pattern FORMATTING_CODE_PATTERN = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");

	private final char code;
	private final boolean modifier;
	private final Integer colorValue;

	class_124(char code, int color) {
		this.code = code;
		this.modifier = false;
		this.colorValue = color;
	}

	class_124(char code, boolean modifier) {
		this.code = code;
		this.modifier = modifier;
		this.colorValue = null;
	}

	/** Strips all formatting codes from the string; null stays null. */
	public static String method_539(String string) {
		return string == null ? null : FORMATTING_CODE_PATTERN.matcher(string).replaceAll("");
	}

	/** Color value, or null for modifiers (used by the style/text stand-ins). */
	public Integer method_532() {
		return this.colorValue;
	}

	/** True for the style modifiers (bold, underline, ...). */
	public boolean method_542() {
		return this.modifier;
	}

	/** True for the colors. */
	public boolean method_543() {
		return !this.modifier;
	}

	@Override
	public String toString() {
		return "\u00a7" + this.code;
	}
}
