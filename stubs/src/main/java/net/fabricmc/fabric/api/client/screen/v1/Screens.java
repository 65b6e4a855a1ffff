/* Stand-in for Fabric API (host): screen helpers. Only the members the mod uses. */
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.class_339;
import net.minecraft.class_437;

public final class Screens {
	private Screens() {
	}

	/** The screen's button list, live: changes go into the screen. */
	public static List<class_339> getButtons(class_437 screen) {
		return screen.fabricButtons();
	}
}
