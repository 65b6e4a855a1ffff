/* Stand-in for the host game (Minecraft): class_2596, a network packet. Only the members the mod uses. */
package net.minecraft;

public interface class_2596<T> {
}
