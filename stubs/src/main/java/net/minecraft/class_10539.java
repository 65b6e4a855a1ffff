/* Stand-in for the host game (Minecraft): class_10539, the loaded contents of a texture file (its image). Only members the mod uses. */
package net.minecraft;

public record class_10539(class_1011 comp_3447) {
}
