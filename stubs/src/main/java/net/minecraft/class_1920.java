/* Stand-in for the host game (Minecraft): class_1920, a world view for rendering (tints, light). Only the members the mod uses. */
package net.minecraft;

public interface class_1920 extends class_1922 {
}
