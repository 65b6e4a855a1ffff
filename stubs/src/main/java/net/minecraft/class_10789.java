/* Stand-in for the host game (Minecraft): class_10789, the kind of a shader uniform. Only members the mod uses. */
package net.minecraft;

public enum class_10789 {
	field_60031;
}
