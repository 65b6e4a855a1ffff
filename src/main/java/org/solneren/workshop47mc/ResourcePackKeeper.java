/*
 * Decides, for each server resource pack request, whether the reload can be skipped, and tracks
 * which packs make up the current session. applyPacks either short-circuits or records the packs
 * as pending. It short-circuits in two cases: keeping the previous pack after an empty request, or
 * reusing an identical pack set while the Workshop47 loading screen is active. When it records
 * pending packs, it also publishes the session paths, the start time and any previously measured
 * load time. onPacksUnloaded later promotes the pending packs to the kept ones and saves the
 * elapsed time per pack-set key in a properties file in the config directory. The join hook and
 * onLeaveWorld drop a kept pack through the PackDropHook interface, and the volatile fields are
 * read by ZipEntryIndex and ModelParseCache from other threads.
 */
package org.solneren.workshop47mc;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_9041;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the server resource pack loaded after leaving Workshop47 instead of
 * reloading it, and skips the reload entirely when the same pack is applied
 * again. After a real reload the measured reload time is stored per pack set.
 * Disable with -Dworkshop47.keepPack.disabled=true.
 */
public final class ResourcePackKeeper {

    private static final Logger LOGGER = LoggerFactory.getLogger("Workshop47MC");
    /**
     * Read once at class load, so changing the property later has no effect; when false, neither
     * short-circuit in applyPacks can fire.
     */
    private static final boolean KEEP_ENABLED = !Boolean.getBoolean("workshop47.keepPack.disabled");
    private static final Path CONFIG_FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("workshop47mc-pack-times.properties");

    /**
     * Set from pendingPacks by onPacksUnloaded(true) and compared with new requests to decide
     * whether a reload can be skipped.
     */
    private static List<class_9041.class_9043> keptPacks;
    /**
     * Packs from the last applyPacks that did not short-circuit, waiting for onPacksUnloaded; null
     * once that has run.
     */
    private static List<class_9041.class_9043> pendingPacks;
    /**
     * Copied from pendingLoaded, so it is true only when the kept packs were non-empty and applied
     * while the Workshop47 loading screen was active.
     */
    private static boolean keptLoaded;
    private static boolean pendingLoaded;

    /** True while the previous pack is kept loaded after leaving Workshop47. */
    private static boolean keepingPack;

    /** Whether the pack may stay loaded when an empty pack set is applied. */
    private static boolean keepAfterLeave;

    // Read from other threads.
    private static volatile boolean loaded;

    /** Absolute normalized paths of the packs in the current session.
     *  Immutable; swapped via a volatile. */
    private static volatile Set<String> loadedPaths = Set.of();
    /**
     * Wall-clock time of the last applyPacks that did not short-circuit; onPacksUnloaded subtracts
     * it to measure the load time.
     */
    private static volatile long loadedAt;
    private static volatile long previousLoadMillis = -1L;
    /** Moment of the most recent skipped reload. */
    private static volatile long reloadSkippedAt;
    /**
     * Key of the pending pack set from buildPackKey, used by onPacksUnloaded to store the measured
     * time.
     */
    private static String packKey = "";
    /**
     * Lazily filled by loadProperties and then shared; reads and writes happen under the class
     * monitor.
     */
    private static Properties properties;

    private ResourcePackKeeper() {
    }

