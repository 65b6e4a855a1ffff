/* Stand-in for the host game (Minecraft): class_3611, a fluid. Only the members the mod uses. */
package net.minecraft;

public class class_3611 {
}
