/* Stand-in for the host game (Minecraft): class_3737, a block that can hold water. Only members the mod uses. */
package net.minecraft;

public interface class_3737 {
}
