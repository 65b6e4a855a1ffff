/* Stand-in for the host game (Minecraft): class_1092, the manager of baked models. Only members the mod uses. */
package net.minecraft;

public class class_1092 {
}
