/*
 * Once a connection's channel becomes active, adds the mod's transport handler to its Netty
 * pipeline. This happens only when OPSEC is loaded and the connection's side equals
 * class_2598.field_11942.
 */
package org.solneren.workshop47mc.mixin;

import io.netty.channel.ChannelHandlerContext;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2535;
import net.minecraft.class_2598;

import org.solneren.workshop47mc.ChannelRegistry;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When OPSEC is loaded, installs the functional transport handler on client-side connections
 * whose pipeline does not have it yet.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_2535.class)
public abstract class RtsOpsecConnectionMixin {
    @Inject(method = "channelActive", at = @At("TAIL"))
    private void workshop47mc$functionalTransport(ChannelHandlerContext ctx, CallbackInfo ci) {
        // Returns early without OPSEC, or when the connection reports any side other than
        // class_2598.field_11942.
        if (!ChannelRegistry.isOpsecLoaded() || ((class_2535) (Object) this).method_36121() != class_2598.field_11942) return;
        // If a handler is already registered under this name, installation is skipped, so a
        // repeated channelActive does not add a second copy.
        if (ctx.pipeline().get("workshop47_functional_transport") == null) ChannelRegistry.installTransport(ctx.pipeline());
    }
}
