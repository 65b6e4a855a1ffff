/* Stand-in for the host game (Minecraft): class_1113, a sound that can be played. Only members the mod uses. */
package net.minecraft;

public interface class_1113 {
	public static enum class_1114 {
		field_5478,
		field_5476;
	}
}
