/*
 * Tests the client side of the workshop47mc:state and workshop47mc:command channel. A hello is
 * answered once with its challenge and the mod version. An emoji catalog for the current session
 * fills the shortcode table that EmojiRegistry.replaceShortcodes uses. A mod update is offered
 * only when its signature verifies, and leftover update files are settled when the client starts.
 * Most tests drive the shared TestHost and look only at commands sent after a mark they take
 * first. The update tests instead load the mod in a class loader of its own (JarLoadedMod), so
 * Fabric sees it as a jar, and reach UpdateManager's private members through invoke.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The second channel: WorkshopNetworking on workshop47mc:state / workshop47mc:command. */
class WorkshopNetworkingTest {
    private static final String STATE = "workshop47mc:state";
    private static final String COMMAND = "workshop47mc:command";

    /**
     * Returns the command payloads recorded after mark as a subList view. Math.min keeps the start
     * in range when the list is shorter than the mark, so mark 5 on a 3-entry list gives an empty
     * view instead of an exception.
     */
    private static List<JsonObject> sentSince(int mark) {
        List<JsonObject> all = TestHost.sent(COMMAND);
        return all.subList(Math.min(mark, all.size()), all.size());
    }

    /**
     * Always writes version 1. The challenge is spliced into the JSON without escaping, so a
     * challenge passed here must not contain quotes or backslashes.
     */
    private static String hello(String challenge) {
        return "{\"type\":\"hello\",\"v\":1,\"challenge\":\"" + challenge + "\"}";
    }

    /**
     * The emojis text is spliced in as a raw JSON array. The tests use entries of [shortcode, code
     * point] with an optional third name, e.g. ["smile",57344] for U+E000.
     */
    private static String emojiCatalog(String challenge, String emojis) {
        return "{\"type\":\"emoji_catalog\",\"v\":1,\"challenge\":\"" + challenge + "\",\"enabled\":true,\"font\":\"workshop47mc:emoji\",\"emojis\":" + emojis + "}";
    }

    @Test
    void helloIsAnsweredWithTheChallengeAndVersion() {
        var host = TestHost.host();
        host.reconnect();
        String challenge = UUID.randomUUID().toString();
        // The mark is taken just before the hello, so the reply is the only entry the assertions
        // see.
        int mark = TestHost.sent(COMMAND).size();
        host.recv(STATE, hello(challenge));
        List<JsonObject> sent = sentSince(mark);
        assertEquals(1, sent.size(), sent.toString());
        assertEquals(1, sent.getFirst().get("v").getAsInt());
        assertEquals("hello", sent.getFirst().get("op").getAsString());
        assertEquals(challenge, sent.getFirst().get("challenge").getAsString());
        // The reply echoes the challenge exactly and reports the mod's version string alongside op
        // hello and v 1.
        assertEquals("0.9.2", sent.getFirst().get("version").getAsString());

        // Only version 1 and the canonical lowercase UUID form are answered.
        host.recv(STATE, hello(UUID.randomUUID().toString().toUpperCase()));
        host.recv(STATE, hello("not-a-uuid"));
        host.recv(STATE, "{\"type\":\"hello\",\"v\":2,\"challenge\":\"" + UUID.randomUUID() + "\"}");
        // Still one: the uppercase UUID, the non-UUID text and the v 2 hello each got no reply.
        assertEquals(1, sentSince(mark).size());
    }

    @Test
    void emojiCatalogLoadsTheTableForChatShortcodes() {
        var host = TestHost.host();
        host.reconnect();
        String challenge = UUID.randomUUID().toString();
        host.recv(STATE, hello(challenge));
        // The catalog carries the challenge of the hello just received, which ties it to this
        // session. The third element of the heart entry is a second name that also resolves,
        // case-insensitively, as :Сердце: shows.
        host.recv(STATE, emojiCatalog(challenge, "[[\"smile\",57344],[\"heart\",57345,\"сердце\"]]"));
        // The chat screen's text-change hook hands the typed text to replaceShortcodes.
        assertEquals("hi \uE000 and \uE001 :nope:", EmojiRegistry.replaceShortcodes("hi :smile: and :Сердце: :nope:"));
        // A command such as /msg still has its shortcodes replaced, while the null for /give below
        // means the text is left as typed.
        assertEquals("/msg bob \uE000", EmojiRegistry.replaceShortcodes("/msg bob :smile:"));
        assertNull(EmojiRegistry.replaceShortcodes("/give :smile:"));
    }

