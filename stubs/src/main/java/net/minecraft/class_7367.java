/* Stand-in for the host game (Minecraft): class_7367, a supplier of an input that may throw while opening. Only members the mod uses. */
package net.minecraft;

import java.io.IOException;

@FunctionalInterface
public interface class_7367<T> {
	T get() throws IOException;
}
