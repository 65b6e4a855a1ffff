/*
 * Three HEAD hooks on class_1041 replace the method_4495, method_4489 and method_4506 results, but
 * only while DialogFixConfig.enabled is set. DialogGameRendererMixin sets that flag only around
 * its second flush.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;

import org.solneren.workshop47mc.DialogFixConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// During the dialog pass the window reports a scale of 3 and three times the
// dialog's logical size.
@Environment(EnvType.CLIENT)
@Mixin(class_1041.class)
public abstract class DialogWindowMixin {
    @Inject(method = "method_4495", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$dialogscale(CallbackInfoReturnable<Integer> cir) {
        // Any code reading this value during the pass gets 3, regardless of the real window.
        if (DialogFixConfig.enabled) {
            cir.setReturnValue(3);
        }
    }

    @Inject(method = "method_4489", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$dialogwidth(CallbackInfoReturnable<Integer> cir) {
        if (DialogFixConfig.enabled) {
            // Uses the dialog screen's stored logical width, not the real window. For example, a
            // guiWidth of 320 reports 960.
            cir.setReturnValue(DialogFixConfig.guiWidth * 3);
        }
    }

    @Inject(method = "method_4506", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$dialogheight(CallbackInfoReturnable<Integer> cir) {
        if (DialogFixConfig.enabled) {
            // Same as the width hook, using the stored height. For example, a guiHeight of 240
            // reports 720.
            cir.setReturnValue(DialogFixConfig.guiHeight * 3);
        }
    }
}
