/* Stand-in for the host game (Minecraft): class_583, a model of an entity, posed from the entity's render state. Only members the mod uses. */
package net.minecraft;

import java.util.function.Function;

public abstract class class_583<T extends class_10017> extends class_3879<T> {
	protected class_583(class_630 root) {
		this(root, class_12249::method_76000);
	}

	protected class_583(class_630 root, Function<class_2960, class_1921> layerFactory) {
		super(root, layerFactory);
	}

	/** Poses the model for the state; the base puts every part back to its default transform. */
	public void method_2819(T state) {
		for (class_630 part : this.method_63512().allParts()) {
			part.method_41923();
		}
	}
}
