/* Stand-in for the host game (Minecraft): class_1060, the texture manager (textures by identifier). Only members the mod uses. */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 implements AutoCloseable {
	private final Map<class_2960, class_1044> textures = new HashMap<>();
	private final class_3300 resourceContainer;

	public class_1060(class_3300 resourceContainer) {
		this.resourceContainer = resourceContainer;
	}

	/** The texture registered under the id, or null when none is. */
	public class_1044 method_4619(class_2960 id) {
		return this.textures.get(id);
	}

	public void method_4616(class_2960 id, class_1044 texture) {
		class_1044 old = this.textures.put(id, texture);
		if (old != null && old != texture) {
			old.close();
		}
	}

	public void method_4615(class_2960 id) {
		class_1044 old = this.textures.remove(id);
		if (old != null) {
			old.close();
		}
	}

	@Override
	public void close() {
		this.textures.values().forEach(class_1044::close);
		this.textures.clear();
	}
}
