/*
 * Ties ScreenGlitch to the class_757 lifecycle. Each run of method_3192 draws it at one fixed
 * point inside that method. Closing the class_757 releases the ScreenGlitch resources and the
 * PortalTintRenderer buffer.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.solneren.workshop47mc.ScreenGlitch;
import org.solneren.workshop47mc.PortalTintRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class ScreenGlitchGameRendererMixin {
    /**
     * The INVOKE point places the draw immediately before method_3192 calls
     * class_11228.method_70879, not at the method's start or end.
     */
    @Inject(method = "method_3192", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11228;method_70879()V"))
    private void workshop47mc$screenGlitch(class_9779 deltaTracker, boolean tick, CallbackInfo ci) {
        ScreenGlitch.render(class_310.method_1551());
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void workshop47mc$screenGlitchClose(CallbackInfo ci) {
        // Both releases run at the HEAD of close, before the original cleanup.
        ScreenGlitch.dispose();
        PortalTintRenderer.releaseBuffer();
    }
}
