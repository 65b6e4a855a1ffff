/* Stand-in for the host game (Minecraft): class_156, general utilities (clock, operating system). Only members the mod uses. */
package net.minecraft;

import java.net.URI;
import java.util.Locale;

public class class_156 {
	private class_156() {
	}

	/** Monotonic time in milliseconds. */
	public static long method_658() {
		return System.nanoTime() / 1_000_000L;
	}

	public static class_156.class_158 method_668() {
		String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (name.contains("win")) return class_156.class_158.field_1133;
		if (name.contains("mac")) return class_156.class_158.field_1137;
		if (name.contains("linux") || name.contains("unix")) return class_156.class_158.field_1135;
		return class_156.class_158.field_1132;
	}

	public static enum class_158 {
		field_1135,
		field_1133,
		field_1137,
		field_1132;

		/** Opening a link in the host system's browser; the stand-in opens nothing. */
		public void method_673(URI uri) {
		}
	}
}
