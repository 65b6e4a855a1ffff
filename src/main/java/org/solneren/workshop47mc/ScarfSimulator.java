/*
 * Adds spring-driven secondary motion to every bone whose name contains a scarf keyword, then
 * rebuilds the world matrices of those bones and their descendants. On its first call for a model,
 * bindRig measures each scarf bone's depth in its chain of scarf parents, and one x/y/z spring
 * triple exists per depth. Each simulate call turns the change between two motion samples into
 * velocity, acceleration, yaw rate and a gravity direction, and steps the springs from chain root
 * to tip. Per-direction bend limits are computed once on a background task and picked up by a
 * later call. Large jumps in time or position reset the springs.
 */
package org.solneren.workshop47mc;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.solneren.workshop47mc.model.BlockbenchModelLoader;

/** Spring-driven secondary motion for the scarf bones of a model. */
public final class ScarfSimulator {
    /**
     * Caps the chain depth: computeDepth never returns more than SEGMENT_COUNT - 1, so every depth
     * indexes a spring.
     */
    private static final int SEGMENT_COUNT = 24;
    /**
     * The bend circle is split into 72 bins of 5 degrees each, which matches the length of
     * collisionRadii.
     */
    private static final int ANGLE_BINS = 72;
    private static final double MAX_ANGLE = 55.0;
    /**
     * Springs are indexed by chain depth, so bones at the same depth in different scarf chains
     * share one spring and move together.
     */
    private final WeaponMotion.Spring[] springsX = newSpringArray();
    private final WeaponMotion.Spring[] springsY = newSpringArray();
    private final WeaponMotion.Spring[] springsZ = newSpringArray();

    private static WeaponMotion.Spring[] newSpringArray() {
        WeaponMotion.Spring[] array = new WeaponMotion.Spring[SEGMENT_COUNT];
        for (int i = 0; i < SEGMENT_COUNT; i++) {
            array[i] = new WeaponMotion.Spring();
        }
        return array;
    }

    private BlockbenchModelLoader rig;
    /**
     * Holds one entry per bone: the bone's depth within its scarf chain, or -1 for a non-scarf
     * bone.
     */
    private int[] chainDepth = new int[0];
    /**
     * The first bone with depth 0 in index order; simulate reads its world matrix as the reference
     * frame for the whole chain.
     */
    private int rootIndex = -1;
    private int maxDepth;
    private Set<String> affectedBones = Set.of();
    private WeaponMotion.MotionSample lastSample;
    private Vector3f lastPosition;
    private Vector3f lastVelocity;
    private double phase;
    private double lastVerticalSpeed;
    private double lastYawRate;
    /** Per-direction bend limits in degrees, one per angle bin, computed asynchronously. */
    private float[] collisionRadii;
    /**
     * Non-null from the first simulate call that starts the background task until reset; after
     * that task finishes, collisionRadii becomes non-null and stays so.
     */
    private CompletableFuture<float[]> pendingBounds;

    /**
     * Clears everything bound to the current model, so the next simulate call rebuilds the rig
     * data and starts a new collision task.
     */
    public void reset() {
        rig = null;
        chainDepth = new int[0];
        rootIndex = -1;
        maxDepth = 0;
        affectedBones = Set.of();
        collisionRadii = null;
        pendingBounds = null;
        resetState(null);
    }

    /**
     * Keeps the rig binding and collision limits but zeroes the motion history and all springs;
     * simulate calls it on large jumps.
     */
    private void resetState(WeaponMotion.MotionSample sample) {
        lastSample = sample;
        lastPosition = null;
        lastVelocity = null;
        phase = 0.0;
        lastVerticalSpeed = 0.0;
        lastYawRate = 0.0;
        for (int i = 0; i < SEGMENT_COUNT; i++) {
            springsX[i].reset();
            springsY[i].reset();
            springsZ[i].reset();
        }
    }

    /**
     * Lower-cases with Locale.ROOT and matches any substring, so "Scarf_Tip" and "myscarf2" both
     * count.
     */
    static boolean matchesScarfName(String name) {
        return name.toLowerCase(Locale.ROOT).matches(".*(scarf|scharf|шарф).*");
    }

