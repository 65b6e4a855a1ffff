/* Stand-in for the host game (Minecraft): class_853, a cached region of blocks used while building chunk meshes. Only members the mod uses. */
package net.minecraft;

public class class_853 {
}
