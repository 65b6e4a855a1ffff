/*
 * Forwards the target address to WorkshopLoadingScreen at the head of the static
 * class_412.method_36877. The forwarding happens before that method's own body runs, so the
 * loading screen has the address before anything else in the call happens.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_437;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_9112;

import org.solneren.workshop47mc.WorkshopLoadingScreen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_412.class)
@Environment(EnvType.CLIENT)
public abstract class JoinConnectMixin {
    @Inject(method = "method_36877(Lnet/minecraft/class_437;Lnet/minecraft/class_310;Lnet/minecraft/class_639;Lnet/minecraft/class_642;ZLnet/minecraft/class_9112;)V", at = @At("HEAD"))
    private static void workshop47mc$connect(class_437 parent, class_310 client, class_639 address, class_642 info, boolean quick, class_9112 transferState, CallbackInfo callback) {
        // Only address.method_2952() is forwarded; the parent screen, client, server info, quick
        // flag and transfer state are ignored, and this hook never cancels the call.
        WorkshopLoadingScreen.applyServerAddress(address.method_2952());
    }
}
