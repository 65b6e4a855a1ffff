/* Stand-in for the host game (Minecraft): class_793, a block/item model parsed from JSON (the game's record holds the model data). Only members the mod uses. */
package net.minecraft;

public final class class_793 implements class_1100 {
}
