/* Stand-in for the host game (Minecraft): class_11687, the renderer of queued item submissions (a mixin target). Only members the mod uses. */
package net.minecraft;

public class class_11687 {
}
