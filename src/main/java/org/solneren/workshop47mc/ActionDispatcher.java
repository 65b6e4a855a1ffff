/*
 * The profile channel of WorkshopScreen2, the "Я" level-up and quest screen
 * (workshop47:profile_state in, workshop47:profile_command out). An incoming JSON object of type
 * "profile" opens the screen or feeds the open one through setData, which reads the whole object.
 * The screen's clicks go out as {"action"}. Registered by ScreenRegistry.register.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBuf;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public final class ActionDispatcher {
    private ActionDispatcher() {
    }

    public record ServerPayload(String json) implements class_8710 {
        public static final class_8710.class_9154<ServerPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("workshop47", "profile_state"));
        public static final class_9139<ByteBuf, ServerPayload> CODEC = class_9135.field_48554.method_56432(ServerPayload::new, ServerPayload::json);

        @Override
        public class_8710.class_9154<ServerPayload> method_56479() {
            return ID;
        }
    }

    public record ClientPayload(String json) implements class_8710 {
        public static final class_8710.class_9154<ClientPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("workshop47", "profile_command"));
        public static final class_9139<ByteBuf, ClientPayload> CODEC = class_9135.field_48554.method_56432(ClientPayload::new, ClientPayload::json);

        @Override
        public class_8710.class_9154<ClientPayload> method_56479() {
            return ID;
        }
    }

    static void register() {
        PayloadTypeRegistry.playS2C().register(ServerPayload.ID, ServerPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ClientPayload.ID, ClientPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(ServerPayload.ID,
                (payload, context) -> context.client().execute(() -> receive(context.client(), payload.json())));
    }

    private static void receive(class_310 client, String json) {
        try {
            JsonObject message = JsonParser.parseString(json).getAsJsonObject();
            if (message.get("type").getAsString().equals("profile")) ScreenRegistry.open(client, WorkshopScreen2.class, WorkshopScreen2::new, screen -> screen.setData(message));
        } catch (RuntimeException ignored) {
            // Некорректные пакеты игнорируются.
        }
    }

    public static void sendAction(String action) {
        if (!ClientPlayNetworking.canSend(ClientPayload.ID)) return;
        JsonObject json = new JsonObject();
        json.addProperty("action", action);
        ChannelRegistry.sendPayload(new ClientPayload(json.toString()));
    }

    /** The interact key: in quest mode it also closes the screen; null until InteractHandler registers it. */
    public static class_304 getKeyBinding() {
        return class_304.method_65807("key.workshop47mc.interact");
    }
}
