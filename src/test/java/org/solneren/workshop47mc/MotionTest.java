package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonParser;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;
import org.solneren.workshop47mc.model.BlockbenchModelLoader;

/**
 * Charm swing and scarf motion on a small weapon model, fed one motion sample per frame as
 * WeaponSession.computeMatrices feeds them: swingAlong for vector weapons, swingWithCharm then the
 * scarf for the others.
 */
class MotionTest {
    /** Bones: root, body, charm (a 2x4x2 cube hanging below), scarf_a and its child scarf_b. */
    static final BlockbenchModelLoader MODEL = new BlockbenchModelLoader(JsonParser.parseString("""
            {"resolution":{"width":16,"height":16},"textures":[{}],
             "elements":[
              {"uuid":"c1","name":"charm","from":[-1,-4,-1],"to":[1,0,1],"faces":{"north":{"uv":[0,0,2,4],"texture":0},"south":{"uv":[0,0,2,4],"texture":0}}},
              {"uuid":"c2","name":"a","from":[-2,16,2],"to":[2,24,3],"faces":{"north":{"uv":[0,0,4,8],"texture":0}}},
              {"uuid":"c3","name":"b","from":[-2,8,2],"to":[2,16,3],"faces":{"north":{"uv":[0,0,4,8],"texture":0}}}],
             "outliner":[{"uuid":"g0","name":"body","origin":[0,0,0],"children":[
              {"uuid":"g1","name":"charm","origin":[0,0,0],"children":["c1"]},
              {"uuid":"g2","name":"scarf_a","origin":[0,24,2],"children":["c2",
                {"uuid":"g3","name":"scarf_b","origin":[0,16,2],"children":["c3"]}]}]}]}
            """).getAsJsonObject());
    static final int CHARM = 2, SCARF_TIP = 4;
    static final Matrix4f[] REST = MODEL.computeTransforms(List.of(), 0);

    private static WeaponMotion.MotionSample sample(double time, double x, boolean creative) {
        return new WeaponMotion.MotionSample(time, x, 64, 0, 0, 0, true, false, false, creative, 0, 0);
    }

    /** The angle in degrees by which a bone is turned away from its rest matrix. */
    private static double turn(Matrix4f[] pose, int bone) {
        return Math.toDegrees(new Matrix4f(REST[bone]).invert().mul(pose[bone]).getNormalizedRotation(new Quaternionf()).angle());
    }

    /** Speed at a frame (50 ms each): 10 units/s² up to 10 units/s in 1 s, a stop within 0.5 s, then still. */
    private static double speed(int frame) {
        return frame < 20 ? 0.5 * (frame + 1) : Math.max(0, 9 - (frame - 19) * 1.0);
    }

    @Test
    void charmSwingsUnderAccelerationAndSettlesWhenStill() {
        CharmSwing swing = new CharmSwing();
        double x = 0, moving = 0, still = 0;
        for (int frame = 0; frame < 120; frame++) {
            x += speed(frame) * 0.05;
            Matrix4f[] pose = swing.swingAlong(MODEL, REST, sample(frame * 0.05, x, false));
            if (frame < 40) moving = Math.max(moving, turn(pose, CHARM));
            else still = turn(pose, CHARM);
            assertEquals(0, turn(pose, 1), 1e-4, "the body does not swing");
        }
        assertTrue(moving > 2, "the charm swings while the speed changes: " + moving);
        assertTrue(still < 1e-3, "and comes to rest 4 s after the stop: " + still);
    }

