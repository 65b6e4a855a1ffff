/* Stand-in for the host game (Minecraft): class_433, the in-game pause menu screen. Only members the mod uses. */
package net.minecraft;

public class class_433 extends class_437 {
	private final boolean showMenu;

	public class_433(boolean showMenu) {
		super(showMenu ? class_2561.method_43471("menu.game") : class_2561.method_43471("menu.paused"));
		this.showMenu = showMenu;
	}
}
