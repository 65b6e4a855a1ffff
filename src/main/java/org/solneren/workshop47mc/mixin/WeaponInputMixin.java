/*
 * Blocks three client input paths while WeaponSession reports control as active. The head of
 * method_1536 returns false before its body runs, and method_1590 is cancelled outright. Inside
 * method_1508, every method_1436 check reports false for the one binding held in field_1831 of the
 * client's field_1690. No state is kept here: each hook reads WeaponSession.isControlActive() on
 * every call, so all three behave unchanged once control ends.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;
import net.minecraft.class_310;

import org.solneren.workshop47mc.WeaponSession;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
@Environment(EnvType.CLIENT)
public abstract class WeaponInputMixin {
    @Inject(method = "method_1536", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$attack(CallbackInfoReturnable<Boolean> info) {
        if (WeaponSession.isControlActive()) {
            // Setting a return value cancels the method, so its body is skipped and the caller
            // sees false.
            info.setReturnValue(false);
        }
    }

    @Inject(method = "method_1590", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$breaking(boolean breaking, CallbackInfo info) {
        if (WeaponSession.isControlActive()) {
            info.cancel();
        }
    }

    @WrapOperation(
            method = "method_1508",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_304;method_1436()Z"))
    private boolean workshop47mc$swap(class_304 keyBinding, Operation<Boolean> operation) {
        // The original method_1436 call is always made first and only then masked. Only the
        // field_1831 binding is masked, matched by identity, and every other binding passes its
        // result through.
        return operation.call(keyBinding)
                && (!WeaponSession.isControlActive() || keyBinding != class_310.method_1551(
                ).field_1690.field_1831);
    }
}
