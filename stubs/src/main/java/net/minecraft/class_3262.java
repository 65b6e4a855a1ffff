/* Stand-in for the host game (Minecraft): class_3262, a resource pack. Only members the mod uses. */
package net.minecraft;

import java.io.InputStream;
import java.util.function.BiConsumer;

public interface class_3262 {
	/** Receives the resources found under a path: id and opener of each. */
	@FunctionalInterface
	interface class_7664 extends BiConsumer<class_2960, class_7367<InputStream>> {
	}
}
