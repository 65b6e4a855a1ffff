/*
 * Keeps a registry of ghost players built from JSON bodies. spawn parses the id, position, yaw,
 * name, skin, three equipment slots and tier, builds a RemotePlayer and adds it to
 * client.field_1687; despawn and clearAll take ghosts out again. Two static maps hold the shared
 * state: REMOTE_PLAYERS is keyed by the incoming id and TIERS by the derived profile id, so
 * getTier must be asked with the profile id. spawn and despawn both call refreshWorld first, which
 * empties both maps whenever client.field_1687 is a different object than before.
 */
package org.solneren.workshop47mc;

import com.google.common.collect.ImmutableMultimap;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.serialization.DynamicOps;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.class_1068;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2509;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_745;
import net.minecraft.class_8685;

/** Ghost players. Instead of building a body by hand we create a real client player
 *  (vanilla player rendering and animations) with a fake GameProfile carrying the
 *  player's skin. */
public final class RemotePlayers {
    private RemotePlayers() {
    }

    /**
     * Cap on REMOTE_PLAYERS; spawn drops a new ghost once the map holds this many entries.
     */
    private static final int MAX_PLAYERS = 64;

    /** Client-side stand-in player: the skin comes from the supplier (default skin otherwise),
     *  ticking only advances the age counter and there is no movement step. */
    private static final class RemotePlayer extends class_745 {
        /**
         * Null for ghosts spawned without a skin.
         */
        private final Supplier<class_8685> skinSupplier;

        RemotePlayer(class_638 level, GameProfile profile, Supplier<class_8685> skinSupplier) {
            super(level, profile);
            this.skinSupplier = skinSupplier;
        }

        @Override
        public class_8685 method_52814() {
            // A null supplier and a supplier that yields null both fall through to
            // class_1068.method_4648 on method_5667().
            class_8685 custom = skinSupplier == null ? null : skinSupplier.get();
            return custom != null ? custom : class_1068.method_4648(method_5667());
        }

        @Override
        public void method_5773() {
            // only the age counter advances
            this.field_6012++;
        }

        @Override
        public void method_6007() {
            // no movement step
        }

    }

    /**
     * Keyed by the incoming player id from the body, not by the profile id of the ghost.
     */
    private static final Map<UUID, RemotePlayer> REMOTE_PLAYERS = new HashMap<>();
    /**
     * Keyed by the derived profile id; removePlayer drops the entry together with the
     * REMOTE_PLAYERS one.
     */
    private static final Map<UUID, Integer> TIERS = new HashMap<>();
    /**
     * Last client.field_1687 seen by refreshWorld or clearAll, compared by identity.
     */
    private static class_638 lastWorld;
    /**
     * Next id for method_5838; it always stays negative, counting down from -2,000,000.
     */
    private static int nextEntityId = -2_000_000;

    /** Tier of a ghost by its profile id: 0 to 40 in steps of 10, -1 without a valid tier, -2 if unknown. */
    static int getTier(UUID id) {
        // -2 means no TIERS entry at all, unlike -1, which spawn stores for a ghost whose tier was
        // missing or invalid.
        return TIERS.getOrDefault(id, -2);
    }

    /** At least one ghost is present. */
    static boolean hasPlayers() {
        return !TIERS.isEmpty();
    }

    /** The item itself is parsed by the vanilla codec against the world's registry ops,
     *  so items with components survive intact. The slot is cleared if unreadable. */
    private static class_1799 readItem(class_310 client, JsonObject body, String key) {
        // The codec parse needs registry ops from client.field_1687, so a null there returns
        // class_1799.field_8037, the same value every failure path returns.
        if (!body.has(key) || client.field_1687 == null) return class_1799.field_8037;
        try {
            byte[] raw = Base64.getDecoder().decode(body.get(key).getAsString());
            // Payloads over 8192 decoded bytes are refused before reading; the separate 1048576
            // value goes to class_2505.method_53899 for the read itself.
            if (raw.length > 8192) return class_1799.field_8037; // sane limit, protection from garbage
            class_2487 tag = class_2507.method_10629(
                    new ByteArrayInputStream(raw),
                    class_2505.method_53899(1048576L));
            // A parse that fails with an error result rather than an exception also ends in
            // field_8037 through orElse.
            return class_1799.field_24671
                    .parse(client.field_1687.method_30349().method_57093(class_2509.field_11560), tag)
                    .result().orElse(class_1799.field_8037);
        } catch (Exception e) {
            // Bad Base64, a non-string value and read failures all land here, so one broken slot
            // never stops spawn.
            return class_1799.field_8037;
        }
    }

    /** Forget all ghosts when the client world changes. */
    private static void refreshWorld(class_310 client) {
        // Any other object, including a change to or from null, clears both maps without removing
        // entities from the old object.
        if (client.field_1687 != lastWorld) {
            REMOTE_PLAYERS.clear();
            TIERS.clear();
            lastWorld = client.field_1687;
        }
    }

