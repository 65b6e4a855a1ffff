/* Stand-in for the host game (Minecraft): class_8824, the codecs of text components (here: the JSON text format). Only members the mod uses. */
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;

/**
 * Reads the JSON text format into components: strings, arrays joined as siblings, and objects with
 * text or translate content, color, four style flags and extra children.
 */
public class class_8824 {
	private static final Map<String, Integer> NAMED_COLORS = Map.ofEntries(
			Map.entry("black", 0x000000), Map.entry("dark_blue", 0x0000AA), Map.entry("dark_green", 0x00AA00),
			Map.entry("dark_aqua", 0x00AAAA), Map.entry("dark_red", 0xAA0000), Map.entry("dark_purple", 0xAA00AA),
			Map.entry("gold", 0xFFAA00), Map.entry("gray", 0xAAAAAA), Map.entry("dark_gray", 0x555555),
			Map.entry("blue", 0x5555FF), Map.entry("green", 0x55FF55), Map.entry("aqua", 0x55FFFF),
			Map.entry("red", 0xFF5555), Map.entry("light_purple", 0xFF55FF), Map.entry("yellow", 0xFFFF55),
			Map.entry("white", 0xFFFFFF));

	public static final Codec<class_2561> field_46597 = new Codec<class_2561>() {
		@Override
		public <T> DataResult<class_2561> parse(DynamicOps<T> ops, T input) {
			if (!(input instanceof JsonElement json)) {
				return DataResult.error(() -> "Not a JSON text component: " + input);
			}
			try {
				return DataResult.success(decode(json));
			} catch (RuntimeException e) {
				return DataResult.error(() -> "Invalid text component: " + e.getMessage());
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_2561 input) {
			// Unlike the game's codec, which writes the whole component with style and children,
			// this stub writes only the flattened plain string.
			return DataResult.success((T) new JsonPrimitive(input.getString()));
		}
	};

	private static class_5250 decode(JsonElement json) {
		if (json.isJsonPrimitive()) {
			return class_2561.method_43470(json.getAsString());
		}
		if (json.isJsonArray()) {
			JsonArray array = json.getAsJsonArray();
			if (array.isEmpty()) {
				throw new IllegalArgumentException("Empty text array");
			}
			class_5250 text = decode(array.get(0));
			for (int i = 1; i < array.size(); i++) {
				text.method_10852(decode(array.get(i)));
			}
			return text;
		}
		if (!json.isJsonObject()) {
			throw new IllegalArgumentException("Unexpected text element " + json);
		}
		JsonObject object = json.getAsJsonObject();
		class_5250 text;
		if (object.has("text")) {
			text = class_2561.method_43470(object.get("text").getAsString());
		} else if (object.has("translate")) {
			text = class_2561.method_43471(object.get("translate").getAsString());
		} else {
			throw new IllegalArgumentException("Text component has no content: " + json);
		}
		if (object.has("color")) {
			String color = object.get("color").getAsString();
			Integer rgb = color.startsWith("#") ? Integer.valueOf(Integer.parseInt(color.substring(1), 16)) : NAMED_COLORS.get(color);
			if (rgb == null) {
				throw new IllegalArgumentException("Unknown color " + color);
			}
			text.method_54663(rgb);
		}
		applyFlag(text, object, "bold");
		applyFlag(text, object, "italic");
		applyFlag(text, object, "underlined");
		applyFlag(text, object, "strikethrough");
		if (object.has("extra")) {
			for (JsonElement extra : object.getAsJsonArray("extra")) {
				text.method_10852(decode(extra));
			}
		}
		return text;
	}

	private static void applyFlag(class_5250 text, JsonObject object, String name) {
		if (!object.has(name)) {
			return;
		}
		boolean value = object.get(name).getAsBoolean();
		text.method_27694(style -> switch (name) {
			case "bold" -> style.method_10982(value);
			case "italic" -> style.method_10978(value);
			case "underlined" -> style.method_30938(value);
			default -> style.method_36140(value);
		});
	}
}
