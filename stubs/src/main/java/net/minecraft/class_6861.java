/* Stand-in for the host game (Minecraft): class_6861, the lifecycled resource manager (a mixin target). Only members the mod uses. */
package net.minecraft;

public class class_6861 {
}
