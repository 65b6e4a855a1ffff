/* Stand-in for the host game (Minecraft): class_10201, the loaded equipment models by asset key. Only members the mod uses. */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_10201 {
	private final Map<class_5321<class_10394>, class_10186> models = new HashMap<>();

	public class_10186 method_64087(class_5321<class_10394> assetKey) {
		return this.models.getOrDefault(assetKey, class_10186.EMPTY);
	}
}
