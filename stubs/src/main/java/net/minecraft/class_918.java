/* Stand-in for the host game (Minecraft): class_918, the item renderer. Only members the mod uses. */
package net.minecraft;

public class class_918 {
}
