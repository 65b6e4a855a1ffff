/*
 * While RTS is active, cuts short the frustum's radius-based adjustment and returns the same
 * frustum instance. Callers then cull with the frustum exactly as it already is.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4604;

import org.solneren.workshop47mc.Workshop47Client;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While RTS is active the frustum is returned unchanged instead of being adjusted
 * for the perspective camera.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4604.class)
public abstract class RtsFrustumMixin {
    @Inject(method = "method_38557", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$orthographicFrustum(int radius, CallbackInfoReturnable<class_4604> cir) {
        // When RTS is active, the radius argument has no effect. When it is inactive, the vanilla
        // method runs and its result is used.
        if (Workshop47Client.RTS.active()) cir.setReturnValue((class_4604) (Object) this);
    }
}
