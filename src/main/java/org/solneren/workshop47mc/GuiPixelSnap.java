/*
 * Aligns GUI drawing to whole physical pixels. It multiplies the pose's current scale by the
 * window's GUI scale and rounds the result to an integer pixel count. It then replaces the pose
 * with one whose origin sits on a physical pixel and whose scale is that integer count.
 * beginPixelSnap leaves the pushed pose for its caller to pop, while drawSnappedText pushes and
 * pops its own.
 */
package org.solneren.workshop47mc;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public final class GuiPixelSnap {
	private GuiPixelSnap() {
	}

	private static double getGuiScale() {
		return class_310.method_1551().method_22683().method_4495();
	}

	/**
	 * Length of the pose's first column, taken as its uniform scale; rotation or shear is not
	 * separated out.
	 */
	private static float getContextScale(class_332 context) {
		Matrix3x2fStack pose = context.method_51448();
		return (float) Math.hypot(pose.m00(), pose.m01());
	}

	/**
	 * Rounds to at least 1: a pose scale of 0.5 at GUI scale 3 gives 1.5, which rounds to 2
	 * physical pixels per unit.
	 */
	private static int getPixelScale(class_332 context) {
		return Math.max(
				1,
				Math.round((float) (getContextScale(context) * getGuiScale())));
	}

	/**
	 * Ratio of snapped to actual scale, 2/1.5 ≈ 1.333 in that example, or 1 when the scale is not
	 * positive.
	 */
	public static float getSnapScale(class_332 context) {
		float unsnappedScale = (float) (getContextScale(context) * getGuiScale());
		return unsnappedScale <= 0.0f
				? 1.0f
				: getPixelScale(context) / unsnappedScale;
	}

	public static int beginPixelSnap(class_332 context, int guiX, int guiY) {
		Matrix3x2fStack pose = context.method_51448();
		double guiScale = getGuiScale();
		if (guiScale <= 0.0) {
			guiScale = 1.0;
		}

		Vector2f origin = pose.transformPosition(guiX, guiY, new Vector2f());
		int physicalScale = getPixelScale(context);
		pose.pushMatrix();
		// identity discards the whole existing pose, rotation included, so after this only the
		// snapped origin and a 1/guiScale scale remain, and units are physical pixels.
		pose.identity();
		pose.translate(
				(float) (Math.round(origin.x * guiScale) / guiScale),
				(float) (Math.round(origin.y * guiScale) / guiScale));
		pose.scale((float) (1.0 / guiScale), (float) (1.0 / guiScale));
		return physicalScale;
	}

	public static void drawSnappedText(
			class_332 context,
			class_327 textRenderer,
			class_5481 text,
			int guiX,
			int guiY,
			int color,
			boolean shadow) {
		Matrix3x2fStack pose = context.method_51448();
		double guiScale = getGuiScale();
		// Falls back to an unsnapped draw when either scale is unusable.
		if (guiScale <= 0.0 || getContextScale(context) <= 0.0f) {
			context.method_51430(textRenderer, text, guiX, guiY, color, shadow);
			return;
		}

		Vector2f origin = pose.transformPosition(guiX, guiY, new Vector2f());
		// Text scale is the rounded pixel count over the GUI scale, so glyph pixels land on whole
		// physical pixels.
		float scale = (float) (getPixelScale(context) / guiScale);
		pose.pushMatrix();
		pose.identity();
		pose.translate(
				(float) (Math.round(origin.x * guiScale) / guiScale),
				(float) (Math.round(origin.y * guiScale) / guiScale));
		pose.scale(scale, scale);
		context.method_51430(textRenderer, text, 0, 0, color, shadow);
		pose.popMatrix();
	}
}
