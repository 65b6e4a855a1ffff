/*
 * The cognition channel of CognitionScreen (lolobans:client_state in, lolobans:client_command
 * out). Each incoming message is a JSON object with a "type": "tree" opens the screen or feeds
 * the open one through loadTree with its "nodes" and "stats", "message" shows its "text" and
 * "paused" passes its "paused" flag to the open one. The screen's actions go out as
 * {"action", "node", "tier"}.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public final class ServerClient {
    private ServerClient() {
    }

    public record ServerPayload(String json) implements class_8710 {
        public static final class_8710.class_9154<ServerPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("lolobans", "client_state"));
        public static final class_9139<ByteBuf, ServerPayload> CODEC = class_9135.field_48554.method_56432(ServerPayload::new, ServerPayload::json);

        @Override
        public class_8710.class_9154<ServerPayload> method_56479() {
            return ID;
        }
    }

    public record ClientPayload(String json) implements class_8710 {
        public static final class_8710.class_9154<ClientPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("lolobans", "client_command"));
        public static final class_9139<ByteBuf, ClientPayload> CODEC = class_9135.field_48554.method_56432(ClientPayload::new, ClientPayload::json);

        @Override
        public class_8710.class_9154<ClientPayload> method_56479() {
            return ID;
        }
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(ServerPayload.ID, ServerPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ClientPayload.ID, ClientPayload.CODEC);
        // The receiver runs off the client thread, so execute hands the JSON to the client thread,
        // where reading and replacing the current screen belongs.
        ClientPlayNetworking.registerGlobalReceiver(ServerPayload.ID,
                (payload, context) -> context.client().execute(() -> receive(context.client(), payload.json())));
    }

    /**
     * A message that is not an object, lacks a field or has one of the wrong JSON type throws a
     * RuntimeException, which the catch below swallows, so a bad packet leaves the screen as it
     * was.
     */
    private static void receive(class_310 client, String json) {
        try {
            JsonObject message = JsonParser.parseString(json).getAsJsonObject();
            String type = message.get("type").getAsString();
            // Only "tree" can open the screen; the other types act only while a CognitionScreen is
            // current and are dropped otherwise, as are unknown types.
            if (type.equals("tree")) {
                List<JsonObject> nodes = new ArrayList<>();
                // The node list is built before open is called, so a non-object element aborts the
                // message before any screen is created or shown.
                for (JsonElement element : message.getAsJsonArray("nodes")) nodes.add(element.getAsJsonObject());
                // Through ScreenRegistry.open, a tree arriving while the screen is open reloads
                // that screen rather than replacing it.
                ScreenRegistry.open(client, CognitionScreen.class, CognitionScreen::new, screen -> screen.loadTree(nodes, message.getAsJsonObject("stats")));
            } else if (client.field_1755 instanceof CognitionScreen screen) {
                if (type.equals("message")) screen.setMessage(message.get("text").getAsString());
                else if (type.equals("paused")) screen.setPaused(message.get("paused").getAsBoolean());
            }
        } catch (RuntimeException ignored) {
            // Некорректные пакеты игнорируются.
        }
    }

    /**
     * Returns without sending when the server has not registered the command channel, so actions
     * taken against a server without it are silently lost.
     */
    public static void sendAction(String action, String nodeId, int tier) {
        if (!ClientPlayNetworking.canSend(ClientPayload.ID)) return;
        JsonObject json = new JsonObject();
        json.addProperty("action", action);
        json.addProperty("node", nodeId);
        json.addProperty("tier", tier);
        ChannelRegistry.sendPayload(new ClientPayload(json.toString()));
    }
}
