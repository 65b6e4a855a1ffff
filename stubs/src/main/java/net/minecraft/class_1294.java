/* Stand-in for the host game (Minecraft): class_1294, the built-in status effects. Only members the mod uses. */
package net.minecraft;

public final class class_1294 {
	public static final class_6880<class_1294.class_1291> field_5919 = register(new class_1294.class_1291(false, 2039587));
	public static final class_6880<class_1294.class_1291> field_38092 = register(new class_1294.class_1291(false, 2696993));

	private class_1294() {
	}

	private static class_6880<class_1294.class_1291> register(class_1294.class_1291 effect) {
		return () -> effect;
	}

	/**
	 * Stands in for the game's top-level class_1291 (a status effect type), which the mod only
	 * reaches through registry entries.
	 */
	public static class class_1291 {
		private final boolean beneficial;
		private final int color;

		class_1291(boolean beneficial, int color) {
			this.beneficial = beneficial;
			this.color = color;
		}

		public boolean method_5573() {
			return this.beneficial;
		}
	}
}
