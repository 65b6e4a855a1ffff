/*
 * Hooks the return of method_45818 and hands each animator it creates to PortalTintRenderer when
 * the owning sprite matches netherPortalSprite. That registration is what PortalAnimatorMixin
 * checks through isTinted.
 */
package org.solneren.workshop47mc.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_7764;

import org.solneren.workshop47mc.PortalTintRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Registers animators created for the nether portal sprite so they can be tinted.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_7764.class)
public abstract class PortalSpriteContentsMixin {

    @Inject(method = "method_45818", at = @At("RETURN"))
    private void workshop47mc$trackPortal(GpuBufferSlice dynamicTransforms, int maxSlot,
                                          CallbackInfoReturnable<class_7764.class_12298> cir) {
        // method_45818 can return null, and nothing is registered then.
        class_7764.class_12298 animator = cir.getReturnValue();
        // equals is called on netherPortalSprite, so a null from method_45816 does not throw.
        // Every animator created for that sprite is registered, once per call.
        if (animator != null && PortalTintRenderer.netherPortalSprite.equals(
                ((class_7764) (Object) this).method_45816())) {
            PortalTintRenderer.registerPortal(animator);
        }
    }
}
