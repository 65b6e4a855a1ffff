/* Stand-in for the host game (Minecraft): class_3264, the kind of resources a pack holds. Only members the mod uses. */
package net.minecraft;

public enum class_3264 {
	/** Client resources under "assets". */
	field_14188("assets");

	private final String directory;

	class_3264(String directory) {
		this.directory = directory;
	}

	/** The top-level directory of this kind in a pack. */
	public String method_14413() {
		return this.directory;
	}
}
