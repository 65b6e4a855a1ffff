/* Stand-in for the host game (Minecraft): class_5348, a piece of visitable (plain or styled) text. Only members the mod uses. */
package net.minecraft;

public interface class_5348 {
	static class_5348 method_29430(String string) {
		return new class_5348() {
			@Override
			public String getString() {
				return string;
			}
		};
	}

	default String getString() {
		return "";
	}
}
