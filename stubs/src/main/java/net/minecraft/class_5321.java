/* Stand-in for the host game (Minecraft): class_5321, a registry key (registry id plus value id). Only members the mod uses. */
package net.minecraft;

import java.util.Objects;

public final class class_5321<T> {
	private final class_2960 field_25136;
	private final class_2960 field_25137;

	class_5321(class_2960 registry, class_2960 value) {
		this.field_25136 = registry;
		this.field_25137 = value;
	}

	public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 value) {
		return new class_5321<>(registry.field_25137, value);
	}

	public class_2960 method_29177() {
		return this.field_25137;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_5321<?> other
				&& Objects.equals(this.field_25136, other.field_25136)
				&& Objects.equals(this.field_25137, other.field_25137);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.field_25136, this.field_25137);
	}

	@Override
	public String toString() {
		return "ResourceKey[" + this.field_25136 + " / " + this.field_25137 + "]";
	}
}
