/*
 * Wraps the method_73198 call inside method_48579, dropping it while DialogFixConfig.isActive()
 * and passing the same five arguments through otherwise.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_8019;

import org.solneren.workshop47mc.DialogFixConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Environment(EnvType.CLIENT)
@Mixin(class_8019.class)
public abstract class DialogNarratedMultilineTextWidgetMixin {
    // Skips the widget's border rectangle while a dialog screen renders
    @WrapOperation(
      method = "method_48579",
      at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_73198(IIIII)V")
    )
    private void workshop47mc$dialognoFocusBorder(class_332 ctx, int x1, int y1, int x2, int y2, int color, Operation<Void> original) {
        // The active flag is set only while DialogScreenMixin renders a dialog screen, so this
        // widget in any other screen still draws the rectangle.
        if (!DialogFixConfig.isActive()) {
            original.call(ctx, x1, y1, x2, y2, color);
        }
    }
}
