/* Stand-in for the host game (Minecraft): class_2487, an NBT compound. Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class class_2487 {
	/**
	 * Entries by key. Values are the Java form of each tag: Byte, Short, Integer, Long, Float,
	 * Double, byte[], String, List (a list tag), class_2487, int[] or long[].
	 */
	private final Map<String, Object> entries;

	public class_2487() {
		this(new LinkedHashMap<>());
	}

	private class_2487(Map<String, Object> entries) {
		this.entries = entries;
	}

	Map<String, Object> entries() {
		return this.entries;
	}

	/** Stores a string tag. */
	public void method_10582(String key, String value) {
		this.entries.put(key, value);
	}

	/** A string tag, or the fallback when the key is missing or holds another tag type. */
	public String method_68564(String key, String fallback) {
		return this.entries.get(key) instanceof String value ? value : fallback;
	}

	/** A numeric tag as a byte, or the fallback when the key is missing or not numeric. */
	public byte method_68562(String key, byte fallback) {
		return this.entries.get(key) instanceof Number value ? value.byteValue() : fallback;
	}

	/** A compound tag, or a new empty compound when the key is missing or holds another tag type. */
	public class_2487 method_68568(String key) {
		return this.entries.get(key) instanceof class_2487 value ? value : new class_2487();
	}

	/** The keys. */
	public Set<String> method_10541() {
		return this.entries.keySet();
	}

	/** Deep copy. */
	public class_2487 method_10553() {
		Map<String, Object> copy = new LinkedHashMap<>();
		this.entries.forEach((key, value) -> copy.put(key, copyValue(value)));
		return new class_2487(copy);
	}

	static Object copyValue(Object value) {
		if (value instanceof class_2487 compound) {
			return compound.method_10553();
		}
		if (value instanceof List<?> list) {
			List<Object> copy = new ArrayList<>(list.size());
			for (Object element : list) {
				copy.add(copyValue(element));
			}
			return copy;
		}
		if (value instanceof byte[] bytes) {
			return bytes.clone();
		}
		if (value instanceof int[] ints) {
			return ints.clone();
		}
		if (value instanceof long[] longs) {
			return longs.clone();
		}
		return value;
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof class_2487 compound && deepEquals(this.entries, compound.entries);
	}

	private static boolean deepEquals(Object left, Object right) {
		if (left instanceof Map<?, ?> a && right instanceof Map<?, ?> b) {
			if (!a.keySet().equals(b.keySet())) {
				return false;
			}
			for (Object key : a.keySet()) {
				if (!deepEquals(a.get(key), b.get(key))) {
					return false;
				}
			}
			return true;
		}
		if (left instanceof class_2487 a && right instanceof class_2487 b) {
			return deepEquals(a.entries, b.entries);
		}
		if (left instanceof List<?> a && right instanceof List<?> b) {
			if (a.size() != b.size()) {
				return false;
			}
			for (int i = 0; i < a.size(); i++) {
				if (!deepEquals(a.get(i), b.get(i))) {
					return false;
				}
			}
			return true;
		}
		return java.util.Objects.deepEquals(left, right);
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for (Map.Entry<String, Object> entry : this.entries.entrySet()) {
			Object value = entry.getValue();
			int valueHash = value instanceof byte[] bytes ? java.util.Arrays.hashCode(bytes)
					: value instanceof int[] ints ? java.util.Arrays.hashCode(ints)
					: value instanceof long[] longs ? java.util.Arrays.hashCode(longs)
					: java.util.Objects.hashCode(value);
			hash += entry.getKey().hashCode() ^ valueHash;
		}
		return hash;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("{");
		for (Map.Entry<String, Object> entry : this.entries.entrySet()) {
			if (builder.length() > 1) {
				builder.append(',');
			}
			builder.append(entry.getKey()).append(':').append(snbt(entry.getValue()));
		}
		return builder.append('}').toString();
	}

	private static String snbt(Object value) {
		if (value instanceof String string) {
			return '"' + string.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
		}
		if (value instanceof Byte b) {
			return b + "b";
		}
		if (value instanceof Short s) {
			return s + "s";
		}
		if (value instanceof Long l) {
			return l + "L";
		}
		if (value instanceof Float f) {
			return f + "f";
		}
		if (value instanceof Double d) {
			return d + "d";
		}
		if (value instanceof byte[] bytes) {
			StringBuilder builder = new StringBuilder("[B;");
			for (int i = 0; i < bytes.length; i++) {
				builder.append(i > 0 ? "," : "").append(bytes[i]).append('B');
			}
			return builder.append(']').toString();
		}
		if (value instanceof int[] ints) {
			StringBuilder builder = new StringBuilder("[I;");
			for (int i = 0; i < ints.length; i++) {
				builder.append(i > 0 ? "," : "").append(ints[i]);
			}
			return builder.append(']').toString();
		}
		if (value instanceof long[] longs) {
			StringBuilder builder = new StringBuilder("[L;");
			for (int i = 0; i < longs.length; i++) {
				builder.append(i > 0 ? "," : "").append(longs[i]).append('L');
			}
			return builder.append(']').toString();
		}
		if (value instanceof List<?> list) {
			StringBuilder builder = new StringBuilder("[");
			for (int i = 0; i < list.size(); i++) {
				builder.append(i > 0 ? "," : "").append(snbt(list.get(i)));
			}
			return builder.append(']').toString();
		}
		return String.valueOf(value);
	}
}