    @Test
    void emojiCatalogNeedsTheSessionAndABadCatalogKeepsTheTable() {
        var host = TestHost.host();
        host.reconnect();
        String challenge = UUID.randomUUID().toString();
        host.recv(STATE, hello(challenge));
        // Same format, but the challenge is a fresh UUID rather than the session's, so the table
        // stays empty.
        host.recv(STATE, emojiCatalog(UUID.randomUUID().toString(), "[[\"smile\",57344]]"));
        assertNull(EmojiRegistry.replaceShortcodes(":smile:"), "a catalog for another session is ignored");

        host.recv(STATE, emojiCatalog(challenge, "[[\"smile\",57344]]"));
        // One entry has code point 65, and the whole catalog is dropped with it, including its
        // valid wink entry, so the earlier smile table survives.
        host.recv(STATE, emojiCatalog(challenge, "[[\"wink\",57346],[\"bad\",65]]"));
        assertEquals("\uE000", EmojiRegistry.replaceShortcodes(":smile:"), "a catalog with a bad entry changes nothing");
        assertNull(EmojiRegistry.replaceShortcodes(":wink:"));

        // A new hello starts a new session and clears the table, even though no new catalog has
        // come.
        host.recv(STATE, hello(UUID.randomUUID().toString()));
        assertNull(EmojiRegistry.replaceShortcodes(":smile:"), "a new session starts without a table");
    }

    @Test
    void modUpdateNotSignedByTheModKeyIsRefused(@TempDir Path dir) throws Exception {
        // No extra mod ids are passed, so only the workshop mod jar itself is in the mods folder.
        try (JarLoadedMod mod = new JarLoadedMod(dir.resolve("mods"), "")) {
            Class<?> updates = mod.loadClass("org.solneren.workshop47mc.UpdateManager");
            assertEquals(true, invoke(updates, null, "isUpdaterSupported"), "the mod runs from a jar, so the updater is on");
            String challenge = UUID.randomUUID().toString();
            // register must run before receive, since receive asserts that the payload was taken.
            mod.call("org.solneren.workshop47mc.WorkshopNetworking", "register");
            // The update below must carry this challenge to be tied to the session.
            mod.receive(hello(challenge));
            // Newer, well formed and 64 signature bytes: only the signature does not verify.
            mod.receive("{\"type\":\"mod_update\",\"v\":1,\"challenge\":\"" + challenge + "\",\"version\":\"1.0.0\",\"size\":1000,"
                    + "\"sha256\":\"" + "ab".repeat(32) + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(new byte[64]) + "\","
                    + "\"urls\":[\"https://updates.example/Workshop47MC-1.0.0.jar\"]}");
            // pendingUpdate is a private static field, so it is read reflectively with a null
            // target; null means no update is waiting to be offered.
            var pending = updates.getDeclaredField("pendingUpdate");
            pending.setAccessible(true);
            assertNull(pending.get(null), "the unsigned update is not offered");
        }
    }

    @Test
    void updateFilesLeftOverAreRecoveredWhenTheClientStarts(@TempDir Path dir) throws Exception {
        Path mods = dir.resolve("mods");
        // Five leftover files are set up: .update jars declaring 1.0.0, 0.9.5 and 0.9.1, one named
        // 1.2.0 whose jar declares 1.1.9, and a .part file. The test expects only the 1.0.0 file
        // to survive, renamed without the leading dot and suffix.
        writeModJar(mods.resolve(".Workshop47MC-1.0.0.jar.update"), "1.0.0");
        writeModJar(mods.resolve(".Workshop47MC-0.9.5.jar.update"), "0.9.5");
        writeModJar(mods.resolve(".Workshop47MC-0.9.1.jar.update"), "0.9.1");
        writeModJar(mods.resolve(".Workshop47MC-1.2.0.jar.update"), "1.1.9");
        writeModJar(mods.resolve(".Workshop47MC-1.1.0.jar.part"), "1.1.0");
        Files.writeString(mods.resolve("other-mod.jar"), "other");
        try (JarLoadedMod mod = new JarLoadedMod(mods, "")) {
            Class<?> updates = mod.loadClass("org.solneren.workshop47mc.UpdateManager");
            // The listeners must be registered before CLIENT_STARTED is fired, or the event
            // reaches no callback and nothing is recovered.
            invoke(updates, null, "registerListeners");
            mod.fire("net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents", "CLIENT_STARTED", mod.client());

            // Recovery runs on a thread of its own.
            for (int i = 0; i < 60 && !"1.0.0".equals(invoke(updates, null, "getInstalledVersion")); i++) Thread.sleep(50);
            // The loop above polls at most 60 times, 50 ms apart (about 3 s), before this check.
            assertEquals("1.0.0", invoke(updates, null, "getInstalledVersion"));
            Set<String> left;
            try (Stream<Path> files = Files.list(mods)) {
                left = files.map(file -> file.getFileName().toString()).collect(Collectors.toSet());
            }
            // Everything else from the mod is gone, including the workshop47mc-0.9.2.jar that
            // JarLoadedMod installed. The unrelated other-mod.jar is kept.
            assertEquals(Set.of("Workshop47MC-1.0.0.jar", "other-mod.jar"), left);
            // readModVersion reads the version back from the recovered jar's fabric.mod.json.
            assertEquals("1.0.0", invoke(updates, null, "readModVersion", mods.resolve("Workshop47MC-1.0.0.jar")));
        }
    }

