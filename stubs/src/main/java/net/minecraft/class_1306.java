/* Stand-in for the host game (Minecraft): class_1306, an arm side (left or right). Only members the mod uses. */
package net.minecraft;

public enum class_1306 {
	field_6182,
	field_6183;
}
