/*
 * Hides vanilla HUD parts in RTS mode by cancelling a fixed list of HUD draw methods at their
 * heads. The chat overlay is also cancelled unless the chat screen is the one currently open.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_408;

import org.solneren.workshop47mc.Workshop47Client;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** While RTS is active, vanilla HUD parts are not drawn.
 *  The chat overlay stays visible only while the chat screen is open. */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class RtsHudMixin {
    /**
     * The handler takes only the callback, which Mixin accepts for any void target, so one method
     * can hook every listed target. The descriptor on method_55803 selects a single overload.
     */
    @Inject(method = {
            "method_55805", "method_1736", "method_1765",
            "method_55803(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V",
            "method_55804", "method_55800"
    }, at = @At("HEAD"), cancellable = true)
    private void workshop47mc$hideVanilla(CallbackInfo ci) {
        if (Workshop47Client.RTS.active()) ci.cancel();
    }

    @Inject(method = "method_55802", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$hideChat(CallbackInfo ci) {
        // The open screen is checked every time chat draws. Opening chat therefore shows the
        // overlay on the next frame, and closing it hides the overlay again.
        if (Workshop47Client.RTS.active() && !(class_310.method_1551().field_1755 instanceof class_408)) ci.cancel();
    }
}
