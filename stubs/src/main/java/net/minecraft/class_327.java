/* Stand-in for the host game (Minecraft): class_327, the text renderer (measures, trims and wraps text; draws nothing). Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;

public class class_327 {
	public final int field_2000 = 9;
	private final class_327.class_5225 handler = new class_327.class_5225();

	/** Plain stand-in renderer with fixed glyph advances (6 px, 4 px for a space). */
	public class_327() {
	}

	private static float advance(int codePoint, class_2583 style) {
		return codePoint == ' ' ? 4.0F : 6.0F;
	}

	private static int width(String text) {
		float total = 0.0F;
		for (int i = 0; i < text.length(); ) {
			int codePoint = text.codePointAt(i);
			total += advance(codePoint, null);
			i += Character.charCount(codePoint);
		}
		return (int) Math.ceil(total);
	}

	public int method_1727(String text) {
		return text == null ? 0 : width(text);
	}

	public int method_27525(class_5348 text) {
		return width(text.getString());
	}

	public int method_30880(class_5481 text) {
		float[] total = {0.0F};
		text.accept((index, style, codePoint) -> {
			total[0] += advance(codePoint, style);
			return true;
		});
		return (int) Math.ceil(total[0]);
	}

	/** Longest prefix of the text that fits in the width. */
	public String method_27523(String text, int maxWidth) {
		int end = fittingLength(text, maxWidth);
		return text.substring(0, end);
	}

	public class_5348 method_1714(class_5348 text, int width) {
		String string = text.getString();
		return class_5348.method_29430(string.substring(0, fittingLength(string, width)));
	}

	/** Wraps the text into lines no wider than the width, breaking at spaces where possible. */
	public List<class_5481> method_1728(class_5348 text, int width) {
		class_2583 style = text instanceof class_2561 component ? component.method_10866() : class_2583.field_24360;
		List<class_5481> lines = new ArrayList<>();
		for (String paragraph : text.getString().split("\n", -1)) {
			String rest = paragraph;
			do {
				int end = fittingLength(rest, width);
				if (end < rest.length()) {
					int space = rest.lastIndexOf(' ', end);
					if (space > 0) end = space;
					if (end == 0) end = Math.min(rest.length(), Character.charCount(rest.codePointAt(0)));
				}
				lines.add(class_5481.method_30747(rest.substring(0, end), style));
				rest = rest.substring(end);
				if (rest.startsWith(" ")) rest = rest.substring(1);
			} while (!rest.isEmpty());
		}
		return lines;
	}

	private static int fittingLength(String text, int maxWidth) {
		float total = 0.0F;
		int i = 0;
		while (i < text.length()) {
			int codePoint = text.codePointAt(i);
			total += advance(codePoint, null);
			if (total > maxWidth) break;
			i += Character.charCount(codePoint);
		}
		return i;
	}

	public class_327.class_5225 method_27527() {
		return this.handler;
	}

	/** Draws text into the vertex consumers; the stand-in draws nothing. */
	public void method_27522(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
			class_4597 vertexConsumers, class_327.class_6415 layerType, int backgroundColor, int light) {
	}

	public static enum class_6415 {
		field_33993,
		field_33994,
		field_33995;
	}

	/**
	 * Stands in for the game's top-level class_5225 (the text measuring helper), which the mod only
	 * reaches through method_27527.
	 */
	public static class class_5225 {
		public float method_30875(class_5481 text) {
			float[] total = {0.0F};
			text.accept((index, style, codePoint) -> {
				total[0] += advance(codePoint, style);
				return true;
			});
			return total[0];
		}
	}
}
