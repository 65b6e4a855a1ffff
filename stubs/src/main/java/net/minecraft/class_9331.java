/* Stand-in for the host game (Minecraft): class_9331, an item data component type. Only the members the mod uses. */
package net.minecraft;

public final class class_9331<T> {
}
