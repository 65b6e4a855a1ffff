/* Stand-in for the host game (Minecraft): class_9280, an item's custom model data (floats, flags, strings, colours). Only members the mod uses. */
package net.minecraft;

import java.util.List;

public final class class_9280 {
	private final List<Float> floats;
	private final List<Boolean> flags;
	private final List<String> strings;
	private final List<Integer> colors;

	public class_9280(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
		this.floats = floats;
		this.flags = flags;
		this.strings = strings;
		this.colors = colors;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_9280 other && this.floats.equals(other.floats) && this.flags.equals(other.flags)
				&& this.strings.equals(other.strings) && this.colors.equals(other.colors);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(this.floats, this.flags, this.strings, this.colors);
	}
}
