/* Stand-in for the host game (Minecraft): class_1100, a model before baking. Only members the mod uses. */
package net.minecraft;

public interface class_1100 {
}
