/* Stand-in for the host game (Minecraft): class_2766, a note block instrument. Only members the mod uses. */
package net.minecraft;

public enum class_2766 {
	/** The harp, a note block's default instrument. */
	field_18284("harp");

	private final String name;

	class_2766(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
