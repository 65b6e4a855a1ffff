/*
 * Drives the weapon prefetch protocol through the WeaponSessionTest helpers. prefetch_hello opens
 * a prefetch session, a prefetch_manifest names models with their hashes, and the gzip bytes of
 * each model arrive split into prefetch_asset messages. The client's prefetch_ready and
 * prefetch_fail replies are then read back from the sent command log. Each test reconnects first
 * and uses a random UUID as its session, so the status filters see only its own replies. The seq
 * numbers rise within a session, and send returns the next one so that calls can be chained.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** Weapon prefetch (prefetch_hello, prefetch_manifest, prefetch_asset) through workshop47:weapon_state. */
class WeaponPrefetchTest {
    @Test
    void manifestAndAssetsCacheAWeaponThatActivatesWithoutAssets() {
        TestHost.host().reconnect();
        String prefetch = UUID.randomUUID().toString();
        TestHost.host().recv(WeaponSessionTest.STATE, WeaponSessionTest.message("prefetch_hello", prefetch, 1).toString());
        JsonObject hello = WeaponSessionTest.statuses(prefetch, "prefetch_hello").getLast();
        // The hello reply must carry recoil 1.
        assertEquals(1, hello.get("recoil").getAsInt());

        // The hash is taken over the gzip bytes, and that same hash goes in the manifest and in
        // every asset part.
        byte[] asset = WeaponSessionTest.gzip(WeaponSessionTest.model("prefetched", WeaponSessionTest.png(4, 4)));
        String hash = WeaponSessionTest.sha256(asset);
        TestHost.host().recv(WeaponSessionTest.STATE, manifest(prefetch, 2, hash, "pistol").toString());
        // Until an asset arrives, the manifest alone yields no prefetch_ready.
        assertTrue(ready(prefetch, "pistol").isEmpty());
        send(prefetch, 3, "pistol", asset);
        // Loading can finish on a later tick, so this ticks up to 100 times.
        WeaponSessionTest.tickUntil(() -> !ready(prefetch, "pistol").isEmpty(), 100);
        assertEquals(hash, ready(prefetch, "pistol").getLast().get("hash").getAsString());
        // The same manifest again: the cached model is ready at once.
        TestHost.host().recv(WeaponSessionTest.STATE, manifest(prefetch, 4, hash, "pistol").toString());
        // A second manifest with the same hash produces a second prefetch_ready without any asset
        // being resent, so the count becomes 2.
        assertEquals(2, ready(prefetch, "pistol").size());

        // A weapon session for the cached model needs no assets.
        String session = UUID.randomUUID().toString();
        // The activation names the cached hash and sends no asset, so it must arm control with no
        // fail status.
        TestHost.host().recv(WeaponSessionTest.STATE, WeaponSessionTest.activate(session, 1, "pistol", hash, "pistol").toString());
        assertTrue(WeaponSession.isControlActive());
        assertTrue(WeaponSessionTest.statuses(session, "fail").isEmpty());
    }

    @Test
    void theCacheHoldsAtMostFortyModels() {
        TestHost.host().reconnect();
        String prefetch = UUID.randomUUID().toString();
        TestHost.host().recv(WeaponSessionTest.STATE, WeaponSessionTest.message("prefetch_hello", prefetch, 1).toString());
        byte[] asset = WeaponSessionTest.gzip(WeaponSessionTest.model("forty", WeaponSessionTest.png(2, 2)));
        String hash = WeaponSessionTest.sha256(asset);
        // Forty-one names, m0 to m40, all share one asset and one hash.
        String[] models = new String[41];
        for (int i = 0; i < models.length; i++) models[i] = "m" + i;

        // A manifest of 41 models is refused, so assets for them are not taken.
        TestHost.host().recv(WeaponSessionTest.STATE, manifest(prefetch, 2, hash, models).toString());
        send(prefetch, 3, "m40", asset);
        // A few ticks give a refused asset time to be processed, so the empty check below means it
        // was really dropped.
        TestHost.host().tick(3);
        assertTrue(ready(prefetch, "m40").isEmpty());

        // The first forty names, m0 to m39, fill the cache exactly; m40 is left out.
        String[] forty = java.util.Arrays.copyOf(models, 40);
        TestHost.host().recv(WeaponSessionTest.STATE, manifest(prefetch, 4, hash, forty).toString());
        for (int i = 0; i < forty.length; i++) send(prefetch, 5 + i, forty[i], asset);
        // This counts prefetch_ready replies on the command channel directly and waits until all
        // forty are in.
        WeaponSessionTest.tickUntil(() -> TestHost.sent(WeaponSessionTest.COMMAND).stream()
                .filter(body -> body.get("op").getAsString().equals("prefetch_ready") && body.get("session").getAsString().equals(prefetch)).count() == 40, 100);

        // The weapon session's own model would be a 41st entry: it fails.
        String session = UUID.randomUUID().toString();
        // The session's asset for m40 would be a 41st model, so the session fails and never
        // reports ready.
        WeaponSessionTest.sendAsset(session, 1, "m40", asset, hash);
        WeaponSessionTest.awaitStatus(session, "fail");
        assertTrue(WeaponSessionTest.statuses(session, "ready").isEmpty());
        // Over the whole test, the prefetch session records exactly one prefetch_fail.
        assertEquals(1, WeaponSessionTest.statuses(prefetch, "prefetch_fail").size());
    }

