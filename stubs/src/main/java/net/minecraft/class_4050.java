/* Stand-in for the host game (Minecraft): class_4050, the pose of an entity. Only members the mod uses. */
package net.minecraft;

public enum class_4050 {
	/** Standing. */
	field_18076,
	/** Sleeping. */
	field_18078;
}
