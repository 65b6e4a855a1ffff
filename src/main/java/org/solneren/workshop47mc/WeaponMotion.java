/*
 * Turns a stream of per-frame movement samples into a view-model transform that makes a held
 * weapon sway, bob, kick and dip. update compares each sample with the previous one to get
 * horizontal and vertical speed, gait phase and look rates. It smooths each input through its own
 * Spring, then mixes them into six targets weighted by weapon type. Those targets are smoothed
 * again through outputSprings, and the matrix is built from the result. All springs, the gait
 * phase and the previous sample are per-instance state, so reset must run whenever the weapon
 * type changes; typeOf picks that type from an id prefix.
 */
package org.solneren.workshop47mc;

import org.joml.Matrix4f;

public final class WeaponMotion {
    public enum WeaponType {
        RIFLE,
        VECTOR,
        PISTOL,
        GRENADE,
        INJECTION,
        OTHER
    }

    /**
     * Order matters: grenade and injection prefixes win even when shoot is false, and any other id
     * without shoot becomes OTHER before the vector and pistol checks run. A shooting id that
     * matches nothing falls back to RIFLE.
     */
    public static WeaponType typeOf(String id, boolean shoot) {
        if (id.startsWith("granata")) return WeaponType.GRENADE;
        if (id.startsWith("healka") || id.startsWith("injection")) return WeaponType.INJECTION;
        if (!shoot) return WeaponType.OTHER;
        if (id.startsWith("vector")) return WeaponType.VECTOR;
        if (id.startsWith("p320") || id.startsWith("revik") || id.equals("stevepistol7")) return WeaponType.PISTOL;
        return WeaponType.RIFLE;
    }

    public record MotionSample(
            double timeSeconds,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean onGround,
            boolean shooting,
            boolean sneaking,
            boolean creative,
            float adsAmount,
            float sprintAmount) {
    }

    /**
     * Mutable value/velocity pair advanced with the exact solution of the damped spring equation,
     * so the result stays bounded for any positive dt.
     */
    static final class Spring {
        double value;
        double velocity;

        void reset() {
            value = velocity = 0.0d;
        }

        // Closed-form step of an underdamped spring toward the target.
        double step(double target, double dt, double frequency, double damping) {
            double omega = 2.0d * Math.PI * frequency;
            // Requires damping in [0, 1): at 1 the divisor below becomes zero, and above 1 the
            // square root is NaN; every caller here passes 0.65 to 0.9.
            double damped = omega * Math.sqrt(1.0d - damping * damping);
            double displacement = value - target;
            // b is the sine coefficient that makes the velocity at dt = 0 equal the stored
            // velocity; changing the target between calls only moves the equilibrium.
            double b = (velocity + damping * omega * displacement) / damped;
            double envelope = Math.exp(-damping * omega * dt);
            double sine = Math.sin(damped * dt);
            double cosine = Math.cos(damped * dt);
            value = target + envelope * (displacement * cosine + b * sine);
            velocity = envelope * ((-damping * omega * displacement + damped * b) * cosine
                    + (-damping * omega * b - damped * displacement) * sine);
            return value;
        }
    }

    /**
     * springSway smooths speed, springAim smooths adsAmount, springSprint smooths sprintAmount,
     * springKick smooths the firing flag, springGround smooths ground contact, and springLanding
     * smooths landing impulses. outputSprings smooth the final X, Y, Z offsets and then pitch, yaw
     * and roll in degrees.
     */
    private final Spring springSway = new Spring();
    private final Spring springKick = new Spring();
    private final Spring springGround = new Spring();
    private final Spring springAim = new Spring();
    private final Spring springSprint = new Spring();
    private final Spring springLanding = new Spring();
    private final Spring[] outputSprings = {
            new Spring(), new Spring(), new Spring(),
            new Spring(), new Spring(), new Spring()
    };
    private WeaponType type = WeaponType.RIFLE;
    private MotionSample lastSample;
    /**
     * gaitPhase stays in [0, 2π). vyLast holds the previous update's vertical speed, so a landing
     * uses the speed from just before touching down.
     */
    private double gaitPhase;
    private double vyLast;

