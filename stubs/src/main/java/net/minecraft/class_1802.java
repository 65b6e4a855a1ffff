/* Stand-in for the host game (Minecraft): class_1802, the item constants. Only members the mod uses. */
package net.minecraft;

public class class_1802 {
	/** Paper. */
	public static final class_1792 field_8407 = register("paper");
	/** Player head. */
	public static final class_1792 field_8575 = register("player_head");

	/** Registers the item of a block under the block's id. */
	public static class_1792 method_7989(class_2248 block) {
		class_1792 item = new class_1792();
		class_1792.field_8003.put(block, item);
		return class_2378.method_10230(class_7923.field_41178, class_7923.field_41175.method_10221(block), item);
	}

	private static class_1792 register(String path) {
		return class_2378.method_10230(class_7923.field_41178, class_2960.method_60656(path), new class_1792());
	}
}
