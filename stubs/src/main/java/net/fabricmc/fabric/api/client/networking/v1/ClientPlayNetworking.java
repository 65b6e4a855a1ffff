/* Stand-in for Fabric API (host): play-phase receivers and sending. Only the members the mod uses. */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2817;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
	private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

	private ClientPlayNetworking() {
	}

	/** Registers the receiver of a channel; false when the channel already has one. */
	public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
		return RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
	}

	/** True while connected and the payload type is registered for sending. */
	public static boolean canSend(class_8710.class_9154<?> type) {
		return class_310.method_1551().method_1562() != null && PayloadTypeRegistry.playC2S().get(type.comp_2242()) != null;
	}

	public static void send(class_8710 payload) {
		class_634 handler = class_310.method_1551().method_1562();
		if (handler == null) throw new IllegalStateException("Cannot send packets when not in game!");
		handler.method_52787(new class_2817(payload));
	}

	/** Hands a received payload to its channel's receiver; false when none is registered (host side). */
	@SuppressWarnings("unchecked")
	public static <T extends class_8710> boolean receive(T payload) {
		PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479().comp_2242());
		if (handler == null) return false;
		class_310 client = class_310.method_1551();
		handler.receive(payload, new Context() {
			@Override
			public class_310 client() {
				return client;
			}

			@Override
			public class_746 player() {
				return client.field_1724;
			}

			@Override
			public PacketSender responseSender() {
				return ClientPlayNetworking::send;
			}
		});
		return true;
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends class_8710> {
		void receive(T payload, Context context);
	}

	public interface Context {
		class_310 client();

		class_746 player();

		PacketSender responseSender();
	}
}
