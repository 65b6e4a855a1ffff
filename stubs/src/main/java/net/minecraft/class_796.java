/* Stand-in for the host game (Minecraft): class_796, the factory that bakes model element faces into quads. Only members the mod uses. */
package net.minecraft;

public class class_796 {
}
