/* Stand-in for the host game (Minecraft): class_10186, an equipment model (texture layers per layer type). Only members the mod uses. */
package net.minecraft;

import java.util.List;
import java.util.Map;

public final class class_10186 {
	static final class_10186 EMPTY = new class_10186(Map.of());

	private final Map<class_10190, List<class_10189>> layers;

	class_10186(Map<class_10190, List<class_10189>> layers) {
		this.layers = layers;
	}

	public List<class_10189> method_63996(class_10190 layerType) {
		return this.layers.getOrDefault(layerType, List.of());
	}

	public record class_10189(class_2960 comp_3171, boolean comp_3173) {
		public class_2960 method_64007(class_10190 layerType) {
			return class_2960.method_60655(this.comp_3171.method_12836(),
					"textures/entity/equipment/" + layerType.name + "/" + this.comp_3171.method_12832() + ".png");
		}
	}

	public enum class_10190 {
		field_54125("humanoid");

		final String name;

		class_10190(String name) {
			this.name = name;
		}
	}
}