    @Test
    void charmOnTheItemAndScarfSettleWhenStill() {
        // The charm on the item keeps an idle drift, so one that ran and stopped must settle onto
        // a twin that stood still at the same times. The scarf keeps an idle wiggle of a few
        // degrees but trails far further while running.
        CharmSwing runner = new CharmSwing(), twin = new CharmSwing();
        ScarfSimulator scarf = new ScarfSimulator();
        double x = 0, charmApart = 0, charmRunning = 0, scarfRunning = 0, scarfStill = 0;
        for (int frame = 0; frame < 160; frame++) {
            x += speed(frame) * 0.05;
            double time = frame * 0.05;
            Matrix4f[] ran = runner.swingWithCharm(MODEL, REST, sample(time, x, false), new Matrix4f());
            Matrix4f[] stood = twin.swingWithCharm(MODEL, REST, sample(time, 0, false), new Matrix4f());
            Matrix4f[] scarfPose = scarf.simulate(MODEL, REST, sample(time, x, false), new Matrix4f());
            charmApart = Math.toDegrees(new Matrix4f(stood[CHARM]).invert().mul(ran[CHARM]).getNormalizedRotation(new Quaternionf()).angle());
            if (frame < 40) {
                charmRunning = Math.max(charmRunning, charmApart);
                scarfRunning = Math.max(scarfRunning, turn(scarfPose, SCARF_TIP));
            }
            else if (frame >= 80) scarfStill = Math.max(scarfStill, turn(scarfPose, SCARF_TIP));
        }
        assertTrue(charmRunning > 10, "the running charm swings apart: " + charmRunning);
        assertTrue(charmApart < 0.05, "6 s after the stop the charm moves like the still one: " + charmApart);
        assertTrue(scarfRunning > 15, "the scarf trails while running: " + scarfRunning);
        assertTrue(scarfStill < 8, "and hangs back near rest 2 s after the stop: " + scarfStill);
    }

    @Test
    void aTeleportRestartsEveryMotion() {
        // WeaponMotion.update decides a teleport: a gap over 0.25 s, a jump over 3 units or the
        // creative flag. The charm and the scarf restart on the same samples; a step of 2.9
        // units in 0.25 s is no teleport.
        for (String kind : List.of("gap", "jump", "creative", "none")) {
            WeaponMotion motion = new WeaponMotion();
            CharmSwing along = new CharmSwing(), onItem = new CharmSwing();
            ScarfSimulator scarf = new ScarfSimulator();
            double x = 0, time = 0;
            Matrix4f matrix = null;
            for (int frame = 0; frame < 15; frame++) {
                time = frame * 0.05;
                x += speed(frame) * 0.05;
                matrix = motion.update(sample(time, x, false));
                along.swingAlong(MODEL, REST, sample(time, x, false));
                onItem.swingWithCharm(MODEL, REST, sample(time, x, false), new Matrix4f());
                scarf.simulate(MODEL, REST, sample(time, x, false), new Matrix4f());
            }
            assertNotEquals(new Matrix4f(), matrix, "the weapon sways while running");
            WeaponMotion.MotionSample next = switch (kind) {
                case "gap" -> sample(time + 0.3, x + 0.1, false);
                case "jump" -> sample(time + 0.05, x + 3.1, false);
                case "creative" -> sample(time + 0.05, x + 0.1, true);
                default -> sample(time + 0.25, x + 2.9, false);
            };
            boolean teleport = !kind.equals("none");
            assertEquals(teleport, new Matrix4f().equals(motion.update(next), 0), kind);
            along.swingAlong(MODEL, REST, next);
            onItem.swingWithCharm(MODEL, REST, next, new Matrix4f());
            scarf.simulate(MODEL, REST, next, new Matrix4f());
            // A second frame at the same time only redraws the current swing.
            WeaponMotion.MotionSample again = sample(next.timeSeconds(), next.x(), next.creative());
            assertEquals(teleport, turn(along.swingAlong(MODEL, REST, again), CHARM) < 1e-3, kind);
            assertEquals(teleport, turn(onItem.swingWithCharm(MODEL, REST, again, new Matrix4f()), CHARM) < 1e-3, kind);
            assertEquals(teleport, turn(scarf.simulate(MODEL, REST, again, new Matrix4f()), SCARF_TIP) < 1e-3, kind);
        }
    }
}
