/*
 * Registers a pair of JSON-carrying payload channels and handles server packets on the client
 * thread. A hello packet carrying a UUID challenge starts a session. Later mod_list_request,
 * emoji_catalog and mod_update packets are acted on only when their challenge matches it. Mod
 * reports are queued and drained one step per client tick, and session state is cleared when
 * configuration starts, on join and on disconnect.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

import org.solneren.workshop47mc.plastic.PlasticNames;

public final class WorkshopNetworking {
    private static String sessionChallenge = "";
    /**
     * Outgoing mod reports wait here; the first lambda tells the queue whether the channel can
     * send, and the second performs the send.
     */
    private static final ModReportSender reportQueue =
            new ModReportSender(
                () -> ClientPlayNetworking.canSend(Channels.ClientPayload.ID),
                payload -> ChannelRegistry.sendPayload(new Channels.ClientPayload(payload)));

    private WorkshopNetworking() {}

    private static void resetSession() {
        sessionChallenge = "";
        reportQueue.clearPending();
        EmojiRegistry.reset();
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(
                Channels.ServerPayload.ID, Channels.ServerPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(
                Channels.ClientPayload.ID, Channels.ClientPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(
                Channels.ServerPayload.ID, (payload, context) ->
                        context.client().execute(() -> handlePacket(payload.json())));
        ClientConfigurationConnectionEvents.START.register(
                (handler, client) -> resetSession());
        ClientPlayConnectionEvents.JOIN.register(
                (handler, sender, client) -> resetSession());
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> resetSession());
        ClientTickEvents.END_CLIENT_TICK.register(client -> reportQueue.sendNext());
    }

    private static void handlePacket(String message) {
        try {
            JsonObject packet = JsonParser.parseString(message).getAsJsonObject();
            // plastic_names frames skip the version and challenge checks entirely.
            if ("plastic_names".equals(packet.get("type").getAsString())) {
                PlasticNames.readNamesFrame(packet);
                return;
            }
            // A packet missing type, v or challenge throws and is dropped by the catch below.
            if (packet.get("v").getAsInt() != 1) return;
            String type = packet.get("type").getAsString();
            String challenge = packet.get("challenge").getAsString();
            // Only the canonical lowercase UUID form passes: an uppercase challenge round-trips to
            // lowercase and fails the comparison, and a malformed one throws and is dropped.
            if (!UUID.fromString(challenge).toString().equals(challenge)) return;

            // Every type other than hello needs a non-empty challenge equal to the session's, so
            // those packets are ignored until a hello has been accepted.
            if (type.equals("hello")) {
                // A different challenge starts a new session, so queued reports and loaded emoji
                // from the old one are discarded.
                if (!challenge.equals(sessionChallenge)) {
                    reportQueue.clearPending();
                    EmojiRegistry.reset();
                }
                // The challenge is recorded even when the reply below cannot be sent.
                sessionChallenge = challenge;
                if (!ClientPlayNetworking.canSend(Channels.ClientPayload.ID)) return;
                JsonObject hello = new JsonObject();
                hello.addProperty("v", 1);
                hello.addProperty("op", "hello");
                hello.addProperty("challenge", sessionChallenge);
                hello.addProperty("version", BuildInfo.version);
                ChannelRegistry.sendPayload(new Channels.ClientPayload(hello.toString()));
            } else if (type.equals("mod_list_request")
                    && !sessionChallenge.isEmpty()
                    && sessionChallenge.equals(challenge)) {
                reportQueue.queueModReport(packet);
            } else if (type.equals("emoji_catalog")
                    && !sessionChallenge.isEmpty()
                    && sessionChallenge.equals(challenge)) {
                EmojiRegistry.load(packet);
            } else if (type.equals("mod_update")
                    && !sessionChallenge.isEmpty()
                    && sessionChallenge.equals(challenge)) {
                UpdateManager.considerUpdate(packet);
            }
        } catch (RuntimeException ignored) {
            // Некорректные пакеты игнорируются.
        }
    }
}
