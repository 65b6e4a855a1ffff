/* Stand-in for Fabric API (host): the payload type registries of each phase and direction. Only the members the mod uses. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B extends class_2540> {
	private static final PayloadTypeRegistry<class_2540> CONFIGURATION_C2S = new PayloadTypeRegistry<>();
	private static final PayloadTypeRegistry<class_2540> CONFIGURATION_S2C = new PayloadTypeRegistry<>();
	private static final PayloadTypeRegistry<class_9129> PLAY_C2S = new PayloadTypeRegistry<>();
	private static final PayloadTypeRegistry<class_9129> PLAY_S2C = new PayloadTypeRegistry<>();

	private final Map<class_2960, class_8710.class_9155<? super B, ? extends class_8710>> types = new HashMap<>();

	private PayloadTypeRegistry() {
	}

	/** Registers a payload type; an id can be registered once per phase and direction. */
	public <T extends class_8710> class_8710.class_9155<? super B, T> register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
		if (types.containsKey(id.comp_2242())) {
			throw new IllegalArgumentException("Packet type " + id.comp_2242() + " is already registered!");
		}
		class_8710.class_9155<? super B, T> type = new class_8710.class_9155<>(id, codec);
		types.put(id.comp_2242(), type);
		return type;
	}

	/** The registered type for a channel, or null (used by the host to decode and encode). */
	public class_8710.class_9155<? super B, ? extends class_8710> get(class_2960 id) {
		return types.get(id);
	}

	public static PayloadTypeRegistry<class_2540> configurationC2S() {
		return CONFIGURATION_C2S;
	}

	public static PayloadTypeRegistry<class_2540> configurationS2C() {
		return CONFIGURATION_S2C;
	}

	public static PayloadTypeRegistry<class_9129> playC2S() {
		return PLAY_C2S;
	}

	public static PayloadTypeRegistry<class_9129> playS2C() {
		return PLAY_S2C;
	}
}
