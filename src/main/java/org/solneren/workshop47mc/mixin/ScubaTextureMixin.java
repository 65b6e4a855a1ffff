/*
 * Hooks the static class_10539.method_65871 at RETURN and passes the comp_3447 value of its result
 * to SkinMarker.clearMarker, returning the result itself unchanged.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10539;
import net.minecraft.class_2960;
import net.minecraft.class_3300;

import org.solneren.workshop47mc.SkinMarker;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_10539.class)
public abstract class ScubaTextureMixin {
    /**
     * A RETURN injection reads the finished value through cir.getReturnValue() and does not
     * replace it.
     */
    @Inject(method = "method_65871", at = @At("RETURN"))
    private static void workshop47mc$stripScubaMarker(
            class_3300 resourceManager, class_2960 texture, CallbackInfoReturnable<class_10539> cir) {
        class_10539 properties = cir.getReturnValue();
        // A null result skips the clear, because there is no comp_3447 to read.
        if (properties != null) SkinMarker.clearMarker(properties.comp_3447());
    }
}
