/*
 * Redraws and tints nether portal animators that PortalTintRenderer tracks. At HEAD of
 * method_76310, tinted animators skip its own check and report true. method_76309 sets field_64241
 * before drawing and swaps the pipeline passed to setPipeline. The uniform is applied right before
 * the draw call. Animators become tinted only after PortalSpriteContentsMixin registers them.
 */
package org.solneren.workshop47mc.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_7764;

import org.solneren.workshop47mc.PortalTintRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tints the nether portal's animated texture: a tinted animator is redrawn every frame
 * with the tint pipeline and its uniform.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_7764.class_12298.class)
public abstract class PortalAnimatorMixin {

    @Shadow
    private boolean field_64241;

    /**
     * The cancelled return skips the method's own check for tinted animators. Untinted ones run it
     * normally.
     */
    @Inject(method = "method_76310", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$portalDirty(CallbackInfoReturnable<Boolean> cir) {
        if (PortalTintRenderer.isTinted(this)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "method_76309", at = @At("HEAD"))
    private void workshop47mc$portalFrame(RenderPass renderPass, GpuBufferSlice dynamicTransforms, CallbackInfo ci) {
        if (PortalTintRenderer.isTinted(this)) {
            // Set at HEAD so the rest of method_76309 already sees the flag true for tinted
            // animators.
            this.field_64241 = true;
        }
    }

    @ModifyArg(
            method = "method_76309",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderPass;setPipeline(Lcom/mojang/blaze3d/pipeline/RenderPipeline;)V"
            )
    )
    private RenderPipeline workshop47mc$portalPipeline(RenderPipeline vanilla) {
        // PortalTintRenderer chooses between the vanilla pipeline and its own, based on this
        // animator.
        return PortalTintRenderer.selectPipeline(vanilla, this);
    }

    @Inject(
            method = "method_76309",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderPass;draw(II)V"
            )
    )
    private void workshop47mc$portalUniform(RenderPass renderPass, GpuBufferSlice dynamicTransforms, CallbackInfo ci) {
        // Runs for every animator, tinted or not, after the pipeline is set and before draw(II)
        // uses it.
        PortalTintRenderer.applyUniform(renderPass);
    }
}
