/* Stand-in for the host game (Minecraft): class_3419, a sound category. Only members the mod uses. */
package net.minecraft;

public enum class_3419 {
	/** Master volume. */
	field_15250,
	/** Jukebox and note block music. */
	field_15247;
}
