/* Stand-in for the host game (Minecraft): class_976, the feature layer that draws what is worn on the head (blocks, skulls). Only members the mod uses. */
package net.minecraft;

public class class_976<S extends class_10042, M extends class_583<S>> extends class_3887<S, M> {
	/** Submits the head item of the state; the stand-in draws nothing. */
	@Override
	public void method_4199(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance) {
	}
}
