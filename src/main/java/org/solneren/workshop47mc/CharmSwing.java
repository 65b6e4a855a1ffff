/*
 * Adds a spring-driven swing to the charm bones of a Blockbench model pose, given one motion
 * sample per frame. Each frame, swingAlong (secondary mode, 18° cap) or swingWithCharm (40° cap,
 * using a world attachment matrix) compares the sample with the previous one. From the difference
 * it derives velocities, accelerations, yaw rate and take-off or landing events, and these feed
 * two springs. applySwing then turns the spring values into an extra local rotation on every charm
 * bone. bindModel resets all state whenever the model or the mode changes. For swingWithCharm,
 * per-direction angle limits are computed once in the background by sweeping the charm geometry
 * against the rest of the model, and clampToLimits keeps the springs inside that cone.
 */
package org.solneren.workshop47mc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.solneren.workshop47mc.model.Animation;
import org.solneren.workshop47mc.model.BlockbenchModelLoader;

public final class CharmSwing {
   /**
    * Spring values are in degrees: applySwing uses swingX as the rotation about X and swingZ as
    * the rotation about Z.
    */
   private final WeaponMotion.Spring swingX = new WeaponMotion.Spring();
   private final WeaponMotion.Spring swingZ = new WeaponMotion.Spring();
   private BlockbenchModelLoader model;
   /**
    * Holds bone uuids, which applySwing and computeLimits compare against Bone.uuid().
    */
   private Set<String> charmBoneUuids = Set.of();
   private boolean secondary;
   /**
    * Index of the first name-matched charm bone, or -1 when there is none; it is the pivot for the
    * world transform and for computeLimits.
    */
   private int charmIndex = -1;
   /**
    * A null value makes the next call only record the sample and skip any stepping.
    */
   private WeaponMotion.MotionSample lastSample;
   /**
    * prevVelX keeps the last x velocity and prevVelZ the last z velocity, both per second.
    */
   private double prevVelX;
   private double prevVelZ;
   /**
    * Holds the last vertical velocity; it scales the landing kick.
    */
   private double prevVelY;
   private double prevYawRate;
   /**
    * lastTip is the world position of the charm origin; lastVelocity is the previous velocity
    * vector whose change produces impulses.
    */
   private Vector3f lastTip;
   private Vector3f lastVelocity;
   private double limit = 18.0;
   /**
    * Holds one maximum swing magnitude in degrees per 5° sector of swing bearing; while null,
    * clampToLimits does nothing.
    */
   private float[] angleLimits;
   private CompletableFuture<float[]> pendingLimits;
   private static final int SECTOR_COUNT = 72;
   private static final double STEP_DEGREES = 2.5;

   public void reset() {
      this.angleLimits = null;
      this.pendingLimits = null;
      this.model = null;
      this.charmBoneUuids = Set.of();
      this.charmIndex = -1;
      this.lastSample = null;
      // Chained assignment sets all four values to zero.
      this.prevYawRate = this.prevVelY = this.prevVelZ = this.prevVelX = 0.0;
      this.lastTip = this.lastVelocity = null;
      this.swingX.reset();
      this.swingZ.reset();
   }

   private void bindModel(final BlockbenchModelLoader model, final boolean secondary) {
      // Switching between swingAlong (true) and swingWithCharm (false) on the same instance
      // rebinds on every call, which clears the springs each time.
      if (this.model != model || this.secondary != secondary) {
         // Resets first so springs, limits and the pending computation from the previous model
         // don't carry over.
         this.reset();
         this.model = model;
         this.secondary = secondary;
         final Set<String> names = new HashSet<>();
         final Animation run2 = model.animations.get("__secondary_run2");
         // In secondary mode the bone keys of the __secondary_run2 animation also swing, but they
         // never set charmIndex.
         if (secondary && run2 != null) names.addAll(run2.bones.keySet());
         for (int i = 0; i < model.bones.size(); i++) {
            final BlockbenchModelLoader.Bone bone = model.bones.get(i);
            if (bone.name().toLowerCase(Locale.ROOT).matches(".*(charm|brelok|keychain|pendant|брелок).*")) {
               names.add(bone.uuid());
               if (this.charmIndex < 0) this.charmIndex = i;
            }
         }
         this.charmBoneUuids = Set.copyOf(names);
      }
   }

