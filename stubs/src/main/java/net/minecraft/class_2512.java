/* Stand-in for the host game (Minecraft): class_2512, NBT helpers. Only members the mod uses. */
package net.minecraft;


public final class class_2512 {
	private class_2512() {
	}

	/** A block state as NBT: its block id under "Name" and its property values under "Properties". */
	public static class_2487 method_10686(class_2680 state) {
		class_2487 compound = new class_2487();
		compound.method_10582("Name", String.valueOf(class_7923.field_41175.method_10221(state.method_26204())));
		class_2487 properties = new class_2487();
		for (class_2769<?> property : state.method_26204().method_9595().properties().values()) {
			properties.method_10582(property.method_11899(), nameOf(state, property));
		}
		if (!properties.method_10541().isEmpty()) {
			compound.entries().put("Properties", properties);
		}
		return compound;
	}

	private static <T extends Comparable<T>> String nameOf(class_2680 state, class_2769<T> property) {
		return property.method_11901(state.method_11654(property));
	}
}
