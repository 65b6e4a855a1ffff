/* Stand-in for the host game (Minecraft): class_3285, a source of resource packs. Only members the mod uses. */
package net.minecraft;

public interface class_3285 {
}
