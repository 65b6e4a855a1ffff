/*
 * Skips seven class_329 methods outright whenever CameraOverride.isActive() holds; the check is
 * read on each call, so they resume as soon as the override ends.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;

import org.solneren.workshop47mc.CameraOverride;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class TopDownHudMixin {
    /**
     * The handler takes only CallbackInfo, which Mixin accepts, so the listed targets need not
     * share parameter lists.
     */
    @Inject(method = {"method_55805", "method_1759", "method_1736", "method_1760",
                      "method_1741", "method_1749", "method_1765"}, at = @At("HEAD"), cancellable = true)
    private void workshop47mc$hideFirstPersonHud(CallbackInfo ci) {
        if (CameraOverride.isActive()) ci.cancel();
    }
}
