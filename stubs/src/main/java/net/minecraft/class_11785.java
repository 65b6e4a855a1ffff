/* Stand-in for the host game (Minecraft): class_11785, a queue that takes render submissions (models, custom geometry) to draw later. Only members the mod uses. */
package net.minecraft;

public interface class_11785 {
	<S> void method_73490(class_3879<? super S> model, S state, class_4587 matrices, class_1921 renderLayer, int light,
			int overlay, int tintedColor, class_1058 sprite, int outlineColor, class_11683.class_11792 crumblingOverlay);

	void method_73483(class_4587 matrices, class_1921 renderLayer, class_11786 customRenderer);

	/** Custom geometry written straight into the layer's vertex consumer. */
	@FunctionalInterface
	interface class_11786 {
		void method_73484(class_4587.class_4665 matricesEntry, class_4588 vertexConsumer);
	}
}
