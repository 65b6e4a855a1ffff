/* Stand-in for the host game (Minecraft): class_12075, the camera state captured for a frame (position and orientation). Only members the mod uses. */
package net.minecraft;

import org.joml.Quaternionf;

public class class_12075 {
	public class_243 field_63078 = class_243.field_1353;
	public Quaternionf field_63081 = new Quaternionf();
}