   /**
    * Restarts the motion after a discontinuity; unlike reset, it keeps the model, the bone set and
    * the angle limits.
    */
   private void setSample(final WeaponMotion.MotionSample sample) {
      this.lastSample = sample;
      this.swingX.reset();
      this.swingZ.reset();
      this.prevYawRate = this.prevVelY = this.prevVelZ = this.prevVelX = 0.0;
      this.lastTip = null;
      this.lastVelocity = null;
   }

   public Matrix4f[] swingAlong(final BlockbenchModelLoader model, final Matrix4f[] pose, final WeaponMotion.MotionSample sample) {
      if (sample == null) return pose;
      this.bindModel(model, true);
      this.limit = 18.0;
      if (this.charmBoneUuids.isEmpty()) return pose;
      // The first sample is only stored, because a velocity needs two samples.
      if (this.lastSample == null) {
         this.lastSample = sample;
         return pose;
      }
      final double dt = sample.timeSeconds() - this.lastSample.timeSeconds();
      // A repeated or out-of-order time reapplies the current spring values without stepping.
      if (dt <= 0.0) return this.applySwing(pose);
      final double dx = sample.x() - this.lastSample.x(), dy = sample.y() - this.lastSample.y(), dz = sample.z() - this.lastSample.z();
      // Treats a gap over 0.25 s, a jump over 3 units (squared against 9) or a teleport as a
      // restart. For example, dx=3 with dz=0.1 gives 9.01 and restarts, while dx=2, dy=2, dz=1
      // gives exactly 9 and continues.
      if (dt > 0.25 || dx * dx + dy * dy + dz * dz > 9.0 || sample.creative()) {
         this.setSample(sample);
         return pose;
      }
      final double vx = dx / dt, vz = dz / dt, vy = dy / dt;
      // prevVelZ holds the previous z velocity, so az is the z acceleration.
      final double ax = (vx - this.prevVelX) / dt, az = (vz - this.prevVelZ) / dt;
      final double yaw = Math.toRadians(sample.yaw());
      if (!sample.onGround() && this.lastSample.onGround()) this.swingX.velocity += 70.0;
      // The landing kick scales with the vertical speed before touchdown: prevVelY -4 gives 88,
      // and -1 gives 22, which is clamped up to 35.
      if (sample.onGround() && !this.lastSample.onGround()) this.swingX.velocity -= Math.clamp(Math.abs(this.prevVelY) * 22.0, 35.0, 130.0);
      // IEEEremainder wraps the yaw change into [-180, 180], so 359° to 1° counts as +2°, not
      // -358°.
      final double yawRate = Math.IEEEremainder(sample.yaw() - this.lastSample.yaw(), 360.0) / dt;
      // Projects the horizontal acceleration onto (-sin yaw, cos yaw) for swingX and onto (cos
      // yaw, sin yaw) for swingZ. At yaw 0, az=50 gives 50*-0.12 = -6 within the ±10 clamp.
      this.swingX.step(Math.clamp((-Math.sin(yaw) * ax + Math.cos(yaw) * az) * -0.12, -10.0, 10.0), dt, 2.8, 0.3);
      this.swingZ.step(Math.clamp((Math.cos(yaw) * ax + Math.sin(yaw) * az) * 0.12 - yawRate * 0.012, -10.0, 10.0), dt, 3.1, 0.3);
      this.prevVelX = vx;
      this.prevVelZ = vz;
      this.prevVelY = vy;
      this.lastSample = sample;
      return this.applySwing(pose);
   }

