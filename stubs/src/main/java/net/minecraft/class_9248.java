/* Stand-in for the host game (Minecraft): class_9248, the extra info (pack, lifecycle) kept for a registry entry. Only members the mod uses. */
package net.minecraft;

public final class class_9248 {
}
