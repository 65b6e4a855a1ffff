/* Stand-in for the host game (Minecraft): class_329, the in-game HUD. Only members the mod uses. */
package net.minecraft;

public class class_329 {
}
