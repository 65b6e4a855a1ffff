/* Stand-in for the host game (Minecraft): class_1109, a sound played at a position or relative to the listener. Only members the mod uses. */
package net.minecraft;

public class class_1109 implements class_1113 {
	private final class_2960 id;
	private final class_3419 category;
	private final float volume;
	private final float pitch;
	private final class_5819 random;
	private final boolean repeat;
	private final int repeatDelay;
	private final class_1113.class_1114 attenuationType;
	private final double x;
	private final double y;
	private final double z;
	private final boolean relative;

	public class_1109(class_2960 id, class_3419 category, float volume, float pitch, class_5819 random, boolean repeat,
			int repeatDelay, class_1113.class_1114 attenuationType, double x, double y, double z, boolean relative) {
		this.id = id;
		this.category = category;
		this.volume = volume;
		this.pitch = pitch;
		this.random = random;
		this.repeat = repeat;
		this.repeatDelay = repeatDelay;
		this.attenuationType = attenuationType;
		this.x = x;
		this.y = y;
		this.z = z;
		this.relative = relative;
	}

	/** A sound not tied to a position, in the master category. */
	public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
		return new class_1109(sound.comp_3319(), class_3419.field_15250, volume, pitch, class_5819.method_43049(0L), false, 0,
			class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true);
	}

	public static class_1109 method_4758(class_3414 sound, float pitch) {
		return method_4757(sound, pitch, 0.25F);
	}

	public static class_1109 method_47978(class_6880<class_3414> sound, float pitch) {
		return method_4758(sound.comp_349(), pitch);
	}
}
