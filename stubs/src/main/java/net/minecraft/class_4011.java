/* Stand-in for the host game (Minecraft): class_4011, a running resource reload. Only members the mod uses. */
package net.minecraft;

public interface class_4011 {
	/** Progress from 0 to 1. */
	float method_18229();
}
