/*
 * While RTS is rendering, replaces the game renderer's perspective projection with an orthographic
 * one and tags the uploaded projection with a matching type. The field of view is fixed at 60, and
 * view bobbing, the hurt tilt and the first-person hand are all cancelled. As a result, nothing
 * tied to the player's own view moves the picture.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10366;
import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.solneren.workshop47mc.Workshop47Client;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Orthographic projection and no first-person effects while RTS rendering is active.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class RtsGameRendererMixin {
    @Inject(method = "method_22973", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$orthographic(float aspectRatio, CallbackInfoReturnable<Matrix4f> cir) {
        if (!Workshop47Client.RTS.rendering()) return;
        class_1041 window = class_310.method_1551().method_22683();
        // zoom is the visible height in world units. For example, zoom 64 gives halfHeight 32, so
        // the view spans 64 units from top to bottom.
        float halfHeight = (float) Workshop47Client.RTS.zoom / 2.0f;
        // Width follows the window's dimensions rather than the aspectRatio argument. At 1920 by
        // 1080 with halfHeight 32, halfWidth is 32 * 1920 / 1080, about 56.9.
        float halfWidth = halfHeight * window.method_4489() / window.method_4506();
        // Deep near/far planes so tall geometry is not clipped.
        cir.setReturnValue(new Matrix4f().setOrtho(-halfWidth, halfWidth,
                -halfHeight, halfHeight, -3000.0f, 3000.0f));
    }

    /**
     * Only the second argument of setProjectionMatrix is replaced, so the matrix is whatever the
     * projection hook produced. Outside RTS, the original type passes through unchanged.
     */
    @ModifyArg(method = "method_3188", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;setProjectionMatrix(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lnet/minecraft/class_10366;)V"), index = 1)
    private class_10366 workshop47mc$projectionType(class_10366 type) { return Workshop47Client.RTS.rendering() ? class_10366.field_54954 : type; }

    /**
     * The visible area in RTS comes from zoom in the projection hook, not from this value. This
     * hook only fixes what callers of the FOV query receive.
     */
    @Inject(method = "method_3196", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$fov(class_4184 camera, float delta, boolean changing, CallbackInfoReturnable<Float> cir) {
        if (Workshop47Client.RTS.rendering()) cir.setReturnValue(60.0f);
    }

    /**
     * Bobbing and the hurt tilt would both transform the view matrices, so both are cancelled
     * outright while RTS is rendering.
     */
    @Inject(method = "method_3186", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$bob(class_4587 matrices, float delta, CallbackInfo ci) {
        if (Workshop47Client.RTS.rendering()) ci.cancel();
    }

    @Inject(method = "method_3198", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$hurt(class_4587 matrices, float delta, CallbackInfo ci) {
        if (Workshop47Client.RTS.rendering()) ci.cancel();
    }

    /**
     * The first-person hand pass is skipped entirely while RTS is rendering.
     */
    @Inject(method = "method_3172", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$hand(float delta, boolean renderBlockOutline, Matrix4f positionMatrix, CallbackInfo ci) {
        if (Workshop47Client.RTS.rendering()) ci.cancel();
    }

}
