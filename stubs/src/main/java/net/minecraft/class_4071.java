/* Stand-in for the host game (Minecraft): class_4071, a full-screen overlay such as the loading overlay. Only the members the mod uses. */
package net.minecraft;

public abstract class class_4071 {
}
