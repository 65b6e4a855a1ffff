/* Stand-in for the host game (Minecraft): class_10042, the render state of a living entity. Only members the mod uses. */
package net.minecraft;

public class class_10042 extends class_10017 {
	public float field_53446;
	public float field_53447;
	public float field_53448;
	public float field_53450;
	public float field_53451;
	public float field_53453 = 1.0F;
	public float field_53454 = 1.0F;
	public boolean field_53457;
	public class_4050 field_53465 = class_4050.field_18076;
	public final class_10444 field_53467 = new class_10444();
	/** The skull type worn on the head, or null (the real type is the skull block's skull-type interface). */
	public Object field_55315;

	public boolean method_62613(class_4050 pose) {
		return this.field_53465 == pose;
	}
}
