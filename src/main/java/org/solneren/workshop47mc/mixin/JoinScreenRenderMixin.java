/*
 * Gives WorkshopLoadingScreen the first chance to draw every class_437 through method_47413. When
 * renderOverlay returns true, the original body is skipped, so the overlay replaces the screen's
 * drawing rather than adding to it.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.solneren.workshop47mc.WorkshopLoadingScreen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_437.class)
@Environment(EnvType.CLIENT)
public abstract class JoinScreenRenderMixin {
    @Inject(method = "method_47413", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$joinScreen(class_332 graphics, int mouseX, int mouseY, float tickDelta, CallbackInfo callback) {
        // The screen itself is passed so renderOverlay can decide per screen; tickDelta is not
        // forwarded.
        if (WorkshopLoadingScreen.renderOverlay((class_437) (Object) this, graphics, mouseX, mouseY)) callback.cancel();
    }
}
