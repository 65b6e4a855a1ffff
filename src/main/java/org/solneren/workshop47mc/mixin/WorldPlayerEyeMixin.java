/*
 * Passes every entity's method_5836 result through PlayerTiers.adjustPosition. It also refuses to
 * switch swimming on for tiered players unless method_5681 is true. Both hooks apply to all
 * class_1297 instances and leave the choice of which ones to change to PlayerTiers.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;

import org.solneren.workshop47mc.PlayerTiers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1297.class)
@Environment(EnvType.CLIENT)
public abstract class WorldPlayerEyeMixin {
    @ModifyReturnValue(method = "method_5836(F)Lnet/minecraft/class_243;", at = @At("RETURN"))
    private class_243 workshop47mc$modelEye(class_243 eyePosition) {
        // The cast through Object is needed because the mixin class is not a class_1297 at compile
        // time.
        return PlayerTiers.adjustPosition((class_1297) (Object) this, eyePosition);
    }

    @Inject(method = "method_5796(Z)V", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$noSwimming(boolean swimming, CallbackInfo info) {
        class_1297 entity = (class_1297) (Object) this;
        // Only turning swimming on is blocked. A false argument always passes, so a tiered player
        // can still stop swimming.
        if (swimming && !entity.method_5681() && PlayerTiers.isTieredPlayer(entity)) {
            info.cancel();
        }
    }
}
