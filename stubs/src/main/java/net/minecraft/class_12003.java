/* Stand-in for the host game (Minecraft): the world render state. Only the members the mod uses. */
package net.minecraft;

public class class_12003 {
	public class_12075 field_63082 = new class_12075();
}
