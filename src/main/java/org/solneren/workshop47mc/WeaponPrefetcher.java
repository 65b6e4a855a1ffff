/*
 * Caches prepared weapon models received in prefetch packets, keyed by model name and tied to a
 * content hash, and reports each model's state back as JSON payloads. handlePacket drives it: a
 * hello binds the session id, a manifest fixes the wanted model and hash pairs and prunes the
 * cache to them, and asset packets feed chunks to the transfer cache, whose result is parsed
 * off-thread and stored. All state is static, changed from handlePacket and from the callback run
 * through execute, and clear resets it. A dropped weapon's textures are released only when no
 * entry and not WeaponSession.getPrepared() still hold it.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.solneren.workshop47mc.model.BlockbenchModelLoader;
import org.solneren.workshop47mc.model.ModelTransferCache;

/** Holds prefetched models under byte and entry budgets. */
public final class WeaponPrefetcher {
    private record CacheEntry(String hash, WeaponSession.PreparedWeapon weapon, long size) {}

    /**
     * Insertion-ordered; several model keys may map to one PreparedWeapon when a hash is reused
     * across models, which is why removals check isInUse before unloading textures.
     */
    private static final Map<String, CacheEntry> entries = new LinkedHashMap<>();
    /**
     * Model to expected hash from the latest manifest; asset packets and async completions are
     * only accepted while their hash still matches here.
     */
    private static final Map<String, String> manifestHashes = new HashMap<>();
    private static final ModelTransferCache transfers = new ModelTransferCache();
    /**
     * Empty means no hello has been accepted yet, and sendStatus sends nothing while it stays
     * empty.
     */
    private static String session = "";
    /**
     * Highest seq seen in this session; every non-hello packet must exceed it to be processed.
     */
    private static long lastSeq;

    private WeaponPrefetcher() {}

    /**
     * Returns null when the model is absent or cached under a different hash, so a stale build
     * never counts as ready.
     */
    public static WeaponSession.PreparedWeapon find(String model, String hash) {
        CacheEntry entry = entries.get(model);
        return entry != null && entry.hash.equals(hash) ? entry.weapon : null;
    }

    /**
     * Lets one built weapon serve several model names with identical content instead of building
     * it again.
     */
    static WeaponSession.PreparedWeapon findByHash(String hash) {
        return entries.values().stream().filter(entry -> entry.hash.equals(hash)).map(CacheEntry::weapon).findFirst().orElse(null);
    }

    /**
     * Compared by identity, so after an entry is removed this tells whether another model key
     * still shares the same weapon.
     */
    public static boolean isInUse(WeaponSession.PreparedWeapon weapon) {
        return entries.values().stream().anyMatch(entry -> entry.weapon == weapon);
    }

    public static void clear() {
        // Release the textures of every cached weapon before emptying the cache.
        for (CacheEntry entry : new HashSet<>(entries.values())) unloadTextures(entry.weapon);
        entries.clear();
        manifestHashes.clear();
        // Pending transfers are cancelled too, and lastSeq returns to 0 so the next hello starts
        // the sequence afresh.
        transfers.cancelAll();
        session = "";
        lastSeq = 0L;
    }

    private static void unloadTextures(WeaponSession.PreparedWeapon weapon) {
        for (net.minecraft.class_2960 id : weapon.identifiers())
            net.minecraft.class_310.method_1551().method_1531().method_4615(id);
    }

