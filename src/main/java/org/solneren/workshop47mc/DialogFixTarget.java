/*
 * Keeps one lazily created offscreen class_6367 at three times DialogFixConfig's GUI size,
 * resizing it whenever that size changes and releasing it in destroyTarget so the next getTarget
 * builds a new one.
 */
package org.solneren.workshop47mc;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_6367;

public final class DialogFixTarget {

	private static class_6367 target;

	private DialogFixTarget() {}

	public static class_6367 getTarget() {
		int width = DialogFixConfig.guiWidth * 3;
		int height = DialogFixConfig.guiHeight * 3;
		if (target == null) {
			target = new class_6367("DialogFix", width, height, true);
		} else if (target.field_1482 != width || target.field_1481 != height) {
			target.method_1234(width, height);
		}
		return target;
	}

	public static void clearTarget() {
		class_6367 rt = getTarget();
		// Goes through getTarget so the size is current, then clears color to 0 and depth to 1.0.
		RenderSystem.getDevice().createCommandEncoder()
				.clearColorAndDepthTextures(rt.method_30277(), 0, rt.method_30278(), 1.0);
	}

	public static void destroyTarget() {
		if (target != null) {
			target.method_1238();
			target = null;
		}
	}
}
