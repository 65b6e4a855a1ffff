/* Stand-in for the host game (Minecraft): class_5134, the registered entity attributes. Only members the mod uses. */
package net.minecraft;

public class class_5134 {
	public static final class_6880<class_1320> field_47760 = new class_6880.class_6883<>(null, null);
}
