/* Stand-in for the host game (Minecraft): class_2598, a network side. Only members the mod uses. */
package net.minecraft;

public enum class_2598 {
	/** The client's side: packets sent to the client. */
	field_11942;
}
