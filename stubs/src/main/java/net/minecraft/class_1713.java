/* Stand-in for the host game (Minecraft): class_1713, the kind of a slot click. Only members the mod uses. */
package net.minecraft;

public enum class_1713 {
	/** A normal pick-up click. */
	field_7790,
	/** A shift (quick-move) click. */
	field_7794;
}
