/* Stand-in for the host game (Minecraft): class_3610, a fluid state. Only members the mod uses. */
package net.minecraft;

public final class class_3610 {
	private final class_3611 fluid;
	private final boolean still;

	class_3610(class_3611 fluid, boolean still) {
		this.fluid = fluid;
		this.still = still;
	}

	/** The fluid. */
	public class_3611 method_15772() {
		return this.fluid;
	}

	/** Whether this is the empty fluid. */
	public boolean method_15769() {
		return this.fluid == class_3612.field_15906;
	}

	/** Whether the fluid is in a tag. */
	public boolean method_15767(class_3486.class_6862<class_3611> tag) {
		return tag.contains(this.fluid);
	}
}
