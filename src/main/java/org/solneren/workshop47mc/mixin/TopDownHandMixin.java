/*
 * While CameraOverride.isActive() holds, cancels three class_757 methods at their start:
 * method_3172, plus method_3186 and method_3198, which share one handler. The check is read on
 * every call, so the methods resume as soon as the override ends.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.solneren.workshop47mc.CameraOverride;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class TopDownHandMixin {
    @Inject(method = "method_3172", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$hideHand(float delta, boolean sneaking, Matrix4f perspective, CallbackInfo ci) {
        if (CameraOverride.isActive()) ci.cancel();
    }

    /**
     * One handler serves both targets, so both must take the (class_4587, float) parameter list.
     */
    @Inject(method = {"method_3186", "method_3198"}, at = @At("HEAD"), cancellable = true)
    private void workshop47mc$steadyView(class_4587 matrices, float delta, CallbackInfo ci) {
        if (CameraOverride.isActive()) ci.cancel();
    }
}
