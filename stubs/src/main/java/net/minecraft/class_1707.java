/* Stand-in for the host game (Minecraft): class_1707, a chest-style container menu. Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1707 {
	/** Synchronization id of the menu. */
	public final int field_7763;
	/** All slots: the container rows first, then the 36 player inventory slots. */
	private final List<class_1735> slots = new ArrayList<>();
	private final int rows;
	private class_1799 cursorStack = class_1799.field_8037;

	public class_1707(int syncId, class_1661 playerInventory, int rows) {
		this.field_7763 = syncId;
		this.rows = rows;
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < 9; column++) {
				this.addSlot(new class_1735(null, column + row * 9, 8 + column * 18, 18 + row * 18));
			}
		}
		int offset = (rows - 4) * 18;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				this.addSlot(new class_1735(playerInventory, column + row * 9 + 9, 8 + column * 18, 103 + row * 18 + offset));
			}
		}
		for (int column = 0; column < 9; column++) {
			this.addSlot(new class_1735(playerInventory, column, 8 + column * 18, 161 + offset));
		}
	}

	private void addSlot(class_1735 slot) {
		slot.field_7874 = this.slots.size();
		this.slots.add(slot);
	}

	/** Number of container rows. */
	public int method_17388() {
		return this.rows;
	}

	/** Slot by index. */
	public class_1735 method_7611(int index) {
		return this.slots.get(index);
	}

	/** Stack carried by the cursor. */
	public class_1799 method_34255() {
		return this.cursorStack;
	}

	/** Replaces the stack carried by the cursor. */
	public void method_34254(class_1799 stack) {
		this.cursorStack = stack == null ? class_1799.field_8037 : stack;
	}
}
