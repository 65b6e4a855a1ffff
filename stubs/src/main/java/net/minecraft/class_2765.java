/* Stand-in for the host game (Minecraft): class_2765, the packet that plays a sound at an entity. Only members the mod uses. */
package net.minecraft;

public class class_2765 {
	private final class_6880<class_3414> sound;
	private final class_3419 category;
	private final int entityId;
	private final float volume;
	private final float pitch;
	private final long seed;

	public class_2765(class_6880<class_3414> sound, class_3419 category, class_1297 entity, float volume, float pitch, long seed) {
		this.sound = sound;
		this.category = category;
		this.entityId = entity.method_5628();
		this.volume = volume;
		this.pitch = pitch;
		this.seed = seed;
	}

	/** The sound. */
	public class_6880<class_3414> method_11882() {
		return this.sound;
	}

	/** The sound category. */
	public class_3419 method_11881() {
		return this.category;
	}

	/** Id of the entity the sound plays at. */
	public int method_11883() {
		return this.entityId;
	}

	/** Volume. */
	public float method_11885() {
		return this.volume;
	}

	/** Pitch. */
	public float method_11880() {
		return this.pitch;
	}

	/** Seed of the sound's random variation. */
	public long method_43235() {
		return this.seed;
	}
}
