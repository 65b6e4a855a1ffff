/* Stand-in for the host game (Minecraft): class_1047, the missing-texture sprite. Only members the mod uses. */
package net.minecraft;

public final class class_1047 {
	private static final class_2960 MISSINGNO = class_2960.method_60655("minecraft", "missingno");

	private class_1047() {
	}

	public static class_2960 method_4539() {
		return MISSINGNO;
	}
}
