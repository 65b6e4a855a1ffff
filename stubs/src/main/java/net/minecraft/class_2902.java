/* Stand-in for the host game (Minecraft): class_2902, a chunk's height maps. Only members the mod uses. */
package net.minecraft;

public class class_2902 {
	private class_2902() {
	}

	/** Which blocks a height map counts. */
	public enum class_2903 {
		/** Blocks that block motion or hold fluid, leaves included; as seen by the client. */
		field_13202;
	}
}
