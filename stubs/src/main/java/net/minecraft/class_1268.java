/* Stand-in for the host game (Minecraft): class_1268, a hand (main or off hand). Only members the mod uses. */
package net.minecraft;

public enum class_1268 {
	field_5808,
	field_5810;
}
