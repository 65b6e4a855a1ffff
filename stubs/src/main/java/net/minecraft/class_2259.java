/* Stand-in for the host game (Minecraft): class_2259, the parser of block state text. Only members the mod uses. */
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Parses block state text into a block state plus the properties set explicitly in it, as the
 * game's parser does, except that block entity NBT after '{' is skipped to the end of the text
 * without being read: comp_624 is always null, and bad or trailing text after the brace raises no
 * error, whereas the game parses the NBT and returns it.
 */
public class class_2259 {
	private class_2259() {
	}

	/**
	 * Parses text such as {@code minecraft:oak_stairs[facing=east,half=top]} into a block state.
	 * Block entity NBT ({@code {...}}) is accepted only when allowNbt is set, and is not kept.
	 */
	public static class_7211 method_41957(class_2378<class_2248> registry, String string, boolean allowNbt) throws CommandSyntaxException {
		int cursor = 0;
		int length = string.length();
		while (cursor < length && isIdChar(string.charAt(cursor))) {
			cursor++;
		}
		String idText = string.substring(0, cursor);
		class_2960 id = class_2960.method_12829(idText);
		if (id == null) {
			throw new CommandSyntaxException("Invalid ID: " + idText);
		}
		Optional<class_2248> block = registry.method_17966(id);
		if (block.isEmpty()) {
			throw new CommandSyntaxException("Unknown block type '" + id + "'");
		}
		class_2680 state = block.get().method_9564();
		Map<class_2769<?>, Comparable<?>> properties = new LinkedHashMap<>();
		if (cursor < length && string.charAt(cursor) == '[') {
			int close = string.indexOf(']', cursor);
			if (close < 0) {
				throw new CommandSyntaxException("Expected end of properties");
			}
			String body = string.substring(cursor + 1, close).trim();
			if (!body.isEmpty()) {
				for (String pair : body.split(",")) {
					int equals = pair.indexOf('=');
					if (equals < 0) {
						throw new CommandSyntaxException("Expected value for property '" + pair.trim() + "' on block " + id);
					}
					String name = pair.substring(0, equals).trim();
					String valueText = pair.substring(equals + 1).trim();
					class_2769<?> property = block.get().method_9595().properties().get(name);
					if (property == null) {
						throw new CommandSyntaxException("Block " + id + " does not have property '" + name + "'");
					}
					if (properties.containsKey(property)) {
						throw new CommandSyntaxException("Property '" + name + "' can only be set once for block " + id);
					}
					state = with(state, property, valueText, id, properties);
				}
			}
			cursor = close + 1;
		}
		if (cursor < length && string.charAt(cursor) == '{') {
			if (!allowNbt) {
				throw new CommandSyntaxException("Tags aren't allowed here, only actual blocks");
			}
			cursor = length;
		}
		if (cursor < length) {
			throw new CommandSyntaxException("Unexpected trailing text: " + string.substring(cursor));
		}
		return new class_7211(state, properties, null);
	}

	private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String valueText,
			class_2960 id, Map<class_2769<?>, Comparable<?>> properties) throws CommandSyntaxException {
		Optional<T> value = property.method_11900(valueText);
		if (value.isEmpty()) {
			throw new CommandSyntaxException("Block " + id + " does not accept '" + valueText + "' for " + property.method_11899() + " property");
		}
		properties.put(property, value.get());
		return state.method_11657(property, value.get());
	}

	private static boolean isIdChar(char c) {
		return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
	}

	/** A parsed block: the state, the properties given explicitly and the block entity NBT. */
	public record class_7211(class_2680 comp_622, Map<class_2769<?>, Comparable<?>> comp_623, class_2487 comp_624) {
	}
}
