/* Stand-in for the host game (Minecraft): class_7919, a tooltip. Only the members the mod uses. */
package net.minecraft;

public record class_7919(class_2561 message) {
	public static class_7919 method_47407(class_2561 text) {
		return new class_7919(text);
	}
}