    /**
     * Compares by reference, so the rig data is rebuilt only when a different model object is
     * passed.
     */
    private void bindRig(BlockbenchModelLoader model) {
        if (rig == model) {
            return;
        }
        reset();
        rig = model;
        int count = model.bones.size();
        chainDepth = new int[count];
        Set<String> names = new HashSet<>();
        for (int i = 0; i < count; i++) {
            chainDepth[i] = computeDepth(model, i);
        }
        for (int i = 0; i < count; i++) {
            // maxDepth ends up as the deepest depth plus one. For example, a chain scarf_a,
            // scarf_b, scarf_c gives depths 0, 1 and 2, so maxDepth is 3.
            if (chainDepth[i] >= 0) {
                names.add(model.bones.get(i).uuid());
                maxDepth = Math.max(maxDepth, chainDepth[i] + 1);
                if (chainDepth[i] == 0 && rootIndex < 0) {
                    rootIndex = i;
                }
            }
        }
        affectedBones = Set.copyOf(names);
    }

    /** Depth of a scarf bone along its chain of scarf parents, or -1 for any other bone. */
    private static int computeDepth(BlockbenchModelLoader model, int bone) {
        // A bone counts as a scarf bone by name alone. Its depth is the number of scarf-named
        // ancestors directly above it, and the walk stops at the first ancestor whose name does
        // not match.
        if (!matchesScarfName(model.bones.get(bone).name())) {
            return -1;
        }
        int depth = 0;
        int parent = model.bones.get(bone).parent();
        while (parent >= 0 && depth < SEGMENT_COUNT && matchesScarfName(model.bones.get(parent).name())) {
            depth++;
            parent = model.bones.get(parent).parent();
        }
        return Math.min(depth, SEGMENT_COUNT - 1);
    }