    /**
     * Throws IllegalArgumentException without changing the cache when either budget would be
     * exceeded; the asset callback catches it and reports failure.
     */
    public static void store(String model, String hash, WeaponSession.PreparedWeapon weapon) {
        long size = 0L;
        for (JsonObject texture : weapon.model().textures) {
            // Each texture source is cut after its first 22 characters and Base64-decoded; the two
            // big-endian ints at byte offsets 16 and 20 are multiplied to give that texture's
            // cost.
            ByteBuffer header = ByteBuffer.wrap(Base64.getDecoder().decode(texture.get("source").getAsString().substring(22)));
            size += (long) header.getInt(16) * header.getInt(20);
        }
        long bytes = size;
        // Identity set so a weapon shared by several keys, or equal to the one being stored, is
        // counted once, and the entry being replaced under the same model is left out; if A and B
        // both hold W at 10, storing C with W at 10 totals 10, not 30.
        Set<WeaponSession.PreparedWeapon> identities = Collections.newSetFromMap(new IdentityHashMap<>());
        identities.add(weapon);
        for (Map.Entry<String, CacheEntry> entry : entries.entrySet()) {
            if (!entry.getKey().equals(model) && identities.add(entry.getValue().weapon)) bytes += entry.getValue().size;
        }
        // The count cap only blocks new keys: with 40 entries, replacing an existing model is
        // allowed but adding a 41st is not.
        if ((entries.size() >= 40 && !entries.containsKey(model)) || bytes > 16777216L) throw new IllegalArgumentException("Weapon cache budget");
        CacheEntry previous = entries.put(model, new CacheEntry(hash, weapon, size));
        // The replaced weapon keeps its textures if it is the new one, the prepared one, or still
        // held under another key.
        if (previous != null && previous.weapon != weapon && previous.weapon != WeaponSession.getPrepared() && !isInUse(previous.weapon)) unloadTextures(previous.weapon);
    }

    /**
     * Sends prefetch_fail even when nothing matched, so the failure is always reported.
     */
    public static void evict(String model, String hash) {
        CacheEntry entry = entries.get(model);
        if (entry != null && entry.hash.equals(hash)) {
            entries.remove(model);
            if (!isInUse(entry.weapon) && entry.weapon != WeaponSession.getPrepared()) unloadTextures(entry.weapon);
        }
        sendStatus("prefetch_fail", model, hash);
    }

    private static void sendStatus(String type, String model, String hash) {
        // Status is silently dropped before a hello has set the session or when the payload cannot
        // be sent.
        if (session.isEmpty() || !net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.canSend(WorkshopPayloads.ServerBound.ID)) return;
        JsonObject status = new JsonObject();
        status.addProperty("v", 1);
        status.addProperty("session", session);
        status.addProperty("op", type);
        status.addProperty("hash", hash);
        if (model != null) status.addProperty("model", model);
        if (type.equals("prefetch_hello")) status.addProperty("recoil", 1);
        ChannelRegistry.sendPayload(new WorkshopPayloads.ServerBound(status.toString()));
    }

