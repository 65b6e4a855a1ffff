/* Stand-in for the host game (Minecraft): class_11684, the dispatcher that owns a command queue and draws it. Draws nothing. Only members the mod uses. */
package net.minecraft;

public class class_11684 {
	private final class_11659 queue = new class_11659() {
		@Override
		public class_11785 method_73529(int order) {
			return this;
		}

		@Override
		public <S> void method_73490(class_3879<? super S> model, S state, class_4587 matrices, class_1921 renderLayer,
				int light, int overlay, int tintedColor, class_1058 sprite, int outlineColor,
				class_11683.class_11792 crumblingOverlay) {
		}

		@Override
		public void method_73483(class_4587 matrices, class_1921 renderLayer, class_11785.class_11786 customRenderer) {
		}
	};

	public class_11659 method_73003() {
		return this.queue;
	}

	public void method_73002() {
	}
}
