/* Stand-in for the host game (Minecraft): class_11247, the GUI render state of a drawn text (a mixin target). Only members the mod uses. */
package net.minecraft;

public class class_11247 {
}
