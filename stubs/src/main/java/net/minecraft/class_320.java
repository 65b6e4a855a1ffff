/* Stand-in for the host game (Minecraft): class_320, the user session. Only the members the mod uses. */
package net.minecraft;

public class class_320 {
	private final String username;

	public class_320(String username) {
		this.username = username;
	}

	public String method_1676() {
		return username;
	}
}
