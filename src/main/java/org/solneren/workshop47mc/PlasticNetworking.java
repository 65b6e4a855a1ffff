/*
 * Answers the server's configuration-phase hello with an acknowledgement and, when needed, fetches
 * the server's block catalog. The receiver hands each hello to the client thread, where
 * handleHello validates it, builds the ack, may load names and may start one background download.
 * A successful download stamps catalogReadyAt, and the end-of-tick hook later opens
 * CatalogUpdatedScreen. Names are reset at the start of every configuration phase.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_412;
import net.minecraft.class_8671;
import net.minecraft.class_8674;

import org.solneren.workshop47mc.Payloads.Ack;
import org.solneren.workshop47mc.Payloads.Hello;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side Plastic identity protocol.
 */
final class PlasticNetworking {
    private static final Logger LOGGER = LoggerFactory.getLogger("Workshop47MC/Plastic");
    private static final int IDENTITY_PROTOCOL_VERSION = 3;
    private static final Pattern MOD_ID_PATTERN = Pattern.compile("[a-z][a-z0-9_-]{0,63}");
    private static final int MAX_MOD_IDS = 1024;
    private static final int MAX_MOD_IDS_BYTES = 7680;
    private static final AtomicBoolean catalogDownloading = new AtomicBoolean();
    /**
     * Remembers the last challenge per connection handler; weak keys let closed handlers be
     * collected.
     */
    private static final Map<class_8674, String> challengeByHandler = new WeakHashMap<>();
    /**
     * Written by the download thread and read and cleared on the client tick; null means no
     * pending notice.
     */
    private static volatile Long catalogReadyAt;

    private PlasticNetworking() {
    }

