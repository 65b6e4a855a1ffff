/*
 * Scales the two double arguments that method_1606 passes to method_5872 by a per-weapon factor,
 * but only while WeaponSession reports use as held. The factor comes from WeaponSensitivity, keyed
 * by the session's weapon name.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_312;

import org.solneren.workshop47mc.WeaponSensitivity;
import org.solneren.workshop47mc.WeaponSession;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(class_312.class)
@Environment(EnvType.CLIENT)
public abstract class WeaponMouseMixin {
    @ModifyArgs(
            method = "method_1606",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_746;method_5872(DD)V"))
    private void workshop47mc$aimSensitivity(Args args) {
        if (!WeaponSession.isUseHeld()) {
            return;
        }

        double sensitivity = WeaponSensitivity.getSensitivity(WeaponSession.getWeaponName());
        // Both arguments get the same factor. For example, a sensitivity of 0.5 turns (10.0, 4.0)
        // into (5.0, 2.0), and 1.0 leaves them unchanged.
        args.set(0, (Double) args.get(0) * sensitivity);
        args.set(1, (Double) args.get(1) * sensitivity);
    }
}
