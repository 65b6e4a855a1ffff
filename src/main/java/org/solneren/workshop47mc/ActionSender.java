/*
 * The world-menu channel. ServerPayload (tn:state in) carries JSON messages whose "type" field names
 * the message and whose other fields are the body the screen's load or update method reads;
 * ClientPayload (tn:command out) carries the screens' actions as {"v":1, "op", "key"}. ChoicePayload
 * is the one outgoing record of the choice channel (workshop47:choice_command), which the HUD
 * handlers fill themselves. A message that opens a screen updates it when that screen is already
 * open and otherwise replaces the current screen; the other messages only update an open screen.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBuf;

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

public final class ActionSender {
    private ActionSender() {
    }

    public record ServerPayload(String json) implements class_8710 {
        public static final class_8710.class_9154<ServerPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("tn", "state"));
        public static final class_9139<ByteBuf, ServerPayload> CODEC = class_9135.field_48554.method_56432(ServerPayload::new, ServerPayload::json);

        @Override
        public class_8710.class_9154<ServerPayload> method_56479() {
            return ID;
        }
    }

    public record ClientPayload(String json) implements class_8710 {
        public static final class_8710.class_9154<ClientPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("tn", "command"));
        public static final class_9139<ByteBuf, ClientPayload> CODEC = class_9135.field_48554.method_56432(ClientPayload::new, ClientPayload::json);

        @Override
        public class_8710.class_9154<ClientPayload> method_56479() {
            return ID;
        }
    }

    public record ChoicePayload(String json) implements class_8710 {
        public static final class_8710.class_9154<ChoicePayload> ID = new class_8710.class_9154<>(class_2960.method_60655("workshop47", "choice_command"));
        public static final class_9139<ByteBuf, ChoicePayload> CODEC = class_9135.field_48554.method_56432(ChoicePayload::new, ChoicePayload::json);

        @Override
        public class_8710.class_9154<ChoicePayload> method_56479() {
            return ID;
        }
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(ServerPayload.ID, ServerPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ClientPayload.ID, ClientPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ChoicePayload.ID, ChoicePayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(ServerPayload.ID,
                (payload, context) -> context.client().execute(() -> receive(payload.json())));
    }

    /**
     * Sends {"v":1, "op":action, "key":arg}. Nothing is sent while the channel cannot send, and
     * send errors are dropped.
     */
    public static void send(String action, String arg) {
        if (!ClientPlayNetworking.canSend(ClientPayload.ID)) return;
        JsonObject message = new JsonObject();
        message.addProperty("v", 1);
        message.addProperty("op", action);
        message.addProperty("key", arg);
        try {
            ChannelRegistry.sendPayload(new ClientPayload(message.toString()));
        } catch (RuntimeException ignored) {
        }
    }

    static void receive(String json) {
        try {
            JsonObject message = JsonParser.parseString(json).getAsJsonObject();
            String type = message.get("type").getAsString();
            switch (type) {
                case "lb_state" -> open(LeaderboardScreen.class, LeaderboardScreen::new, screen -> screen.load(message));
                case "lb_board" -> { if (current() instanceof LeaderboardScreen screen) screen.putBoard(message); }
                case "p_doc" -> open(WorkshopScreen.class, WorkshopScreen::new, screen -> screen.loadDocument(message));
                case "p_tree", "p_chunk", "p_patch", "p_asset", "p_toast" -> { if (current() instanceof WorkshopScreen screen) screen.onPacket(type, message); }
                case "shop_state" -> open(ShopScreen.class, ShopScreen::new, screen -> screen.loadState(message));
                case "shop_lines" -> { if (current() instanceof ShopScreen screen) screen.loadLines(message); }
                case "shop_quote" -> { if (current() instanceof ShopScreen screen) screen.onPaymentResult(message); }
                case "shop_link" -> { if (current() instanceof ShopScreen screen) screen.onPaymentLink(message); }
                case "shop_result" -> { if (current() instanceof ShopScreen screen) screen.onPaymentError(message); }
                case "bp_state" -> open(BattlePassScreen.class, BattlePassScreen::new, screen -> screen.loadState(message));
                case "bp_rewards", "bp_rank", "bp_top", "bp_buy" -> { if (current() instanceof BattlePassScreen screen) screen.onMessage(type, message); }
                case "case_state" -> open(CaseScreen.class, CaseScreen::new, screen -> screen.load(message));
                case "case_items" -> { if (current() instanceof CaseScreen screen) screen.loadItemsPart(message); }
                case "case_coins" -> { if (current() instanceof CaseScreen screen) screen.setCoins(message); }
                case "cal_state" -> open(CalendarScreen.class, CalendarScreen::new, screen -> screen.applyState(message));
                case "map_state" -> open(MapScreen.class, MapScreen::new, screen -> screen.loadRegions(message));
                case "mp_state" -> open(PortalScreen.class, PortalScreen::new, screen -> screen.load(message));
                case "mp_reply" -> { if (current() instanceof PortalScreen screen) screen.updateFromJson(message); }
                default -> {
                }
            }
        } catch (RuntimeException ignored) {
            // Malformed messages are dropped.
        }
    }

    private static class_437 current() {
        return class_310.method_1551().field_1755;
    }

    /**
     * Loads the message into the open screen when it has the given type; otherwise into a new one,
     * which replaces the current screen only once it has loaded.
     */
    private static <T extends class_437> void open(Class<T> type, Supplier<T> factory, Consumer<T> load) {
        ScreenRegistry.open(class_310.method_1551(), type, factory, load);
    }
}
