/* Stand-in for the host game (Minecraft): class_11954, the per-frame render state of a block entity. Only members the mod uses. */
package net.minecraft;

public class class_11954 {
	public class_2338 field_62673;
}
