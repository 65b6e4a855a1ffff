/*
 * Hooks three methods of class_310 at their head so EtherEffects can take over input. While
 * tryTakeEther() succeeds, method_1536 reports false and method_1583 is skipped. method_1590 is
 * skipped for a breaking call while EtherEffects is targeting.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.solneren.workshop47mc.EtherEffects;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
@Environment(EnvType.CLIENT)
public abstract class EtherFxInputMixin {
    @Inject(method = "method_1536", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$etherAttack(CallbackInfoReturnable<Boolean> callback) {
        // Setting the return value cancels the original body, so the caller sees false whenever
        // tryTakeEther() returns true.
        if (EtherEffects.tryTakeEther()) callback.setReturnValue(false);
    }

    @Inject(method = "method_1583", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$etherUse(CallbackInfo callback) {
        if (EtherEffects.tryTakeEther()) callback.cancel();
    }

    @Inject(method = "method_1590", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$etherBreaking(boolean breaking, CallbackInfo callback) {
        // Only calls with breaking true are suppressed, so a false call still runs even while
        // targeting.
        if (breaking && EtherEffects.isTargeting()) callback.cancel();
    }
}
