/* Stand-in for the host game (Minecraft): class_3612, the fluid constants. Only members the mod uses. */
package net.minecraft;

public class class_3612 {
	/** No fluid. */
	public static final class_3609 field_15906 = new class_3609(0);
	/** Water. */
	public static final class_3609 field_15910 = new class_3609(5);

	/**
	 * A fluid with the fluid members the mod calls. Stands in for the game's class_3609 (a fluid
	 * that flows), whose members the top-level class_3611 does not carry here.
	 */
	public static class class_3609 extends class_3611 {
		private final int tickRate;
		private final class_3610 still = new class_3610(this, true);
		private final class_3610 falling = new class_3610(this, false);

		class_3609(int tickRate) {
			this.tickRate = tickRate;
		}

		/** The default (still, source) state. */
		public class_3610 method_15785() {
			return this.still;
		}

		/** The still state, optionally falling. */
		public class_3610 method_15729(boolean falling) {
			return falling ? this.falling : this.still;
		}

		/** Ticks between fluid updates in a world. */
		public int method_15789(class_4538 world) {
			return this.tickRate;
		}
	}
}