    /**
     * Returns world-space bone matrices built from the spring state. When sample or modelMatrix is
     * null, when the rig has no usable root, or on a reset, it returns the input array unchanged
     * instead.
     */
    public Matrix4f[] simulate(BlockbenchModelLoader model, Matrix4f[] transforms, WeaponMotion.MotionSample sample, Matrix4f modelMatrix) {
        if (sample == null || modelMatrix == null) {
            return transforms;
        }
        bindRig(model);
        // A bone count that differs from the transform count would make the depth and transform
        // arrays index different bones, so the simulation is skipped.
        if (maxDepth == 0 || rootIndex < 0 || rootIndex >= transforms.length || chainDepth.length != transforms.length) {
            return transforms;
        }
        if (collisionRadii == null) {
            if (pendingBounds == null) {
                BlockbenchModelLoader boundRig = rig;
                Set<String> affected = affectedBones;
                int root = rootIndex;
                // The matrices are copied so the background task works on a fixed pose even if the
                // caller reuses the array afterwards.
                Matrix4f[] snapshot = new Matrix4f[transforms.length];
                for (int i = 0; i < transforms.length; i++) {
                    snapshot[i] = new Matrix4f(transforms[i]);
                }
                // A failing task completes with null, and the done branch below turns null into a
                // uniform limit.
                pendingBounds = CompletableFuture.supplyAsync(() -> CharmSwing.computeLimits(boundRig, affected, root, MAX_ANGLE, snapshot)).exceptionally(error -> null);
            } else if (pendingBounds.isDone()) {
                collisionRadii = pendingBounds.getNow(null);
                if (collisionRadii == null) {
                    // If the task failed or returned null, every bin is set to MAX_ANGLE, which
                    // matches the clamp on the targets further down.
                    collisionRadii = new float[ANGLE_BINS];
                    Arrays.fill(collisionRadii, (float) MAX_ANGLE);
                }
            }
        }

        Matrix4f worldRoot = new Matrix4f(modelMatrix).mul(transforms[rootIndex]);
        if (!worldRoot.isFinite()) {
            return transforms;
        }
        Vector3f rootPosition = worldRoot.transformPosition(new Vector3f());
        Quaternionf rootInverse = worldRoot.getNormalizedRotation(new Quaternionf()).conjugate();
        // The first sample only records the starting point; with springs at zero the chain is
        // rebuilt unbent.
        if (lastSample == null) {
            lastSample = sample;
            lastPosition = rootPosition;
            return computeWorldTransforms(transforms);
        }
        double dt = sample.timeSeconds() - lastSample.timeSeconds();
        if (dt <= 0.0) {
            return computeWorldTransforms(transforms);
        }
        double moveX = sample.x() - lastSample.x();
        double moveY = sample.y() - lastSample.y();
        double moveZ = sample.z() - lastSample.z();
        // A gap over 0.25 s, a move over 3 units (9 is 3 squared) or a teleport resets the springs
        // and returns the input pose for this frame.
        if (dt > 0.25 || moveX * moveX + moveY * moveY + moveZ * moveZ > 9.0 || sample.creative()) {
            resetState(sample);
            lastPosition = rootPosition;
            return transforms;
        }
        double radians = Math.toRadians(sample.yaw());
        double speedX = moveX / dt;
        double speedY = moveY / dt;
        double speedZ = moveZ / dt;
        // Rotates the horizontal speed by yaw. At yaw 0, localForward is -speedX and localSideways
        // is -speedZ.
        double localForward = -Math.cos(radians) * speedX - Math.sin(radians) * speedZ;
        double localSideways = Math.sin(radians) * speedX - Math.cos(radians) * speedZ;
        // Adds the root's own displacement per second to the yaw-rotated movement speed.
        Vector3f velocity = new Vector3f(rootPosition).sub(lastPosition).div((float) dt).add((float) localForward, (float) speedY, (float) localSideways);
        if (!velocity.isFinite()) {
            resetState(sample);
            lastPosition = rootPosition;
            return transforms;
        }
        // Expressed in the root's frame and capped at 12 units per second.
        Vector3f shakeVelocity = rootInverse.transform(new Vector3f(velocity));
        if (shakeVelocity.length() > 12.0F) {
            shakeVelocity.normalize(12.0F);
        }
        double accelForward = 0.0;
        double accelSideways = 0.0;
        double flareImpulse = 0.0;
        if (lastVelocity != null) {
            // Per-frame change of velocity in the root's frame, capped at 6. Only its x and z
            // parts drive the springs.
            Vector3f acceleration = rootInverse.transform(new Vector3f(velocity).sub(lastVelocity));
            if (acceleration.length() > 6.0F) {
                acceleration.normalize(6.0F);
            }
            if (acceleration.isFinite()) {
                accelForward = acceleration.x;
                accelSideways = acceleration.z;
            }
        }
        // Wraps the yaw change into [-180, 180]: going from 350 to 10 gives 20, not -340.
        double deltaYaw = Math.IEEEremainder(sample.yaw() - lastSample.yaw(), 360.0);
        double yawRate = Math.clamp(deltaYaw / dt, -1500.0, 1500.0);
        double yawAccel = Math.clamp((yawRate - lastYawRate) * 0.12, -110.0, 110.0);
        if (!sample.onGround() && lastSample.onGround()) {
            // Leaving the ground kicks the chain up.
            flareImpulse += 60.0;
        }
        if (sample.onGround() && !lastSample.onGround()) {
            // Landing pushes it down, scaled by the last vertical speed.
            flareImpulse -= Math.clamp(Math.abs(lastVerticalSpeed) * 18.0, 30.0, 100.0);
        }
        double pitchRadians = Math.toRadians(sample.pitch());
        // Tilts the down vector by pitch and moves it into the root's frame. A local gravity of
        // (0, -1, 0) yields bendPitch 0 and bendYaw 0.
        Vector3f gravity = rootInverse.transform(new Vector3f(0.0F, (float) -Math.cos(pitchRadians), (float) -Math.sin(pitchRadians)));
        double bendYaw = 0.0;
        double bendPitch = 0.0;
        if (gravity.lengthSquared() > 0.000001) {
            gravity.normalize();
            bendPitch = Math.toDegrees(Math.asin(Math.clamp(gravity.x, -1.0F, 1.0F)));
            bendYaw = Math.toDegrees(Math.atan2(-gravity.z, -gravity.y));
        }
        double shakeHorizontal = Math.min(Math.hypot(shakeVelocity.x, shakeVelocity.z), 9.0);
        double wiggleAmplitude = 1.1 + shakeHorizontal * 0.45;
        double time = sample.timeSeconds();
        // The wiggle runs faster with horizontal shake: at rest the phase advances 3.2 per second,
        // and at the 9.0 cap it advances 11.3 per second.
        phase += dt * (3.2 + shakeHorizontal * 0.9);
        double baseBendYaw = Math.clamp(shakeVelocity.z * 2.4, -28.0, 28.0);
        double baseBendPitch = Math.clamp(-shakeVelocity.x * 2.4, -28.0, 28.0) - Math.clamp(yawRate * 0.025, -10.0, 10.0);
        double parentX = 0.0;
        double parentY = 0.0;
        double parentZ = 0.0;
        for (int i = 0; i < maxDepth; i++) {
            // t runs from 0 at the root to 1 at the tip. With maxDepth 3, t is 0, 0.5 and 1, so
            // followStrength is 0.55, 0.925 and 1.3, and damping is 2.9, 2.15 and 1.4.
            double t = maxDepth > 1 ? (double) i / (maxDepth - 1) : 1.0;
            double followStrength = 0.55 + 0.75 * t;
            double followFraction = i == 0 ? 0.55 : 0.42;
            double damping = 2.9 - 1.5 * t;
            WeaponMotion.Spring spX = springsX[i];
            WeaponMotion.Spring spY = springsY[i];
            WeaponMotion.Spring spZ = springsZ[i];
            // Impulses are added to spring velocity before stepping. Segments nearer the tip get
            // stronger impulses.
            spX.velocity += (accelSideways * 48.0 + flareImpulse) * followStrength;
            spY.velocity -= (accelForward * 48.0 + yawAccel) * followStrength;
            spZ.velocity += yawAccel * 0.35 * followStrength;
            double idleWave = Math.sin(phase * 2.1 - i * 0.85) * wiggleAmplitude * (0.25 + 0.75 * t)
                + 0.8 * Math.sin(time * 1.3 + i * 0.4)
                + 0.5 * Math.sin(time * 2.9 + 1.7 - i * 0.6);
            double targetX = Math.clamp(bendYaw * 0.85 + baseBendYaw, -MAX_ANGLE, MAX_ANGLE);
            double targetY = Math.clamp(bendPitch * 0.85 + baseBendPitch, -MAX_ANGLE, MAX_ANGLE);
            // Each segment is given a value that moves only part of the way (55% at the root, 42%
            // further out) from its parent's current value toward the shared target, so the bend
            // builds up along the chain.
            spX.step(parentX + (targetX - parentX) * followFraction + idleWave * 0.3, dt, damping, 0.2);
            spY.step(parentY + (targetY - parentY) * followFraction + idleWave, dt, damping, 0.18);
            spZ.step(parentZ * 0.6 + Math.sin(phase * 1.5 - i * 0.7 + 0.9) * wiggleAmplitude * 1.6 * t, dt, damping * 1.2, 0.3);
            // After the root, each segment is kept within 6 degrees of its parent on x, 24 degrees
            // on y and 14 degrees on z.
            clampToLimit(spX, parentX, i == 0 ? MAX_ANGLE : 6.0);
            clampToLimit(spY, parentY, i == 0 ? MAX_ANGLE : 24.0);
            clampToLimit(spZ, parentZ, 14.0);
            constrainToCollision(spX, spY);
            // The clamped values become the parent reference for the next depth, so the loop must
            // run from the root outward.
            parentX = spX.value;
            parentY = spY.value;
            parentZ = spZ.value;
        }

        // Stored for the landing impulse on a later frame.
        lastVerticalSpeed = speedY;
        lastYawRate = yawRate;
        lastSample = sample;
        lastPosition = rootPosition;
        lastVelocity = velocity;
        return computeWorldTransforms(transforms);
    }

