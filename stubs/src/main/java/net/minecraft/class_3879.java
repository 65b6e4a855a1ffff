/* Stand-in for the host game (Minecraft): class_3879, a model built from parts. Only members the mod uses. */
package net.minecraft;

import java.util.function.Function;

public abstract class class_3879<S> {
	private final class_630 root;
	private final Function<class_2960, class_1921> layerFactory;

	protected class_3879(class_630 root, Function<class_2960, class_1921> layerFactory) {
		this.root = root;
		this.layerFactory = layerFactory;
	}

	/** The root part. */
	public class_630 method_63512() {
		return this.root;
	}
}
