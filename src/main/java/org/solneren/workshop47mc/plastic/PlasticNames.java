/*
 * Keeps per-session block names on the client. load derives one alias per registered block from a
 * seed, renames those blocks' registry entries and their class_1792 counterparts to the aliases,
 * and publishes an immutable snapshot. Ordered JSON frames, tied to the session by a challenge
 * value, then supply display names by index and tab names. In admin mode they also supply ids that
 * trigger a second rename and per-id translations. translate answers p47assets keys from this
 * state, and reset restores the BlockCatalog ids and clears it.
 */
package org.solneren.workshop47mc.plastic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_9248;

import org.solneren.workshop47mc.mixin.PlasticRegistryAccessor;
import org.solneren.workshop47mc.mixin.PlasticRegistryEntryAccessor;

public final class PlasticNames {
    /**
     * Set last in load and cleared by reset; readNamesFrame drops every frame while it is null or
     * differs from the frame's challenge.
     */
    private static UUID challenge;
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private record Snapshot(String alias, String adminAlias, Map<class_2248,String> blockNames, Map<String,class_2248> blocksByName) {}

    /**
     * Replaced as a whole, so readers copy it to a local once and see one consistent set of maps.
     */
    private static volatile Snapshot snapshot;
    private static volatile String currentAlias;

    private PlasticNames() {}

    public static void load(UUID challenge, byte[] namesSeed) {
        // Resetting first puts back the BlockCatalog.indexToId ids, so the renames below start
        // from them rather than from an earlier session's aliases.
        reset();
        List<class_2248> registered = ClientHooks.registeredBlocks();
        // Aliases pair with blocks by list position. A repeated alias makes registerNames throw,
        // which leaves snapshot null.
        List<String> aliases = SessionAliases.deriveSessionIds(namesSeed, registered.size());
        Map<class_2248,String> blockNames = new HashMap<>();
        Map<String,class_2248> blocksByName = new HashMap<>();
        for (int i = 0; i < registered.size(); i++) {
            class_2248 block = registered.get(i);
            String alias = aliases.get(i);
            blockNames.put(block, alias);
            blocksByName.put(alias, block);
        }
        registerNames(aliases.stream().map(class_2960::method_60654).toList());
        snapshot = new Snapshot(SessionAliases.shortDigest(namesSeed, "aliases"),
                SessionAliases.shortDigest(namesSeed, "admin"),
                Map.copyOf(blockNames), Map.copyOf(blocksByName));
        currentAlias = snapshot.alias();
        PlasticNames.challenge = challenge;
        ClientHooks.setNamesActive(true);
        listeners.forEach(Runnable::run);
    }

    public static String currentAliasName() {
        return currentAlias;
    }

    public static String getAlias() {
        Snapshot s = snapshot;
        return s == null ? null : s.alias();
    }

    public static String getNameOf(class_2248 block) {
        Snapshot s = snapshot;
        return s == null ? null : s.blockNames().get(block);
    }

    public static class_2248 blockNamed(String name) {
        Snapshot s = snapshot;
        return s == null ? null : s.blocksByName().get(name);
    }

    public static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public static void reset() {
        // Captured before clearing so that listeners run only when a session was active.
        boolean active = snapshot != null;
        // Restore the original registry ids before dropping the session state
        if (!ids.isEmpty()) {
            List<class_2960> originalIds = new ArrayList<>(ids.size());
            for (int i = 0; i < ids.size(); i++) originalIds.add(BlockCatalog.indexToId(i));
            registerNames(originalIds);
            ids = List.of();
        }
        snapshot = null;
        currentAlias = null;
        challenge = null;
        namesByIndex = List.of();
        tabNames = List.of();
        translations = Map.of();
        finished = false;
        clearFrame();
        ClientHooks.setNamesActive(false);
        if (active) listeners.forEach(Runnable::run);
    }

    private static void clearFrame() {
        names.clear();
        blockIds.clear();
        adminMode = null;
    }

    /**
     * The names currently applied to the registries, in registered-block order. Empty means no
     * rename is in effect, and its size is the number of names the frames must supply.
     */
    private static volatile List<class_2960> ids = List.of();