    /**
     * Returns false only for types outside the prefetch_ prefix; every prefetch packet counts as
     * handled even when ignored, and missing or malformed fields throw.
     */
    public static boolean handlePacket(JsonObject root) {
        String type = root.get("type").getAsString();
        if (!type.startsWith("prefetch_")) return false;
        // Parsing through UUID rejects malformed ids and normalises the text, so the string
        // comparison with session is reliable.
        String id = UUID.fromString(root.get("session").getAsString()).toString();
        if (type.equals("prefetch_hello")) {
            // A new session id discards all weapon and cache state, and because clear zeroes
            // lastSeq the max below takes the hello's seq; a repeated hello for the same session
            // keeps the cache and only raises lastSeq.
            if (!id.equals(session)) {
                WeaponSession.clearState();
                clear();
                session = id;
            }
            lastSeq = Math.max(lastSeq, root.get("seq").getAsLong());
            sendStatus("prefetch_hello", null, "");
            return true;
        }
        // Stale or replayed packets are dropped: with lastSeq 5, a seq of 5 is ignored while 6 is
        // processed and becomes the new lastSeq.
        if (!id.equals(session) || root.get("seq").getAsLong() <= lastSeq) return true;
        lastSeq = root.get("seq").getAsLong();
        if (type.equals("prefetch_manifest")) {
            JsonArray models = root.getAsJsonArray("models");
            if (models.size() > 40) throw new IllegalArgumentException("Weapon manifest");
            Set<String> previousModels = new HashSet<>(manifestHashes.keySet());
            Map<String, String> wanted = new HashMap<>();
            for (JsonElement element : models) {
                JsonObject item = element.getAsJsonObject();
                String model = item.get("model").getAsString();
                String hash = item.get("hash").getAsString();
                // Model names must be 1 to 96 lowercase letters, digits or underscores and hashes
                // 64 lowercase hex digits; anything else aborts the manifest.
                if (!model.matches("[a-z0-9_]{1,96}") || !hash.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Weapon manifest identity");
                wanted.put(model, hash);
            }
            manifestHashes.clear();
            manifestHashes.putAll(wanted);
            // Transfers are keyed by session plus model, so only models dropped from the manifest
            // lose their pending chunks.
            for (String model : previousModels)
                if (!manifestHashes.containsKey(model)) transfers.cancel(session + model);
            Iterator<Map.Entry<String, CacheEntry>> cached = entries.entrySet().iterator();
            while (cached.hasNext()) {
                Map.Entry<String, CacheEntry> entry = cached.next();
                // An entry survives only if its hash equals the manifest's for its key or it is
                // the prepared weapon; unlisted models compare against null and are removed.
                if (!entry.getValue().hash.equals(manifestHashes.get(entry.getKey())) && entry.getValue().weapon != WeaponSession.getPrepared()) {
                    WeaponSession.PreparedWeapon weapon = entry.getValue().weapon;
                    cached.remove();
                    if (!isInUse(weapon)) unloadTextures(weapon);
                }
            }
            // Models already cached with the right hash are reported ready at once, without
            // waiting for assets.
            manifestHashes.forEach((model, hash) -> {
                if (find(model, hash) != null) sendStatus("prefetch_ready", model, hash);
            });
        } else if (type.equals("prefetch_asset")) {
            String model = root.get("model").getAsString();
            String hash = root.get("hash").getAsString();
            // Assets for models outside the manifest, or for a superseded hash, are ignored.
            if (!hash.equals(manifestHashes.get(model))) return true;
            if (find(model, hash) != null) {
                sendStatus("prefetch_ready", model, hash);
                return true;
            }
            // A null result leaves nothing to parse yet, so the packet ends here.
            byte[] bytes = transfers.receiveChunk(session + model, root.get("part").getAsInt(), root.get("parts").getAsInt(), hash, root.get("data").getAsString());
            if (bytes == null) return true;
            String owner = session;
            // Parsing runs on the common pool; the result is handed to method_1551().execute so
            // cache and session fields are only touched there.
            CompletableFuture.supplyAsync(() -> new BlockbenchModelLoader(com.google.gson.JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject(), true))
                .whenComplete((loader, error) -> net.minecraft.class_310.method_1551().execute(() -> {
                    // The session or manifest may have changed during parsing, so stale results
                    // are dropped without any reply.
                    if (!owner.equals(session) || !hash.equals(manifestHashes.get(model))) return;
                    if (error != null) { sendStatus("prefetch_fail", model, hash); return; }
                    WeaponSession.PreparedWeapon weapon = null;
                    try {
                        // Another transfer may have stored this model meanwhile, and a weapon
                        // built for the same hash under another name is reused before building
                        // anew.
                        weapon = find(model, hash);
                        if (weapon == null) {
                            weapon = findByHash(hash);
                            if (weapon == null) weapon = WeaponSession.buildPrepared(loader, hash);
                            store(model, hash, weapon);
                        }
                        sendStatus("prefetch_ready", model, hash);
                    } catch (Exception failure) {
                        // Reached when building or store's budget check throws; textures of a
                        // weapon nobody holds are released before reporting failure.
                        if (weapon != null && !isInUse(weapon) && weapon != WeaponSession.getPrepared()) unloadTextures(weapon);
                        sendStatus("prefetch_fail", model, hash);
                    }
                }));
        }
        return true;
    }
}