    static void spawn(JsonObject body) {
        var client = class_310.method_1551();
        refreshWorld(client);
        // refreshWorld runs before this check, so a null client.field_1687 still forgets all
        // ghosts.
        if (client.field_1687 == null) return;
        // Missing or malformed fields throw here; spawn does not catch, so the exception reaches
        // the caller and no ghost is touched.
        UUID playerId = UUID.fromString(body.get("id").getAsString());
        double x = body.get("x").getAsDouble();
        double y = body.get("y").getAsDouble();
        double z = body.get("z").getAsDouble();
        float yaw = body.get("yaw").getAsFloat();
        // Rejects NaN and infinities before anything is removed, so a bad update leaves the
        // current ghost in place.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Float.isFinite(yaw)) return;

        removePlayer(playerId);
        // The old entry is gone by now, so with 64 ghosts present a respawn of one of them still
        // succeeds, while a new id is dropped.
        if (REMOTE_PLAYERS.size() >= MAX_PLAYERS) return;

        // A missing name becomes the empty string, which fails the pattern below and turns into
        // "Player"; so do "a b" and any 17-character name.
        String name = body.has("name") ? body.get("name").getAsString() : "";
        // a name goes into a GameProfile — sanitize it, like the rest of the input
        if (!name.matches("[A-Za-z0-9_]{1,16}")) name = "Player";

        // Name-based UUID from "rtsbody:" plus the incoming id, so the same incoming id always
        // maps to the same profile id.
        UUID bodyId = UUID.nameUUIDFromBytes(("rtsbody:" + playerId).getBytes(StandardCharsets.UTF_8));
        PropertyMap properties = new PropertyMap(ImmutableMultimap.of());
        if (body.has("skin")) {
            // The signature is optional; without it the textures property is built with a null
            // signature.
            String signature = body.has("signature") ? body.get("signature").getAsString() : null;
            properties = new PropertyMap(ImmutableMultimap.of("textures", new Property("textures", body.get("skin").getAsString(), signature)));
        }
        GameProfile profile = new GameProfile(bodyId, name, properties);
        // only players with a skin query the skin provider; the others get the default skin for their id
        Supplier<class_8685> skinSupplier = body.has("skin")
                ? client.method_1582().method_73544(profile, false) : null;

        RemotePlayer player = new RemotePlayer(client.field_1687, profile, skinSupplier);
        // ids count down from -2,000,000 and wrap around
        player.method_5838(nextEntityId--);
        // The test follows the post-decrement, so -2,100,000,000 is still handed out and the call
        // after it starts again at -2,000,000.
        if (nextEntityId < -2_100_000_000) nextEntityId = -2_000_000;
        // Pitch is fixed at 0; the same yaw also goes to the two setters and two fields below.
        player.method_5808(x, y, z, yaw, 0.0f);
        player.method_24830(true);
        player.method_5847(yaw);
        player.method_5636(yaw);
        player.field_6259 = yaw;
        player.field_6220 = yaw;
        // Each slot is read on its own, so a bad or missing key empties only that slot.
        player.method_5673(class_1304.field_6173, readItem(client, body, "main"));
        player.method_5673(class_1304.field_6171, readItem(client, body, "off"));
        player.method_5673(class_1304.field_6169, readItem(client, body, "head"));
        // only 0, 10, 20, 30 or 40 are accepted; anything else is stored as -1
        int tier = body.has("tier") ? body.get("tier").getAsInt() : -1;
        if (tier < 0 || tier > 40 || tier % 10 != 0) tier = -1;
        // Stored even when -1, so hasPlayers counts this ghost and getTier returns -1 instead of
        // -2.
        TIERS.put(bodyId, tier);

        client.field_1687.method_53875(player);
        REMOTE_PLAYERS.put(playerId, player);
    }

    static void despawn(JsonObject body) {
        var client = class_310.method_1551();
        refreshWorld(client);
        // An id with no ghost is ignored.
        removePlayer(UUID.fromString(body.get("id").getAsString()));
    }

    private static void removePlayer(UUID playerId) {
        RemotePlayer player = REMOTE_PLAYERS.remove(playerId);
        if (player == null) return;
        TIERS.remove(player.method_5667());
        var client = class_310.method_1551();
        // Only a ghost whose method_73183() is the current client.field_1687 is removed from it; a
        // ghost from an earlier object just leaves the maps.
        if (client.field_1687 != null && client.field_1687 == player.method_73183()) {
            client.field_1687.method_2945(player.method_5628(), class_1297.class_5529.field_26999);
        }
    }

    /** Removes all ghosts. */
    static void clearAll() {
        var client = class_310.method_1551();
        for (RemotePlayer player : REMOTE_PLAYERS.values()) {
            if (client.field_1687 != null && client.field_1687 == player.method_73183()) {
                client.field_1687.method_2945(player.method_5628(), class_1297.class_5529.field_26999);
            }
        }
        REMOTE_PLAYERS.clear();
        TIERS.clear();
        // Recording the current object here means the next refreshWorld sees no change.
        lastWorld = client.field_1687;
    }
}
