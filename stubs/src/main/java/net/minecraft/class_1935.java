/* Stand-in for the host game (Minecraft): class_1935, anything that converts to an item. Only members the mod uses. */
package net.minecraft;

public interface class_1935 {
	/** The item this converts to. */
	class_1792 method_8389();
}
