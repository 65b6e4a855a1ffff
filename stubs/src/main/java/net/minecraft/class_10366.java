/* Stand-in for the host game (Minecraft): class_10366, the kind of projection matrix. Only members the mod uses. */
package net.minecraft;

public enum class_10366 {
	field_54954;
}
