/*
 * Raises the night vision value returned by Iris's CommonUniforms to a floor of 0.13 times
 * DarknessFactor.getDarknessFactor().
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.solneren.workshop47mc.DarknessFactor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "net/irisshaders/iris/uniforms/CommonUniforms", remap = false)
@Environment(EnvType.CLIENT)
abstract class WorkshopNightIrisMixin {
    @ModifyReturnValue(method = "getNightVision", at = @At("RETURN"), require = 0, remap = false)
    private static float workshop47mc$softenShaderNight(float darkness) {
        // Only ever raises the value: with a factor of 1.0, a returned 0.05 becomes 0.13, while
        // 0.5 stays 0.5.
        return Math.max(darkness, 0.13f * DarknessFactor.getDarknessFactor());
    }
}
