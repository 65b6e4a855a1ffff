/* Stand-in for the host game (Minecraft): class_765, the lightmap texture manager. Only members the mod uses. */
package net.minecraft;

public class class_765 {
}
