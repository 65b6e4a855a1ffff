/* Stand-in for the host game (Minecraft): class_7923, the built-in registries. Only the members the mod uses. */
package net.minecraft;

public class class_7923 {
	public static final class_2378<class_2248> field_41175 = new class_2370<>(class_7924.field_41254);
	public static final class_2378<class_1792> field_41178 = new class_2370<>(class_7924.field_41197);
	public static final class_2378<class_1761> field_44687 = new class_2370<>(class_7924.field_44688);
}
