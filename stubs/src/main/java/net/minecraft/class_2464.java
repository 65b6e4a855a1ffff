/* Stand-in for the host game (Minecraft): class_2464, how a block is rendered. Only members the mod uses. */
package net.minecraft;

public enum class_2464 {
	/** Not drawn. */
	field_11455,
	/** Drawn from its block model. */
	field_11458;
}
