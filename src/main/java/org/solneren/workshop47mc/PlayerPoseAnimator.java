/*
 * Poses a player model from fixed keyframe tables on a five-second loop. sampleChannel wraps the
 * time, finds the segment around it, picks the neighbouring keys and evaluates a Catmull-Rom
 * spline per axis. animatePlayer first shifts six model parts by the hip offset, then putLimb adds
 * each limb's own offset and sets its rotation. Offsets are added to the parts' current values
 * while rotations are assigned, so the result depends on the model's state before the call.
 */
package org.solneren.workshop47mc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_591;
import net.minecraft.class_630;

/**
 * Applies a looping five-second keyframe pose animation over a player model.
 *
 * <p>Each channel is a list of keyframe rows {@code {time, x, y, z}} and is
 * sampled with Catmull-Rom interpolation. The hip offset moves the body,
 * head, arms and legs together; each limb then gets its own position and
 * rotation (degrees) channel.
 */
public final class PlayerPoseAnimator {

    /** Keyframe rows {@code {time, x, y, z}} per channel name. */
    private static final Map<String, float[][]> poseKeyframes = new HashMap<>();

    static {
        poseKeyframes.put("player_root_position", new float[][]{
            {0, 0f, 0f, 0f},
        });
        poseKeyframes.put("player_root_rotation", new float[][]{
            {0, 0f, 12.5f, 0f},
        });
        // Rows are sorted by time; the key at 5 repeats the key at 0 so the loop closes smoothly.
        poseKeyframes.put("phip_hip_position", new float[][]{
            {0, 0.125f, -0.25f, 0f},
            {1.25f, 0f, 0f, 0f},
            {2.5f, -0.125f, -0.25f, 0f},
            {3.75f, 0.05f, 0f, 0f},
            {5, 0.125f, -0.25f, 0f},
        });
        poseKeyframes.put("pra_right_arm_position", new float[][]{
            {0, 0f, 0f, 0f},
            {0.875f, 0f, 0.25f, 0f},
            {1.875f, 0f, 0f, 0f},
            {2.45833f, 0f, 0f, 0f},
            {3.375f, 0f, 0.25f, 0f},
            {4.54167f, 0f, 0f, 0f},
            {5f, 0f, 0f, 0f},
        });
        poseKeyframes.put("pra_right_arm_rotation", new float[][]{
            {0, 0f, 0f, 0.5f},
            {1.375f, 1f, 0f, 2.5f},
            {2.41667f, 0f, 0f, 0.07f},
            {3.70833f, 0.75f, 0f, -0.75f},
            {5f, 0f, 0f, 0.5f},
        });
        poseKeyframes.put("pla_left_arm_position", new float[][]{
            {0, 0f, 0f, 0f},
            {0.875f, 0f, 0.25f, 0f},
            {1.875f, 0f, 0f, 0f},
            {2.45833f, 0f, 0f, 0f},
            {3.375f, 0f, 0.25f, 0f},
            {4.54167f, 0f, 0f, 0f},
            {5f, 0f, 0f, 0f},
        });
        poseKeyframes.put("pla_left_arm_rotation", new float[][]{
            {0, 0f, 0f, -0.5f},
            {1.375f, 1f, 0f, -2.5f},
            {2.41667f, 0f, 0f, -0.07f},
            {3.70833f, 0.75f, 0f, 0.75f},
            {5f, 0f, 0f, -0.5f},
        });
        poseKeyframes.put("prl_right_leg_position", new float[][]{
            {0, 0.175f, 0f, 0f},
            {1, 0.175f, 0f, 0f},
            {2.41667f, -0.13f, -0.125f, 0f},
            {4.70833f, 0.175f, 0f, 0f},
        });
        // These rows start after 0, so times before the first key fall into the wrap segment from
        // the last key back to the first.
        poseKeyframes.put("prl_right_leg_rotation", new float[][]{
            {0.08333f, 0.13122f, -4.99828f, 0.99427f},
            {1.08333f, 0.13122f, -4.99828f, 0.99427f},
            {2.5f, 0.07696f, -8.74966f, 1.99411f},
            {4.79167f, 0.13122f, -4.99828f, 0.99427f},
        });
        poseKeyframes.put("pll_left_leg_position", new float[][]{
            {0, 0.13f, -0.1f, 0f},
            {1, 0.13f, -0.1f, 0f},
            {2.41667f, -0.175f, 0f, 0f},
            {4.66667f, 0.13f, -0.1f, 0f},
        });
        poseKeyframes.put("pll_left_leg_rotation", new float[][]{
            {0.08333f, 0.07696f, 8.74970f, -1.9941f},
            {1.08333f, 0.07696f, 8.74970f, -1.9941f},
            {2.5f, 0.13122f, 4.99830f, -0.9943f},
            {4.75f, 0.07696f, 8.74970f, -1.9941f},
        });
    }

