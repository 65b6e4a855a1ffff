/* Stand-in for the host game (Minecraft): class_2482, the slab block. Only members the mod uses. */
package net.minecraft;

public class class_2482 extends class_2248 implements class_3737 {
	/** "type" of the slab. */
	public static final class_2769<class_2771> field_11501 = class_2741.field_12485;

	public class_2482(class_4970.class_2251 settings) {
		super(settings);
		this.method_9590(this.method_9564().method_11657(field_11501, class_2771.field_12681).method_11657(class_2741.field_12508, false));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(field_11501, class_2741.field_12508);
	}

	/** A second slab of this block makes a double slab; otherwise the half follows the clicked side and hit height. */
	@Override
	public class_2680 method_9605(class_1750 context) {
		class_2338 pos = context.method_8037();
		class_2680 existing = context.method_8045().method_8320(pos);
		if (existing.method_27852(this)) {
			return existing.method_11657(field_11501, class_2771.field_12682).method_11657(class_2741.field_12508, false);
		}
		class_3610 fluid = context.method_8045().method_8316(pos);
		class_2680 state = this.method_9564().method_11657(field_11501, class_2771.field_12681)
				.method_11657(class_2741.field_12508, fluid.method_15772() == class_3612.field_15910);
		class_2350 side = context.method_8038();
		return side != class_2350.field_11033 && (side == class_2350.field_11036 || !(context.method_17698().field_1351 - pos.method_10264() > 0.5))
				? state : state.method_11657(field_11501, class_2771.field_12679);
	}

	@Override
	protected class_3610 method_9545(class_2680 state) {
		return state.method_11654(class_2741.field_12508) ? class_3612.field_15910.method_15729(false) : super.method_9545(state);
	}
}