   public Matrix4f[] swingWithCharm(final BlockbenchModelLoader model, final Matrix4f[] pose, final WeaponMotion.MotionSample sample, final Matrix4f attachment) {
      if (sample == null || attachment == null) return pose;
      this.bindModel(model, false);
      this.limit = 40.0;
      if (this.charmBoneUuids.isEmpty() || this.charmIndex < 0 || this.charmIndex >= pose.length) return pose;
      // The limits are built from the first pose seen. Deep copies and local snapshots let the
      // background task run while the fields and the pose change; a failure completes with null.
      if (this.angleLimits == null) {
         if (this.pendingLimits == null) {
            final BlockbenchModelLoader cm = this.model; final Set<String> cn = this.charmBoneUuids;
            final int ci = this.charmIndex; final double cl = this.limit;
            final Matrix4f[] cp = new Matrix4f[pose.length];
            for (int i = 0; i < pose.length; i++) cp[i] = new Matrix4f(pose[i]);
            this.pendingLimits = CompletableFuture.supplyAsync(() -> computeLimits(cm, cn, ci, cl, cp)).exceptionally(ex -> null);
         } else if (this.pendingLimits.isDone()) {
            // A null result, from an exception, falls back to a uniform cone at the current limit.
            this.angleLimits = this.pendingLimits.getNow(null);
            if (this.angleLimits == null) { this.angleLimits = new float[SECTOR_COUNT]; Arrays.fill(this.angleLimits, (float) this.limit); }
         }
      }
      final Matrix4f world = new Matrix4f(attachment).mul(pose[this.charmIndex]);
      if (!world.isFinite()) return pose;
      final Vector3f tip = world.transformPosition(new Vector3f());
      // The conjugate of the normalized rotation is its inverse, which maps world vectors into the
      // charm bone's local frame.
      final Quaternionf rot = world.getNormalizedRotation(new Quaternionf()).conjugate();
      if (this.lastSample == null) {
         this.lastSample = sample;
         // Stores the tip so that the next frame can take a tip velocity; the springs are still
         // applied.
         this.lastTip = tip;
         return this.applySwing(pose);
      }
      final double dt = sample.timeSeconds() - this.lastSample.timeSeconds();
      if (dt <= 0.0) return this.applySwing(pose);
      final double dx = sample.x() - this.lastSample.x(), dy = sample.y() - this.lastSample.y(), dz = sample.z() - this.lastSample.z();
      if (dt > 0.25 || dx * dx + dy * dy + dz * dz > 9.0 || sample.creative()) {
         this.setSample(sample);
         // Keeps the new tip after a restart so the next tip difference starts from here.
         this.lastTip = tip;
         return pose;
      }
      final double yaw = Math.toRadians(sample.yaw());
      final double vx = dx / dt, vy = dy / dt, vz = dz / dt;
      // Tip velocity per second plus the entity velocity remapped by yaw; only its change between
      // frames is used below.
      final Vector3f velocity = new Vector3f(tip).sub(this.lastTip).div((float) dt).add((float) (-Math.cos(yaw) * vx - Math.sin(yaw) * vz), (float) vy, (float) (Math.sin(yaw) * vx - Math.cos(yaw) * vz));
      if (this.lastVelocity != null) {
         // The frame-to-frame change, in charm-local axes and capped at length 6, becomes an
         // impulse: local z=2 adds 110 to swingX.
         final Vector3f local = rot.transform(new Vector3f(velocity).sub(this.lastVelocity));
         if (local.length() > 6.0F) local.normalize(6.0F);
         if (local.isFinite()) {
            this.swingX.velocity += local.z * 55.0F;
            this.swingZ.velocity -= local.x * 55.0F;
         }
      }
      final double yawRate = Math.clamp(Math.IEEEremainder(sample.yaw() - this.lastSample.yaw(), 360.0) / dt, -1500.0, 1500.0);
      // A yaw-rate jump from 0 to 500 °/s subtracts 70 from the swingZ velocity; the cap is ±120.
      this.swingZ.velocity -= Math.clamp((yawRate - this.prevYawRate) * 0.14, -120.0, 120.0);
      if (!sample.onGround() && this.lastSample.onGround()) this.swingX.velocity += 70.0;
      if (sample.onGround() && !this.lastSample.onGround()) this.swingX.velocity -= Math.clamp(Math.abs(this.prevVelY) * 20.0, 35.0, 110.0);
      final double pitch = Math.toRadians(sample.pitch());
      // This vector is (0,-1,0) at zero pitch; in local axes, its x gives the side lean and its
      // y/z angle gives the fore-aft lean.
      final Vector3f down = rot.transform(new Vector3f(0.0F, (float) -Math.cos(pitch), (float) -Math.sin(pitch)));
      double tilt = 0.0, angle = 0.0;
      // The guard skips a zero-length vector, for which normalize and atan2 would give no
      // meaningful direction.
      if (down.lengthSquared() > 1.0E-6) { down.normalize(); tilt = Math.toDegrees(Math.asin(Math.clamp(down.x, -1.0F, 1.0F))); angle = Math.toDegrees(Math.atan2(-down.z, -down.y)); }
      final double t = sample.timeSeconds();
      // Sums of incommensurate sines give an idle drift of at most 3.7° on each axis.
      final double proceduralX = 2.4 * Math.sin(t * 1.25) + 0.9 * Math.sin(t * 2.7 + 1.1) + 0.4 * Math.sin(t * 4.9 + 0.4);
      final double proceduralY = 2.4 * Math.sin(t * 1.05 + 2.0) + 0.9 * Math.sin(t * 3.3 + 0.6) + 0.4 * Math.sin(t * 5.7 + 2.7);
      this.swingX.step(Math.clamp(angle * 0.85 + proceduralX, -this.limit, this.limit), dt, 1.3, 0.17);
      this.swingZ.step(Math.clamp(tilt * 0.85 - Math.clamp(yawRate * 0.03, -12.0, 12.0) + proceduralY, -this.limit, this.limit), dt, 1.4, 0.17);
      // Runs after both steps so the cone applies to this frame's values.
      this.clampToLimits();
      this.prevVelY = vy;
      this.prevYawRate = yawRate;
      this.lastSample = sample;
      this.lastTip = tip;
      this.lastVelocity = velocity;
      return this.applySwing(pose);
   }

