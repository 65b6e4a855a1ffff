/* Stand-in for the host game (Minecraft): class_11683, the renderer of queued model submissions. Draws nothing. Only members the mod uses. */
package net.minecraft;

public class class_11683 {
	/** The block-breaking overlay drawn over a submitted model. */
	public static final class class_11792 {
	}
}