    private static volatile List<String> namesByIndex = List.of();
    private static volatile List<String> tabNames = List.of();

    private static volatile Map<String, String> translations = Map.of();
    private static final List<class_2960> blockIds = new ArrayList<>();

    private static final List<String> names = new ArrayList<>();
    private static Boolean adminMode;
    private static boolean finished;

    public static void readNamesFrame(JsonObject o) {
        // Frames for another challenge, frames after completion and frames whose v is not 3 are
        // dropped without error.
        if (challenge == null || finished || !challenge.toString().equals(o.get("challenge").getAsString())
                || o.get("v").getAsInt() != 3) return;
        try { applyNamesFrame(o); }
        catch (RuntimeException exception) {
            finished = true;
            clearFrame();
            throw exception;
        }
    }

    private static void applyNamesFrame(JsonObject o) {
        int offset = o.get("offset").getAsInt();
        boolean admin = o.get("admin").getAsBoolean();
        JsonArray chunk = o.getAsJsonArray("blocks");
        // Frames must arrive in order and fit. With ten ids, a first frame at offset 0 with four
        // names requires the next at offset 4 with one to six names, and every frame must carry
        // the same admin flag.
        if (offset != names.size() || adminMode != null && adminMode != admin
                || chunk.isEmpty() || chunk.size() > ids.size() - offset) {
            throw new IllegalArgumentException("Invalid Plastic names frame");
        }
        adminMode = admin;
        for (JsonElement element : chunk) {
            if (admin) {
                // Admin entries are [id, name] pairs; the ids later replace the registry names
                // position by position.
                JsonArray entry = element.getAsJsonArray();
                class_2960 id = class_2960.method_60654(entry.get(0).getAsString());
                if (id.method_12836().equals("minecraft")
                        || id.method_12836().equals("p47assets")
                        || id.method_12836().equals("p47session")) {
                    throw new IllegalArgumentException("Reserved Plastic name");
                }
                blockIds.add(id);
                names.add(entry.get(1).getAsString());
            } else names.add(element.getAsString());
        }
        // The frame carrying the tab list is the last one
        if (!o.has("tabs")) return;
        // The last frame is rejected unless the frames together named every id.
        if (names.size() != ids.size()) throw new IllegalArgumentException("Incomplete Plastic names");
        List<String> finishedTabs = new ArrayList<>();
        for (JsonElement element : o.getAsJsonArray("tabs")) finishedTabs.add(element.getAsString());
        if (admin) {
            Map<String, String> values = new HashMap<>();
            for (int i = 0; i < blockIds.size(); i++) {
                // For example, foo:bar/baz gives the keys block.foo.bar.baz and item.foo.bar.baz,
                // both mapped to the same name.
                String id = blockIds.get(i).toString()
                        .replace(':', '.').replace('/', '.');
                String translated = names.get(i);
                values.put("block." + id, translated);
                values.put("item." + id, translated);
            }
            // blockIds has ids.size() entries here, so the length check in buildRenames passes and
            // the i-th id goes to the i-th registered block.
            registerNames(blockIds);
            translations = Map.copyOf(values);
            currentAlias = snapshot.adminAlias();
        }
        namesByIndex = List.copyOf(names);
        tabNames = List.copyOf(finishedTabs);
        finished = true;
        clearFrame();
    }

    public static class_2248 blockByPlasticId(class_2960 id) {
        if (!id.method_12836().equals("p47assets")) return null;
        // The path must be 'b' followed by a base-36 index, so p47assets:b1z maps to the block at
        // position 71.
        int index = parseIndex(id.method_12832(), 'b', 36);
        List<class_2248> registered = ClientHooks.registeredBlocks();
        return index >= 0 && index < registered.size() ? registered.get(index) : null;
    }