    static void registerJoinHook() {
        // A kept pack survives a new connection only while the Workshop47 loading screen is
        // active; dropping it would clear keptLoaded and rule out the identical-pack skip in
        // applyPacks.
        ClientPlayConnectionEvents.INIT.register((handler, client) -> {
            if (keepingPack && !WorkshopLoadingScreen.isActive()) {
                dropKeptPack();
            }
        });
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /** Whether this exact resource pack is one of the packs of the current session. */
    public static boolean isPathLoaded(String rawPath) {
        if (!loaded) {
            return false;
        }
        try {
            // Normalized the same way applyPacks stores paths, so relative or dotted spellings of
            // one file compare equal; a string that is not a valid path throws a RuntimeException
            // and counts as not loaded.
            String normalized = Path.of(rawPath).toAbsolutePath().normalize().toString();
            return loadedPaths.contains(normalized);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Wall-clock moment the current session started, or 0. */
    public static long getLoadedAt() {
        return loadedAt;
    }

    /** How long this pack last took to parse/apply, or -1 when never measured. */
    public static long getPreviousLoadMillis() {
        return previousLoadMillis;
    }

    /** Moment of the most recent skipped reload, or 0 when none happened yet. */
    public static long getReloadSkippedAt() {
        return reloadSkippedAt;
    }

    public static boolean isActive() {
        return loaded;
    }

    public static void setKeepAfterLeave(boolean keep) {
        keepAfterLeave = keep;
    }

    /**
     * Returns true when the request was short-circuited (pack kept or identical
     * pack already applied).
     */
    public static boolean applyPacks(class_9041.class_9042 setInfo) {
        var client = class_310.method_1551();
        List<class_9041.class_9043> packs = List.copyOf(setInfo.method_55551());
        boolean loadingScreenActive = WorkshopLoadingScreen.isActive();

        // Nothing new to apply: keep the previous pack loaded when allowed.
        if (KEEP_ENABLED && keepAfterLeave && packs.isEmpty() && keptLoaded
                && keptPacks != null && !keptPacks.isEmpty()) {
            // Reached only for an empty request after keepAfterLeave was set and a non-empty
            // Workshop47 set was kept; keepingPack lets the join hook or onLeaveWorld unload it
            // later.
            keepingPack = true;
            LOGGER.info("Server resource pack kept loaded after leaving Workshop47");
            client.execute(setInfo::method_55549);
            return true;
        }

        // Skips only an exact match (same packs in the same order, by List.equals), requested
        // during the loading screen, against a kept set that was itself a Workshop47 load.
        if (KEEP_ENABLED && loadingScreenActive && keptLoaded && keptPacks != null
                && !packs.isEmpty() && packs.equals(keptPacks)) {
            keepingPack = false;
            reloadSkippedAt = System.currentTimeMillis();
            LOGGER.info("Workshop47 resource pack already loaded, reload skipped");
            client.execute(setInfo::method_55549);
            return true;
        }

        // Full reload path: returning false lets the caller apply the packs normally, and the
        // fields below describe that new session.
        keepingPack = false;
        pendingPacks = packs;
        // Only a non-empty set applied during the Workshop47 loading screen counts as a session;
        // otherwise loaded becomes false and the path set is empty.
        pendingLoaded = loadingScreenActive && !packs.isEmpty();
        packKey = buildPackKey(packs);
        // Build the set locally and publish it with one volatile write.
        var paths = new HashSet<String>();
        if (pendingLoaded) {
            for (var p : packs) {
                if (p.comp_2155() != null) {
                    paths.add(p.comp_2155().toAbsolutePath().normalize().toString());
                }
            }
        }
        // Written before loaded, so a thread that sees loaded as true also sees this path set.
        loadedPaths = Set.copyOf(paths);
        loaded = pendingLoaded;
        loadedAt = System.currentTimeMillis();
        // Looked up by pack-set key; -1 when nothing was stored or the stored text is not a
        // number.
        previousLoadMillis = pendingLoaded ? readParseTime(packKey) : -1L;
        return false;
    }

    /**
     * Called when the applied packs are unloaded.
     * When keepNew is true the just-applied packs become the kept pack.
     */
    public static void onPacksUnloaded(boolean keepNew) {
        // With keepNew false, the previous kept set stays as it was and the pending set is
        // discarded.
        if (keepNew && pendingPacks != null) {
            keptPacks = pendingPacks;
            keptLoaded = pendingLoaded;
            if (pendingLoaded && loadedAt > 0) {
                // Elapsed time from applyPacks to this call; saveParseTime ignores values outside
                // 1 to 600000 ms.
                saveParseTime(packKey, System.currentTimeMillis() - loadedAt);
            }
        }
        pendingPacks = null;
        loaded = false;
        // loadedPaths stay until the next applyPacks replaces them; they are only
        // read while `loaded` is true.
    }

    /**
     * Clears kept and pending state but leaves loadedPaths, loadedAt, previousLoadMillis and
     * keepAfterLeave as they are; with loaded false the paths are not consulted.
     */
    public static void reset() {
        keptPacks = null;
        keptLoaded = false;
        pendingPacks = null;
        loaded = false;
        keepingPack = false;
    }

    public static void onLeaveWorld() {
        if (keepingPack) {
            dropKeptPack();
        }
    }

    private static void dropKeptPack() {
        var client = class_310.method_1551();
        keepingPack = false;
        keptPacks = null;
        keptLoaded = false;
        LOGGER.info("Unloading kept Workshop47 resource pack");
        // When the object from method_1516 does not implement PackDropHook, only the state above
        // is cleared.
        if (client.method_1516() instanceof PackDropHook hook) {
            hook.workshop47mc$drop();
        }
    }

    /** Key of a pack set: each pack's file name, or its id when it has no path. */
    private static String buildPackKey(List<class_9041.class_9043> packs) {
        // Example: packs a.zip and b.zip give "a.zip;b.zip;". Order matters, and a pack with no
        // path contributes its comp_2154 value instead.
        StringBuilder key = new StringBuilder();
        for (var pack : packs) {
            Path path = pack.comp_2155() == null ? null : pack.comp_2155().getFileName();
            key.append(path == null ? pack.comp_2154() : path).append(';');
        }
        return key.toString();
    }

    /**
     * Static synchronized, so it shares the class monitor with the save blocks below; a missing or
     * unreadable file leaves an empty table, which is cached and not reread.
     */
    private static synchronized Properties loadProperties() {
        if (properties != null) {
            return properties;
        }
        properties = new Properties();
        try (InputStream in = Files.newInputStream(CONFIG_FILE)) {
            properties.load(in);
        } catch (Exception ignored) {
            // no saved times yet
        }
        return properties;
    }

    private static long readParseTime(String key) {
        try {
            // The property name is the hex form of the key's String.hashCode, the same name
            // saveParseTime writes under.
            return Long.parseLong(loadProperties().getProperty(Integer.toHexString(key.hashCode()), "-1"));
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    private static void saveParseTime(String key, long millis) {
        // Rejects non-positive times and anything over 600000 ms.
        if (millis <= 0 || millis > 600_000) {
            return;
        }
        Properties cached = loadProperties();
        synchronized (ResourcePackKeeper.class) {
            // Once more than 32 times are stored, the whole table is cleared before adding the new
            // one.
            if (cached.size() > 32) {
                cached.clear();
            }
            cached.setProperty(Integer.toHexString(key.hashCode()), Long.toString(millis));
        }
        // Writes the whole table off the calling thread; holding the class monitor keeps it from
        // being changed or loaded mid-write, and write failures are ignored.
        CompletableFuture.runAsync(() -> {
            synchronized (ResourcePackKeeper.class) {
                try (OutputStream out = Files.newOutputStream(CONFIG_FILE)) {
                    cached.store(out, null);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /** Implemented via mixin; unloads the kept pack. */
    public interface PackDropHook {
        void workshop47mc$drop();
    }
}
