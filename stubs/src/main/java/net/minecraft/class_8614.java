/* Stand-in for the host game (Minecraft): class_8614, a resource pack stacked from overlay packs (a mixin target). Only members the mod uses. */
package net.minecraft;

public class class_8614 {
}
