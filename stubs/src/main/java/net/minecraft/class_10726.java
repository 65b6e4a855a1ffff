/* Stand-in for the host game (Minecraft): class_10726, a texture asset: its id and texture path. Only the members the mod uses. */
package net.minecraft;

public record class_10726(class_2960 comp_3626, class_2960 comp_3627) {
}
