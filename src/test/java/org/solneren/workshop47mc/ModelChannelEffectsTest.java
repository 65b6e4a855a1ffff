/*
 * Tests how the client handles messages on the models channel and what it replies. Each test first
 * calls startSession: the test host reconnects, gets the RTS hello and then models_hello under a
 * fresh random challenge, and the player is placed at 0, 64, 0. recv wraps a message type and its
 * fields in a JSON body carrying that challenge. sent keeps only the replies with the same
 * challenge and op, so replies from earlier sessions never count. The tests cover tiers, ghost
 * entities, effect lists read by reflection, and the wall-clock timing of eye and alive replies.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;

import com.google.gson.JsonObject;
import com.mojang.authlib.properties.Property;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_745;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;

/** Tiers, ghost players, unit effects and the eye/alive schedule of the model channel (workshop47mc:models). */
class ModelChannelEffectsTest {
    static final String MODELS = "workshop47mc:models";
    static final String REPLIES = "workshop47mc:model_command";

    /**
     * Shared by startSession, recv and sent, and replaced at each session start, so every message
     * and every reply check in a test uses the same value.
     */
    private String challenge;

    /** A fresh join, the RTS hello with the workshop layout, then models_hello. */
    private void startSession() {
        TestHost.host().reconnect();
        challenge = UUID.randomUUID().toString();
        // The RTS hello carries the challenge with an "rts-" prefix, while models messages carry
        // it bare.
        TestHost.host().recv("workshop47:world_state", "{\"type\":\"hello\",\"v\":1,\"challenge\":\"rts-" + challenge + "\",\"inventoryLayout\":\"workshop\"}");
        recv("models_hello", "\"x\":0");
        // getLast throws if models_hello drew no hello reply under this challenge, so a session
        // that failed to start fails here.
        assertEquals("hello", sent("hello").getLast().get("op").getAsString());
        // Distance limits on effects, such as the 96-block start limit in the spit test, are
        // measured from this spot.
        player().method_5808(0, 64, 0, 0, 0);
    }

    private void recv(String type, String fields) {
        // The fields are spliced in raw, so callers must pass a valid JSON fragment, with leading
        // and trailing members and no braces.
        TestHost.host().recv(MODELS, "{\"v\":1,\"type\":\"" + type + "\",\"challenge\":\"" + challenge + "\"," + fields + "}");
    }

    private List<JsonObject> sent(String op) {
        // Every reply body must have string challenge and op members, or getAsString throws inside
        // the filter.
        return TestHost.sent(REPLIES).stream()
                .filter(body -> body.get("challenge").getAsString().equals(challenge) && body.get("op").getAsString().equals(op)).toList();
    }

    private static class_746 player() {
        return class_310.method_1551().field_1724;
    }

    @Test
    void playerModelsSetsTheTiersAndABadEntryChangesNothing() {
        startSession();
        String me = player().method_5667().toString();
        recv("player_models", "\"tiers\":{\"" + me + "\":20}");
        assertTrue(PlayerTiers.isTieredPlayer(player()));
        // The entry for another player is valid, but the -1 for this player makes the whole
        // message refused, so tier 20 stays.
        recv("player_models", "\"tiers\":{\"" + me + "\":-1,\"" + UUID.randomUUID() + "\":25}");
        assertTrue(PlayerTiers.isTieredPlayer(player()), "the whole message is refused");
        recv("player_models", "\"tiers\":{\"" + me + "\":-1}");
        assertFalse(PlayerTiers.isTieredPlayer(player()));
    }

    /** The ghosts in the world for the rts_body id (their profile id is derived from it). */
    private static List<class_745> ghosts(UUID profile) {
        // Scans every entity the client world lists and keeps only those whose profile id matches
        // the one derived for the body.
        return StreamSupport.stream(class_310.method_1551().field_1687.method_18112().spliterator(), false)
                .filter(entity -> entity instanceof class_745 ghost && ghost.method_7334().id().equals(profile))
                .map(entity -> (class_745) entity).toList();
    }

