/*
 * Keeps the second float that method_3313 writes through putFloat at no less than 0.33 times
 * DarknessFactor.getDarknessFactor().
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_765;

import org.solneren.workshop47mc.DarknessFactor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(class_765.class)
@Environment(EnvType.CLIENT)
abstract class WorkshopNightLightmapMixin {
    /**
     * ordinal = 1 picks the second putFloat call in the method, so any change to the order of
     * writes there moves this hook onto a different value.
     */
    @ModifyArg(
            method = "method_3313",
            at = @At(
                    value = "INVOKE",
                    ordinal = 1,
                    target = "Lcom/mojang/blaze3d/buffers/Std140Builder;putFloat(F)Lcom/mojang/blaze3d/buffers/Std140Builder;"))
    private float workshop47mc$softenMoonlight(float moonlight) {
        // With a factor of 0.5 the floor is 0.165, so a written 0.1 becomes 0.165 while 0.4 passes
        // through; a factor of zero leaves every value as written.
        return Math.max(moonlight, 0.33f * DarknessFactor.getDarknessFactor());
    }
}
