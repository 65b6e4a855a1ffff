/* Stand-in for the host game (Minecraft): class_2477, the current language. Only members the mod uses. */
package net.minecraft;

public abstract class class_2477 {
	private static volatile class_2477 instance = new class_2477() {
		@Override
		public class_5481 method_30934(class_5348 text) {
			if (text instanceof class_2561 component) {
				return component.method_30937();
			}
			return class_5481.method_30747(text.getString(), class_2583.field_24360);
		}
	};

	/** The language in use. */
	public static class_2477 method_10517() {
		return instance;
	}

	/** Lays a piece of text out in display order (left to right here). */
	public abstract class_5481 method_30934(class_5348 text);
}
