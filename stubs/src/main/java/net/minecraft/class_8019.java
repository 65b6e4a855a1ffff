/* Stand-in for the host game (Minecraft): class_8019, a narrated multi-line text widget (a mixin target). Only members the mod uses. */
package net.minecraft;

public class class_8019 {
}
