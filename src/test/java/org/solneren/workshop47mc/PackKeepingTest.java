/*
 * Tests ResourcePackKeeper's choice to skip a server pack reload, ZipEntryIndex's filtered listing
 * of a loaded pack, and ModelParseCache's sharing of parses within one reload. applyPacks returns
 * false when the packs must reload and true when the reload is skipped; onPacksUnloaded then
 * reports how that reload ended. Because the keeper and the server address are shared state, each
 * test sets the address through WorkshopLoadingScreen.applyServerAddress, resets the keeper before
 * it starts, and resets both when it ends. The switch test reruns joinTwice in a fresh class
 * loader with the disabling properties set.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_9041;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Resource-pack keeping, zip listing and shared model parsing, called the way the Pack* mixins
 * call them. A workshop join is what JoinConnectMixin reports: WorkshopLoadingScreen.applyServerAddress.
 */
class PackKeepingTest {
    /**
     * Passed to applyServerAddress to make a join count as a workshop join; any other value counts
     * as another server.
     */
    private static final String WORKSHOP = "play.blockhall.example:25565";

    /** A server pack request as class_1066 hands it to method_55517; counts how often it is applied. */
    static final class Request implements class_9041.class_9042 {
        /**
         * Each UUID is derived from the path's text with nameUUIDFromBytes, so two Requests for
         * the same path carry equal ids.
         */
        private final List<class_9041.class_9043> packs;
        /**
         * Incremented by method_55549; the tests check it after the client's queued tasks have
         * run.
         */
        int applied;

        /**
         * Path order is kept, which matters: the keeper treats the same packs in another order as
         * a different set.
         */
        Request(Path... paths) {
            packs = Arrays.stream(paths)
                    .map(path -> new class_9041.class_9043(UUID.nameUUIDFromBytes(path.toString().getBytes(StandardCharsets.UTF_8)), path)).toList();
        }

        @Override
        public List<class_9041.class_9043> method_55551() {
            return packs;
        }

        @Override
        public void method_55549() {
            applied++;
        }
    }

