/* Stand-in for the host game (Minecraft): class_6563, what a paletted container draws its id list and size from. Only members the mod uses. */
package net.minecraft;

public interface class_6563<T> {
	class_2359<T> method_74163();

	int method_74161();
}