    static void register() {
        PayloadTypeRegistry.configurationS2C().register(Hello.ID, Hello.CODEC);
        PayloadTypeRegistry.configurationC2S().register(Ack.ID, Ack.CODEC);
        ClientConfigurationNetworking.registerGlobalReceiver(Hello.ID, (payload, context) -> context.client().execute(() -> handleHello(payload, context)));
        ClientConfigurationConnectionEvents.START.register((handler, client) -> org.solneren.workshop47mc.plastic.PlasticNames.reset());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            var readyAt = catalogReadyAt;
            // The notice waits at least 500 ms after the download and is held back while the
            // current screen is a class_412 or class_8671. Clearing catalogReadyAt first makes it
            // open once.
            if (readyAt == null || System.nanoTime() - readyAt < TimeUnit.MILLISECONDS.toNanos(500)
                    || client.field_1755 instanceof class_412
                    || client.field_1755 instanceof class_8671) {
                return;
            }
            catalogReadyAt = null;
            client.method_1507(new CatalogUpdatedScreen(client.field_1755));
        });
    }

    private static void handleHello(
            Hello hello,
            ClientConfigurationNetworking.Context context
    ) {
        final JsonObject json;
        final String challenge;
        final String catalogHash;
        final int stateCount;
        try {
            json = JsonParser.parseString(hello.json()).getAsJsonObject();
            // v must be the literal number 1, so 1.0 is rejected.
            if (!"plastic_hello".equals(getStringField(json, "type")) || !"1".equals(getNumberField(json, "v"))) {
                return;
            }
            challenge = getStringField(json, "challenge");
            catalogHash = getStringField(json, "catalogHash");
            var stateCountValue = getNumberField(json, "stateCount");
            // The challenge must be a UUID in canonical lowercase text. fromString throws on
            // malformed text, which is caught below, and the round trip rejects other spellings
            // such as uppercase hex.
            if (challenge == null || !UUID.fromString(challenge).toString().equals(challenge)
                    || !org.solneren.workshop47mc.plastic.CatalogDownloader.isSha256(catalogHash)
                    || stateCountValue == null) {
                return;
            }
            stateCount = Integer.parseInt(stateCountValue);
            // The count must be a non-negative integer in plain form: 1.5 makes parseInt throw,
            // and the round trip rejects text such as 007 or -0.
            if (stateCount < 0 || !Integer.toString(stateCount).equals(getNumberField(json, "stateCount"))) {
                return;
            }
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException exception) {
            return;
        }
        synchronized (challengeByHandler) {
            // A repeated hello with the same challenge on the same handler is ignored, so the ack
            // goes out once; a new challenge replaces the old one.
            if (challenge.equals(challengeByHandler.put(context.networkHandler(), challenge))) {
                return;
            }
        }
        var ack = new JsonObject();
        ack.addProperty("type", "plastic_hello_ack");
        ack.addProperty("v", 1);
        var aliasSeed = getStringField(json, "aliasSeed");
        // Identity mode needs identity protocol 3 and a SHA-256 alias seed from the server;
        // otherwise the ack reports 0 and carries no mod list.
        boolean identity = Integer.toString(IDENTITY_PROTOCOL_VERSION).equals(
                getNumberField(
                        json,
                        "identityProtocol"
                )
        ) && org.solneren.workshop47mc.plastic.CatalogDownloader.isSha256(aliasSeed);
        ack.addProperty("identityProtocol", identity ? IDENTITY_PROTOCOL_VERSION : 0);
        ack.addProperty("challenge", challenge);
        ack.addProperty("catalogHash", org.solneren.workshop47mc.plastic.ClientHooks.catalogHash());
        ack.addProperty("catalogFile", org.solneren.workshop47mc.plastic.ClientHooks.catalogFileHash());
        ack.addProperty("modVersion", "0.9.2");
        var fileHash = getStringField(json, "fileSha256");
        if (identity) {
            addModIds(ack);
        }
        boolean catalogExact = catalogHash.equals(org.solneren.workshop47mc.plastic.ClientHooks.catalogHash())
                && fileHash != null && fileHash.equals(org.solneren.workshop47mc.plastic.ClientHooks.catalogFileHash());
        if (identity && catalogExact) {
            // Names are loaded only when the server's catalog matches the local one.
            org.solneren.workshop47mc.plastic.PlasticNames.load(UUID.fromString(challenge), HexFormat.of().parseHex(aliasSeed));
        }
        // The Ack is sent before any catalog download is started.
        ChannelRegistry.sendRegistrations(context.networkHandler(), new Ack(ack.toString()));
        // A download starts only in identity mode, when the catalogs differ and none is present
        // locally, with an https URL and a valid file hash. compareAndSet lets just one download
        // run at a time.
        if (identity && !catalogExact && !org.solneren.workshop47mc.plastic.ClientHooks.isCatalogPresent()) {
            var catalogUri = org.solneren.workshop47mc.plastic.CatalogDownloader.parseHttpsUri(getStringField(json, "catalogUrl"));
            var catalogSha256 = getStringField(json, "fileSha256");
            if (catalogUri != null && org.solneren.workshop47mc.plastic.CatalogDownloader.isSha256(catalogSha256)
                    && catalogDownloading.compareAndSet(false, true)) {
                Thread.ofVirtual().name("Workshop47MC Plastic catalog").start(() -> downloadCatalog(catalogUri, catalogSha256, catalogHash, stateCount));
            }
        }
    }

    /**
     * Adds the sorted, de-duplicated ids of loaded mods that match MOD_ID_PATTERN, stopping at
     * 1024 ids or the byte budget and then setting modsTruncated.
     */
    private static void addModIds(JsonObject ack) {
        var ids = FabricLoader.getInstance().getAllMods().stream()
                .map(container -> container.getMetadata().getId())
                .filter(id -> MOD_ID_PATTERN.matcher(id).matches())
                .distinct()
                .sorted()
                .iterator();
        var modIds = new JsonArray();
        // Approximate size of the serialized JSON array: brackets, quotes and commas.
        int encodedBytes = 2;
        while (ids.hasNext()) {
            String id = ids.next();
            // The first id costs its length plus two quotes and later ones also a comma: a and bc
            // give 2 + 3 + 5 = 10, the length of ["a","bc"].
            int encodedId = id.length() + (modIds.isEmpty() ? 2 : 3);
            if (modIds.size() == MAX_MOD_IDS || encodedBytes + encodedId > MAX_MOD_IDS_BYTES) {
                ack.addProperty("modsTruncated", true);
                break;
            }
            encodedBytes += encodedId;
            modIds.add(id);
        }
        ack.add("modIds", modIds);
    }

    /**
     * Runs on a virtual thread. Only success sets catalogReadyAt, and the finally block always
     * clears catalogDownloading so a later hello can retry.
     */
    private static void downloadCatalog(URI catalogUri, String catalogSha256, String catalogHash, int stateCount) {
        try {
            org.solneren.workshop47mc.plastic.CatalogDownloader.download(catalogUri, catalogSha256, catalogHash, stateCount, org.solneren.workshop47mc.plastic.ClientHooks.catalogPath());
            LOGGER.info("Каталог блоков Plastic сохранён, SHA-256 {}", catalogSha256);
            catalogReadyAt = System.nanoTime();
        } catch (IOException exception) {
            LOGGER.warn("Не удалось обновить каталог блоков Plastic: {}", exception.getMessage());
        } finally {
            catalogDownloading.set(false);
        }
    }

    /**
     * Both field readers return null, not a default, for missing or wrongly typed fields.
     */
    private static String getStringField(JsonObject object, String name) {
        var value = object.get(name);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : null;
    }

    private static String getNumberField(JsonObject object, String name) {
        var value = object.get(name);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsString() : null;
    }
}
