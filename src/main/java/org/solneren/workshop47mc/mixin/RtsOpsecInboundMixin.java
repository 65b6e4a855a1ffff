/*
 * Stops OPSEC's client spoofer from dropping inbound payloads on channels that ChannelFilter
 * recognizes. It does this by returning false from OPSEC's static drop check before OPSEC's own
 * logic runs.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

import org.solneren.workshop47mc.ChannelFilter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * OPSEC's ClientSpoofer does not drop inbound payloads on the mod's known channels.
 * {@code require=0} keeps this optional.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "aurick/opsec/mod/protection/ClientSpoofer", remap = false)
public abstract class RtsOpsecInboundMixin {
    @Inject(method = "shouldDropInboundChannel", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void workshop47mc$functionalInbound(class_2960 channel, CallbackInfoReturnable<Boolean> cir) {
        // The channel identifier is matched in its string form. Only a known channel changes the
        // result; every other channel falls through to OPSEC's own decision.
        if (ChannelFilter.isKnownChannel(channel.toString())) cir.setReturnValue(false);
    }
}
