/*
 * Static dialog scaling state shared by other classes: the flags and GUI size they read, a check
 * for an open class_11473 screen, and a scale that fits the window to a 640 by 360 area without
 * changing its aspect ratio.
 */
package org.solneren.workshop47mc;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1041;
import net.minecraft.class_11473;
import net.minecraft.class_310;

public final class DialogFixConfig {

	private static boolean active;

	public static boolean enabled;

	public static int guiWidth;
	public static int guiHeight;

	private DialogFixConfig() {}


	public static boolean isDialogScreenOpen() {
		return isDialogScreen(class_310.method_1551().field_1755);
	}

	public static boolean isDialogScreen(Object screen) {
		// Always false while a mod with the id dialogfix is loaded.
		return !FabricLoader.getInstance().isModLoaded("dialogfix")
				&& screen instanceof class_11473;
	}

	/**
	 * Scale that fits a 640x360 virtual screen into the window, never below
	 * 1/640.
	 */
	public static float computeScale(class_1041 window) {
		return Math.max(0.0015625F, Math.min(window.method_4486() / 640.0F, window.method_4502() / 360.0F));
	}

	/**
	 * The axis that limits the scale maps to exactly 640 or 360, and the other axis grows. For
	 * example, 1600x1080 gives scale 2.5 and a 640 by 432 size. ceil keeps a trailing partial
	 * pixel; the 0.001 allowance absorbs the float scale's rounding, which would otherwise turn
	 * 640 or 360 into 641 or 361 (534x300 gives 641 by 360, not 361).
	 */
	public static int getScaledWidth(class_1041 window) {
		double scaled = (double) window.method_4486() / (double) computeScale(window);
		return (int) Math.ceil(scaled - 1.0E-3);
	}

	public static int getScaledHeight(class_1041 window) {
		double scaled = (double) window.method_4502() / (double) computeScale(window);
		return (int) Math.ceil(scaled - 1.0E-3);
	}

	public static boolean isActive() {
		return active;
	}

	public static void setActive(boolean v) {
		active = v;
	}
}
