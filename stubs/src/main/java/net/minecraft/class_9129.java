/* Stand-in for the host game (Minecraft): class_9129, the packet buffer of the play phase. Only the members the mod uses. */
package net.minecraft;

public class class_9129 extends class_2540 {
}
