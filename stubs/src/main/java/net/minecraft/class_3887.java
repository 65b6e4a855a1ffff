/* Stand-in for the host game (Minecraft): class_3887, an extra render layer of an entity renderer. Only members the mod uses. */
package net.minecraft;

public abstract class class_3887<S extends class_10017, M extends class_583<? super S>> {
	protected class_3887() {
	}

	/** Submits this layer for an entity state. */
	public abstract void method_4199(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance);
}
