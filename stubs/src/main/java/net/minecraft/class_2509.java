/* Stand-in for the host game (Minecraft): class_2509, the NBT form for codecs. Only members the mod uses. */
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.util.List;
import java.util.Map;

/**
 * NBT values are kept in their Java form here (see class_2487), so the serialized type is Object.
 */
public class class_2509 implements DynamicOps<Object> {
	/** The shared instance. */
	public static final class_2509 field_11560 = new class_2509();

	protected class_2509() {
	}

	/** Converts an NBT value into another serialized form: NBT itself or JSON. */
	@SuppressWarnings("unchecked")
	public <U> U method_29146(DynamicOps<U> outOps, Object input) {
		if (outOps == this) {
			return (U) class_2487.copyValue(input);
		}
		if (outOps == JsonOps.INSTANCE) {
			return (U) toJson(input);
		}
		throw new UnsupportedOperationException("Cannot convert NBT to " + outOps);
	}

	private static JsonElement toJson(Object value) {
		if (value == null) {
			return JsonNull.INSTANCE;
		}
		if (value instanceof class_2487 compound) {
			JsonObject object = new JsonObject();
			for (Map.Entry<String, Object> entry : compound.entries().entrySet()) {
				object.add(entry.getKey(), toJson(entry.getValue()));
			}
			return object;
		}
		if (value instanceof List<?> list) {
			JsonArray array = new JsonArray();
			list.forEach(element -> array.add(toJson(element)));
			return array;
		}
		if (value instanceof byte[] bytes) {
			JsonArray array = new JsonArray();
			for (byte b : bytes) {
				array.add(b);
			}
			return array;
		}
		if (value instanceof int[] ints) {
			JsonArray array = new JsonArray();
			for (int i : ints) {
				array.add(i);
			}
			return array;
		}
		if (value instanceof long[] longs) {
			JsonArray array = new JsonArray();
			for (long l : longs) {
				array.add(l);
			}
			return array;
		}
		if (value instanceof Number number) {
			return new JsonPrimitive(number);
		}
		return new JsonPrimitive(String.valueOf(value));
	}

	@Override
	public String toString() {
		return "NBT";
	}
}