    /**
     * Writes a jar that holds only a fabric.mod.json with id workshop47mc and the given version,
     * creating missing folders first. It returns the path so callers can keep it.
     */
    static Path writeModJar(Path path, String version) throws IOException {
        Files.createDirectories(path.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(path))) {
            out.putNextEntry(new ZipEntry("fabric.mod.json"));
            out.write(("{\"schemaVersion\":1,\"id\":\"workshop47mc\",\"name\":\"Workshop47MC\",\"version\":\"" + version + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return path;
    }

    /** Calls the method of that name and arity, whatever its access. */
    static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception {
        // Only methods declared on the type itself are searched, not inherited ones. The first one
        // matching both name and argument count wins, in whatever order getDeclaredMethods returns
        // them; a null target means a static call.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        // Reached when no declared method has that name with args.length parameters.
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * The mod and the stand-ins in a class loader of their own, in which Fabric finds the mod as a
     * jar in a mods folder, as in the game (the shared host loads it from a class folder, which
     * turns the updater off). Extra mod ids go to workshop47mc.host.mods while its loader starts.
     * Libraries (Gson, Netty, ...) are shared with the tests.
     */
    static final class JarLoadedMod extends TestHost.FreshLoader {
        private final Path jar;

        JarLoadedMod(Path mods, String extraMods) throws Exception {
            super(UpdateManager.class, FabricLoader.class);
            // This jar is what getResources points fabric.mod.json at, so the mod reports version
            // 0.9.2, the value the hello reply test expects.
            jar = writeModJar(mods.resolve("workshop47mc-0.9.2.jar"), "0.9.2");
            // The property is set only while FabricLoader.getInstance runs in this loader. The
            // finally restores the earlier value, or clears it if there was none, so later tests
            // see it unchanged even when startup throws.
            String before = System.getProperty("workshop47mc.host.mods");
            System.setProperty("workshop47mc.host.mods", extraMods);
            try {
                call("net.fabricmc.loader.api.FabricLoader", "getInstance");
            } finally {
                if (before == null) System.clearProperty("workshop47mc.host.mods");
                else System.setProperty("workshop47mc.host.mods", before);
            }
        }

        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
            // Only fabric.mod.json is redirected, to the entry inside the written jar via a jar:
            // URL, so Fabric reads the metadata from a jar; every other name goes to the parent
            // behaviour.
            if (name.equals("fabric.mod.json")) return Collections.enumeration(List.of(new URL("jar:" + jar.toUri() + "!/fabric.mod.json")));
            return super.getResources(name);
        }

        Object call(String className, String method, Object... args) throws Exception {
            // Loads the class through this loader, so the static method runs on this loader's copy
            // of the mod, not the shared host's.
            return invoke(loadClass(className), null, method, args);
        }

        Object client() throws Exception {
            // Returns the result of the static method_1551 on this loader's class_310, used as the
            // argument of CLIENT_STARTED.
            return call("net.minecraft.class_310", "method_1551");
        }

        /** Fires an event of the stand-in Fabric API as the game does. */
        void fire(String eventsClass, String event, Object... args) throws Exception {
            // The event is a public static field holding an object whose invoker() dispatches to
            // the registered callbacks.
            Object holder = loadClass(eventsClass).getField(event).get(null);
            Object invoker = holder.getClass().getMethod("invoker").invoke(holder);
            // The callback type is taken as the first interface of the invoker's class, and each
            // of its abstract methods is called with args, so args must fit every such method.
            Class<?> callback = invoker.getClass().getInterfaces()[0];
            for (Method method : callback.getMethods()) {
                if (java.lang.reflect.Modifier.isAbstract(method.getModifiers())) method.invoke(invoker, args);
            }
        }

        /** Joins a server: the JSON of every payload sent from now on is added to the list. */
        void connect(List<JsonObject> sent) throws Exception {
            Object client = client();
            // The network handler is built with the first public constructor of class_634, given
            // the client and null.
            client.getClass().getField("networkHandler").set(client, loadClass("net.minecraft.class_634").getConstructors()[0].newInstance(client, null));
            // Each outbound packet is unwrapped through comp_1647 to its payload, whose json()
            // text is parsed and appended to sent. Reflection failures are rethrown unchecked
            // because a BiConsumer cannot throw checked exceptions.
            BiConsumer<Object, Object> outbound = (handler, packet) -> {
                try {
                    Object payload = packet.getClass().getMethod("comp_1647").invoke(packet);
                    sent.add(JsonParser.parseString((String) payload.getClass().getMethod("json").invoke(payload)).getAsJsonObject());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            };
            // The hook is set on a static field, so it applies to every client in this loader
            // until replaced.
            loadClass("net.minecraft.class_8673").getField("outbound").set(null, outbound);
        }

        /** A server payload on workshop47mc:state through the registered receiver. */
        void receive(String json) throws Exception {
            Object payload = loadClass("org.solneren.workshop47mc.Channels$ServerPayload").getConstructor(String.class).newInstance(json);
            // The payload is built from this loader's Channels class, and the test fails unless
            // ClientPlayNetworking.receive returns true.
            assertEquals(true, call("net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking", "receive", payload));
        }
    }
}
