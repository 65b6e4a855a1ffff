/* Stand-in for the host game (Minecraft): class_9041, the scheduler of server resource pack reloads, with its context and pack entries. Only members the mod uses. */
package net.minecraft;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

public interface class_9041 {
	interface class_9042 {
		List<class_9043> method_55551();

		void method_55549();
	}

	record class_9043(UUID comp_2154, Path comp_2155) {
	}
}
