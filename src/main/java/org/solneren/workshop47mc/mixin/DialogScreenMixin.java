/*
 * Screens that DialogFixConfig.isDialogScreen accepts get different width and height arguments at
 * the start of method_25423(II)V and method_25410. Their method_47413 render is wrapped to set the
 * active flag, which the other dialog hooks read.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.solneren.workshop47mc.DialogFixConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Gives dialog screens the dialog's scaled size on init and resize, and marks
// their rendering as active.
@Environment(EnvType.CLIENT)
@Mixin(class_437.class)
public abstract class DialogScreenMixin {
    /**
     * ordinal 0 selects the first int parameter. Because this runs at HEAD, the method body sees
     * only the scaled width, and the passed width is ignored for dialog screens.
     */
    @ModifyVariable(
      method = {"method_25423(II)V", "method_25410"},
      at = @At("HEAD"),
      argsOnly = true,
      ordinal = 0
    )
    private int workshop47mc$dialogwidth(int width) {
        return DialogFixConfig.isDialogScreen(this)
            ? DialogFixConfig.getScaledWidth(class_310.method_1551().method_22683()) : width;
    }

    /**
     * ordinal 1 selects the second int parameter, the height. It follows the same rule as the
     * width hook.
     */
    @ModifyVariable(
      method = {"method_25423(II)V", "method_25410"},
      at = @At("HEAD"),
      argsOnly = true,
      ordinal = 1
    )
    private int workshop47mc$dialogheight(int height) {
        return DialogFixConfig.isDialogScreen(this)
            ? DialogFixConfig.getScaledHeight(class_310.method_1551().method_22683()) : height;
    }

    /**
     * WrapMethod wraps the whole render method, so the flag covers everything the screen draws.
     */
    @WrapMethod(method = "method_47413")
    private void workshop47mc$dialogrender(class_332 context, int mouseX, int mouseY, float delta, Operation<Void> original) {
        if (!DialogFixConfig.isDialogScreen(this)) {
            original.call(context, mouseX, mouseY, delta);
        } else {
            // Restores the previous value rather than false, so a nested call leaves the outer
            // state intact. The finally block restores it even if rendering throws.
            boolean old = DialogFixConfig.isActive();
            DialogFixConfig.setActive(true);
            try {
                original.call(context, mouseX, mouseY, delta);
            } finally {
                DialogFixConfig.setActive(old);
            }
        }
    }
}