    @Test
    void rtsBodySpawnsAGhostWithSkinAndTierAndRtsBodyRemoveTakesItAway() {
        startSession();
        UUID id = UUID.randomUUID();
        // The ghost's profile id is a name-based UUID of "rtsbody:" plus the body id, so the test
        // can find the ghost from the id alone.
        UUID profile = UUID.nameUUIDFromBytes(("rtsbody:" + id).getBytes(StandardCharsets.UTF_8));
        recv("rts_body", "\"id\":\"" + id + "\",\"x\":3,\"y\":64,\"z\":4,\"yaw\":90,\"name\":\"Bob\",\"skin\":\"c2tpbg==\",\"signature\":\"sig\",\"tier\":20");
        class_745 ghost = ghosts(profile).getFirst();
        assertEquals(new class_243(3, 64, 4), ghost.method_73189());
        assertEquals("Bob", ghost.method_7334().name());
        assertEquals(List.of(new Property("textures", "c2tpbg==", "sig")), List.copyOf(ghost.method_7334().properties().properties().get("textures")));
        assertEquals(20, RemotePlayers.getTier(profile));

        // A new body for the id replaces the ghost; a bad name and tier fall back.
        recv("rts_body", "\"id\":\"" + id + "\",\"x\":5,\"y\":64,\"z\":0,\"yaw\":0,\"name\":\"a b\",\"tier\":25");
        // The ghost is fetched again because the second body replaced the first entity.
        ghost = ghosts(profile).getFirst();
        assertEquals(1, ghosts(profile).size());
        assertEquals(new class_243(5, 64, 0), ghost.method_73189());
        assertEquals("Player", ghost.method_7334().name());
        assertTrue(ghost.method_7334().properties().properties().isEmpty(), "no skin");
        // Tier 25 is refused, so the known body reports -1.
        assertEquals(-1, RemotePlayers.getTier(profile));
        // A non-finite position leaves the ghost where it is.
        recv("rts_body", "\"id\":\"" + id + "\",\"x\":\"NaN\",\"y\":64,\"z\":0,\"yaw\":0");
        // List equality here also checks that it is the same ghost object, not a new one.
        assertEquals(List.of(ghost), ghosts(profile));

        recv("rts_body_remove", "\"id\":\"" + id + "\"");
        assertTrue(ghosts(profile).isEmpty());
        // After removal the id reports -2, which tells an unknown body apart from the -1 of a
        // known body without a valid tier.
        assertEquals(-2, RemotePlayers.getTier(profile));
    }

