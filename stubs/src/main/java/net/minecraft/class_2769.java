/* Stand-in for the host game (Minecraft): class_2769, a block state property. Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public abstract class class_2769<T extends Comparable<T>> {
	private final Class<T> type;
	private final String name;

	protected class_2769(String name, Class<T> type) {
		this.type = type;
		this.name = name;
	}

	/** All values the property can take, in order. */
	public abstract List<T> method_11898();

	/** Position of a value within method_11898. */
	public abstract int method_64218(T value);

	/** Parses a value from its name. */
	public abstract Optional<T> method_11900(String name);

	/** Name of a value. */
	public abstract String method_11901(T value);

	/** Name of the property. */
	public String method_11899() {
		return this.name;
	}

	@Override
	public String toString() {
		return this.name + "=" + this.method_11898();
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof class_2769<?> property
				&& this.type.equals(property.type) && this.name.equals(property.name);
	}

	@Override
	public int hashCode() {
		return 31 * this.type.hashCode() + this.name.hashCode();
	}

	static class_2769<Boolean> ofBoolean(String name) {
		return new Values<>(name, Boolean.class, List.of(true, false), String::valueOf);
	}

	/**
	 * Unlike the game's integer property, nothing rejects a negative min or a max not above min;
	 * min greater than max gives an empty value list here.
	 */
	static class_2769<Integer> ofInt(String name, int min, int max) {
		List<Integer> values = new ArrayList<>();
		for (int value = min; value <= max; value++) {
			values.add(value);
		}
		return new Values<>(name, Integer.class, values, String::valueOf);
	}

	/**
	 * Values are named by toString here; the game names enum values by their string-identifier
	 * method and rejects duplicate names.
	 */
	static <E extends Enum<E>> class_2769<E> ofEnum(String name, Class<E> type, List<E> values) {
		return new Values<>(name, type, values, Object::toString);
	}

	/** The value-list property behind the boolean, integer and enum properties. */
	private static final class Values<T extends Comparable<T>> extends class_2769<T> {
		private final List<T> values;
		private final Function<T, String> namer;

		private Values(String name, Class<T> type, List<T> values, Function<T, String> namer) {
			super(name, type);
			this.values = Collections.unmodifiableList(new ArrayList<>(values));
			this.namer = namer;
		}

		@Override
		public List<T> method_11898() {
			return this.values;
		}

		@Override
		public int method_64218(T value) {
			return this.values.indexOf(value);
		}

		@Override
		public Optional<T> method_11900(String name) {
			for (T value : this.values) {
				if (this.namer.apply(value).equals(name)) {
					return Optional.of(value);
				}
			}
			return Optional.empty();
		}

		@Override
		public String method_11901(T value) {
			return this.namer.apply(value);
		}

		@Override
		public boolean equals(Object other) {
			return super.equals(other) && other instanceof Values<?> property && Objects.equals(this.values, property.values);
		}

		@Override
		public int hashCode() {
			return 31 * super.hashCode() + this.values.hashCode();
		}
	}
}
