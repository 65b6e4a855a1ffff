/* Stand-in for the host game (Minecraft): class_970, the feature layer that draws worn armor. Only members the mod uses. */
package net.minecraft;

public class class_970<S extends class_10034, M extends class_572<S>, A extends class_572<S>> extends class_3887<S, M> {
	private final A innerModel;
	private final A outerModel;

	public class_970(A innerModel, A outerModel) {
		this.innerModel = innerModel;
		this.outerModel = outerModel;
	}

	/**
	 * Whether the stack has an armor model for the slot (an equippable component with an asset for
	 * that slot). Stand-in item stacks carry no equippable component, so none has one.
	 */
	public static boolean method_64081(class_1799 stack, class_1304 slot) {
		return false;
	}

	/** The armor model for the slot: the inner one for the legs, else the outer one. */
	private A method_4172(S state, class_1304 slot) {
		return slot == class_1304.field_6172 ? this.innerModel : this.outerModel;
	}

	/** Submits one armor piece of the state; the stand-in draws nothing. */
	private void method_4169(class_4587 matrices, class_11659 queue, class_1799 stack, class_1304 slot, int light, S state) {
	}

	@Override
	public void method_4199(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance) {
		this.method_17157(matrices, queue, light, state, limbAngle, limbDistance);
	}

	/** Submits the armor pieces of the state; the stand-in draws nothing. */
	public void method_17157(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance) {
	}
}
