/* Stand-in for the host game (Minecraft): class_1066, the loader of resource packs sent by servers. Only members the mod uses. */
package net.minecraft;

public class class_1066 {
}
