/*
 * Makes OPSEC's static whitelist check return true for every channel ChannelFilter knows. Every
 * other channel is left to OPSEC's own registry.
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
 * The mod's known channels count as whitelisted in OPSEC's ModRegistry.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "aurick/opsec/mod/tracking/ModRegistry", remap = false)
public abstract class RtsOpsecWhitelistMixin {
    @Inject(method = "isWhitelistedChannel", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void workshop47mc$functionalWhitelist(class_2960 channel, CallbackInfoReturnable<Boolean> cir) {
        // A null channel skips the lookup and reaches OPSEC's method unchanged. Only a known
        // channel name forces the result to true.
        if (channel != null && ChannelFilter.isKnownChannel(channel.toString())) cir.setReturnValue(true);
    }
}
