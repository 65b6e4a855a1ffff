/* Stand-in for the host game (Minecraft): class_4970, the abstract block base with its settings and block-state base. Only members the mod uses. */
package net.minecraft;

/**
 * Block base whose constructor ignores its settings, unlike the game, which keeps them;
 * method_9549 gives null here, where the game gives a full cube.
 */
public abstract class class_4970 {
	public class_4970(class_2251 settings) {
	}

	protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		return null;
	}

	protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		return this.method_9549(state, world, pos, context);
	}

	protected class_265 method_9571(class_2680 state) {
		return null;
	}

	protected boolean method_9579(class_2680 state) {
		return false;
	}

	protected int method_9505(class_2680 state) {
		return 0;
	}

	protected class_3610 method_9545(class_2680 state) {
		return class_3612.field_15906.method_15785();
	}

	protected class_2680 method_9559(class_2680 state, class_4538 world, class_10225 tickView, class_2338 pos,
			class_2350 direction, class_2338 neighborPos, class_2680 neighborState, class_5819 random) {
		return state;
	}

	public static class class_2251 {
		private class_5321<class_2248> registryKey;
		private java.util.function.ToIntFunction<class_2680> luminance = state -> 0;

		private class_2251() {
		}

		public static class_2251 method_9637() {
			return new class_2251();
		}

		public class_2251 method_63500(class_5321<class_2248> registryKey) {
			this.registryKey = registryKey;
			return this;
		}

		public class_2251 method_9631(java.util.function.ToIntFunction<class_2680> luminance) {
			this.luminance = luminance;
			return this;
		}
	}

	public abstract static class class_4971 {
	}
}
