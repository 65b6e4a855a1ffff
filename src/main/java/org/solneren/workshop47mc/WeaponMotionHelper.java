/*
 * Each frame, builds a sample from the value read through class_310, feeds it to one shared
 * WeaponMotion and returns that motion matrix multiplied by the EyeOffset matrix. setWeapon resets
 * the shared motion for the new weapon type.
 */
package org.solneren.workshop47mc;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.joml.Matrix4f;

public final class WeaponMotionHelper {
    /**
     * Static, so all callers share one motion state; setWeapon must run whenever the weapon
     * changes so the type and springs match it.
     */
    private static final WeaponMotion motion = new WeaponMotion();
    private static WeaponMotion.MotionSample lastSample;

    private WeaponMotionHelper() {
    }

    public static void setWeapon(String id, boolean shoot) {
        motion.reset(WeaponMotion.typeOf(id, shoot));
        lastSample = null;
    }

    public static WeaponMotion.MotionSample getLastSample() {
        return lastSample;
    }

    public static double getPhase() {
        return motion.getPhase();
    }

    public static Matrix4f computeMatrix(float partialTick, float adsWeight, float sprintWeight) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) {
            // With no player, no sample is taken and the motion state is unchanged.
            return EyeOffset.createEyeOffsetMatrix();
        }
        class_243 pos = player.method_30950(partialTick);
        // Time comes from System.nanoTime, which is monotonic, so dt in WeaponMotion is never
        // negative between frames.
        WeaponMotion.MotionSample sample = new WeaponMotion.MotionSample(
                System.nanoTime() / 1.0e9d,
                pos.field_1352,
                pos.field_1351,
                pos.field_1350,
                player.method_5705(partialTick),
                player.method_5695(partialTick),
                player.method_24828(),
                player.method_5624(),
                player.method_5715(),
                player.method_5765() || player.method_31549().field_7479,
                adsWeight,
                sprintWeight);
        // Recorded even when update ignores this sample or resets on it.
        lastSample = sample;
        // In JOML, motion.mul(eye) applies the eye-offset transform to a point first, then the
        // weapon motion.
        return motion.update(sample).mul(EyeOffset.createEyeOffsetMatrix());
    }
}
