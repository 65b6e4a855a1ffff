/* Stand-in for the host game (Minecraft): class_500, the multiplayer server list screen. Only members the mod uses. */
package net.minecraft;

public class class_500 extends class_437 {
	private final class_437 parent;

	public class_500(class_437 parent) {
		super(class_2561.method_43471("multiplayer.title"));
		this.parent = parent;
	}
}
