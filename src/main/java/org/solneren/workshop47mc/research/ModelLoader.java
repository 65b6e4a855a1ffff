/*
 * The research channel of the research screens (workshop47:research_state in,
 * workshop47:research_command out). Each incoming message is a JSON object with a "type" whose
 * body is what the screen's load method reads: "suit" opens ResearchScreen (loadSuit), "bint"
 * BintScreen (applyState), "character" CharacterScreen (loadState), "suits" WardrobeScreen
 * (loadSuits) and "weather" WeatherBookScreen (loadPages), each feeding the screen when it is
 * already open; "research" and "suit_parts" feed an open ResearchScreen (loadResearch) or
 * WardrobeScreen (loadSuitParts), and "close" closes whichever of them is open without its close
 * action. The screens' actions go out as {"action", "arg"}, under the four names they call.
 */
package org.solneren.workshop47mc.research;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBuf;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

import org.solneren.workshop47mc.ChannelRegistry;
import org.solneren.workshop47mc.ScreenRegistry;

public final class ModelLoader {
    private ModelLoader() {
    }

    public record ServerPayload(String json) implements class_8710 {
        public static final class_8710.class_9154<ServerPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("workshop47", "research_state"));
        public static final class_9139<ByteBuf, ServerPayload> CODEC = class_9135.field_48554.method_56432(ServerPayload::new, ServerPayload::json);

        @Override
        public class_8710.class_9154<ServerPayload> method_56479() {
            return ID;
        }
    }

    public record ClientPayload(String json) implements class_8710 {
        public static final class_8710.class_9154<ClientPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("workshop47", "research_command"));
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
                (payload, context) -> context.client().execute(() -> receive(context.client(), payload.json())));
    }

    private static void receive(class_310 client, String json) {
        try {
            JsonObject message = JsonParser.parseString(json).getAsJsonObject();
            switch (message.get("type").getAsString()) {
                case "suit" -> ScreenRegistry.open(client, ResearchScreen.class, ResearchScreen::new, screen -> screen.loadSuit(message));
                case "research" -> { if (client.field_1755 instanceof ResearchScreen screen) screen.loadResearch(message); }
                case "bint" -> ScreenRegistry.open(client, BintScreen.class, BintScreen::new, screen -> screen.applyState(message));
                case "character" -> ScreenRegistry.open(client, CharacterScreen.class, CharacterScreen::new, screen -> screen.loadState(message));
                case "suits" -> ScreenRegistry.open(client, WardrobeScreen.class, WardrobeScreen::new, screen -> screen.loadSuits(message));
                case "suit_parts" -> { if (client.field_1755 instanceof WardrobeScreen screen) screen.loadSuitParts(message); }
                case "weather" -> ScreenRegistry.open(client, WeatherBookScreen.class, WeatherBookScreen::new, screen -> screen.loadPages(message));
                case "close" -> {
                    if (client.field_1755 instanceof ResearchScreen screen) screen.closeScreen();
                    else if (client.field_1755 instanceof BintScreen screen) screen.closeScreen();
                    else if (client.field_1755 instanceof CharacterScreen screen) screen.closeScreen();
                    else if (client.field_1755 instanceof WardrobeScreen screen) screen.dismiss();
                    else if (client.field_1755 instanceof WeatherBookScreen) client.method_1507(null);
                }
                default -> {
                }
            }
        } catch (RuntimeException ignored) {
            // Некорректные пакеты игнорируются.
        }
    }

    static void sendEvent(String action, String arg) {
        if (!ClientPlayNetworking.canSend(ClientPayload.ID)) return;
        JsonObject json = new JsonObject();
        json.addProperty("action", action);
        json.addProperty("arg", arg);
        ChannelRegistry.sendPayload(new ClientPayload(json.toString()));
    }

    static void logEvent(String action, String arg) {
        sendEvent(action, arg);
    }

    static void sendAction(String action, String arg) {
        sendEvent(action, arg);
    }

    static void send(String action, int arg) {
        sendEvent(action, Integer.toString(arg));
    }
}
