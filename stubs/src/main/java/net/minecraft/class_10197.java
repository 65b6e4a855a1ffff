/* Stand-in for the host game (Minecraft): class_10197, the renderer of equipment layers (a mixin target). Only members the mod uses. */
package net.minecraft;

public class class_10197 {
}
