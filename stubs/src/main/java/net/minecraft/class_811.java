/* Stand-in for the host game (Minecraft): class_811, the context an item is displayed in (GUI, head, hand, ...). Only members the mod uses. */
package net.minecraft;

public enum class_811 {
	field_4315,
	field_4322,
	field_4316,
	field_4317;
}
