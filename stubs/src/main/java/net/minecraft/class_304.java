/* Stand-in for the host game (Minecraft): class_304, a key binding (action, bound key, press state). Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_304 implements Comparable<class_304> {
	private static final Map<String, class_304> KEYS_BY_ID = new HashMap<>();
	private final String translationKey;
	private final class_3675.class_306 defaultKey;
	private final class_304.class_11900 category;
	private class_3675.class_306 boundKey;
	private boolean pressed;
	private int timesPressed;

	public class_304(String translationKey, class_3675.class_307 type, int code, class_304.class_11900 category) {
		this.translationKey = translationKey;
		this.boundKey = type.method_1447(code);
		this.defaultKey = this.boundKey;
		this.category = category;
		KEYS_BY_ID.put(translationKey, this);
	}

	/** The binding registered under the translation key, or null. */
	public static class_304 method_65807(String id) {
		return KEYS_BY_ID.get(id);
	}

	/** Counts one press for every binding bound to the key (called by the keyboard handler). */
	public static void method_1420(class_3675.class_306 key) {
		for (class_304 binding : KEYS_BY_ID.values()) {
			if (binding.boundKey.equals(key)) {
				binding.timesPressed++;
			}
		}
	}

	/** Sets the held state of every binding bound to the key (called by the keyboard handler). */
	public static void method_1416(class_3675.class_306 key, boolean pressed) {
		for (class_304 binding : KEYS_BY_ID.values()) {
			if (binding.boundKey.equals(key)) {
				binding.pressed = pressed;
			}
		}
	}

	/** The binding's id (its translation key). */
	public String method_1431() {
		return this.translationKey;
	}

	public boolean method_1434() {
		return this.pressed;
	}

	public void method_23481(boolean pressed) {
		this.pressed = pressed;
	}

	/** Consumes one queued press; false when none is left. */
	public boolean method_1436() {
		if (this.timesPressed == 0) {
			return false;
		}
		this.timesPressed--;
		return true;
	}

	public boolean method_1417(class_11908 key) {
		return this.boundKey.method_1442() == class_3675.class_307.field_1668 && this.boundKey.method_1444() == key.comp_4795();
	}

	public String method_1428() {
		return this.boundKey.method_1441();
	}

	public class_2561 method_16007() {
		return this.boundKey.method_27445();
	}

	@Override
	public int compareTo(class_304 other) {
		return this.translationKey.compareTo(other.translationKey);
	}

	/** A key binding category shown as a group in the controls screen. */
	public static record class_11900(class_2960 comp_4771) {
		private static final List<class_304.class_11900> CATEGORIES = new ArrayList<>();

		public static class_304.class_11900 method_74698(class_2960 id) {
			class_304.class_11900 category = new class_304.class_11900(id);
			if (CATEGORIES.contains(category)) {
				throw new IllegalArgumentException(String.format(java.util.Locale.ROOT, "Category '%s' is already registered.", id));
			}
			CATEGORIES.add(category);
			return category;
		}
	}
}