    /**
     * Pins the value to parent ± limit and reverses any velocity still heading outward at a
     * quarter of its size. For example, with parent 10, limit 6, value 18 and velocity 4, the
     * result is value 16 and velocity -1.
     */
    private static void clampToLimit(WeaponMotion.Spring spring, double parent, double limit) {
        if (spring.value > parent + limit) {
            spring.value = parent + limit;
            if (spring.velocity > 0.0) {
                spring.velocity *= -0.25;
            }
        } else if (spring.value < parent - limit) {
            spring.value = parent - limit;
            if (spring.velocity < 0.0) {
                spring.velocity *= -0.25;
            }
        }
    }

    /** Keeps the (x, y) bend within the per-direction radius and reflects outward velocity. */
    private void constrainToCollision(WeaponMotion.Spring spX, WeaponMotion.Spring spY) {
        // Does nothing until the background limits arrive.
        if (collisionRadii == null) {
            return;
        }
        double angle = Math.hypot(spX.value, spY.value);
        if (angle < 0.000001) {
            return;
        }
        double direction = Math.atan2(spY.value, spX.value);
        if (direction < 0.0) {
            direction += Math.PI * 2.0;
        }
        // Maps the bend direction onto the 72 bins and blends the two nearest bins linearly. A
        // direction of 7.5 degrees gives bucket 1.5, so the limit is the average of bins 1 and 2.
        double bucket = direction / (Math.PI * 2.0) * ANGLE_BINS;
        // The modulo keeps an index of 72, reached when the direction rounds to a full turn,
        // inside the array.
        int first = (int) Math.floor(bucket) % ANGLE_BINS;
        int second = (first + 1) % ANGLE_BINS;
        double blend = bucket - Math.floor(bucket);
        double maxRadius = collisionRadii[first] * (1.0 - blend) + collisionRadii[second] * blend;
        if (angle <= maxRadius) {
            return;
        }
        double directionX = spX.value / angle;
        double directionY = spY.value / angle;
        spX.value = directionX * maxRadius;
        spY.value = directionY * maxRadius;
        // The factor 1.35 removes the outward velocity and adds 35% of it back pointing inward, so
        // the bend bounces off the limit.
        double outward = spX.velocity * directionX + spY.velocity * directionY;
        if (outward > 0.0) {
            spX.velocity -= 1.35 * outward * directionX;
            spY.velocity -= 1.35 * outward * directionY;
        }
    }

