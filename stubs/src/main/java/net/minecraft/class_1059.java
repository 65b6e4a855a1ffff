/* Stand-in for the host game (Minecraft): class_1059, a sprite atlas texture. Only members the mod uses. */
package net.minecraft;

public class class_1059 extends class_1044 {
	public static final class_2960 field_5275 = class_2960.method_60655("minecraft", "textures/atlas/blocks.png");

	/** No sprites are stitched here, so every lookup gives the missing sprite. */
	private final class_1058 missing = new class_1058(field_5275, new class_7764(class_1047.method_4539(), 16, 16, null, false), 16, 16, 0, 0, 0);

	public class_1058 method_4608(class_2960 id) {
		return missing;
	}
}
