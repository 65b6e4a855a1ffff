/* Stand-in for the host game (Minecraft): class_11239, the base of renderers for special GUI elements. Only members the mod uses. */
package net.minecraft;

public abstract class class_11239<T extends class_11256> {
	protected final class_4597.class_4598 field_59933;

	protected class_11239(class_4597.class_4598 vertexConsumers) {
		this.field_59933 = vertexConsumers;
	}

	public abstract Class<T> method_70903();

	protected float method_70907(int height, int windowScaleFactor) {
		return height / 2.0F;
	}

	protected abstract void method_70905(T state, class_4587 matrices);

	protected abstract String method_70906();
}
