/* Stand-in for the host game (Minecraft): class_759, the renderer of items held in first person. Only members the mod uses. */
package net.minecraft;

public class class_759 {
	/** Submits a held item for drawing; the stand-in draws nothing. */
	public void method_3233(class_1309 entity, class_1799 stack, class_811 displayContext, class_4587 matrices, class_11659 queue, int light) {
	}
}
