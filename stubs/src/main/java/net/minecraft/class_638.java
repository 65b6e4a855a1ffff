/* Stand-in for the host game (Minecraft): class_638, the world as held by the client (chunks, entities, time). Only members the mod uses. */
package net.minecraft;

import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.Map;

public class class_638 extends class_1937 implements class_1920 {
	private final class_5321<class_1937> registryKey;
	private final class_638.class_2874 dimension;
	private final int bottomY;
	private final int height;
	private final Map<Long, class_2818> chunks = new HashMap<>();
	private final Map<Integer, class_1297> entities = new HashMap<>();
	private final class_638.class_631 chunkManager = new class_638.class_631(this.chunks);
	private final class_638.class_5455 registryManager = new class_638.class_5455();
	private long timeOfDay;

	/** Plain stand-in world: its key, whether it has sky light, and its vertical range. */
	public class_638(class_5321<class_1937> registryKey, boolean hasSkyLight, int bottomY, int height) {
		this.registryKey = registryKey;
		this.dimension = new class_638.class_2874(hasSkyLight);
		this.bottomY = bottomY;
		this.height = height;
	}

	public class_5321<class_1937> method_27983() {
		return this.registryKey;
	}

	public class_638.class_2874 method_8597() {
		return this.dimension;
	}

	public class_638.class_5455 method_30349() {
		return this.registryManager;
	}

	public long method_8532() {
		return this.timeOfDay;
	}

	public int method_31607() {
		return this.bottomY;
	}

	public int method_31600() {
		return this.bottomY + this.height - 1;
	}

	public class_638.class_631 method_2935() {
		return this.chunkManager;
	}

	public boolean method_8393(int chunkX, int chunkZ) {
		return this.chunks.containsKey(key(chunkX, chunkZ));
	}

	/** The loaded chunk at the chunk coordinates, or null when it is not loaded. */
	public class_2818 method_8497(int chunkX, int chunkZ) {
		return this.chunks.get(key(chunkX, chunkZ));
	}

	private static long key(int chunkX, int chunkZ) {
		return (long) chunkX & 0xFFFFFFFFL | ((long) chunkZ & 0xFFFFFFFFL) << 32;
	}

	public class_1297 method_8469(int id) {
		return this.entities.get(id);
	}

	/** Every entity in the world. */
	public Iterable<class_1297> method_18112() {
		return this.entities.values();
	}

	public void method_53875(class_1297 entity) {
		this.entities.put(entity.method_5628(), entity);
	}

	public void method_2945(int entityId, class_1297.class_5529 removalReason) {
		class_1297 entity = this.entities.remove(entityId);
		if (entity != null) {
			entity.method_31745(removalReason);
		}
	}

	/**
	 * Stands in for the game's top-level class_631 (the client chunk manager), which the mod only
	 * reaches through method_2935.
	 */
	public static class class_631 {
		private final Map<Long, class_2818> chunks;

		class_631(Map<Long, class_2818> chunks) {
			this.chunks = chunks;
		}

		public boolean method_12123(int chunkX, int chunkZ) {
			return this.chunks.containsKey(key(chunkX, chunkZ));
		}
	}

	/**
	 * Stands in for the game's top-level class_5455 (the registry manager), which the mod only
	 * reaches through method_30349.
	 */
	public static class class_5455 {
		/** Serialization ops with registry access; the stand-in has no registries to add, so it hands back the ops. */
		public <T> DynamicOps<T> method_57093(DynamicOps<T> delegate) {
			return delegate;
		}
	}

	/**
	 * Stands in for the game's top-level class_2874 (the dimension type), which the mod only
	 * reaches through method_8597; only the sky light flag is kept.
	 */
	public static record class_2874(boolean comp_642) {
	}
}
