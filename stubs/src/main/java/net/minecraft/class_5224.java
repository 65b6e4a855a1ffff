/* Stand-in for the host game (Minecraft): class_5224, a visitor of styled code points. Only the members the mod uses. */
package net.minecraft;

@FunctionalInterface
public interface class_5224 {
	boolean accept(int index, class_2583 style, int codePoint);
}