   /** Клампит текущий угол в допустимый конус, гася скорость в сторону границы. */
   private void clampToLimits() {
      if (this.angleLimits == null) return;
      final double mag = Math.hypot(this.swingX.value, this.swingZ.value);
      // At the centre the bearing is undefined and every limit is at least zero.
      if (mag < 1.0E-6) return;
      double bearing = Math.atan2(swingZ.value, swingX.value);
      if (bearing < 0.0) bearing += Math.PI * 2.0;
      // Interpolates between neighbouring sectors: a bearing of 7.5° gives sector 1.5, so lo=1,
      // hi=2, blend 0.5, and sector 71 wraps to 0.
      final double sector = bearing / (Math.PI * 2.0) * SECTOR_COUNT;
      final int lo = (int) Math.floor(sector) % SECTOR_COUNT;
      final int hi = (lo + 1) % SECTOR_COUNT;
      final double blend = sector - Math.floor(sector);
      final double allowed = angleLimits[lo] * (1.0 - blend) + angleLimits[hi] * blend;
      if (mag <= allowed) return;
      // Pulls the value back onto the boundary along the same direction.
      final double ux = swingX.value / mag, uy = swingZ.value / mag;
      swingX.value = ux * allowed;
      swingZ.value = uy * allowed;
      final double outward = swingX.velocity * ux + swingZ.velocity * uy;
      // Only outward motion is damped, and removing 1.35 times it leaves a 0.35 rebound inward.
      if (outward > 0.0) {
         swingX.velocity -= 1.35 * outward * ux;
         swingZ.velocity -= 1.35 * outward * uy;
      }
   }

