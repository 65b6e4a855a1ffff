/* Stand-in for the host game (Minecraft): class_1937, a world. Only members the mod uses. */
package net.minecraft;

public abstract class class_1937 implements class_4538 {
	protected class_1937() {
	}

	/** Block state at a position; a plain world holds only air. */
	@Override
	public class_2680 method_8320(class_2338 pos) {
		return class_2246.field_10124.method_9564();
	}

	/** Fluid state at a position: the fluid of the block state there. */
	@Override
	public class_3610 method_8316(class_2338 pos) {
		return this.method_8320(pos).method_26227();
	}
}
