/* Stand-in for the host game (Minecraft): class_3959, the settings of a block ray cast. Only members the mod uses. */
package net.minecraft;

public class class_3959 {
	private final class_243 start;
	private final class_243 end;
	private final class_3960 shapeType;
	private final class_242 fluid;
	private final class_3726 shapeContext;

	public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
		this.start = start;
		this.end = end;
		this.shapeType = shapeType;
		this.fluid = fluidHandling;
		this.shapeContext = class_3726.method_16194();
	}

	/** Start of the ray. */
	public class_243 method_17750() {
		return this.start;
	}

	/** End of the ray. */
	public class_243 method_17747() {
		return this.end;
	}

	/** The shape of a block state that the ray tests. */
	public class_265 method_17748(class_2680 state, class_1922 world, class_2338 pos) {
		return switch (this.shapeType) {
			case field_17559 -> state.method_26204().method_9530(state, world, pos, this.shapeContext);
			default -> state.method_26204().method_9549(state, world, pos, this.shapeContext);
		};
	}

	/** Which shape of a block a ray tests. */
	public enum class_3960 {
		/** The collision shape. */
		field_17558,
		/** The outline shape. */
		field_17559;
	}

	/** Which fluids a ray stops at. */
	public enum class_242 {
		/** None. */
		field_1348;
	}
}