    /**
     * Relies on every parent having a smaller index than its children. Otherwise valid[parent] and
     * world[parent] are read before they are filled.
     */
    private Matrix4f[] computeWorldTransforms(Matrix4f[] transforms) {
        Matrix4f[] world = new Matrix4f[transforms.length];
        boolean[] valid = new boolean[transforms.length];
        for (int i = 0; i < transforms.length; i++) {
            int parent = rig.bones.get(i).parent();
            // Scarf bones and all of their descendants are rebuilt; any other bone keeps its input
            // matrix.
            valid[i] = chainDepth[i] >= 0 || (parent >= 0 && valid[parent]);
            if (!valid[i]) {
                world[i] = transforms[i];
                continue;
            }
            // Input matrices are full model-space transforms, so the local transform is the
            // inverse of the parent's matrix multiplied by the child's.
            Matrix4f local = parent < 0 ? new Matrix4f(transforms[i]) : new Matrix4f(transforms[parent]).invert().mul(transforms[i]);
            if (chainDepth[i] >= 0) {
                // Each bone rotates by its spring minus its parent's spring, because the parent's
                // rotation already reaches it through the chained world matrix.
                double parentX = chainDepth[i] > 0 ? springsX[chainDepth[i] - 1].value : 0.0;
                double parentY = chainDepth[i] > 0 ? springsY[chainDepth[i] - 1].value : 0.0;
                double parentZ = chainDepth[i] > 0 ? springsZ[chainDepth[i] - 1].value : 0.0;
                local.rotateXYZ(
                    (float) Math.toRadians(springsX[chainDepth[i]].value - parentX),
                    (float) Math.toRadians(springsZ[chainDepth[i]].value - parentZ),
                    (float) Math.toRadians(springsY[chainDepth[i]].value - parentY)
                );
            }
            world[i] = parent < 0 ? local : new Matrix4f(world[parent]).mul(local);
        }
        return world;
    }
}
