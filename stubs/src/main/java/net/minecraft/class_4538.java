/* Stand-in for the host game (Minecraft): class_4538, a read-only view of a world. Only members the mod uses. */
package net.minecraft;

public interface class_4538 extends class_1920, class_1922 {
}
