/* Stand-in for the host game (Minecraft): class_312, the mouse input handler. Only members the mod uses. */
package net.minecraft;

public class class_312 {
}
