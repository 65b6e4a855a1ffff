/*
 * Runs at the return of the static method_68880 and method_68884 methods. While a dialog screen is
 * open, it divides their computed coordinate by DialogFixConfig.computeScale(window). For example,
 * 300 with a scale of 3 becomes 100. This applies for as long as the dialog is open, not only
 * during its render pass.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_312;

import org.solneren.workshop47mc.DialogFixConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Divides the scaled mouse coordinates by the dialog scale while a dialog screen is open.
@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public abstract class DialogMouseMixin {
    @Inject(method = {"method_68880", "method_68884"}, at = @At("RETURN"), cancellable = true)
    private static void workshop47mc$dialogcoordinates(class_1041 window, double mouse, CallbackInfoReturnable<Double> callback) {
        if (DialogFixConfig.isDialogScreenOpen()) {
            callback.setReturnValue(callback.getReturnValueD() / DialogFixConfig.computeScale(window));
        }
    }
}
