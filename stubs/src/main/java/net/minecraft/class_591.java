/* Stand-in for the host game (Minecraft): class_591, the player model (humanoid plus sleeves, pants and jacket). Only members the mod uses. */
package net.minecraft;

/**
 * Builds the player part tree on the humanoid one, hanging jacket, sleeves and pants under body,
 * arms and legs with a dilation 0.25 above the given radiusX. Posing sets each part's visibility
 * from the state's flags, then runs the humanoid pose.
 */
public class class_591 extends class_572<class_10055> {
	public final class_630 field_3479;
	private final class_630 leftSleeve;
	private final class_630 rightSleeve;
	private final class_630 leftPants;
	private final class_630 jacket;
	private final boolean thinArms;

	public class_591(class_630 root, boolean thinArms) {
		super(root, class_12249::method_76000);
		this.thinArms = thinArms;
		this.leftSleeve = this.field_27433.method_32086("left_sleeve");
		this.rightSleeve = this.field_3401.method_32086("right_sleeve");
		this.leftPants = this.field_3397.method_32086("left_pants");
		this.field_3479 = this.field_3392.method_32086("right_pants");
		this.jacket = this.field_3391.method_32086("jacket");
	}

	/** The player part tree: the humanoid tree with jacket, sleeves and pants; slim arms are 3 wide. */
	public static class_5609 method_32028(class_5605 dilation, boolean slim) {
		class_5609 modelData = class_572.method_32011(dilation, 0.0F);
		class_5610 root = modelData.method_32111();
		class_5605 outer = new class_5605(dilation.radiusX + 0.25F);
		class_5603 none = class_5603.method_32090(0.0F, 0.0F, 0.0F);
		float armWidth = slim ? 3.0F : 4.0F;
		float rightArmX = slim ? -2.0F : -3.0F;
		class_5610 body = root.method_32117("body", class_5606.method_32108().method_32101(16, 16)
			.method_32098(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, dilation), none);
		body.method_32117("jacket", class_5606.method_32108().method_32101(16, 32)
			.method_32098(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, outer), none);
		// Both arm pivots sit at y 2 for slim and wide arms alike, while the game's player model
		// lowers slim arms' pivots to y 2.5.
		class_5610 rightArm = root.method_32117("right_arm", class_5606.method_32108().method_32101(40, 16)
			.method_32098(rightArmX, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, dilation), class_5603.method_32090(-5.0F, 2.0F, 0.0F));
		rightArm.method_32117("right_sleeve", class_5606.method_32108().method_32101(40, 32)
			.method_32098(rightArmX, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, outer), none);
		class_5610 leftArm = root.method_32117("left_arm", class_5606.method_32108().method_32101(32, 48)
			.method_32098(-1.0F, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, dilation), class_5603.method_32090(5.0F, 2.0F, 0.0F));
		leftArm.method_32117("left_sleeve", class_5606.method_32108().method_32101(48, 48)
			.method_32098(-1.0F, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, outer), none);
		class_5610 leftLeg = root.method_32117("left_leg", class_5606.method_32108().method_32101(16, 48)
			.method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation), class_5603.method_32090(1.9F, 12.0F, 0.0F));
		leftLeg.method_32117("left_pants", class_5606.method_32108().method_32101(0, 48)
			.method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, outer), none);
		class_5610 rightLeg = root.method_32117("right_leg", class_5606.method_32108().method_32101(0, 16)
			.method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation), class_5603.method_32090(-1.9F, 12.0F, 0.0F));
		rightLeg.method_32117("right_pants", class_5606.method_32108().method_32101(0, 32)
			.method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, outer), none);
		return modelData;
	}

	@Override
	public void method_17087(class_10055 state) {
		this.method_62110(state);
	}

	/** Poses the player: part visibility from the state's skin-layer flags, then the humanoid pose. */
	public void method_62110(class_10055 state) {
		boolean visible = !state.field_53542;
		this.field_3391.field_3665 = visible;
		this.field_3401.field_3665 = visible;
		this.field_27433.field_3665 = visible;
		this.field_3392.field_3665 = visible;
		this.field_3397.field_3665 = visible;
		this.field_3394.field_3665 = state.field_53543;
		this.jacket.field_3665 = state.field_53544;
		this.leftPants.field_3665 = state.field_53545;
		this.field_3479.field_3665 = state.field_53546;
		this.leftSleeve.field_3665 = state.field_53530;
		this.rightSleeve.field_3665 = state.field_53531;
		super.method_17087(state);
	}
}
