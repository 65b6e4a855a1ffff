/* Stand-in for the host game (Minecraft): class_7920, the player model type (slim or wide arms). Only members the mod uses. */
package net.minecraft;

public enum class_7920 {
	field_41122("slim"),
	field_41123("default");

	private final String name;

	class_7920(String name) {
		this.name = name;
	}
}
