/*
 * Cancels three rendering steps of class_757 at HEAD: method_3186, method_3198 and method_3172.
 * CameraRig.isActive() is checked on every call, so the steps resume on the first frame after the
 * rig deactivates.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.solneren.workshop47mc.CameraRig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips view bobbing, the hurt tilt and the hand while {@link CameraRig} is active.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class ChoiceCameraRendererMixin {
    /**
     * Cancelling at HEAD means none of this method's changes to matrixStack are applied for the
     * frame.
     */
    @Inject(method = "method_3186", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$choiceBob(class_4587 matrixStack, float partialTick, CallbackInfo info) {
        if (CameraRig.isActive()) {
            info.cancel();
        }
    }

    /**
     * Same pattern as above. The whole method is skipped, so no transform is pushed onto
     * matrixStack.
     */
    @Inject(method = "method_3198", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$choiceHurt(class_4587 matrixStack, float partialTick, CallbackInfo info) {
        if (CameraRig.isActive()) {
            info.cancel();
        }
    }

    /**
     * Skips the entire method, including any use of the projection argument, for as long as the
     * rig stays active.
     */
    @Inject(method = "method_3172", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$choiceHand(float partialTick, boolean handPresent, Matrix4f projection,
                                         CallbackInfo info) {
        if (CameraRig.isActive()) {
            info.cancel();
        }
    }
}
