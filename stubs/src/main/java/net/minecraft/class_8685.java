/* Stand-in for the host game (Minecraft): class_8685, a player's skin textures and model type. Only members the mod uses. */
package net.minecraft;

public record class_8685(class_10726 comp_1626, class_10726 comp_1627, class_10726 comp_1628, class_7920 comp_1629,
		boolean comp_1630) {
}
