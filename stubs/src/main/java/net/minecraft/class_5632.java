/* Stand-in for the host game (Minecraft): class_5632, extra data an item tooltip may draw. Only the members the mod uses. */
package net.minecraft;

public interface class_5632 {
}
