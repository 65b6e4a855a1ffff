/* Stand-in for Mojang's DataFixerUpper (host library): the JSON form. Only the members the mod uses. */
package com.mojang.serialization;

import com.google.gson.JsonElement;

public final class JsonOps implements DynamicOps<JsonElement> {
	public static final JsonOps INSTANCE = new JsonOps();

	private JsonOps() {
	}
}
