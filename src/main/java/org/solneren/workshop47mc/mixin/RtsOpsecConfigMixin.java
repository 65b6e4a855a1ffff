/*
 * Makes OPSEC's shouldSpoofChannels return false whenever SendScope reports that the mod is
 * sending. The mod's own outgoing payloads then use their real channels.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.solneren.workshop47mc.SendScope;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the mod is sending, OPSEC's channel spoofing is reported as off; otherwise
 * OPSEC's own setting applies.
 *
 * {@code targets=} defers resolution: if OPSEC is absent this stays inert.
 * {@code require=0} keeps it non-fatal if the method is missing.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "aurick/opsec/mod/config/OpsecConfig", remap = false)
public abstract class RtsOpsecConfigMixin {
    @Inject(method = "shouldSpoofChannels", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void workshop47mc$functionalTransport(CallbackInfoReturnable<Boolean> cir) {
        // SendScope is checked on every call, so the override lasts only while isSending returns
        // true. Otherwise the hook does nothing and OPSEC's own method decides.
        if (SendScope.isSending()) cir.setReturnValue(false);
    }
}
