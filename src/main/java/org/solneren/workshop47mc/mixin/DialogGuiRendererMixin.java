/*
 * Wraps two calls inside method_71291. The method_1522 lookup returns DialogFixTarget's target
 * whenever DialogFixConfig.enabled is set. The method_57796 call always runs with enabled forced
 * off.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11228;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_757;

import org.solneren.workshop47mc.DialogFixTarget;
import org.solneren.workshop47mc.DialogFixConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// During the dialog pass the GUI renderer draws into the dialog target;
// the world blur still runs against the normal target.
@Environment(EnvType.CLIENT)
@Mixin(class_11228.class)
public abstract class DialogGuiRendererMixin {
    @WrapOperation(
        method = "method_71291",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_310;method_1522()Lnet/minecraft/class_276;")
    )
    private class_276 workshop47mc$dialogtarget(class_310 client, Operation<class_276> original) {
        // Outside the dialog pass, the original lookup runs unchanged.
        return DialogFixConfig.enabled ? DialogFixTarget.getTarget() : original.call(client);
    }

    @WrapOperation(
        method = "method_71291",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_757;method_57796()V")
    )
    private void workshop47mc$dialogblurWorld(class_757 renderer, Operation<Void> op) {
        // The previous value is saved instead of assuming true, so this wrapper is correct both
        // inside and outside the dialog pass. The finally block restores it even if the call
        // throws.
        boolean wasEnabled = DialogFixConfig.enabled;
        DialogFixConfig.enabled = false;
        try {
            op.call(renderer);
        } finally {
            DialogFixConfig.enabled = wasEnabled;
        }
    }
}
