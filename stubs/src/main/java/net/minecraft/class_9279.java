/* Stand-in for the host game (Minecraft): class_9279, an item's custom NBT data component. Only members the mod uses. */
package net.minecraft;

public final class class_9279 {
	private final class_2487 nbt;

	class_9279(class_2487 nbt) {
		this.nbt = nbt;
	}

	public class_2487 method_57461() {
		return this.nbt.method_10553();
	}
}
