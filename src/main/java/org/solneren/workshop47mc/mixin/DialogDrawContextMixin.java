/*
 * While DialogFixConfig.isActive(), the width and height methods of class_332 return the
 * dialog-scaled sizes computed from the client window. Otherwise they run unchanged.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.solneren.workshop47mc.DialogFixConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Reports the dialog's scaled window size while a dialog screen renders.
@Environment(EnvType.CLIENT)
@Mixin(class_332.class)
public abstract class DialogDrawContextMixin {
    /**
     * The scaled value replaces the original at HEAD, so the original width computation never runs
     * during dialog rendering.
     */
    @Inject(method = "method_51421", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$dialogwidth(CallbackInfoReturnable<Integer> cir) {
        if (DialogFixConfig.isActive()) {
            cir.setReturnValue(DialogFixConfig.getScaledWidth(class_310.method_1551().method_22683()));
        }
    }

    /**
     * Mirrors the width hook, using the same window obtained from method_22683.
     */
    @Inject(method = "method_51443", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$dialogheight(CallbackInfoReturnable<Integer> cir) {
        if (DialogFixConfig.isActive()) {
            cir.setReturnValue(DialogFixConfig.getScaledHeight(class_310.method_1551().method_22683()));
        }
    }
}
