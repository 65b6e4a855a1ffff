/* Stand-in for the host game (Minecraft): class_2561, a text component. Only the members the mod uses. */
package net.minecraft;

public interface class_2561 extends class_5348 {
	class_7417 method_10851();

	java.util.List<class_2561> method_10855();

	class_2583 method_10866();

	/** The plain text of this component and its siblings. */
	default String getString() {
		StringBuilder text = new StringBuilder(method_10851().asString());
		for (class_2561 sibling : method_10855()) text.append(sibling.getString());
		return text.toString();
	}

	default class_5250 method_27661() {
		class_5250 copy = new class_5250(method_10851(), method_10866());
		for (class_2561 sibling : method_10855()) copy.method_10852(sibling.method_27661());
		return copy;
	}

	/** The text laid out code point by code point, each sibling in its own style (not merged with its parent's). */
	default class_5481 method_30937() {
		java.util.List<class_5481> parts = new java.util.ArrayList<>();
		parts.add(class_5481.method_30747(method_10851().asString(), method_10866()));
		for (class_2561 sibling : method_10855()) parts.add(sibling.method_30937());
		return class_5481.method_30749(parts);
	}

	static class_5250 method_43470(String string) {
		return new class_5250(new class_7417.Literal(string), class_2583.field_24360);
	}

	static class_5250 method_43473() {
		return method_43470("");
	}

	static class_5250 method_43471(String key) {
		return method_43469(key);
	}

	static class_5250 method_43469(String key, Object... args) {
		return new class_5250(new class_2588(key, null, args), class_2583.field_24360);
	}
}
