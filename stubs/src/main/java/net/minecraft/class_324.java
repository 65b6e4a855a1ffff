/* Stand-in for the host game (Minecraft): class_324, the block colour providers. Only the members the mod uses. */
package net.minecraft;

public class class_324 {
	/** The tint of a block; -1 (untinted) here, no biome colours are known. */
	public int method_1697(class_2680 state, class_1920 world, class_2338 pos, int tintIndex) {
		return -1;
	}
}
