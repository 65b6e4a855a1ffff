/* Stand-in for the host game (Minecraft): class_776, the block render manager (models for block states). Only members the mod uses. */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_776 {
	private final Map<class_2680, class_1087> models = new HashMap<>();

	/** The baked model of the state, or null when none is known. */
	public class_1087 method_3349(class_2680 state) {
		return this.models.get(state);
	}
}
