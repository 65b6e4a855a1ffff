/* Stand-in for the host game (Minecraft): class_5636, what the camera is submerged in. Only members the mod uses. */
package net.minecraft;

public enum class_5636 {
	field_27888;
}
