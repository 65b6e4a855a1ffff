/* Stand-in for the host game (Minecraft): the texture atlas manager. Only the members the mod uses. */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_11701 {
	private final Map<class_2960, class_1059> atlases = new HashMap<>();

	public class_1059 method_73025(class_2960 atlas) {
		return atlases.computeIfAbsent(atlas, id -> new class_1059());
	}
}
