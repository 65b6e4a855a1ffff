/* Stand-in for the host game (Minecraft): class_5481, ordered (already laid out) text visited code point by code point. Only members the mod uses. */
package net.minecraft;

import java.util.List;

@FunctionalInterface
public interface class_5481 {
	class_5481 field_26385 = visitor -> true;

	boolean accept(class_5224 visitor);

	static class_5481 method_30741(int codePoint, class_2583 style) {
		return visitor -> visitor.accept(0, style, codePoint);
	}

	static class_5481 method_30747(String string, class_2583 style) {
		if (string.isEmpty()) {
			return field_26385;
		}
		return visitor -> {
			int length = string.length();
			for (int index = 0; index < length; ) {
				int codePoint = string.codePointAt(index);
				if (!visitor.accept(index, style, codePoint)) {
					return false;
				}
				index += Character.charCount(codePoint);
			}
			return true;
		};
	}

	static class_5481 method_30749(List<class_5481> texts) {
		return switch (texts.size()) {
			case 0 -> field_26385;
			case 1 -> texts.get(0);
			default -> {
				List<class_5481> copy = List.copyOf(texts);
				yield visitor -> {
					for (class_5481 text : copy) {
						if (!text.accept(visitor)) {
							return false;
						}
					}
					return true;
				};
			}
		};
	}
}
