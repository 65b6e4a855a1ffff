/*
 * Cancels class_1297.method_5872 for the entity that is field_1724 while CameraOverride.isActive()
 * holds; every other entity, and every call outside the override, runs unchanged.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.solneren.workshop47mc.CameraOverride;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1297.class)
public abstract class TopDownLookMixin {
    @Inject(method = "method_5872", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$lockMouse(double deltaX, double deltaY, CallbackInfo ci) {
        // The (Object) cast is needed because the mixin class is unrelated to class_746, so Java
        // would reject a direct reference comparison.
        if (CameraOverride.isActive() && (Object) this == class_310.method_1551().field_1724) ci.cancel();
    }
}