   /** Угол брелока наращивается пошагово; на каждом шаге проверяется столкновение с неподвижной геометрией. */
   static float[] computeLimits(final BlockbenchModelLoader model, final Set<String> charmBones, final int charmIndex, final double maxAngle, final Matrix4f[] rest) {
      // Every sector starts at maxAngle, and each early return hands back this uniform cone.
      final float[] limits = new float[SECTOR_COUNT];
      Arrays.fill(limits, (float) maxAngle);
      // All geometry goes into the charm bone's frame, so the pivot is at the origin.
      final Matrix4f brelokInv = new Matrix4f(rest[charmIndex]).invert();
      if (!brelokInv.isFinite()) return limits;
      final List<Vector3f> start = new ArrayList<>();
      final List<Vector3f[]> edges = new ArrayList<>();
      float reach = 0.0F;
      for (final BlockbenchModelLoader.Quad quad : model.quads) {
         if (!charmBones.contains(model.bones.get(quad.bone()).uuid())) continue;
         // mul with a destination leaves brelokInv unchanged for the next quad.
         final Matrix4f relative = brelokInv.mul(rest[quad.bone()], new Matrix4f());
         final float[] v = quad.vertices();
         final Vector3f[] corner = new Vector3f[4];
         final Vector3f center = new Vector3f();
         for (int i = 0; i < 4; i++) {
            corner[i] = relative.transformPosition(new Vector3f(v[i * 3], v[i * 3 + 1], v[i * 3 + 2]));
            center.add(corner[i]);
         }
         for (int i = 0; i < 4; i++) {
            edges.add(new Vector3f[] { corner[i], corner[(i + 1) % 4] });
            // Samples each edge at its quarter points and corner, plus the quad centre; the edges
            // and both diagonals are later tested against obstacle triangles.
            for (int s = 1; s < 4; s++) start.add(new Vector3f(corner[i]).lerp(corner[(i + 1) % 4], s / 4.0F));
            start.add(corner[i]);
         }
         edges.add(new Vector3f[] { corner[0], corner[2] });
         edges.add(new Vector3f[] { corner[1], corner[3] });
         start.add(center.mul(0.25F));
      }
      // Skip sample points lying at the pivot.
      start.removeIf(point -> point.length() < 0.1F);
      for (final Vector3f point : start) {
         // Pushes samples out by 8% as a margin; reach is the farthest sample from the pivot.
         point.mul(1.08F);
         reach = Math.max(reach, point.length());
      }
      if (start.isEmpty()) return limits;
      final List<Vector3f[]> obstacles = new ArrayList<>();
      for (final BlockbenchModelLoader.Quad quad : model.quads) {
         final BlockbenchModelLoader.Bone bone = model.bones.get(quad.bone());
         if (charmBones.contains(bone.uuid()) || BoneFilter.isPartitionName(bone.name())) continue;
         final Matrix4f relative = brelokInv.mul(rest[quad.bone()], new Matrix4f());
         final float[] v = quad.vertices();
         final Vector3f[] corner = new Vector3f[4];
         final Vector3f center = new Vector3f();
         for (int i = 0; i < 4; i++) {
            corner[i] = relative.transformPosition(new Vector3f(v[i * 3], v[i * 3 + 1], v[i * 3 + 2]));
            center.add(corner[i]);
         }
         center.mul(0.25F);
         float radius = 0.0F;
         for (final Vector3f c : corner) radius = Math.max(radius, c.distance(center));
         // Bounding-sphere cull: a quad whose nearest possible point lies beyond reach + 0.02
         // cannot be hit.
         if (!center.isFinite() || center.length() - radius > reach + 0.02F) continue;
         for (final Vector3f[] tri : new Vector3f[][] {
               { corner[0], corner[1], corner[2] }, { corner[0], corner[2], corner[3] }
         }) {
            boolean crossed = false;
            for (final Vector3f[] e : edges) {
               // Drops triangles that a charm edge already crosses at rest, so geometry touching
               // the charm does not pin its limit to zero.
               if (intersectsTriangle(e[0], e[1], tri[0], tri[1], tri[2])) {
                  crossed = true;
                  break;
               }
            }
            if (!crossed) obstacles.add(tri);
         }
      }
      if (obstacles.isEmpty()) return limits;
      int blockedAtFirstStep = 0;
      for (int sector = 0; sector < SECTOR_COUNT; sector++) {
         final double bearing = Math.PI * 2.0 * sector / SECTOR_COUNT;
         List<Vector3f> before = start;
         // The 1e-6 tolerance keeps the last step despite rounding, so maxAngle 40 gives 16 steps.
         for (double a = STEP_DEGREES; a <= maxAngle + 1.0E-6; a += STEP_DEGREES) {
            // Tilts about X by a·cos(bearing) and about Z by a·sin(bearing), matching how
            // applySwing uses swingX and swingZ and how clampToLimits takes the bearing.
            final Matrix4f tilt = new Matrix4f().rotateXYZ((float) Math.toRadians(a * Math.cos(bearing)), 0.0F, (float) Math.toRadians(a * Math.sin(bearing)));
            final List<Vector3f> after = new ArrayList<>(start.size());
            for (final Vector3f point : start) after.add(tilt.transformPosition(new Vector3f(point)));
            // Tests the chord each sample travels between consecutive steps, so thin geometry
            // lying between steps is still found.
            if (anyCollision(before, after, obstacles)) {
               // Keeps the last free angle: a first hit at 12.5° gives 10°, and a hit at the first
               // step gives 0 and counts toward blockedAtFirstStep.
               limits[sector] = (float) Math.max(0.0, a - STEP_DEGREES);
               if (a <= STEP_DEGREES) blockedAtFirstStep++;
               break;
            }
            before = after;
         }
      }
      // If more than 54 of the 72 sectors are blocked at the first step, every limit goes back to
      // maxAngle.
      if (blockedAtFirstStep > SECTOR_COUNT * 3 / 4) Arrays.fill(limits, (float) maxAngle);
      return limits;
   }

