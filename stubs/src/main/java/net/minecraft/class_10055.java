/* Stand-in for the host game (Minecraft): class_10055, the render state of a player. Only members the mod uses. */
package net.minecraft;

public class class_10055 extends class_10034 {
	public class_8685 field_53520;
	public int field_53528;
	public boolean field_53542;
	public boolean field_53543;
	public boolean field_53544;
	public boolean field_53545;
	public boolean field_53546;
	public boolean field_53530;
	public boolean field_53531;
	public boolean field_53532;
	public int field_53539;
	public int field_53540;
	public class_2561 field_53525;
	/** Left shoulder parrot variant, or null (the real type is the parrot's variant enum). */
	public Object field_53526;
	/** Right shoulder parrot variant, or null (the real type is the parrot's variant enum). */
	public Object field_53527;
	public final class_10444 field_55317 = new class_10444();
}
