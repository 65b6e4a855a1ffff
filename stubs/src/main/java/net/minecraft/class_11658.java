/* Stand-in for the host game (Minecraft): class_11658, the render states of the entities gathered for a world frame. Only members the mod uses. */
package net.minecraft;

public class class_11658 {
}
