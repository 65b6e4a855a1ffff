/* Stand-in for the host game (Minecraft): class_3675, keyboard and mouse input helpers. Only members the mod uses. */
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.lwjgl.glfw.GLFW;

public class class_3675 {
	private class_3675() {
	}

	/** Whether a keyboard key is held in a window; a window without a native handle reports none. */
	public static boolean method_15987(class_1041 window, int code) {
		long handle = window.method_4490();
		return handle != 0L && GLFW.glfwGetKey(handle, code) == GLFW.GLFW_PRESS;
	}

	/** The key with a translation key such as "key.keyboard.f" or "key.mouse.right". */
	public static class_306 method_15981(String translationKey) {
		class_306 known = class_306.KEYS.get(translationKey);
		if (known != null) {
			return known;
		}
		for (class_307 type : class_307.values()) {
			if (translationKey.startsWith(type.prefix)) {
				String name = translationKey.substring(type.prefix.length() + 1);
				for (int code = -1; code <= 348; code++) {
					if (type.nameOf(code).equals(name)) {
						return type.method_1447(code);
					}
				}
				try {
					// A numeric name gives the code one below it for both kinds here, so
					// "key.keyboard.66" gives 65; Minecraft subtracts one only for mouse buttons,
					// and a non-numeric name throws there.
					return type.method_1447(Integer.parseInt(name) - 1);
				} catch (NumberFormatException ignored) {
					break;
				}
			}
		}
		// A name with neither known prefix gives the keyboard's unknown key (code -1) in this
		// stub, unlike Minecraft, which throws IllegalArgumentException.
		return class_307.field_1668.method_1447(-1);
	}

	/** A key: its kind, code and translation key. */
	public static final class class_306 {
		static final Map<String, class_306> KEYS = new ConcurrentHashMap<>();
		private final String translationKey;
		private final class_307 type;
		private final int code;

		class_306(String translationKey, class_307 type, int code) {
			this.translationKey = translationKey;
			this.type = type;
			this.code = code;
			KEYS.put(translationKey, this);
		}

		/** Kind of the key. */
		public class_307 method_1442() {
			return this.type;
		}

		/** GLFW key code or mouse button. */
		public int method_1444() {
			return this.code;
		}

		/** Translation key. */
		public String method_1441() {
			return this.translationKey;
		}

		/** Display text. */
		public class_2561 method_27445() {
			// Always translatable text of the translation key in this stub; Minecraft shows a
			// keyboard key by its layout's printable name from GLFW when there is one.
			return class_2561.method_43471(this.translationKey);
		}

		@Override
		public boolean equals(Object other) {
			return this == other || other instanceof class_306 key && this.code == key.code && this.type == key.type;
		}

		@Override
		public int hashCode() {
			return 31 * this.type.hashCode() + this.code;
		}

		@Override
		public String toString() {
			return this.translationKey;
		}
	}

	/** Kind of a key. */
	public enum class_307 {
		/** A keyboard key by GLFW key code. */
		field_1668("key.keyboard"),
		/** A mouse button. */
		field_1672("key.mouse");

		private final String prefix;
		private final Map<Integer, class_306> byCode = new ConcurrentHashMap<>();

		class_307(String prefix) {
			this.prefix = prefix;
		}

		/** The key of this kind with a code. */
		public class_306 method_1447(int code) {
			return this.byCode.computeIfAbsent(code, c -> new class_306(this.prefix + "." + this.nameOf(c), this, c));
		}

		String nameOf(int code) {
			if (this == field_1672) {
				return switch (code) {
					case 0 -> "left";
					case 1 -> "right";
					case 2 -> "middle";
					default -> String.valueOf(code + 1);
				};
			}
			if (code >= 65 && code <= 90) {
				return String.valueOf((char) ('a' + code - 65));
			}
			if (code >= 48 && code <= 57) {
				return String.valueOf((char) ('0' + code - 48));
			}
			if (code >= 290 && code <= 314) {
				return "f" + (code - 289);
			}
			if (code >= 320 && code <= 329) {
				return "keypad." + (code - 320);
			}
			return switch (code) {
				case 32 -> "space";
				case 39 -> "apostrophe";
				case 44 -> "comma";
				case 45 -> "minus";
				case 46 -> "period";
				case 47 -> "slash";
				case 59 -> "semicolon";
				case 61 -> "equal";
				case 91 -> "left.bracket";
				case 92 -> "backslash";
				case 93 -> "right.bracket";
				case 96 -> "grave.accent";
				case 256 -> "escape";
				case 257 -> "enter";
				case 258 -> "tab";
				case 259 -> "backspace";
				case 260 -> "insert";
				case 261 -> "delete";
				case 262 -> "right";
				case 263 -> "left";
				case 264 -> "down";
				case 265 -> "up";
				case 266 -> "page.up";
				case 267 -> "page.down";
				case 268 -> "home";
				case 269 -> "end";
				case 280 -> "caps.lock";
				case 281 -> "scroll.lock";
				case 282 -> "num.lock";
				case 283 -> "print.screen";
				case 284 -> "pause";
				case 330 -> "keypad.decimal";
				case 331 -> "keypad.divide";
				case 332 -> "keypad.multiply";
				case 333 -> "keypad.subtract";
				case 334 -> "keypad.add";
				case 335 -> "keypad.enter";
				case 336 -> "keypad.equal";
				case 340 -> "left.shift";
				case 341 -> "left.control";
				case 342 -> "left.alt";
				case 343 -> "left.win";
				case 344 -> "right.shift";
				case 345 -> "right.control";
				case 346 -> "right.alt";
				case 347 -> "right.win";
				case 348 -> "menu";
				default -> code == -1 ? "unknown" : String.valueOf(code);
			};
		}
	}
}
