/* Stand-in for the host game (Minecraft): class_636, the player interaction manager. Only the members the mod uses. */
package net.minecraft;

public class class_636 {
}
