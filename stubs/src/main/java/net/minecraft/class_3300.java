/* Stand-in for the host game (Minecraft): class_3300, the resource manager. Only members the mod uses. */
package net.minecraft;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Optional;

public interface class_3300 {
	/** The top-most resource with an id, if any pack has it. */
	Optional<class_3298> method_14486(class_2960 id);

	/** Every resource with an id, from the bottom-most pack to the top-most. */
	List<class_3298> method_14489(class_2960 id);

	/** The top-most resource with an id; throws when no pack has it. */
	default class_3298 getResourceOrThrow(class_2960 id) throws FileNotFoundException {
		return this.method_14486(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
	}
}
