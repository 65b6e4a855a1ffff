/* Stand-in for the host game (Minecraft): class_1799, an item stack. Only members the mod uses. */
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class class_1799 {
	/** The empty stack. */
	public static final class_1799 field_8037 = new class_1799();
	/**
	 * Codec of item stacks in their NBT form: id, count and the components custom_data,
	 * custom_name, item_name, lore, item_model, tooltip_style and custom_model_data (others are
	 * skipped).
	 */
	public static final Codec<class_1799> field_24671 = new Codec<>() {
		@Override
		public <T> DataResult<class_1799> parse(DynamicOps<T> ops, T input) {
			// Only an NBT compound is accepted here; Minecraft's codec decodes from any DynamicOps
			// format, such as JSON.
			if (!(input instanceof class_2487 nbt)) {
				return DataResult.error(() -> "Not a compound tag: " + input);
			}
			String id = nbt.method_68564("id", "");
			class_2960 itemId = class_2960.method_12829(id);
			class_1792 item = itemId == null ? null : class_7923.field_41178.method_63535(itemId);
			if (item == null) {
				return DataResult.error(() -> "Unknown registry key in item: " + id);
			}
			int count = nbt.entries().get("count") instanceof Number number ? number.intValue() : 1;
			if (count < 1 || count > 99) {
				return DataResult.error(() -> "Value must be within range [1;99]: " + count);
			}
			class_1799 stack = new class_1799(item, count, new LinkedHashMap<>());
			class_2487 components = nbt.method_68568("components");
			for (String key : components.method_10541()) {
				Object value = components.entries().get(key);
				switch (key) {
					case "minecraft:custom_data" -> {
						if (value instanceof class_2487 data) {
							stack.components.put(class_9334.field_49628, new class_9279(data.method_10553()));
						}
					}
					case "minecraft:custom_name" -> putText(stack, class_9334.field_49631, value);
					case "minecraft:item_name" -> putText(stack, class_9334.field_50239, value);
					case "minecraft:lore" -> {
						if (value instanceof List<?> lines) {
							List<class_2561> lore = new ArrayList<>();
							for (Object line : lines) {
								class_2561 text = textOf(line);
								if (text != null) {
									lore.add(text);
								}
							}
							stack.components.put(class_9334.field_49632, new class_9290(lore));
						}
					}
					case "minecraft:item_model" -> putId(stack, class_9334.field_54199, value);
					case "minecraft:tooltip_style" -> putId(stack, class_9334.field_54198, value);
					case "minecraft:custom_model_data" -> {
						if (value instanceof class_2487 data) {
							List<Float> floats = new ArrayList<>();
							List<Boolean> flags = new ArrayList<>();
							List<String> strings = new ArrayList<>();
							List<Integer> colors = new ArrayList<>();
							for (Object element : data.entries().get("floats") instanceof List<?> list ? list : List.of()) {
								if (element instanceof Number number) {
									floats.add(number.floatValue());
								}
							}
							for (Object element : data.entries().get("flags") instanceof List<?> list ? list : List.of()) {
								if (element instanceof Number number) {
									flags.add(number.byteValue() != 0);
								}
							}
							for (Object element : data.entries().get("strings") instanceof List<?> list ? list : List.of()) {
								if (element instanceof String string) {
									strings.add(string);
								}
							}
							for (Object element : data.entries().get("colors") instanceof List<?> list ? list : List.of()) {
								if (element instanceof Number number) {
									colors.add(number.intValue());
								}
							}
							stack.components.put(class_9334.field_49637, new class_9280(floats, flags, strings, colors));
						}
					}
					default -> {
					}
				}
			}
			return DataResult.success(stack);
		}

		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_1799 input) {
			if (input.method_7960()) {
				return DataResult.error(() -> "Item must not be minecraft:air");
			}
			class_2487 nbt = new class_2487();
			nbt.method_10582("id", String.valueOf(class_7923.field_41178.method_10221(input.item)));
			nbt.entries().put("count", input.count);
			class_2487 components = new class_2487();
			if (input.components.get(class_9334.field_49628) instanceof class_9279 data) {
				components.entries().put("minecraft:custom_data", data.method_57461());
			}
			// Names and lore are written as plain strings from getString, dropping style and
			// translation keys, which Minecraft's text codec keeps.
			if (input.components.get(class_9334.field_49631) instanceof class_2561 name) {
				components.method_10582("minecraft:custom_name", name.getString());
			}
			if (input.components.get(class_9334.field_50239) instanceof class_2561 name) {
				components.method_10582("minecraft:item_name", name.getString());
			}
			if (input.components.get(class_9334.field_49632) instanceof class_9290 lore) {
				List<Object> lines = new ArrayList<>();
				lore.comp_2400().forEach(line -> lines.add(line.getString()));
				components.entries().put("minecraft:lore", lines);
			}
			if (input.components.get(class_9334.field_54199) instanceof class_2960 model) {
				components.method_10582("minecraft:item_model", model.toString());
			}
			if (input.components.get(class_9334.field_54198) instanceof class_2960 style) {
				components.method_10582("minecraft:tooltip_style", style.toString());
			}
			// custom_model_data is never written here although parse reads it; Minecraft encodes
			// every stack-specific component.
			if (!components.method_10541().isEmpty()) {
				nbt.entries().put("components", components);
			}
			try {
				return DataResult.success(class_2509.field_11560.method_29146(ops, nbt));
			} catch (UnsupportedOperationException exception) {
				return DataResult.error(exception::getMessage);
			}
		}

		private static void putText(class_1799 stack, class_9331<class_2561> type, Object value) {
			class_2561 text = textOf(value);
			if (text != null) {
				stack.components.put(type, text);
			}
		}

		// Only the text and translate keys are read; styles, children and translation arguments
		// are dropped, unlike Minecraft's text codec.
		private static class_2561 textOf(Object value) {
			if (value instanceof String string) {
				return class_2561.method_43470(string);
			}
			if (value instanceof class_2487 compound) {
				String translate = compound.method_68564("translate", "");
				return translate.isEmpty() ? class_2561.method_43470(compound.method_68564("text", "")) : class_2561.method_43471(translate);
			}
			return null;
		}

		private static void putId(class_1799 stack, class_9331<class_2960> type, Object value) {
			class_2960 id = value instanceof String string ? class_2960.method_12829(string) : null;
			if (id != null) {
				stack.components.put(type, id);
			}
		}
	};

	private final class_1792 item;
	private int count;
	/** Data components by component type. */
	private final Map<class_9331<?>, Object> components;

	private class_1799() {
		this.item = null;
		this.count = 0;
		this.components = new LinkedHashMap<>();
	}

	public class_1799(class_1935 item) {
		this(item == null ? null : item.method_8389(), 1, new LinkedHashMap<>());
	}

	private class_1799(class_1792 item, int count, Map<class_9331<?>, Object> components) {
		this.item = item;
		this.count = count;
		this.components = components;
	}

	/** True for the empty stack, a missing item or a count of zero or less. */
	public boolean method_7960() {
		return this == field_8037 || this.item == null || this.count <= 0;
	}

	/** The item, or null for an empty stack. */
	public class_1792 method_7909() {
		// Minecraft returns the air item for an empty stack instead of null.
		return this.method_7960() ? null : this.item;
	}

	/** Whether the stack holds the given item. */
	public boolean method_31574(class_1792 item) {
		return this.method_7909() == item;
	}

	/** Number of items. */
	public int method_7947() {
		return this.method_7960() ? 0 : this.count;
	}

	/** Sets the number of items. */
	public void method_7939(int count) {
		if (this != field_8037) {
			this.count = count;
		}
	}

	/** Display name: the custom name, then the item name component, then the item's translation key. */
	public class_2561 method_7964() {
		Object customName = this.components.get(class_9334.field_49631);
		if (customName instanceof class_2561 text) {
			return text;
		}
		Object itemName = this.components.get(class_9334.field_50239);
		if (itemName instanceof class_2561 text) {
			return text;
		}
		class_2960 id = this.item == null ? null : class_7923.field_41178.method_10221(this.item);
		return class_2561.method_43471(id == null ? "item.minecraft.air" : "item." + id.method_12836() + "." + id.method_12832().replace('/', '.'));
	}

	/** Extra tooltip data; plain stacks have none. */
	public Optional<class_5632> method_32347() {
		// Minecraft asks the item here, so bundles do supply tooltip data.
		return Optional.empty();
	}

	/** Independent copy with the same item, count and components. */
	public class_1799 method_7972() {
		return this.method_7960() ? field_8037 : new class_1799(this.item, this.count, new LinkedHashMap<>(this.components));
	}

	/** Independent copy with another count. */
	public class_1799 method_46651(int count) {
		if (this.method_7960()) {
			return field_8037;
		}
		class_1799 copy = this.method_7972();
		copy.method_7939(count);
		return copy;
	}

	/** Same item and equal components, counts ignored. */
	public static boolean method_31577(class_1799 left, class_1799 right) {
		if (left == right) {
			return true;
		}
		if (left.method_7960() || right.method_7960()) {
			return left.method_7960() && right.method_7960();
		}
		return left.item == right.item && Objects.equals(left.components, right.components);
	}

	/** Component value, or null when the stack lacks it. */
	@SuppressWarnings("unchecked")
	public <T> T method_58694(class_9331<? extends T> type) {
		// Only components set on this stack are seen; Minecraft also falls back to the item's
		// default components, which this stub lacks.
		return (T) this.components.get(type);
	}

	/** Component value, or the fallback when the stack lacks it. */
	@SuppressWarnings("unchecked")
	public <T> T method_58695(class_9331<? extends T> type, T fallback) {
		Object value = this.components.get(type);
		return value == null ? fallback : (T) value;
	}

	/** Sets a component (null removes it) and returns the previous value. */
	@SuppressWarnings("unchecked")
	public <T> T method_57379(class_9331<T> type, T value) {
		if (this == field_8037) {
			return null;
		}
		return (T) (value == null ? this.components.remove(type) : this.components.put(type, value));
	}

	/** Removes a component and returns the previous value. */
	@SuppressWarnings("unchecked")
	public <T> T method_57381(class_9331<? extends T> type) {
		return this == field_8037 ? null : (T) this.components.remove(type);
	}

	/** Whether the stack has the component. */
	public boolean method_57826(class_9331<?> type) {
		// As with method_58694, item default components are not counted here, unlike Minecraft.
		return this.components.containsKey(type);
	}

	@Override
	public String toString() {
		return this.method_7947() + " " + this.item;
	}
}