    public static String translate(String key) {
        if (key.startsWith("block.p47assets.") || key.startsWith("item.p47assets.")) {
            // indexOf('.', 6) skips the dot after block or item and finds the one after p47assets,
            // so both block.p47assets.b1z and item.p47assets.b1z yield b1z.
            int index = parseIndex(key.substring(key.indexOf('.', 6) + 1), 'b', 36);
            // Falls back first to method_12832 of the id now in use at that index, then to a
            // 1-based placeholder, so index 4 with no names and no ids gives Plastic 5.
            if (index >= 0 && index < namesByIndex.size()) return namesByIndex.get(index);
            if (index >= 0 && index < ids.size()) return ids.get(index).method_12832();
            if (index >= 0) return "Plastic " + (index + 1);
        }
        String tabPrefix = "itemGroup.p47assets.";
        if (key.startsWith(tabPrefix)) {
            // Tab indices are decimal after 't', so itemGroup.p47assets.t3 reads tabNames[3] or
            // falls back to Plastic 4.
            int index = parseIndex(key.substring(tabPrefix.length()), 't', 10);
            if (index >= 0) return index < tabNames.size() ? tabNames.get(index) : "Plastic " + (index + 1);
        }
        return translations.get(key);
    }

    private static int parseIndex(String value, char prefix, int radix) {
        // Integer.parseInt accepts a sign, so b-1 parses to -1; callers treat every negative
        // result as no match.
        if (value.length() <= 1 || value.charAt(0) != prefix) return -1;
        try { return Integer.parseInt(value, 1, value.length(), radix); }
        catch (NumberFormatException ignored) { return -1; }
    }

    private record RegistryRename<T>(class_6880.class_6883<T> holder, class_5321<T> oldKey, class_5321<T> newKey) {}

    private static void registerNames(List<class_2960> names) {
        List<class_2248> registered = ClientHooks.registeredBlocks();
        List<net.minecraft.class_1792> registeredItems = registered.stream().map(class_2248::method_8389).toList();
        // Both rename lists are built and validated before either registry changes, so a conflict
        // throws with both registries untouched.
        var blockRenames = buildRenames(class_7923.field_41175, registered, names);
        var itemRenames = buildRenames(class_7923.field_41178, registeredItems, names);
        applyRenames(class_7923.field_41175, blockRenames);
        applyRenames(class_7923.field_41178, itemRenames);
        ids = List.copyOf(names);
    }

    private static <T> List<RegistryRename<T>> buildRenames(class_2378<T> registry, List<T> values, List<class_2960> names) {
        if (values.size() != names.size()) throw new IllegalArgumentException("Invalid Plastic registry length");
        List<RegistryRename<T>> renames = new ArrayList<>(values.size());
        // A name given twice is rejected. So is a name already registered to a different entry,
        // which means two entries cannot swap names in one call.
        Set<class_2960> targets = new HashSet<>(names.size());
        for (int i = 0; i < values.size(); i++) {
            class_2960 name = names.get(i);
            class_6880.class_6883<T> holder = (class_6880.class_6883<T>) registry.method_47983(values.get(i));
            class_5321<T> oldKey = holder.method_40237();
            if (!targets.add(name)
                    || (registry.method_10250(name) && !oldKey.method_29177().equals(name))) {
                throw new IllegalArgumentException("Conflicting Plastic registry name: " + name);
            }
            if (!oldKey.method_29177().equals(name)) {
                renames.add(new RegistryRename<>(holder, oldKey, class_5321.method_29179(registry.method_46765(), name)));
            }
        }
        return renames;
    }

    // Re-keys each holder in the registry's internal id, key and info maps
    private static <T> void applyRenames(class_2378<T> registry, List<RegistryRename<T>> renames) {
        var access = (PlasticRegistryAccessor<T>) registry;
        var byId = access.plastic$getIds();
        var keys = access.plastic$getKeys();
        var infos = access.plastic$getInfos();
        for (var rename : renames) {
            // An entry's old mappings are removed before its new ones are added; buildRenames
            // ensured that no other entry holds the new id.
            byId.remove(rename.oldKey().method_29177());
            keys.remove(rename.oldKey());
            class_9248 info = infos.remove(rename.oldKey());
            ((PlasticRegistryEntryAccessor) rename.holder()).plastic$setKey(rename.newKey());
            byId.put(rename.newKey().method_29177(), rename.holder());
            keys.put(rename.newKey(), rename.holder());
            if (info != null) infos.put(rename.newKey(), info);
        }
    }
}
