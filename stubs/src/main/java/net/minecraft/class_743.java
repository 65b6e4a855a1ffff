/* Stand-in for the host game (Minecraft): class_743, the keyboard-driven movement input. Only members the mod uses. */
package net.minecraft;

public class class_743 extends class_744 {
}
