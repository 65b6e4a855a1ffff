/* Stand-in for the host game (Minecraft): class_5250, a mutable text component. Only the members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Mutable text whose styling calls replace the style and return this; toString gives the plain
 * string here, unlike the game, which describes the content, style and siblings.
 */
public class class_5250 implements class_2561 {
	private final class_7417 content;
	private final List<class_2561> siblings = new ArrayList<>();
	private class_2583 style;

	class_5250(class_7417 content, class_2583 style) {
		this.content = content;
		this.style = style;
	}

	@Override
	public class_7417 method_10851() {
		return content;
	}

	@Override
	public List<class_2561> method_10855() {
		return siblings;
	}

	@Override
	public class_2583 method_10866() {
		return style;
	}

	public class_5250 method_10852(class_2561 text) {
		siblings.add(text);
		return this;
	}

	public class_5250 method_10862(class_2583 style) {
		this.style = style;
		return this;
	}

	public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
		return method_10862(styleUpdater.apply(style));
	}

	public class_5250 method_54663(int color) {
		return method_10862(style.method_36139(color));
	}

	public class_5250 method_27692(class_124 formatting) {
		return method_10862(style.method_27706(formatting));
	}

	public class_5250 method_27695(class_124... formattings) {
		for (class_124 formatting : formattings) method_27692(formatting);
		return this;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof class_5250 other && content.equals(other.content) && siblings.equals(other.siblings) && style.equals(other.style);
	}

	@Override
	public int hashCode() {
		return (content.hashCode() * 31 + style.hashCode()) * 31 + siblings.hashCode();
	}

	@Override
	public String toString() {
		return getString();
	}
}
