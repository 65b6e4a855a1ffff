/* Stand-in for the host game (Minecraft): class_3532, math helpers. Only members the mod uses. */
package net.minecraft;

public class class_3532 {
	private class_3532() {
	}

	/** Square root. */
	public static float method_15355(float value) {
		return (float) Math.sqrt(value);
	}

	/** Sine. */
	public static float method_15374(float value) {
		return (float) Math.sin(value);
	}

	/** Largest integer not above the value. */
	public static int method_15375(float value) {
		return (int) Math.floor(value);
	}

	/** Largest integer not above the value. */
	public static int method_15357(double value) {
		return (int) Math.floor(value);
	}

	/** Smallest integer not below the value. */
	public static int method_15384(double value) {
		return (int) Math.ceil(value);
	}

	/** Clamps to [min, max]. */
	public static int method_15340(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	/** Clamps to [min, max]. */
	public static float method_15363(float value, float min, float max) {
		return value < min ? min : Math.min(value, max);
	}

	/** Clamps to [min, max]. */
	public static double method_15350(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}

	/** Remainder with the sign of the divisor. */
	public static float method_15341(float dividend, float divisor) {
		return (dividend % divisor + divisor) % divisor;
	}

	/** Wraps an angle in degrees to [-180, 180). */
	public static float method_15393(float degrees) {
		float wrapped = degrees % 360.0F;
		if (wrapped >= 180.0F) {
			wrapped -= 360.0F;
		}
		if (wrapped < -180.0F) {
			wrapped += 360.0F;
		}
		return wrapped;
	}

	/** Wraps an angle in degrees to [-180, 180). */
	public static double method_15338(double degrees) {
		double wrapped = degrees % 360.0;
		if (wrapped >= 180.0) {
			wrapped -= 360.0;
		}
		if (wrapped < -180.0) {
			wrapped += 360.0;
		}
		return wrapped;
	}

	/** Linear interpolation from start to end. */
	public static float method_16439(float delta, float start, float end) {
		return start + delta * (end - start);
	}

	/** Number of bits needed to hold values below the given count (ceil of log2). */
	public static int method_15342(int value) {
		return value <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(value - 1);
	}
}
