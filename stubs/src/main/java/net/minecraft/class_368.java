/* Stand-in for the host game (Minecraft): class_368, a toast. Only the members the mod uses. */
package net.minecraft;

public interface class_368 {
}
