/* Stand-in for the host game (Minecraft): class_7417, the content of a text component. Only the members the mod uses. */
package net.minecraft;

public interface class_7417 {
	/** The content as plain text. */
	String asString();

	/** Literal content. */
	record Literal(String string) implements class_7417 {
		@Override
		public String asString() {
			return string;
		}
	}
}
