/* Stand-in for the host game (Minecraft): class_442, the title screen. Only members the mod uses. */
package net.minecraft;

public class class_442 extends class_437 {
	public class_442() {
		super(class_2561.method_43471("narrator.screen.title"));
	}
}
