/*
 * Holds ResourcePackKeeper's keep-after-leave flag true for the duration of
 * class_310.method_55505: it is set at the head and cleared at each return.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.solneren.workshop47mc.ResourcePackKeeper;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
@Environment(EnvType.CLIENT)
public abstract class PackKeepDisconnectMixin {
    @Inject(method = "method_55505", at = @At("HEAD"))
    private void workshop47mc$start(CallbackInfo callback) {
        ResourcePackKeeper.setKeepAfterLeave(true);
    }

    /**
     * A RETURN injection only covers normal returns; if method_55505 throws, the flag stays true.
     */
    @Inject(method = "method_55505", at = @At("RETURN"))
    private void workshop47mc$end(CallbackInfo callback) {
        ResourcePackKeeper.setKeepAfterLeave(false);
    }
}
