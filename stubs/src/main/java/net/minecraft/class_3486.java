/* Stand-in for the host game (Minecraft): class_3486, the fluid tags. Only members the mod uses. */
package net.minecraft;

import java.util.Set;

public class class_3486 {
	/** Fluids that count as water. */
	public static final class_6862<class_3611> field_15517 = new class_6862<>(class_2960.method_60656("water"), Set.of(class_3612.field_15910));

	/**
	 * Stands in for the game's top-level class_6862 (a tag key); here the tag also carries its
	 * members.
	 */
	public static final class class_6862<T> {
		private final class_2960 id;
		private final Set<T> members;

		class_6862(class_2960 id, Set<T> members) {
			this.id = id;
			this.members = members;
		}

		@Override
		public String toString() {
			return "TagKey[" + this.id + "]";
		}

		boolean contains(T value) {
			return this.members.contains(value);
		}
	}
}