    /**
     * Reused on every update; callers always receive a copy, so they cannot change it between
     * calls.
     */
    private Matrix4f matrix = new Matrix4f();

    /**
     * Clears all smoothing, so the next update only seeds lastSample and returns identity.
     */
    public void reset(WeaponType weaponType) {
        type = weaponType;
        lastSample = null;
        vyLast = gaitPhase = 0.0d;
        matrix.identity();
        springSway.reset();
        springKick.reset();
        springGround.reset();
        springAim.reset();
        springSprint.reset();
        springLanding.reset();

        for (Spring spring : outputSprings) {
            spring.reset();
        }
    }

    public double getPhase() {
        return gaitPhase;
    }

    public Matrix4f update(MotionSample sample) {
        // Summing the fields lets a NaN or infinity in any one of them, or an overflowing sum,
        // reject the whole sample; state is left untouched and the last matrix is repeated.
        if (!Double.isFinite(sample.timeSeconds + sample.x + sample.y + sample.z + sample.yaw + sample.pitch)) {
            return new Matrix4f(matrix);
        }

        // The first sample seeds the ground and aim springs at their current values, so they don't
        // animate up from zero.
        if (lastSample == null) {
            lastSample = sample;
            springGround.value = sample.onGround ? 1.0d : 0.0d;
            springAim.value = sample.adsAmount;
            return new Matrix4f(matrix);
        }

        double dt = sample.timeSeconds - lastSample.timeSeconds;
        // Duplicate or out-of-order timestamps are ignored; lastSample is kept, so the next valid
        // frame measures dt from it.
        if (dt <= 0.0d) {
            return new Matrix4f(matrix);
        }
        // A gap over 0.25 s, a jump over 3 units or the creative flag is treated as a teleport.
        // Everything resets to identity and this sample becomes the new baseline, without the
        // spring seeding done for the very first sample.
        if (dt > 0.25d || Math.sqrt(
                (sample.x - lastSample.x) * (sample.x - lastSample.x)
                        + (sample.y - lastSample.y) * (sample.y - lastSample.y)
                        + (sample.z - lastSample.z) * (sample.z - lastSample.z)) > 3.0d
                || sample.creative) {
            reset(type);
            lastSample = sample;
            return new Matrix4f(matrix);
        }

        double dx = sample.x - lastSample.x;
        double dy = sample.y - lastSample.y;
        double dz = sample.z - lastSample.z;
        double horizontal = Math.hypot(dx, dz);
        double speedH = horizontal / dt;
        double vy = dy / dt;

        // Phase advances only while grounded on both samples, by at most 0.3π per update: a 0.2
        // step adds 0.12π, and any step over 0.5 is capped.
        if (sample.onGround && lastSample.onGround) {
            gaitPhase += Math.min(horizontal, 0.5d) * 0.6d * Math.PI;
        }
        gaitPhase %= 2.0d * Math.PI;

        // The target is horizontal speed divided by 4.317 and capped at 1.4; for example, 0.2
        // units in 0.05 s gives 4.0/4.317 ≈ 0.93. The output is clamped again because an
        // underdamped step can overshoot.
        double sway = Math.clamp(
                springSway.step(Math.clamp(speedH / 4.317d, 0.0d, 1.4d), dt, 3.0d, 0.9d),
                0.0d,
                1.4d);
        double aim = Math.clamp(springAim.step(Math.clamp(sample.adsAmount, 0.0f, 1.0f), dt, 4.0d, 0.9d), 0.0d, 1.0d);
        double sprint = Math.clamp(
                springSprint.step(Math.clamp(sample.sprintAmount, 0.0f, 1.0f), dt, 4.0d, 0.9d),
                0.0d,
                1.0d);
        double grounded = Math.clamp(springGround.step(sample.onGround ? 1.0d : 0.0d, dt, 5.0d, 0.9d), 0.0d, 1.0d);
        // Kick builds only for a non-OTHER weapon that is shooting, not sneaking and moving faster
        // than 0.2 per second. It is then scaled down by aim and by sprint.
        boolean firing = type != WeaponType.OTHER && sample.shooting && !sample.sneaking && speedH > 0.2d;
        double kick = Math.clamp(springKick.step(firing ? 1.0d : 0.0d, dt, 3.0d, 0.82d), 0.0d, 1.0d)
                * (1.0d - aim)
                * (1.0d - sprint);

        // Takeoff with upward speed pushes the landing spring's velocity down. Landing pushes it
        // by the previous frame's fall speed times 0.045, kept within [0.025, 0.24]; a fall of -4
        // gives 0.18. The spring then settles back to 0, and its output is clamped to ±0.065.
        if (!sample.onGround && lastSample.onGround && vy > 0.1d) {
            springLanding.velocity -= 0.16d;
        }
        if (sample.onGround && !lastSample.onGround) {
            springLanding.velocity -= Math.clamp(Math.abs(vyLast) * 0.045d, 0.025d, 0.24d);
        }
        double landing = Math.clamp(springLanding.step(0.0d, dt, 3.5d, 0.65d), -0.065d, 0.065d);

        // side projects the displacement onto the yaw-rotated X axis and scales it by 4.317 per
        // second; forward uses the perpendicular axis. Backing up faster than 0.1 per second cuts
        // idle X sway to 70%.
        double yaw = Math.toRadians(sample.yaw);
        double side = (Math.cos(yaw) * dx + Math.sin(yaw) * dz) / dt / 4.317d;
        side = Math.clamp(side, -1.0d, 1.0d);
        double forward = (-Math.sin(yaw) * dx + Math.cos(yaw) * dz) / dt;
        double retreat = forward < -0.1d ? 0.7d : 1.0d;
        boolean grenadeLike = type == WeaponType.GRENADE || type == WeaponType.INJECTION;
        // scale damps all idle, look and breathing sway, and the three amounts set the kick
        // rotation in degrees. VECTOR gets no kick rotation and no kick translation.
        double scale = switch (type) {
            case OTHER -> 0.23d;
            case GRENADE -> 0.75d;
            case INJECTION -> 0.5d;
            case VECTOR -> 0.45d;
            default -> 1.0d;
        };
        double rollAmount = switch (type) {
            case OTHER -> 24.0d;
            case GRENADE -> 8.0d;
            case INJECTION -> 12.0d;
            case PISTOL -> 18.0d;
            case VECTOR -> 0.0d;
            default -> 24.0d;
        };
        double yawAmount = switch (type) {
            case OTHER -> 24.0d;
            case GRENADE -> 8.0d;
            case INJECTION -> 6.0d;
            case PISTOL -> 14.0d;
            case VECTOR -> 0.0d;
            default -> 24.0d;
        };
        double pitchAmount = switch (type) {
            case OTHER -> 26.0d;
            case GRENADE -> 12.0d;
            case INJECTION -> 8.0d;
            case PISTOL -> 24.0d;
            case VECTOR -> 0.0d;
            default -> 26.0d;
        };
        double kickWeight = type == WeaponType.VECTOR ? 0.4d : grenadeLike ? 0.55d : 1.0d;
        double idleKick = type == WeaponType.VECTOR ? 0.0d : type == WeaponType.GRENADE ? 0.075d : type == WeaponType.INJECTION ? 0.065d : 0.12d;
        // idle is walking sway that fades with kick, aim and sprint; armed is gait motion that
        // appears only while kicking. Both use sin and cos of the gait phase at once and at twice
        // its rate.
        double idle = sway * grounded * (1.0d - kick) * (1.0d - 0.9d * aim) * (1.0d - 0.82d * sprint) * scale;
        double stepBlend = Math.sin(gaitPhase);
        double sideStep = Math.cos(2.0d * gaitPhase);
        double bobSway = Math.sin(2.0d * gaitPhase);
        double armed = kick * grounded * sway;

        double moveX = idle * (0.012d * stepBlend + 0.008d * side) * retreat
                + armed * 0.035d * stepBlend * kickWeight
                + kick * (type == WeaponType.VECTOR ? 0.0d : grenadeLike ? 0.015d : 0.035d);
        double moveY = idle * (-0.018d * (1.0d - aim) + 0.012d * sideStep)
                - kick * idleKick
                + armed * 0.028d * sideStep * kickWeight
                + landing * (1.0d - 0.65d * aim) * (grenadeLike ? scale : 1.0d)
                + (sample.sneaking ? -0.012d * (1.0d - aim) : 0.0d);
        double moveZ = idle * 0.01d * bobSway
                + kick * (type == WeaponType.VECTOR ? 0.0d : grenadeLike ? 0.012d : 0.025d)
                + armed * 0.013d * bobSway * kickWeight;

        double rotPitch = idle * (0.85d * sideStep) - kick * pitchAmount + armed * 3.0d * sideStep * kickWeight - landing * 40.0d;
        double rotYaw = idle * (1.3d * stepBlend - 1.8d * side) + kick * yawAmount + armed * 3.5d * stepBlend * kickWeight;
        double rotRoll = idle * (2.6d * (1.0d - aim) + 1.8d * stepBlend - 2.0d * side) - kick * rollAmount + armed * 2.2d * stepBlend * kickWeight;

        // IEEEremainder wraps the yaw change into [-180, 180], so turning from 359 to 1 counts as
        // +2 rather than -358. The weapon lags against the turn by at most 0.9 in yaw and 0.7 in
        // pitch.
        double yawRate = Math.IEEEremainder(sample.yaw - lastSample.yaw, 360.0d) / dt;
        double pitchRate = (sample.pitch - lastSample.pitch) / dt;
        double swayScale = (1.0d - 0.9d * aim) * (1.0d - 0.7d * sprint) * scale;
        rotYaw += Math.clamp(-yawRate * 0.003d, -0.9d, 0.9d) * swayScale;
        rotPitch += Math.clamp(-pitchRate * 0.0025d, -0.7d, 0.7d) * swayScale;

        // Slow breathing at 0.23 Hz (one cycle in about 4.3 s of absolute time) grows with aim.
        // Grenade-like items keep 45% of it even when not aiming.
        double highBreath = (aim + (grenadeLike ? 0.45d * (1.0d - aim) : 0.0d)) * (1.0d - 0.8d * sprint) * scale;
        double idleTime = sample.timeSeconds * 2.0d * Math.PI * 0.23d;
        moveX += highBreath * 0.0007d * Math.sin(idleTime);
        moveY += highBreath * 0.0006d * Math.cos(idleTime);
        moveZ += highBreath * 0.003d * Math.sin(idleTime);
        rotPitch += highBreath * 0.055d * Math.cos(idleTime);
        rotYaw += highBreath * 0.045d * Math.sin(idleTime);
        rotRoll += highBreath * 0.07d * Math.sin(idleTime + 0.7d);

        // The order must match the matrix build: indices 0-2 are translation, 3 is pitch, 4 is yaw
        // and 5 is roll, in degrees.
        double[] targets = {
                moveX,
                moveY,
                moveZ,
                rotPitch,
                rotYaw,
                rotRoll
        };
        for (int index = 0; index < outputSprings.length; index++) {
            outputSprings[index].step(targets[index], dt, 5.0d, 0.85d);
        }

        float toRad = (float) (Math.PI / 180.0d);
        // The translation is applied first. The rotation then turns around the point (0.2, -0.3,
        // -0.55): shift there, roll about Z, yaw about Y, pitch about X, and shift back.
        matrix.identity()
                .translate((float) outputSprings[0].value, (float) outputSprings[1].value, (float) outputSprings[2].value)
                .translate(0.2f, -0.3f, -0.55f)
                .rotateZYX(
                        (float) outputSprings[5].value * toRad,
                        (float) outputSprings[4].value * toRad,
                        (float) outputSprings[3].value * toRad)
                .translate(-0.2f, 0.3f, 0.55f);

        // The baseline advances only after a full update; the early returns above keep the older
        // sample, except on the teleport path.
        lastSample = sample;
        vyLast = vy;
        return new Matrix4f(matrix);
    }
}
