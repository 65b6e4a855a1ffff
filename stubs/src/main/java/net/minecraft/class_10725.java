/* Stand-in for the host game (Minecraft): class_10725, the ids of the texture atlases. Only members the mod uses. */
package net.minecraft;

public class class_10725 {
	public static final class_2960 field_56385 = class_2960.method_60656("gui");
}
