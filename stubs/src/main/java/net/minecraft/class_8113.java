/* Stand-in for the host game (Minecraft): class_8113, a display entity and its kinds. Only members the mod uses. */
package net.minecraft;

public abstract class class_8113 extends class_1297 {
	/** The block-display kind. */
	public static class class_8115 extends class_8113 {
	}

	/** The item-display kind. */
	public static class class_8122 extends class_8113 {
	}
}
