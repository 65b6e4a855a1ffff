/*
 * The choice channel (workshop47:choice_state in; out through ActionSender.ChoicePayload on
 * workshop47:choice_command). Every incoming message is a JSON object with a "session" and an
 * "op". ew_, cmp_, cg_ and ip_ ops go to the HUD sessions (EtherEffects, CompassHud,
 * ChoiceGuideHud, InteractHandler) with the whole object; "choice" opens ChoiceScreen or feeds the
 * open one through loadChoices. send answers the screen's session as
 * {"v", "session", "seq", "op", "key"}, the key being the choice index. Registered by
 * ScreenRegistry.register.
 */
package org.solneren.workshop47mc;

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

public final class ChoiceMessenger {
    /**
     * Session of the last "choice" message; seq counts the sends within it, so the first carries 1.
     */
    private static String session = "";
    private static long sequence;

    private ChoiceMessenger() {
    }

    public record ServerPayload(String json) implements class_8710 {
        public static final class_8710.class_9154<ServerPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("workshop47", "choice_state"));
        public static final class_9139<ByteBuf, ServerPayload> CODEC = class_9135.field_48554.method_56432(ServerPayload::new, ServerPayload::json);

        @Override
        public class_8710.class_9154<ServerPayload> method_56479() {
            return ID;
        }
    }

    static void register() {
        PayloadTypeRegistry.playS2C().register(ServerPayload.ID, ServerPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(ServerPayload.ID,
                (payload, context) -> context.client().execute(() -> receive(context.client(), payload.json())));
    }

    private static void receive(class_310 client, String json) {
        try {
            JsonObject message = JsonParser.parseString(json).getAsJsonObject();
            String messageSession = message.get("session").getAsString();
            String op = message.get("op").getAsString();
            if (op.startsWith("ew_")) EtherEffects.onMessage(messageSession, op, message);
            else if (op.startsWith("cmp_")) CompassHud.handleMessage(messageSession, op, message);
            else if (op.startsWith("cg_")) ChoiceGuideHud.handleMessage(messageSession, op, message);
            else if (op.startsWith("ip_")) InteractHandler.onServerMessage(messageSession, op, message);
            else if (op.equals("choice")) {
                if (!messageSession.equals(session)) sequence = 0;
                session = messageSession;
                ScreenRegistry.open(client, ChoiceScreen.class, ChoiceScreen::new, screen -> screen.loadChoices(message));
            }
        } catch (RuntimeException ignored) {
            // Некорректные пакеты игнорируются.
        }
    }

    public static void send(String op, int index) {
        if (!ClientPlayNetworking.canSend(ActionSender.ChoicePayload.ID)) return;
        JsonObject message = new JsonObject();
        message.addProperty("v", 1);
        message.addProperty("session", session);
        message.addProperty("seq", ++sequence);
        message.addProperty("op", op);
        message.addProperty("key", Integer.toString(index));
        ChannelRegistry.sendPayload(new ActionSender.ChoicePayload(message.toString()));
    }
}
