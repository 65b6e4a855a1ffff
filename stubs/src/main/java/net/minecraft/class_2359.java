/* Stand-in for the host game (Minecraft): class_2359, an id list: values by raw id and back. Only the members the mod uses. */
package net.minecraft;

public interface class_2359<T> extends Iterable<T> {
	int method_10206(T value);

	T method_10200(int id);
}
