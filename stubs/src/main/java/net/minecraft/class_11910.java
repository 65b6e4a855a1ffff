/* Stand-in for the host game (Minecraft): class_11910, a mouse button with its modifier keys. Only the members the mod uses. */
package net.minecraft;

public record class_11910(int comp_4801, int comp_4802) {
}
