/* Stand-in for the host game (Minecraft): class_572, the two-legged (humanoid) entity model. Only members the mod uses. */
package net.minecraft;

import java.util.function.Function;

/**
 * Humanoid model whose part tree places the head with its hat, the body, both arms and both legs
 * at the game's pivots. Its posing covers only head turn, walking swing and the sneaking stance,
 * where the game's also poses the arms for held items, riding and swimming.
 */
public class class_572<T extends class_10034> extends class_583<T> {
	public final class_630 field_3398;
	public final class_630 field_3394;
	public final class_630 field_3391;
	public final class_630 field_3401;
	public final class_630 field_27433;
	public final class_630 field_3392;
	public final class_630 field_3397;

	public class_572(class_630 root) {
		this(root, class_12249::method_76000);
	}

	public class_572(class_630 root, Function<class_2960, class_1921> layerFactory) {
		super(root, layerFactory);
		this.field_3398 = root.method_32086("head");
		this.field_3394 = this.field_3398.method_32086("hat");
		this.field_3391 = root.method_32086("body");
		this.field_3401 = root.method_32086("right_arm");
		this.field_27433 = root.method_32086("left_arm");
		this.field_3392 = root.method_32086("right_leg");
		this.field_3397 = root.method_32086("left_leg");
	}

	/** The humanoid part tree: head (with hat), body, both arms and both legs. */
	public static class_5609 method_32011(class_5605 dilation, float pivotOffsetY) {
		class_5609 modelData = new class_5609();
		class_5610 root = modelData.method_32111();
		class_5605 outer = new class_5605(dilation.radiusX + 0.5F);
		class_5610 head = root.method_32117("head", class_5606.method_32108().method_32101(0, 0)
			.method_32098(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, dilation), class_5603.method_32090(0.0F, pivotOffsetY, 0.0F));
		head.method_32117("hat", class_5606.method_32108().method_32101(32, 0)
			.method_32098(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, outer), class_5603.method_32090(0.0F, 0.0F, 0.0F));
		root.method_32117("body", class_5606.method_32108().method_32101(16, 16)
			.method_32098(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, dilation), class_5603.method_32090(0.0F, pivotOffsetY, 0.0F));
		root.method_32117("right_arm", class_5606.method_32108().method_32101(40, 16)
			.method_32098(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation), class_5603.method_32090(-5.0F, 2.0F + pivotOffsetY, 0.0F));
		root.method_32117("left_arm", class_5606.method_32108().method_32101(40, 16).method_32096()
			.method_32098(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation), class_5603.method_32090(5.0F, 2.0F + pivotOffsetY, 0.0F));
		root.method_32117("right_leg", class_5606.method_32108().method_32101(0, 16)
			.method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation), class_5603.method_32090(-1.9F, 12.0F + pivotOffsetY, 0.0F));
		root.method_32117("left_leg", class_5606.method_32108().method_32101(0, 16).method_32096()
			.method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation), class_5603.method_32090(1.9F, 12.0F + pivotOffsetY, 0.0F));
		return modelData;
	}

	@Override
	public void method_2819(T state) {
		this.method_17087(state);
	}

	/** Poses head, limbs and the sneaking stance from the state. */
	public void method_17087(T state) {
		super.method_2819(state);
		float toRadians = (float) (Math.PI / 180.0);
		this.field_3398.field_3675 = state.field_53447 * toRadians;
		this.field_3398.field_3654 = state.field_53448 * toRadians;
		float swing = state.field_53450;
		float amplitude = state.field_53451;
		this.field_3401.field_3654 = (float) Math.cos(swing * 0.6662F + (float) Math.PI) * 2.0F * amplitude * 0.5F;
		this.field_27433.field_3654 = (float) Math.cos(swing * 0.6662F) * 2.0F * amplitude * 0.5F;
		this.field_3392.field_3654 = (float) Math.cos(swing * 0.6662F) * 1.4F * amplitude * 0.5F;
		this.field_3397.field_3654 = (float) Math.cos(swing * 0.6662F + (float) Math.PI) * 1.4F * amplitude * 0.5F;
		if (state.field_53410) {
			this.field_3391.field_3654 = 0.5F;
			this.field_3401.field_3654 += 0.4F;
			this.field_27433.field_3654 += 0.4F;
			this.field_3392.field_3655 += 4.0F;
			this.field_3397.field_3655 += 4.0F;
			this.field_3398.field_3656 += 4.2F;
			this.field_3391.field_3656 += 3.2F;
			this.field_27433.field_3656 += 3.2F;
			this.field_3401.field_3656 += 3.2F;
		}
	}
}