    /**
     * Samples channel {@code key} at {@code timeseconds}, wrapped into the
     * five-second loop, with Catmull-Rom interpolation. Returns
     * {@code {x, y, z}}: zeros for an unknown channel and the constant value
     * for a single-key channel.
     */
    private static float[] sampleChannel(String key, float timeseconds) {
        float[][] keys = poseKeyframes.get(key);
        if (keys == null) {
            return new float[3];
        }
        if (keys.length == 1) {
            return new float[]{
                keys[0][1], keys[0][2], keys[0][3]
            };
        }
        // The double modulo wraps negative times too: -1 becomes 4.
        float time = (timeseconds % 5.0f + 5.0f) % 5.0f;
        // Segment containing the time; past the last key it wraps to the first.
        int current = keys.length - 1;
        // Relies on rows being sorted by time; a time before the first key or at or after the last
        // keeps the default wrap segment.
        for (int k = 0; k < keys.length - 1; k++) {
            if (time >= keys[k][0] && time < keys[k + 1][0]) {
                current = k;
                break;
            }
        }
        int next = (current + 1) % keys.length;
        float startTime = keys[current][0];
        float endTime = keys[next][0];
        // The wrap segment ends at the first key's time plus one full loop.
        if (next == 0) {
            endTime += 5.0f;
        }
        // For the right leg rotation at 0.04, current is 3 (4.79167) and endTime 5.08333, so time
        // moves to 5.04 to lie inside the segment.
        if (time < startTime) {
            time += 5.0f;
        }
        // Guards against dividing by a zero-length segment.
        if (endTime - startTime < 1e-05f) {
            return new float[]{keys[current][1], keys[current][2], keys[current][3]};
        }
        // Neighbouring keys for the spline; a key at 5 s repeats the key at 0 s and is skipped.
        int previous = current == 0
            ? (keys[keys.length - 1][0] == 5.0f ? keys.length - 2 : keys.length - 1)
            : current - 1;
        int after = (next + 1) % keys.length;
        if (after == 0 && keys[0][0] == 0.0f && keys[keys.length - 1][0] == 5.0f) {
            after = 1;
        }
        // Normalized position within the segment, 0 at startTime and 1 at endTime.
        float t = (time - startTime) / (endTime - startTime);
        float t2 = t * t;
        float t3 = t2 * t;
        float[] result = new float[3];
        for (int axis = 1; axis <= 3; axis++) {
            float p0 = keys[previous][axis];
            float p1 = keys[current][axis];
            float p2 = keys[next][axis];
            float p3 = keys[after][axis];
            // Catmull-Rom gives p1 at t 0 and p2 at t 1. Hip x at time 0.625: keys 3, 0, 1, 2 give
            // p0..p3 = 0.05, 0.125, 0, -0.125, t 0.5, result 0.5 × (0.25 − 0.025 − 0.1 + 0.025) =
            // 0.075.
            result[axis - 1] = 0.5f * (2.0f * p1 + (-p0 + p2) * t + (2.0f * p0 - 5.0f * p1 + 4.0f * p2 - p3) * t2
                + (-p0 + 3.0f * p1 - 3.0f * p2 + p3) * t3);
        }
        return result;
    }

    /**
     * Poses one limb: the {@code _position} channel offsets the part's pivot,
     * the {@code _rotation} channel (degrees) sets its angles, with X and Y
     * negated.
     */
    private static void putLimb(class_630 part, String key, float timeseconds) {
        float[] position = sampleChannel(key + "_position", timeseconds);
        float[] rotation = sampleChannel(key + "_rotation", timeseconds);

        // The offset is added to the part's existing value, with x and y negated and z kept.
        part.field_3657 -= position[0]; // x
        part.field_3656 -= position[1]; // y
        part.field_3655 += position[2]; // z

        // Angles are assigned, replacing whatever rotation the part had.
        part.field_3654 = (float) Math.toRadians(-rotation[0]); // X
        part.field_3675 = (float) Math.toRadians(-rotation[1]); // Y
        part.field_3674 = (float) Math.toRadians(rotation[2]); // Z
    }

    /**
     * Applies the pose onto a player model.
     *
     * @param playerModel a {@link class_591}
     * @param timeseconds sample instant (wrapped into the cycle internally)
     */
    public static void animatePlayer(class_591 playerModel, float timeseconds) {
        // Hip offset moves all parts together.
        float[] hipOffset = sampleChannel("phip_hip_position", timeseconds);
        // The same hip offset goes to all six parts so the body, head and limbs move as one before
        // limb channels are added.
        for (class_630 part : List.of(
            playerModel.field_3391,
            playerModel.field_3398,
            playerModel.field_3401, // right arm
            playerModel.field_27433, // left arm
            playerModel.field_3392, // right leg
            playerModel.field_3397 // left leg
        )) {
            part.field_3657 -= hipOffset[0]; // x
            part.field_3656 -= hipOffset[1]; // y
            part.field_3655 += hipOffset[2]; // z
        }

        // Only the four limbs get their own channels; the first two parts move only with the hip.
        putLimb(playerModel.field_3401, "pra_right_arm", timeseconds);
        putLimb(playerModel.field_27433, "pla_left_arm", timeseconds);
        putLimb(playerModel.field_3392, "prl_right_leg", timeseconds);
        putLimb(playerModel.field_3397, "pll_left_leg", timeseconds);
    }
}
