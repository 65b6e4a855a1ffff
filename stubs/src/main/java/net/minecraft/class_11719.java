/* Stand-in for the host game (Minecraft): class_11719, where a text style takes its glyph sprites from (e.g. a font). Only members the mod uses. */
package net.minecraft;

public interface class_11719 {
	record class_11721(class_2960 comp_4590) implements class_11719 {
	}
}
