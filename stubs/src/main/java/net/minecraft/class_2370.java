/* Stand-in for the host game (Minecraft): class_2370, a registry backed by maps. Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Keeps each added entry in maps by id, key and value and in a list whose index is the raw id.
 * Unlike the game's registry, it has no frozen state, so add accepts new entries at any time
 * instead of refusing them once the registry is frozen.
 */
public class class_2370<T> implements class_2378<T> {
	private final class_5321<? extends class_2378<T>> key;
	/** Entries by id. */
	private final Map<class_2960, class_6880.class_6883<T>> field_11107 = new HashMap<>();
	/** Entries by key. */
	private final Map<class_5321<T>, class_6880.class_6883<T>> field_25067 = new HashMap<>();
	/** Entries by value. */
	private final Map<T, class_6880.class_6883<T>> field_11110 = new IdentityHashMap<>();
	/** Entries by raw id. */
	private final List<class_6880.class_6883<T>> rawIdToEntry = new ArrayList<>();
	/** Extra info by key. */
	private final Map<class_5321<T>, class_9248> field_49135 = new HashMap<>();

	public class_2370(class_5321<? extends class_2378<T>> key) {
		this.key = key;
	}

	/** Adds a value under a key; a key or value may be added only once. */
	class_6880.class_6883<T> add(class_5321<T> key, T value) {
		if (this.field_11107.containsKey(key.method_29177())) {
			throw new IllegalStateException("Adding duplicate key '" + key + "' to registry");
		}
		if (this.field_11110.containsKey(value)) {
			throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
		}
		class_6880.class_6883<T> entry = new class_6880.class_6883<>(key, value);
		this.field_11107.put(key.method_29177(), entry);
		this.field_25067.put(key, entry);
		this.field_11110.put(value, entry);
		this.rawIdToEntry.add(entry);
		this.field_49135.put(key, new class_9248());
		return entry;
	}

	@Override
	public class_5321<? extends class_2378<T>> method_46765() {
		return this.key;
	}

	@Override
	public class_2960 method_10221(T value) {
		class_6880.class_6883<T> entry = this.field_11110.get(value);
		return entry == null ? null : entry.method_40237().method_29177();
	}

	@Override
	public T method_63535(class_2960 id) {
		class_6880.class_6883<T> entry = this.field_11107.get(id);
		return entry == null ? null : entry.comp_349();
	}

	@Override
	public int method_10206(T value) {
		class_6880.class_6883<T> entry = this.field_11110.get(value);
		return entry == null ? -1 : this.rawIdToEntry.indexOf(entry);
	}

	@Override
	public Iterator<T> iterator() {
		return this.rawIdToEntry.stream().map(class_6880.class_6883::comp_349).iterator();
	}

	@Override
	public T method_10200(int rawId) {
		return rawId >= 0 && rawId < this.rawIdToEntry.size() ? this.rawIdToEntry.get(rawId).comp_349() : null;
	}

	@Override
	public Optional<T> method_17966(class_2960 id) {
		return Optional.ofNullable(this.method_63535(id));
	}

	@Override
	public boolean method_10250(class_2960 id) {
		return this.field_11107.containsKey(id);
	}

	@Override
	public class_6880<T> method_47983(T value) {
		class_6880.class_6883<T> entry = this.field_11110.get(value);
		if (entry == null) {
			throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry " + this.key);
		}
		return entry;
	}

	@Override
	public String toString() {
		return "Registry[" + this.key + "]";
	}
}
