/* Stand-in for the host game (Minecraft): class_3258, a resource pack read from a zip file. Only members the mod uses. */
package net.minecraft;

public class class_3258 implements class_3262 {
}
