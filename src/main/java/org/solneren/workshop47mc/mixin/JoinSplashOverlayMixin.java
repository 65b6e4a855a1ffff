/*
 * Restyles the class_425 overlay when field_18219 is set and WorkshopLoadingScreen is active.
 * Inside method_25394, the texture draw and the method_18103 call are skipped, and every
 * IntSupplier color is replaced. After the method, WorkshopLoadingScreen draws its own progress
 * from field_17767.method_18229(). Priority 2000 fixes where these injections are applied relative
 * to other mixins on class_425.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4011;
import net.minecraft.class_425;

import org.solneren.workshop47mc.WorkshopLoadingScreen;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_425.class, priority = 2000)
@Environment(EnvType.CLIENT)
public abstract class JoinSplashOverlayMixin {
    @Shadow
    @Final
    private class_310 field_18217;

    @Shadow
    @Final
    private class_4011 field_17767;

    @Shadow
    @Final
    private boolean field_18219;

    /**
     * field_17771 and field_18220 are start times in the units of class_156.method_658(). A value
     * of -1 or below is treated as unset by the overlay timing below.
     */
    @Shadow
    private long field_17771;

    @Shadow
    private long field_18220;

    @WrapOperation(method = "method_25394", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_25293(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIFFIIIIIII)V"))
    private void workshop47mc$logo(class_332 graphics, RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int renderWidth, int renderHeight, int textureWidth, int textureHeight, int width, int height, int color, Operation<Void> original) {
        // The draw is skipped only when field_18219 and isActive() are both true; otherwise the
        // original call runs with unchanged arguments. The bar wrapper below uses the same rule.
        if (field_18219 && WorkshopLoadingScreen.isActive()) return;
        original.call(graphics, pipeline, texture, x, y, u, v, renderWidth, renderHeight, textureWidth, textureHeight, width, height, color);
    }

    @WrapOperation(method = "method_25394", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_425;method_18103(Lnet/minecraft/class_332;IIIIF)V"))
    private void workshop47mc$bar(class_425 instance, class_332 graphics, int y0, int y1, int x0, int x1, float alpha, Operation<Void> original) {
        if (field_18219 && WorkshopLoadingScreen.isActive()) return;
        original.call(instance, graphics, y0, y1, x0, x1, alpha);
    }

    @ModifyExpressionValue(method = "method_25394", at = @At(value = "INVOKE", target = "Ljava/util/function/IntSupplier;getAsInt()I"))
    private int workshop47mc$background(int original) {
        // Every getAsInt() result inside method_25394 is replaced, not just one supplier, so all
        // of them yield this constant while the condition holds.
        return field_18219 && WorkshopLoadingScreen.isActive() ? 0xFF080714 : original;
    }

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void workshop47mc$overlay(class_332 graphics, int mouseX, int mouseY, float tickDelta, CallbackInfo callback) {
        // Without field_18219 nothing extra is drawn, matching the guard used by the wrappers
        // above.
        if (!field_18219) return;
        long now = class_156.method_658();
        // reload counts thousandths of elapsed time since field_17771 and fade counts
        // five-hundredths since field_18220; each is -1 when its start is unset. For example, 1500
        // after field_17771 gives reload = 1.5.
        float reload = field_17771 > -1L ? (float) (now - field_17771) / 1000.0F : -1.0F;
        float fade = field_18220 > -1L ? (float) (now - field_18220) / 500.0F : -1.0F;
        float alpha = 1.0F;
        // While field_1755 is tracked, alpha stays 1. Otherwise, once reload passes 1 the overlay
        // fades out over the next unit: reload 1.5 gives alpha 0.5 and 2.0 gives 0. Before that, a
        // fade in progress (0 ≤ fade < 1) fades in, so fade 0.25 gives 0.25.
        if (!WorkshopLoadingScreen.isTracked(field_18217.field_1755)) {
            if (reload >= 1.0F) alpha = 1.0F - Math.clamp(reload - 1.0F, 0.0F, 1.0F);
            else if (fade >= 0.0F && fade < 1.0F) alpha = Math.clamp(fade, 0.0F, 1.0F);
        }
        // Progress is drawn until reload reaches 2, including while reload is -1. After that,
        // resetProgressStart() is called on every frame instead. The boolean tells renderProgress
        // whether field_17771 has been set.
        if (reload < 2.0F) WorkshopLoadingScreen.renderProgress(graphics, field_17767.method_18229(), field_17771 > -1L, alpha);
        else WorkshopLoadingScreen.resetProgressStart();
    }
}
