/*
 * Forces the render distance check to pass for certain client-side display entities while RTS
 * rendering or the camera rig is active. The hook runs at the head of the check and returns true
 * before the vanilla distance comparison happens.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_8113;

import org.solneren.workshop47mc.CameraRig;
import org.solneren.workshop47mc.Workshop47Client;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-side display entities (ids below zero or above one billion) of the two display
 * kinds checked below always pass the render distance check while RTS rendering or the
 * camera rig is active.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_8113.class)
public abstract class RtsDisplayDistanceMixin {
    @Inject(method = "method_5640(D)Z", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$previewDistance(double maxDistance, CallbackInfoReturnable<Boolean> cir) {
        class_8113 display = (class_8113) (Object) this;
        // Three conditions must all hold: a mode is on, the entity id is negative or above
        // 1,000,000,000, and the display is one of the two listed subclasses. An id of 5, or of
        // exactly 1,000,000,000, falls through to the normal distance check.
        if ((Workshop47Client.RTS.rendering() || CameraRig.isActive())
                && (display.method_5628() < 0 || display.method_5628() > 1_000_000_000)
                && (display instanceof class_8113.class_8122 || display instanceof class_8113.class_8115)) cir.setReturnValue(true);
    }
}
