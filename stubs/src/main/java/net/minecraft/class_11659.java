/* Stand-in for the host game (Minecraft): class_11659, the ordered render command queue (submissions grouped by order). Only members the mod uses. */
package net.minecraft;

public interface class_11659 extends class_11785 {
	class_11785 method_73529(int order);
}