    /**
     * Size of one of SpitHealEffects' private lists, read only: the effects are drawn into the
     * world, which the host's frames do not show.
     */
    private static int effects(String list) {
        try {
            Field field = SpitHealEffects.class.getDeclaredField(list);
            // The lists are private static fields, so access must be forced, and get(null) reads
            // them without an instance.
            field.setAccessible(true);
            return ((List<?>) field.get(null)).size();
        } catch (ReflectiveOperationException e) {
            // A misspelt list name turns into a test failure rather than a checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    void spitArcFliesLandsInABurstAndLeavesASpot() {
        startSession();
        TestHost.host().tick(1);
        recv("unit_fx", "\"kind\":\"spit\",\"from\":[1,64,0],\"to\":[3,64,0],\"p\":1");
        assertEquals(1, effects("arcs"));
        // Dropped: a span over 64 blocks, a start over 96 from the player, a lift over 4, another kind.
        recv("unit_fx", "\"kind\":\"spit\",\"from\":[1,64,0],\"to\":[70,64,0]");
        recv("unit_fx", "\"kind\":\"spit\",\"from\":[100,64,0],\"to\":[101,64,0]");
        recv("unit_fx", "\"kind\":\"spit\",\"from\":[1,64,0],\"to\":[3,64,0],\"h\":5");
        recv("unit_fx", "\"kind\":\"laser\",\"from\":[1,64,0],\"to\":[3,64,0]");
        // None of the four dropped messages added an arc, so only the first spit remains.
        assertEquals(1, effects("arcs"));

        // Two blocks take 3 ticks, each leaving two trail sparks; the landing bursts 14 more.
        TestHost.host().tick(2);
        assertEquals(1, effects("arcs"));
        TestHost.host().tick(1);
        assertEquals(0, effects("arcs"));
        // Three flight ticks with two sparks each give 6, and the landing adds 14, so at least 20.
        // It is a lower bound because the count may hold more than these.
        assertTrue(effects("particles") >= 6 + 14, "particles " + effects("particles"));
        assertEquals(1, effects("landedSpots"));
    }

    @Test
    void healArcLandsInABurstAndInstinctMarksAnEntity() {
        startSession();
        TestHost.host().tick(1);
        recv("unit_fx", "\"kind\":\"heal\",\"from\":[1,64,0],\"to\":[3,64,0],\"p\":1");
        // A heal flies at least 5 ticks, spinning three particles a tick; the landing bursts 29.
        TestHost.host().tick(4);
        assertEquals(1, effects("arcs"));
        TestHost.host().tick(1);
        assertEquals(0, effects("arcs"));
        assertTrue(effects("particles") >= 29, "particles " + effects("particles"));
        assertEquals(0, effects("landedSpots"), "heals leave no spot");

        recv("unit_fx", "\"kind\":\"instinct\",\"from\":[1,64,0],\"t\":42,\"d\":2");
        recv("unit_fx", "\"kind\":\"instinct\",\"from\":[1,64,0],\"t\":42,\"d\":3");
        recv("unit_fx", "\"kind\":\"instinct\",\"from\":[1,64,0],\"t\":43,\"d\":0");
        // The two markers for entity 42 collapse into one, and entity 43 with duration 0 gets
        // none, so the count is 1.
        assertEquals(1, effects("instinctMarkers"), "one per entity, none without a duration");
    }

    @Test
    void eyeGoesOutOnChangeAndEveryThreeSecondsAndAliveEveryFive() {
        // The clock starts before the session, so the alive window is measured from before the
        // hello.
        long hello = System.nanoTime();
        startSession();
        recv("player_models", "\"tiers\":{\"" + player().method_5667() + "\":20}");
        // What the camera mixin reports: the eye 0.46 above the model's anchor.
        PlayerTiers.updateVerticalOffset(player(), 64.46, new PlayerTiers.Anchor(new class_243(0, 64, 0), 1.0F));
        List<Long> eyes = new ArrayList<>();
        long alive = 0;
        // The loop runs for at most 120 ticks and stops at the first alive reply.
        for (int tick = 0; tick < 120 && alive == 0; tick++) {
            int seen = sent("eye").size();
            TestHost.host().tick(1);
            // Records the wall time of each tick that added an eye reply, so the gap between sends
            // can be measured.
            if (sent("eye").size() > seen) eyes.add(System.nanoTime());
            if (!sent("alive").isEmpty()) alive = System.nanoTime();
        }
        // Alive must come between 5 and 5.5 s after the hello.
        assertTrue(alive - hello >= 5_000_000_000L && alive - hello < 5_500_000_000L, "alive after " + (alive - hello) / 1_000_000 + " ms");
        assertEquals(2, eyes.size(), "at once, then after 3 s");
        long gap = eyes.get(1) - eyes.get(0);
        assertTrue(gap >= 3_000_000_000L && gap < 3_300_000_000L, "eye again after " + gap / 1_000_000 + " ms");
        // The drop is the eye height minus the anchor's y: 64.46 - 64 = 0.46.
        assertTrue(sent("eye").stream().allMatch(eye -> eye.get("drop").getAsDouble() == 0.46));

        PlayerTiers.updateVerticalOffset(player(), 64.7, new PlayerTiers.Anchor(new class_243(0, 64, 0), 1.0F));
        TestHost.host().tick(3);
        // A new eye height of 64.7 over the same anchor gives 0.7, sent within three ticks of the
        // change.
        assertEquals(0.7, sent("eye").getLast().get("drop").getAsDouble());
        // Back to zero: sent once, never repeated.
        PlayerTiers.updateVerticalOffset(player(), 64.7, null);
        TestHost.host().tick(3);
        assertEquals(0.0, sent("eye").getLast().get("drop").getAsDouble());
        int count = sent("eye").size();
        TestHost.host().tick(3);
        assertEquals(count, sent("eye").size());
    }
}
