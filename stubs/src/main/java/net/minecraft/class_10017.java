/* Stand-in for the host game (Minecraft): class_10017, the per-frame render state of an entity. Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_10017 {
	public double field_53325;
	public double field_53326;
	public double field_53327;
	public float field_53328;
	public float field_53329;
	public float field_53330;
	public boolean field_53333;
	public int field_61820 = 15728880;
	public int field_61821;
	/** The shadow pieces gathered for this frame (the real element type is the state's nested shadow-piece record). */
	public final List<Object> field_61823 = new ArrayList<>();

	/** True when the entity is drawn with an outline, i.e. it has an outline colour. */
	public boolean method_72997() {
		return this.field_61821 != 0;
	}
}
