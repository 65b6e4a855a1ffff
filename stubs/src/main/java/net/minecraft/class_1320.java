/* Stand-in for the host game (Minecraft): class_1320, an entity attribute. Only the members the mod uses. */
package net.minecraft;

public class class_1320 {
}