   /**
    * before and after hold the same points in the same order, so index i is one sample's path.
    */
   private static boolean anyCollision(final List<Vector3f> before, final List<Vector3f> after, final List<Vector3f[]> obstacles) {
      for (int i = 0; i < before.size(); i++) {
         final Vector3f a = before.get(i), b = after.get(i);
         for (final Vector3f[] t : obstacles) if (intersectsTriangle(a, b, t[0], t[1], t[2])) return true;
      }
      return false;
   }

   /**
    * Möller–Trumbore test: u and v are barycentric, t is restricted to [0,1] to limit it to the
    * segment, and a near-zero det (a segment parallel to the plane) counts as no hit.
    */
   private static boolean intersectsTriangle(final Vector3f start, final Vector3f end, final Vector3f a, final Vector3f b, final Vector3f c) {
      final float lx = end.x - start.x, ly = end.y - start.y, lz = end.z - start.z;
      final float e1x = b.x - a.x, e1y = b.y - a.y, e1z = b.z - a.z;
      final float e2x = c.x - a.x, e2y = c.y - a.y, e2z = c.z - a.z;
      final float hx = ly * e2z - lz * e2y, hy = lz * e2x - lx * e2z, hz = lx * e2y - ly * e2x;
      final float det = e1x * hx + e1y * hy + e1z * hz;
      if (Math.abs(det) < 1.0E-9F) return false;
      final float inv = 1.0F / det;
      final float sx = start.x - a.x, sy = start.y - a.y, sz = start.z - a.z;
      final float u = inv * (sx * hx + sy * hy + sz * hz);
      if (u < 0.0F || u > 1.0F) return false;
      final float qx = sy * e1z - sz * e1y, qy = sz * e1x - sx * e1z, qz = sx * e1y - sy * e1x;
      final float v = inv * (lx * qx + ly * qy + lz * qz);
      if (v < 0.0F || u + v > 1.0F) return false;
      final float t = inv * (e2x * qx + e2y * qy + e2z * qz);
      return t >= 0.0F && t <= 1.0F;
   }

   /**
    * Recovers each bone's transform relative to its parent, adds the swing to charm bones, and
    * recomposes, so children of a charm follow it. Parents must come before children in the bone
    * list.
    */
   private Matrix4f[] applySwing(final Matrix4f[] pose) {
      final Matrix4f[] out = new Matrix4f[pose.length];
      // Clamped to the current limit again, even when no angle limits exist.
      final float rx = (float) Math.toRadians(Math.clamp(this.swingX.value, -this.limit, this.limit));
      final float ry = (float) Math.toRadians(Math.clamp(this.swingZ.value, -this.limit, this.limit));
      for (int i = 0; i < pose.length; i++) {
         final int parent = this.model.bones.get(i).parent();
         final Matrix4f local = parent < 0 ? new Matrix4f(pose[i]) : new Matrix4f(pose[parent]).invert().mul(pose[i]);
         if (this.charmBoneUuids.contains(this.model.bones.get(i).uuid())) local.rotateXYZ(rx, 0.0F, ry);
         out[i] = parent < 0 ? local : new Matrix4f(out[parent]).mul(local);
      }
      return out;
   }
}
