/*
 * Makes the client's chunk render region report air and an empty fluid for every position outside
 * the active zone. Both its block-state lookup and its fluid-state lookup are cut short at their
 * heads. Hooking both means a blanked position yields neither a block nor a fluid. Server state is
 * not touched by either hook.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.minecraft.class_853;

import org.solneren.workshop47mc.ActiveZone;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Outside the arena the client-side render region reads as air with no fluid.
 * Server state is untouched.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_853.class)
public abstract class RtsArenaRegionMixin {
    /**
     * Returning the default state of the air block ends the original lookup, so the region's own
     * data is never read for an outside position.
     */
    @Inject(method = "method_8320", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$arenaBlock(class_2338 pos, CallbackInfoReturnable<class_2680> ci) {
        if (ActiveZone.isOutside(pos.method_10263(), pos.method_10264(), pos.method_10260())) {
            ci.setReturnValue(class_2246.field_10124.method_9564());
        }
    }

    /**
     * Uses the same zone test as the block hook. Here the empty fluid's default state is returned,
     * so no fluid is reported for positions outside the zone.
     */
    @Inject(method = "method_8316", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$arenaFluid(class_2338 pos, CallbackInfoReturnable<class_3610> ci) {
        if (ActiveZone.isOutside(pos.method_10263(), pos.method_10264(), pos.method_10260())) {
            ci.setReturnValue(class_3612.field_15906.method_15785());
        }
    }

}
