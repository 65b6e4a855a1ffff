/* Stand-in for the host game (Minecraft): class_2588, translatable text content. Only members the mod uses. */
package net.minecraft;

import java.util.Arrays;
import java.util.Objects;

public class class_2588 implements class_7417 {
	private final String key;
	private final String fallback;
	private final Object[] args;

	public class_2588(String key, String fallback, Object[] args) {
		this.key = key;
		this.fallback = fallback;
		this.args = args == null ? new Object[0] : args;
	}

	/** The translation key. */
	public String method_11022() {
		return this.key;
	}

	/** Without a loaded language the text is the fallback, or else the key. */
	@Override
	public String asString() {
		return this.fallback != null ? this.fallback : this.key;
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof class_2588 content && this.key.equals(content.key)
				&& Objects.equals(this.fallback, content.fallback) && Arrays.equals(this.args, content.args);
	}

	@Override
	public int hashCode() {
		return 31 * (31 * this.key.hashCode() + Objects.hashCode(this.fallback)) + Arrays.hashCode(this.args);
	}

	@Override
	public String toString() {
		return "translation{key='" + this.key + "', args=" + Arrays.toString(this.args) + "}";
	}
}
