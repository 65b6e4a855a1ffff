/* Stand-in for the host game (Minecraft): class_1735, a menu slot. Only members the mod uses. */
package net.minecraft;

public class class_1735 {
	/** Index of the slot within its menu. */
	public int field_7874;
	/** X position inside the screen. */
	public int field_7873;
	/** Y position inside the screen. */
	public int field_7872;
	private class_1799 stack = class_1799.field_8037;

	public class_1735(Object inventory, int index, int x, int y) {
		this.field_7873 = x;
		this.field_7872 = y;
	}

	/** The stack in this slot. */
	public class_1799 method_7677() {
		return this.stack;
	}

	/** Replaces the stack in this slot. */
	public void method_7673(class_1799 stack) {
		this.stack = stack == null ? class_1799.field_8037 : stack;
	}
}
