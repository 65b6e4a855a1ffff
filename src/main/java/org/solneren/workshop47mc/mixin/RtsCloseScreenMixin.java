/*
 * Cancels the handler for the server's close-screen packet while RTS is active and the open screen
 * is an RtsScreen, so the server cannot dismiss it. Any other screen still closes as usual.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.solneren.workshop47mc.RtsScreen;
import org.solneren.workshop47mc.Workshop47Client;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A server close-screen packet must not close the RTS screen. */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public abstract class RtsCloseScreenMixin {
    @Inject(method = "method_11102", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$keepRts(CallbackInfo ci) {
        // Both conditions must hold. With RTS inactive, or with a different screen open, the
        // packet is handled normally.
        if (Workshop47Client.RTS.active() && class_310.method_1551().field_1755 instanceof RtsScreen) ci.cancel();
    }
}
