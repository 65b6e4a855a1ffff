/*
 * The word channel of WordMenuScreen (workshop47:words_state in, workshop47:words_command out),
 * and the registrar of the other server-opened screen channels (ActionDispatcher's profile
 * channel and ChoiceMessenger's choice channel). Each incoming message is a JSON object with a
 * "type": "words" opens the word menu or feeds the open one, "toast" shows its "text" on the open
 * one. ServerPayload stamps System.nanoTime() on arrival, which WordMenuScreen reads as the time
 * base of the words' progress. open is the shared way the receivers open or feed a screen.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public final class ScreenRegistry {
    private ScreenRegistry() {
    }

    public record ServerPayload(String json, long timestamp) implements class_8710 {
        public static final class_8710.class_9154<ServerPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("workshop47", "words_state"));
        public static final class_9139<ByteBuf, ServerPayload> CODEC = class_9135.field_48554.method_56432(json -> new ServerPayload(json, System.nanoTime()), ServerPayload::json);

        @Override
        public class_8710.class_9154<ServerPayload> method_56479() {
            return ID;
        }

        JsonObject body() {
            return JsonParser.parseString(json).getAsJsonObject();
        }

        JsonObject stats() {
            return body().has("stats") ? body().getAsJsonObject("stats") : new JsonObject();
        }

        List<JsonObject> words() {
            return objects("words");
        }

        List<JsonObject> history() {
            return objects("history");
        }

        private List<JsonObject> objects(String key) {
            List<JsonObject> list = new ArrayList<>();
            if (body().has(key)) for (JsonElement element : body().getAsJsonArray(key)) list.add(element.getAsJsonObject());
            return list;
        }
    }

    public record ClientPayload(String json) implements class_8710 {
        public static final class_8710.class_9154<ClientPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("workshop47", "words_command"));
        public static final class_9139<ByteBuf, ClientPayload> CODEC = class_9135.field_48554.method_56432(ClientPayload::new, ClientPayload::json);

        @Override
        public class_8710.class_9154<ClientPayload> method_56479() {
            return ID;
        }
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(ServerPayload.ID, ServerPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ClientPayload.ID, ClientPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(ServerPayload.ID,
                (payload, context) -> context.client().execute(() -> receive(context.client(), payload)));
        ActionDispatcher.register();
        ChoiceMessenger.register();
    }

    private static void receive(class_310 client, ServerPayload payload) {
        try {
            JsonObject message = payload.body();
            String type = message.get("type").getAsString();
            if (type.equals("words")) open(client, WordMenuScreen.class, WordMenuScreen::new, screen -> screen.onData(payload));
            else if (type.equals("toast") && client.field_1755 instanceof WordMenuScreen screen) screen.showToast(message.get("text").getAsString());
        } catch (RuntimeException ignored) {
            // Некорректные пакеты игнорируются.
        }
    }

    /**
     * Feeds the open screen of the given class, or a new one that is then opened, so a screen
     * that is already open is not replaced (which would send its close action).
     */
    public static <T extends class_437> void open(class_310 client, Class<T> type, Supplier<T> factory, Consumer<T> load) {
        T screen = type.isInstance(client.field_1755) ? type.cast(client.field_1755) : factory.get();
        load.accept(screen);
        if (client.field_1755 != screen) client.method_1507(screen);
    }

    /** Sends {"action", "id"}; id is -1 when the action names no word. */
    public static void sendAction(String action) {
        sendAction(action, -1);
    }

    public static void sendAction(String action, int id) {
        if (!ClientPlayNetworking.canSend(ClientPayload.ID)) return;
        JsonObject json = new JsonObject();
        json.addProperty("action", action);
        json.addProperty("id", id);
        ChannelRegistry.sendPayload(new ClientPayload(json.toString()));
    }
}
