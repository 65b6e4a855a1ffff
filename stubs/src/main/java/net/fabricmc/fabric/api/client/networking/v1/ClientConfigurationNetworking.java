/* Stand-in for Fabric API (host): configuration-phase receivers. Only the members the mod uses. */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2817;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8674;
import net.minecraft.class_8710;

public final class ClientConfigurationNetworking {
	private static final Map<class_2960, ConfigurationPayloadHandler<?>> RECEIVERS = new HashMap<>();

	private ClientConfigurationNetworking() {
	}

	/** Registers the receiver of a channel; false when the channel already has one. */
	public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, ConfigurationPayloadHandler<T> handler) {
		return RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
	}

	/** Hands a received payload to its channel's receiver; false when none is registered (host side). */
	@SuppressWarnings("unchecked")
	public static <T extends class_8710> boolean receive(T payload, class_8674 handler) {
		ConfigurationPayloadHandler<T> receiver = (ConfigurationPayloadHandler<T>) RECEIVERS.get(payload.method_56479().comp_2242());
		if (receiver == null) return false;
		class_310 client = class_310.method_1551();
		receiver.receive(payload, new Context() {
			@Override
			public class_310 client() {
				return client;
			}

			@Override
			public class_8674 networkHandler() {
				return handler;
			}

			@Override
			public PacketSender responseSender() {
				return reply -> handler.method_52787(new class_2817(reply));
			}
		});
		return true;
	}

	@FunctionalInterface
	public interface ConfigurationPayloadHandler<T extends class_8710> {
		void receive(T payload, Context context);
	}

	public interface Context {
		class_310 client();

		class_8674 networkHandler();

		PacketSender responseSender();
	}
}
