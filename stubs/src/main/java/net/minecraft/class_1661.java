/* Stand-in for the host game (Minecraft): class_1661, a player's inventory. Only members the mod uses. */
package net.minecraft;

import java.util.Arrays;

public class class_1661 {
	/** Slots 0-8 are the hotbar, 9-35 the main inventory, 36-39 armor and 40 the off hand. */
	private final class_1799[] stacks = new class_1799[41];
	private final class_1657 player;
	private int selectedSlot;

	public class_1661(class_1657 player) {
		this.player = player;
		Arrays.fill(this.stacks, class_1799.field_8037);
	}

	/** Stack in a slot; out-of-range slots are empty. */
	public class_1799 method_5438(int slot) {
		return slot >= 0 && slot < this.stacks.length ? this.stacks[slot] : class_1799.field_8037;
	}

	/** Selected hotbar slot. */
	public int method_67532() {
		return this.selectedSlot;
	}

	/** Selects a hotbar slot (0-8). */
	public void method_61496(int slot) {
		if (slot < 0 || slot >= 9) {
			throw new IllegalArgumentException("Invalid selected slot");
		}
		this.selectedSlot = slot;
	}
}