    /**
     * Writes a zip of empty entries in the given order; listings are compared against this order.
     */
    static Path pack(Path dir, String name, String... entries) throws IOException {
        Path path = dir.resolve(name);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(path))) {
            for (String entry : entries) out.putNextEntry(new ZipEntry(entry));
        }
        return path;
    }

    private static List<String> names(Enumeration<? extends ZipEntry> entries) {
        return Collections.list(entries).stream().map(ZipEntry::getName).toList();
    }

    /**
     * Joins the workshop with a pack, lists its models while it reloads, finishes the reload and
     * joins again: [first request skipped, listing from the index, second request skipped].
     */
    static List<Boolean> joinTwice(Path pack) throws IOException {
        // The address comes first, then reset, so the first applyPacks always reloads.
        WorkshopLoadingScreen.applyServerAddress(WORKSHOP);
        ResourcePackKeeper.reset();
        boolean first = ResourcePackKeeper.applyPacks(new Request(pack));
        boolean listed;
        try (ZipFile zip = new ZipFile(pack.toFile())) {
            // A non-null result means the listing came from the index, not from the whole zip.
            listed = ZipEntryIndex.openIndexedEntries(zip, "", "assets", "ns", "models") != null;
        }
        // Reports a successful reload; the kept set is now what the second request is compared
        // against.
        ResourcePackKeeper.onPacksUnloaded(true);
        boolean second = ResourcePackKeeper.applyPacks(new Request(pack));
        // Enabled this gives [false, true, true]; with both switches off, [false, false, false].
        return List.of(first, listed, second);
    }

    @Test
    void workshopPackIsKeptAcrossJoinsAndAfterLeavingUntilAnotherServer(@TempDir Path dir) throws Exception {
        var host = TestHost.host();
        Path pack = pack(dir, "w47-keep.zip", "assets/ns/models/a.json");
        WorkshopLoadingScreen.applyServerAddress(WORKSHOP);
        ResourcePackKeeper.reset();

        assertFalse(ResourcePackKeeper.applyPacks(new Request(pack)), "the first request reloads");
        assertTrue(ResourcePackKeeper.isLoaded());
        // A path written through sub/.. still matches the loaded pack, while a sibling file name
        // does not.
        assertTrue(ResourcePackKeeper.isPathLoaded(dir.resolve("sub/../w47-keep.zip").toString()));
        assertFalse(ResourcePackKeeper.isPathLoaded(dir.resolve("w47-other.zip").toString()));
        // A few milliseconds pass before the reload ends, so the saved time is at least 5.
        Thread.sleep(5);
        ResourcePackKeeper.onPacksUnloaded(true);
        assertFalse(ResourcePackKeeper.isLoaded());
        // The reload time is saved (off the client thread) under the pack set's key.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("workshop47mc-pack-times.properties");
        // The key is the hex hash code of the file names, each followed by a semicolon; for this
        // single pack the text hashed is "w47-keep.zip;".
        String key = Integer.toHexString("w47-keep.zip;".hashCode());
        Properties times = new Properties();
        // Polls up to 40 times, 50 ms apart (about 2 s), because the file is written off the
        // client thread.
        for (int i = 0; i < 40 && times.getProperty(key) == null; i++) {
            Thread.sleep(50);
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    times.load(in);
                }
            }
        }
        // parseLong throws if the key never appeared, which fails the test.
        long saved = Long.parseLong(times.getProperty(key));
        assertTrue(saved >= 5, String.valueOf(saved));

        // Joining again with the same pack skips the reload; the request is still applied.
        long before = System.currentTimeMillis();
        Request again = new Request(pack);
        // The reload is skipped, but the request is still applied once when the client's tasks
        // run.
        assertTrue(ResourcePackKeeper.applyPacks(again));
        host.client.runTasks();
        assertEquals(1, again.applied);
        // The skip time is taken during applyPacks, so it is no earlier than before.
        assertTrue(ResourcePackKeeper.getReloadSkippedAt() >= before);

        // Leaving (method_55505): the empty request keeps the pack loaded.
        ResourcePackKeeper.setKeepAfterLeave(true);
        Request leave = new Request();
        assertTrue(ResourcePackKeeper.applyPacks(leave));
        ResourcePackKeeper.setKeepAfterLeave(false);
        host.client.runTasks();
        assertEquals(1, leave.applied);

        // Joining another server drops it; the next workshop join reloads and expects the saved time.
        WorkshopLoadingScreen.applyServerAddress("mc.other.example");
        WorkshopLoadingScreen.applyServerAddress(WORKSHOP);
        assertFalse(ResourcePackKeeper.applyPacks(new Request(pack)));
        // The new reload is given the time saved earlier as its expected length.
        assertEquals(saved, ResourcePackKeeper.getPreviousLoadMillis());
        ResourcePackKeeper.reset();
        WorkshopLoadingScreen.applyServerAddress("");
    }

    @Test
    void onlyAWorkshopLoadIsKeptAndANewConnectionOutsideTheWorkshopDropsIt(@TempDir Path dir) throws Exception {
        var host = TestHost.host();
        Path pack = pack(dir, "w47-rules.zip", "assets/ns/models/a.json");
        Path other = pack(dir, "w47-rules2.zip", "assets/ns/models/a.json");
        ResourcePackKeeper.reset();

        // Outside a workshop join a pack is neither a session nor kept.
        WorkshopLoadingScreen.applyServerAddress("mc.other.example");
        assertFalse(ResourcePackKeeper.applyPacks(new Request(pack)));
        assertFalse(ResourcePackKeeper.isLoaded());
        assertFalse(ResourcePackKeeper.isPathLoaded(pack.toString()));
        ResourcePackKeeper.onPacksUnloaded(true);
        ResourcePackKeeper.setKeepAfterLeave(true);
        // Keeping after leave does nothing without a workshop session.
        assertFalse(ResourcePackKeeper.applyPacks(new Request()));
        ResourcePackKeeper.setKeepAfterLeave(false);
        WorkshopLoadingScreen.applyServerAddress(WORKSHOP);
        assertFalse(ResourcePackKeeper.applyPacks(new Request(pack)));
        ResourcePackKeeper.onPacksUnloaded(true);

        // Another pack set, or the same packs in another order, reloads.
        assertFalse(ResourcePackKeeper.applyPacks(new Request(pack, other)));
        ResourcePackKeeper.onPacksUnloaded(true);
        assertFalse(ResourcePackKeeper.applyPacks(new Request(other, pack)));
        // A reload that did not take (method_55536 without packs) leaves the kept set; a failed one forgets it.
        ResourcePackKeeper.onPacksUnloaded(false);
        assertTrue(ResourcePackKeeper.applyPacks(new Request(pack, other)));
        // reset forgets the kept set, so the same request reloads.
        ResourcePackKeeper.reset();
        assertFalse(ResourcePackKeeper.applyPacks(new Request(pack, other)));
        ResourcePackKeeper.onPacksUnloaded(true);

        // Kept after leaving: a new connection during the workshop join keeps it, one outside drops it.
        ResourcePackKeeper.setKeepAfterLeave(true);
        // Kept after leaving; a reconnect while the workshop address is still set keeps it too.
        assertTrue(ResourcePackKeeper.applyPacks(new Request()));
        host.reconnect();
        assertTrue(ResourcePackKeeper.applyPacks(new Request()));
        // A singleplayer connection counts as outside the workshop and drops the kept pack, so the
        // next empty request is not skipped.
        host.client.inSingleplayer = true;
        try {
            host.reconnect();
        } finally {
            // Restored in finally so a failing reconnect does not leave the shared client in
            // singleplayer.
            host.client.inSingleplayer = false;
        }
        assertFalse(ResourcePackKeeper.applyPacks(new Request()));
        ResourcePackKeeper.setKeepAfterLeave(false);
        host.client.runTasks();
        ResourcePackKeeper.reset();
        WorkshopLoadingScreen.applyServerAddress("");
    }

    @Test
    void zipListingComesFromTheIndexOnlyForTheSessionsPacks(@TempDir Path dir) throws Exception {
        TestHost.host();
        // Entries mix matches with near misses: a textures folder, a modelsx prefix sibling,
        // another namespace and an overlay copy; the nested sub folder counts.
        Path pack = pack(dir, "w47-zip.zip", "assets/ns/models/b.json", "assets/ns/textures/t.png", "assets/ns/models/a.json",
                "assets/ns/modelsx/c.json", "assets/ns/models/sub/d.json", "overlay/assets/ns/models/e.json", "assets/other/models/f.json");
        Path other = pack(dir, "w47-zip2.zip", "assets/ns/models/a.json");
        WorkshopLoadingScreen.applyServerAddress(WORKSHOP);
        ResourcePackKeeper.reset();
        assertFalse(ResourcePackKeeper.applyPacks(new Request(pack)));
        try (ZipFile zip = new ZipFile(pack.toFile()); ZipFile notLoaded = new ZipFile(other.toFile())) {
            // Only entries under assets/ns/models/, sub folders included, in the zip's order: b,
            // a, sub/d.
            assertEquals(List.of("assets/ns/models/b.json", "assets/ns/models/a.json", "assets/ns/models/sub/d.json"),
                    names(ZipEntryIndex.openIndexedEntries(zip, "", "assets", "ns", "models")), "the zip's own order");
            // The first argument is a prefix before assets, so the overlay entry is found only
            // when it is given.
            assertEquals(List.of("overlay/assets/ns/models/e.json"), names(ZipEntryIndex.openIndexedEntries(zip, "overlay", "assets", "ns", "models")));
            // No matching entry gives an empty listing, not null; null is the answer for packs
            // outside the session.
            assertEquals(List.of(), names(ZipEntryIndex.openIndexedEntries(zip, "", "assets", "ns", "sounds")));
            assertNull(ZipEntryIndex.openIndexedEntries(notLoaded, "", "assets", "ns", "models"), "another pack gets the full listing");
            // Once the reload ends the index is dropped, so even the session's pack gets null.
            ResourcePackKeeper.onPacksUnloaded(true);
            assertNull(ZipEntryIndex.openIndexedEntries(zip, "", "assets", "ns", "models"), "after the reload too");
        }
        ResourcePackKeeper.reset();
        WorkshopLoadingScreen.applyServerAddress("");
    }

    @Test
    void identicalModelTextIsParsedOncePerReloadSession(@TempDir Path dir) throws Exception {
        TestHost.host();
        Path pack = pack(dir, "w47-models.zip", "assets/ns/models/a.json");
        WorkshopLoadingScreen.applyServerAddress(WORKSHOP);
        ResourcePackKeeper.reset();
        List<String> parsed = new ArrayList<>();
        // Records each text it reads and throws on any containing "bad", so the test can count
        // real parses.
        Function<Reader, Object> parser = reader -> {
            var text = new StringWriter();
            try {
                reader.transferTo(text);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            parsed.add(text.toString());
            if (text.toString().contains("bad")) throw new IllegalStateException("bad model");
            return new Object();
        };
        String model = "{\"parent\":\"block/cube\"}";

        // Without a workshop reload there is no session and every text is parsed.
        assertNull(ModelParseCache.beginSession());
        assertNotSame(ModelParseCache.parseCached(new StringReader(model), parser), ModelParseCache.parseCached(new StringReader(model), parser));
        assertFalse(ResourcePackKeeper.applyPacks(new Request(pack)));
        // Set after ModelParseCache has been used and still honoured, so this property is checked
        // when beginSession runs.
        System.setProperty("workshop47.packModels.disabled", "true");
        try {
            assertNull(ModelParseCache.beginSession());
        } finally {
            System.clearProperty("workshop47.packModels.disabled");
        }

        // applyPacks returned false, so a workshop reload is under way and a session starts.
        Object session = ModelParseCache.beginSession();
        assertNotNull(session);
        parsed.clear();
        Object first = ModelParseCache.parseCached(new StringReader(model), parser);
        // Within one session the same text returns the same object, and the parser ran once.
        assertSame(first, ModelParseCache.parseCached(new StringReader(model), parser));
        assertEquals(List.of(model), parsed);
        // fabric:type and backslashes are parsed every time; so is text over 256 KiB, read whole.
        for (String uncached : List.of("{\"fabric:type\":\"x\"}", "{\"t\":\"a\\u0041\"}", "{\"p\":\"" + "x".repeat(300_000) + "\"}")) {
            parsed.clear();
            assertNotSame(ModelParseCache.parseCached(new StringReader(uncached), parser), ModelParseCache.parseCached(new StringReader(uncached), parser));
            assertEquals(List.of(uncached, uncached), parsed);
        }
        // A failed parse throws and the same text is tried again.
        parsed.clear();
        // A parse that throws is not cached, so two tries run the parser twice.
        for (int i = 0; i < 2; i++) assertThrows(IllegalStateException.class, () -> ModelParseCache.parseCached(new StringReader("{\"bad\":1}"), parser));
        assertEquals(2, parsed.size());

        // Ending the session drops its results, so the next parse builds a new object.
        ModelParseCache.endSession(session, System.nanoTime());
        assertNotSame(first, ModelParseCache.parseCached(new StringReader(model), parser), "the session's results end with it");
        ResourcePackKeeper.reset();
        WorkshopLoadingScreen.applyServerAddress("");
    }

    @Test
    void switchesTurnKeepingAndTheZipIndexOff(@TempDir Path dir) throws Exception {
        TestHost.host();
        // Enabled: the first join reloads, the listing comes from the index, and the second join
        // is skipped.
        assertEquals(List.of(false, true, true), joinTwice(pack(dir, "w47-on.zip", "assets/ns/models/a.json")));
        ResourcePackKeeper.reset();
        WorkshopLoadingScreen.applyServerAddress("");
        // Both switches are read once, when their class loads. (The fresh game saves its times apart.)
        Map<String, String> off = Map.of("workshop47.keepPack.disabled", "true", "workshop47.zipIndex.disabled", "true",
                "workshop47mc.host.dir", FabricLoader.getInstance().getGameDir().resolve("fresh-pack-game").toString());
        // With both switches off nothing is kept and nothing is indexed.
        assertEquals(List.of(false, false, false),
                DialogFixTest.FreshLoader.run(off, PackKeepingTest.class, "joinTwice", pack(dir, "w47-off.zip", "assets/ns/models/a.json")));
    }
}
