/* Stand-in for the host game (Minecraft): class_1723, the player's own inventory menu. Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1723 {
	/** Synchronization id of the menu; always 0 for the player's own menu. */
	public final int field_7763 = 0;
	/**
	 * All 46 slots: crafting result (0), crafting grid (1-4), armor (5-8), main inventory (9-35),
	 * hotbar (36-44) and off hand (45).
	 */
	public final List<class_1735> field_7761 = new ArrayList<>();
	private final class_1799 cursorStack = class_1799.field_8037;

	public class_1723(class_1661 inventory, boolean onServer, class_1657 owner) {
		this.addSlot(new class_1735(null, 0, 154, 28));
		for (int row = 0; row < 2; row++) {
			for (int column = 0; column < 2; column++) {
				this.addSlot(new class_1735(null, column + row * 2, 98 + column * 18, 18 + row * 18));
			}
		}
		for (int i = 0; i < 4; i++) {
			this.addSlot(new class_1735(inventory, 39 - i, 8, 8 + i * 18));
		}
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				this.addSlot(new class_1735(inventory, column + (row + 1) * 9, 8 + column * 18, 84 + row * 18));
			}
		}
		for (int column = 0; column < 9; column++) {
			this.addSlot(new class_1735(inventory, column, 8 + column * 18, 142));
		}
		this.addSlot(new class_1735(inventory, 40, 77, 62));
	}

	private void addSlot(class_1735 slot) {
		slot.field_7874 = this.field_7761.size();
		this.field_7761.add(slot);
	}

	/** Stack carried by the cursor. */
	public class_1799 method_34255() {
		return this.cursorStack;
	}
}
