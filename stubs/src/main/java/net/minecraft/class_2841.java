/* Stand-in for the host game (Minecraft): class_2841, a palette-compressed container of a chunk section. Only members the mod uses. */
package net.minecraft;

public class class_2841<T> {
}
