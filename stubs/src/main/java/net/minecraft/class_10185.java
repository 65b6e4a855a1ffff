/* Stand-in for the host game (Minecraft): class_10185, the movement keys held by the player in one tick. Only members the mod uses. */
package net.minecraft;

public record class_10185(boolean comp_3159, boolean comp_3160, boolean comp_3161, boolean comp_3162, boolean comp_3163,
		boolean comp_3164, boolean comp_3165) {
}
