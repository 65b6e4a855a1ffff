/* Stand-in for the host game (Minecraft): class_10811, the block-state model lookups (a mixin target). Only members the mod uses. */
package net.minecraft;

public class class_10811 {
}
