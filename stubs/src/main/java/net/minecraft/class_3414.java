/* Stand-in for the host game (Minecraft): class_3414, a sound event. Only members the mod uses. */
package net.minecraft;

import java.util.Optional;

public record class_3414(class_2960 comp_3319, Optional<Float> comp_3320) {
	/** A sound event with the given id and the default range. */
	public static class_3414 method_47908(class_2960 id) {
		return new class_3414(id, Optional.empty());
	}
}
