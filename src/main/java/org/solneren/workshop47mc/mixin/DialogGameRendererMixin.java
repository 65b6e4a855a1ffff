/*
 * Intercepts the method_47413 screen render inside method_3192. Dialog screens go through a
 * separate pass: the GUI drawn so far is flushed, the screen's logical size is recorded, the
 * offscreen target is cleared, and the screen renders. A second flush then runs with
 * DialogFixConfig.enabled set, during which DialogWindowMixin and DialogGuiRendererMixin change
 * the window values and the render target. Last, the offscreen result is copied onto the main
 * framebuffer. Closing this renderer destroys the target.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11228;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_757;
import net.minecraft.class_758;

import org.solneren.workshop47mc.DialogFixTarget;
import org.solneren.workshop47mc.DialogFixConfig;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class DialogGameRendererMixin {
    /**
     * Used to flush drawn GUI, once before the dialog and once during the enabled pass.
     */
    @Shadow @Final
    private class_11228 field_59965;
    /**
     * Supplies the argument for each flush through method_71109.
     */
    @Shadow @Final
    private class_758 field_60793;

    // Renders dialog screens through an offscreen target at three times the GUI scale.
    @WrapOperation(
      method = "method_3192",
      at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_47413(Lnet/minecraft/class_332;IIF)V")
    )
    private void workshop47mc$dialogdrawDialog(class_437 screen, class_332 context, int mouseX, int mouseY, float delta, Operation<Void> op) {
        // Non-dialog screens render through the original call with no extra work.
        if (!DialogFixConfig.isDialogScreen(screen)) {
            op.call(screen, context, mouseX, mouseY, delta);
            return;
        }

        class_310 client = class_310.method_1551();

        // Flush the GUI drawn so far
        this.field_59965.method_70890(this.field_60793.method_71109(class_758.class_4596.field_60101));

        // Store the dialog's logical size for the scaled window dimensions
        DialogFixConfig.guiWidth = screen.field_22789;
        // These are the values DialogWindowMixin multiplies by 3, so they must be stored before
        // the enabled flush.
        DialogFixConfig.guiHeight = screen.field_22790;

        // Prepare the offscreen target
        DialogFixTarget.clearTarget();

        // The screen renders while enabled is still false. Only the flush below sees the tripled
        // window values.
        op.call(screen, context, mouseX, mouseY, delta);

        // Draw the dialog's GUI into the offscreen target at triple scale
        DialogFixConfig.enabled = true;
        // The finally block resets enabled even if the flush throws, so later frames do not keep
        // reporting scale 3.
        try {
            this.field_59965.method_70890(this.field_60793.method_71109(class_758.class_4596.field_60101));
        } finally {
            DialogFixConfig.enabled = false;
        }

        // Copy the offscreen result onto the main framebuffer
        DialogFixTarget.getTarget().method_68445(client.method_1522().method_71639());
    }

    /**
     * Runs at HEAD of close, releasing the offscreen target before the renderer's own shutdown.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void workshop47mc$dialogclose(CallbackInfo ci) {
        DialogFixTarget.destroyTarget();
    }
}
