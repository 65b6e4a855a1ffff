/*
 * Skips drawing any block entity whose position lies outside the active zone. It hooks the head of
 * the block entity render dispatch and cancels it, so nothing further in that method runs for that
 * entity.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_11954;
import net.minecraft.class_12075;
import net.minecraft.class_4587;
import net.minecraft.class_824;

import org.solneren.workshop47mc.ActiveZone;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Block entities outside the arena do not render. */
@Environment(EnvType.CLIENT)
@Mixin(class_824.class)
public abstract class RtsArenaBlockEntityMixin {
    @Inject(method = "method_3555", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$arenaBlockEntity(class_11954 renderState, class_4587 matrices, class_11659 queue, class_12075 state, CallbackInfo ci) {
        // The position comes from the block position stored in the render state, not from a world
        // lookup. ActiveZone.isOutside then judges it by whole-block x, y and z coordinates.
        if (ActiveZone.isOutside(renderState.field_62673.method_10263(), renderState.field_62673.method_10264(), renderState.field_62673.method_10260())) {
            ci.cancel();
        }
    }
}
