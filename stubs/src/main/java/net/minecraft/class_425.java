/* Stand-in for the host game (Minecraft): class_425, the resource loading overlay. Only members the mod uses. */
package net.minecraft;

public class class_425 extends class_4071 {
}