    @Test
    void theCacheKeepsWithinItsPixelBudgets() {
        TestHost.host().reconnect();
        String prefetch = UUID.randomUUID().toString();
        TestHost.host().recv(WeaponSessionTest.STATE, WeaponSessionTest.message("prefetch_hello", prefetch, 1).toString());
        // Each of the four big models carries one 2048 × 2048 texture, the largest that one weapon
        // may hold.
        byte[] big = WeaponSessionTest.png(2048, 2048);
        String[] models = {"big0", "big1", "big2", "big3", "small", "twotex"};
        byte[][] assets = new byte[models.length][];
        String[] hashes = new String[models.length];
        for (int i = 0; i < 4; i++) assets[i] = WeaponSessionTest.gzip(WeaponSessionTest.model(models[i], big));
        assets[4] = WeaponSessionTest.gzip(WeaponSessionTest.model("small", WeaponSessionTest.png(1, 1)));
        // One weapon may hold at most 2048 × 2048 pixels.
        assets[5] = WeaponSessionTest.gzip(WeaponSessionTest.model("twotex", big, WeaponSessionTest.png(1, 1)));
        // The manifest is built here rather than with manifest(), since each model has its own
        // hash.
        JsonArray list = new JsonArray();
        for (int i = 0; i < models.length; i++) {
            hashes[i] = WeaponSessionTest.sha256(assets[i]);
            JsonObject entry = new JsonObject();
            entry.addProperty("model", models[i]);
            entry.addProperty("hash", hashes[i]);
            list.add(entry);
        }
        JsonObject manifest = WeaponSessionTest.message("prefetch_manifest", prefetch, 2);
        manifest.add("models", list);
        TestHost.host().recv(WeaponSessionTest.STATE, manifest.toString());

        // twotex goes first and must fail on its own limit before the cache holds anything.
        long seq = send(prefetch, 3, "twotex", assets[5]);
        WeaponSessionTest.tickUntil(() -> failed(prefetch, "twotex"), 100);
        for (int i = 0; i < 4; i++) seq = send(prefetch, seq, models[i], assets[i]);
        // The four big models take many parts each, so the wait allows up to 200 ticks.
        WeaponSessionTest.tickUntil(() -> java.util.stream.IntStream.range(0, 4).allMatch(i -> !ready(prefetch, models[i]).isEmpty()), 200);
        // Four full weapons fill the cache's pixels exactly; one more pixel is too many.
        send(prefetch, seq, "small", assets[4]);
        WeaponSessionTest.tickUntil(() -> failed(prefetch, "small"), 100);
        assertTrue(ready(prefetch, "small").isEmpty() && ready(prefetch, "twotex").isEmpty());
        // No texture is kept for the two refused models, while the last big model's texture stays.
        assertNull(texture(hashes[4]));
        assertNull(texture(hashes[5]));
        assertNotNull(texture(hashes[3]));
    }

    /**
     * Every entry shares the one hash that is passed in.
     */
    private static JsonObject manifest(String prefetch, long seq, String hash, String... models) {
        JsonArray list = new JsonArray();
        for (String model : models) {
            JsonObject entry = new JsonObject();
            entry.addProperty("model", model);
            entry.addProperty("hash", hash);
            list.add(entry);
        }
        JsonObject manifest = WeaponSessionTest.message("prefetch_manifest", prefetch, seq);
        manifest.add("models", list);
        return manifest;
    }

    /** Sends the model's gzip bytes as prefetch_asset parts of at most 6000 bytes; returns the next seq. */
    private static long send(String prefetch, long seq, String model, byte[] asset) {
        // Each part carries the hash of the whole asset, its part index and the part count. Seq
        // advances once per part, so a large model moves it by many.
        List<String> parts = WeaponSessionTest.chunks(asset, 6000);
        for (int part = 0; part < parts.size(); part++) {
            JsonObject message = WeaponSessionTest.message("prefetch_asset", prefetch, seq++);
            message.addProperty("model", model);
            message.addProperty("hash", WeaponSessionTest.sha256(asset));
            message.addProperty("part", part);
            message.addProperty("parts", parts.size());
            message.addProperty("data", parts.get(part));
            TestHost.host().recv(WeaponSessionTest.STATE, message.toString());
        }
        return seq;
    }

    /**
     * Keeps only the prefetch_ready replies for the named model.
     */
    private static List<JsonObject> ready(String prefetch, String model) {
        return WeaponSessionTest.statuses(prefetch, "prefetch_ready").stream()
                .filter(body -> body.get("model").getAsString().equals(model)).toList();
    }

    private static boolean failed(String prefetch, String model) {
        return WeaponSessionTest.statuses(prefetch, "prefetch_fail").stream()
                .anyMatch(body -> body.get("model").getAsString().equals(model));
    }

    /**
     * Looks up workshop47mc:weapons/<hash>/0 through class_310.method_1551().method_1531(). A null
     * result is taken to mean that nothing is kept for that hash.
     */
    private static Object texture(String hash) {
        return class_310.method_1551().method_1531().method_4619(class_2960.method_60655("workshop47mc", "weapons/" + hash + "/0"));
    }
}
