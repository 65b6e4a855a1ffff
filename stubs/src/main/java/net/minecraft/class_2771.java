/* Stand-in for the host game (Minecraft): class_2771, the kind of a slab. Only members the mod uses. */
package net.minecraft;

public enum class_2771 {
	/** Top half. */
	field_12679("top"),
	/** Bottom half. */
	field_12681("bottom"),
	/** Both halves. */
	field_12682("double");

	private final String name;

	class_2771(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
