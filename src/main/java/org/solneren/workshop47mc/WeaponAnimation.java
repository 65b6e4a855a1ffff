/*
 * Chooses which Blockbench animation clips play on a weapon model and turns them into per-bone
 * matrices. loadAnimations parses base, action and overlay clips from a JSON state and records the
 * pose from before the change. While moving, it also adds a secondary walk clip and swaps the base
 * to idle. computePose builds playback channels for overlays, action, secondary and base in that
 * order, retires finished ONCE actions, and blends out of the recorded pose over 0.08 s. setState
 * and setPhase must be called first, because clip substitution, the idle swap and phase-driven
 * playback read those fields.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import org.solneren.workshop47mc.model.Animation;
import org.solneren.workshop47mc.model.BlockbenchModelLoader;
import org.solneren.workshop47mc.model.BlockbenchModelLoader.Channel;

public final class WeaponAnimation {
    /**
     * startTime holds the clip's start time on the caller's clock (now minus the JSON elapsed),
     * not the time played; a duration of 0 means the animation's own length is used.
     */
    private record ClipState(String name, String loop, double duration, double startTime) {
    }

    /**
     * holdPose and poseTime hold the pose being blended out of and the time that blend started;
     * phase is the gait phase in radians.
     */
    private ClipState baseClip;
    private ClipState actionClip;
    private ClipState secondaryClip;
    private List<ClipState> overlays = List.of();
    private Matrix4f[] holdPose;
    private double poseTime;
    private double idleTime;
    private boolean moving;
    private boolean aiming;
    private double phase;

    public void reset() {
        baseClip = actionClip = secondaryClip = null;
        overlays = List.of();
        holdPose = null;
        poseTime = idleTime = 0.0d;
        moving = aiming = false;
        phase = 0.0d;
    }

    public void setMoving(boolean value, double time) {
        setState(value, time, false);
    }

    public void setState(boolean value, double time, boolean ads) {
        moving = value;
        idleTime = time;
        aiming = ads;
    }

    public void setPhase(double value) {
        phase = value;
    }

    // Builds "__secondary_" clips that animate only small, non-arm bone chains of the walk/run clips.
    public static void addSecondaryClips(BlockbenchModelLoader model) {
        // subtree counts the quads under each bone, descendants included, by walking from each
        // quad's bone up the parent chain until parent -1.
        int[] subtree = new int[model.bones.size()];
        boolean[] arms = new boolean[subtree.length];
        for (BlockbenchModelLoader.Quad quad : model.quads) {
            int boneIndex = quad.bone();
            while (boneIndex >= 0) {
                subtree[boneIndex]++;
                boneIndex = model.bones.get(boneIndex).parent();
            }
        }
        // Any bone whose name contains "arm" is marked, together with all its ancestors, so no
        // chain that carries such a bone is ever moved by a secondary clip.
        for (int index = 0; index < arms.length; index++) {
            if (model.bones.get(index).name().toLowerCase(Locale.ROOT).contains("arm")) {
                int boneIndex = index;
                while (boneIndex >= 0) {
                    arms[boneIndex] = true;
                    boneIndex = model.bones.get(boneIndex).parent();
                }
            }
        }

        for (String name : List.of("walk", "run", "run2")) {
            Animation source = model.animations.get(name);
            if (source == null) {
                continue;
            }
            JsonObject json = new JsonObject();
            json.addProperty("name", "__secondary_" + name);
            json.addProperty("loop", source.loop);
            json.addProperty("length", source.length);
            Animation clip = new Animation(json);
            for (int index = 0; index < subtree.length; index++) {
                // Keeps bones holding between 1 and max(24, 12% of all quads) quads; for example,
                // 500 quads gives a limit of 60. The transform object is shared with the source
                // clip, not copied.
                if (arms[index] || subtree[index] <= 0 || subtree[index] > Math.max(24.0d, model.quads.size() * 0.12d)) {
                    continue;
                }
                String bone = model.bones.get(index).uuid();
                Animation.BoneTransform transform = source.bones.get(bone);
                if (transform != null) {
                    clip.bones.put(bone, transform);
                }
            }
            // A clip with no eligible bones is not registered, so loadAnimations' containsKey
            // check then leaves the secondary layer off.
            if (!clip.bones.isEmpty()) {
                model.animations.put(clip.name, clip);
            }
        }
    }

    public boolean isPrichel() {
        return baseClip != null && baseClip.name.startsWith("prichel");
    }

    public float getShot2Weight() {
        // Returns 1 for a prichel base or for any action whose name starts with shot2.
        return isPrichel() || actionClip != null && actionClip.name.startsWith("shot2") ? 1.0f : 0.0f;
    }

    public float getShotWeight() {
        // With no action, returns 1 only for a base clip starting with zamah; with an action,
        // returns 0.65 for shot clips and 1 otherwise.
        return actionClip == null
                ? baseClip != null && baseClip.name.startsWith("zamah") ? 1.0f : 0.0f
                : actionClip.name.startsWith("shot") ? 0.65f : 1.0f;
    }

    public void loadAnimations(BlockbenchModelLoader model, JsonObject json, double now) {
        // The pose is captured under the old clips first, so the new state can blend from it.
        Matrix4f[] held = computePose(model, now);
        ClipState previousAction = actionClip;
        baseClip = parseClip(model, json, "base", now);
        actionClip = parseClip(model, json, "action", now);
        List<ClipState> parsedOverlays = new ArrayList<>();
        // Each overlay is wrapped under the key "o" so parseClip validates it the same way; more
        // than 8 overlays throws.
        if (json.has("overlays") && json.get("overlays").isJsonArray()) {
            JsonArray values = json.getAsJsonArray("overlays");
            if (values.size() > 8) {
                throw new IllegalArgumentException("Weapon overlays");
            }
            for (JsonElement value : values) {
                JsonObject clip = new JsonObject();
                clip.add("o", value);
                parsedOverlays.add(parseClip(model, clip, "o", now));
            }
        }
        overlays = List.copyOf(parsedOverlays);

        // While aiming, a looping shot clip that is sent again under the same name keeps its
        // earlier start time, so the loop does not restart, and no blend from the held pose is
        // done.
        boolean keepShot = aiming
                && previousAction != null
                && actionClip != null
                && previousAction.name.equals(actionClip.name)
                && actionClip.name.startsWith("shot")
                && actionClip.loop.equals("LOOP");
        if (keepShot) {
            actionClip = new ClipState(actionClip.name, actionClip.loop, actionClip.duration, previousAction.startTime);
        }

        // The secondary layer copies the base clip's timing. It must be chosen before the base is
        // replaced by idle below, since it reads the walk or run name.
        secondaryClip = moving
                && baseClip != null
                && Set.of("walk", "run", "run2").contains(baseClip.name)
                && !aiming
                && model.animations.containsKey("__secondary_" + baseClip.name)
                ? new ClipState(
                "__secondary_" + baseClip.name,
                baseClip.loop,
                baseClip.duration,
                baseClip.startTime)
                : null;

        // While moving without aiming, the base layer plays idle from the time given to setState,
        // leaving the walk motion to the secondary layer.
        if (moving
                && !aiming
                && baseClip != null
                && Set.of("idle", "walk", "run", "run2").contains(baseClip.name)
                && model.animations.containsKey("idle")) {
            baseClip = new ClipState("idle", "LOOP", 0.0d, idleTime);
        }

        holdPose = keepShot ? null : held;
        poseTime = now;
    }

    private ClipState parseClip(BlockbenchModelLoader model, JsonObject json, String key, double now) {
        if (!json.has(key)) {
            return null;
        }
        JsonObject value = json.getAsJsonObject(key);
        String name = value.get("name").getAsString();
        String loop = value.get("loop").getAsString();
        // Entries must name a known animation and a loop of LOOP, HOLD or ONCE, with duration in
        // [0, 120] and elapsed in [0, 86400]; anything else throws IllegalArgumentException.
        if (!model.animations.containsKey(name) || !Set.of("LOOP", "HOLD", "ONCE").contains(loop)) {
            throw new IllegalArgumentException("Weapon clip");
        }
        double duration = value.get("duration").getAsDouble();
        double elapsed = value.get("elapsed").getAsDouble();
        if (!Double.isFinite(duration + elapsed)
                || duration < 0.0d
                || duration > 120.0d
                || elapsed < 0.0d
                || elapsed > 86400.0d) {
            throw new IllegalArgumentException("Weapon clock");
        }
        // While aiming, shot and shot2 switch to their _z variants when the model has them, and
        // duration is forced to 0 so the clip's own length is used.
        if (aiming && name.startsWith("shot")) {
            if (name.equals("shot") && model.animations.containsKey("shot_z")) {
                name = "shot_z";
            } else if (name.equals("shot2") && model.animations.containsKey("shot2_z")) {
                name = "shot2_z";
            }
            duration = 0.0d;
            model.animations.get(name).prepare();
        }
        return new ClipState(name, loop, duration, now - elapsed);
    }

    private Channel toPlayback(BlockbenchModelLoader model, ClipState clip) {
        Animation source = model.animations.get(clip.name);
        // Speed is length divided by the requested duration; a 1.2 s clip with duration 0.6 plays
        // at 2.0, and duration 0 plays at 1.0.
        double duration = clip.duration > 0.0d ? clip.duration : source.length;
        // Walk and run2 clips, when aiming or in the secondary layer, are held at phase/(2π) of
        // their length with zero speed; phase π on a 1.0 s clip gives 0.5, so they follow the
        // gait, not the clock.
        return aiming || clip.name.startsWith("__secondary_")
                ? clip.name.endsWith("walk") || clip.name.endsWith("run2")
                ? new Channel(clip.name, phase / (2.0d * Math.PI) * source.length, 0.0d, clip.startTime, true, false, "HOLD", source.length, 0, 0.0d, 1.0d)
                : new Channel(clip.name, 0.0d, duration > 0.0d ? source.length / duration : 1.0d, clip.startTime, true, false, clip.loop, source.length, 0, 0.0d, 1.0d)
                : new Channel(clip.name, 0.0d, duration > 0.0d ? source.length / duration : 1.0d, clip.startTime, true, false, clip.loop, source.length, 0, 0.0d, 1.0d);
    }

    public Matrix4f[] computePose(BlockbenchModelLoader model, double now) {
        // A ONCE action past its end is retired. Its final pose, with all other layers at that
        // moment, becomes holdPose, and the blend clock starts at its end time; if that end is
        // over 0.08 s ago, the blend finishes at once.
        if (actionClip != null && actionClip.loop.equals("ONCE")) {
            Animation clip = model.animations.get(actionClip.name);
            double duration = actionClip.duration > 0.0d ? actionClip.duration : clip.length;
            if (now - actionClip.startTime >= duration) {
                List<Channel> held = new ArrayList<>();
                for (ClipState overlay : overlays) {
                    held.add(toPlayback(model, overlay));
                }
                held.add(toPlayback(model, actionClip));
                if (secondaryClip != null) {
                    held.add(toPlayback(model, secondaryClip));
                }
                if (baseClip != null) {
                    held.add(toPlayback(model, baseClip));
                }
                holdPose = model.computeTransforms(held, actionClip.startTime + duration);
                poseTime = actionClip.startTime + duration;
                actionClip = null;
            }
        }

        List<Channel> channels = new ArrayList<>();
        for (ClipState overlay : overlays) {
            channels.add(toPlayback(model, overlay));
        }
        if (actionClip != null) {
            channels.add(toPlayback(model, actionClip));
        }
        if (secondaryClip != null) {
            channels.add(toPlayback(model, secondaryClip));
        }
        if (baseClip != null) {
            channels.add(toPlayback(model, baseClip));
        }
        Matrix4f[] current = model.computeTransforms(channels, now);
        // While aiming a shot, the pose is 55% the playing shot and 45% the same layers with the
        // shot held at zero offset and speed.
        if (aiming && actionClip != null && actionClip.name.startsWith("shot")) {
            List<Channel> aimChannels = new ArrayList<>();
            for (ClipState overlay : overlays) {
                aimChannels.add(toPlayback(model, overlay));
            }
            aimChannels.add(new Channel(actionClip.name, 0.0d, 0.0d, now, true, false, "HOLD", 0.0d, 0, 0.0d, 1.0d));
            if (secondaryClip != null) {
                aimChannels.add(toPlayback(model, secondaryClip));
            }
            if (baseClip != null) {
                aimChannels.add(toPlayback(model, baseClip));
            }
            current = blendPose(model, model.computeTransforms(aimChannels, now), current, 0.55f);
        }

        // With no held pose, or when the bone count differs, the current pose is returned
        // unblended.
        if (holdPose == null || holdPose.length != current.length) {
            return current;
        }
        // Smoothstep over 0.08 s: 0.02 s after poseTime gives progress 0.25 and weight 0.15625,
        // and at 0.08 s the held pose is released.
        float progress = (float) Math.clamp((now - poseTime) / 0.08d, 0.0d, 1.0d);
        float weight = progress * progress * (3.0f - 2.0f * progress);
        if (weight >= 1.0f) {
            holdPose = null;
            return current;
        }
        return blendPose(model, holdPose, current, weight);
    }

    /**
     * Blends each bone in parent-local space: its matrix is made local with the inverse of its
     * parent, translation and scale are lerped and rotation is slerped, then the result is chained
     * back through result[parent]. This needs every parent to come before its children in
     * model.bones, and a to be at least as long as b.
     */
    private static Matrix4f[] blendPose(BlockbenchModelLoader model, Matrix4f[] a, Matrix4f[] b, float alpha) {
        Matrix4f[] result = new Matrix4f[b.length];
        for (int index = 0; index < b.length; index++) {
            int parent = model.bones.get(index).parent();
            Matrix4f localA = new Matrix4f(a[index]);
            Matrix4f localB = new Matrix4f(b[index]);
            if (parent >= 0) {
                localA = new Matrix4f(a[parent]).invert().mul(localA);
                localB = new Matrix4f(b[parent]).invert().mul(localB);
            }
            Vector3f position = localA.getTranslation(new Vector3f()).lerp(localB.getTranslation(new Vector3f()), alpha);
            Vector3f scale = localA.getScale(new Vector3f()).lerp(localB.getScale(new Vector3f()), alpha);
            org.joml.Quaternionf rotation = localA.getUnnormalizedRotation(new org.joml.Quaternionf())
                    .slerp(localB.getUnnormalizedRotation(new org.joml.Quaternionf()), alpha);
            Matrix4f local = new Matrix4f().translationRotateScale(position, rotation, scale);
            result[index] = parent < 0 ? local : new Matrix4f(result[parent]).mul(local);
        }
        return result;
    }

}
