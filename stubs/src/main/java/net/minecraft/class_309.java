/* Stand-in for the host game (Minecraft): class_309, the keyboard handler with the clipboard. Only the members the mod uses. */
package net.minecraft;

public class class_309 {
	private String clipboard = "";

	public String method_1460() {
		return clipboard;
	}

	public void method_1455(String text) {
		clipboard = text;
	}
}
