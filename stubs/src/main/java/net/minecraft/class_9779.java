/* Stand-in for the host game (Minecraft): class_9779, the frame's tick counter (partial tick progress). Only members the mod uses. */
package net.minecraft;

public interface class_9779 {
	float method_60637(boolean ignoreFreeze);
}
