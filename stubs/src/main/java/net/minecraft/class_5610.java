/* Stand-in for the host game (Minecraft): class_5610, one node of a model's part tree. Only members the mod uses. */
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_5610 {
	private final List<float[]> cuboids;
	private final class_5603 transform;
	private final Map<String, class_5610> children = new LinkedHashMap<>();

	class_5610(List<float[]> cuboids, class_5603 transform) {
		this.cuboids = cuboids;
		this.transform = transform;
	}

	public class_5610 method_32117(String name, class_5606 builder, class_5603 transform) {
		class_5610 child = new class_5610(new java.util.ArrayList<>(builder.cuboids), transform);
		class_5610 previous = this.children.put(name, child);
		if (previous != null) {
			child.children.putAll(previous.children);
		}
		return child;
	}

	/** Keeps the cuboids of the named parts only; every other part in the tree stays but is emptied. */
	public void method_72897(Set<String> names) {
		for (Map.Entry<String, class_5610> entry : this.children.entrySet()) {
			if (!names.contains(entry.getKey())) {
				entry.getValue().cuboids.clear();
			}
			entry.getValue().method_72897(names);
		}
	}

	public class_630 method_32112(int textureWidth, int textureHeight) {
		HashMap<String, class_630> parts = new HashMap<>();
		for (Map.Entry<String, class_5610> entry : this.children.entrySet()) {
			parts.put(entry.getKey(), entry.getValue().method_32112(textureWidth, textureHeight));
		}
		return new class_630(List.of(), parts);
	}
}
