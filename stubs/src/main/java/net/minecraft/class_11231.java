/* Stand-in for the host game (Minecraft): class_11231, the textures bound for a GUI element. Only members the mod uses. */
package net.minecraft;

public final class class_11231 {
	private static final class_11231 EMPTY = new class_11231();

	private class_11231() {
	}

	public static class_11231 method_70899() {
		return EMPTY;
	}
}
