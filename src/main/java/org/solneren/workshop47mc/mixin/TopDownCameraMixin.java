/*
 * Replaces the class_4184 placement at the end of method_19321 while CameraOverride.isActive()
 * holds and the focus is field_1724. It takes a position from RailGhostManager.getInterpolatedPosition
 * and maps it through CameraOverride.offsetCamera. It then sets field_18719, a pitch of 90 with
 * CameraOverride's yaw, and a position raised by CameraOverride.getEyeHeight() above that point.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.solneren.workshop47mc.RailGhostManager;
import org.solneren.workshop47mc.CameraOverride;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class TopDownCameraMixin {
    @Shadow private boolean field_18719;

    @Shadow protected abstract void method_19325(float yaw, float pitch);

    @Shadow protected abstract void method_19327(double x, double y, double z);

    /**
     * At TAIL, so the original placement runs first and these calls overwrite it.
     */
    @Inject(method = "method_19321", at = @At("TAIL"))
    private void workshop47mc$topDown(class_1937 area, class_1297 focus, boolean busy, boolean mirror, float delta, CallbackInfo ci) {
        if (!CameraOverride.isActive() || focus != class_310.method_1551().field_1724) return;
        class_243 focusPosition = CameraOverride.offsetCamera(RailGhostManager.getInterpolatedPosition(focus, delta));
        this.field_18719 = true;
        method_19325(CameraOverride.getYaw(), 90.0F);
        // Only y is offset; for a point at y = 64 and a height of 20, the camera goes to y = 84
        // with x and z unchanged.
        method_19327(focusPosition.field_1352, focusPosition.field_1351 + CameraOverride.getEyeHeight(), focusPosition.field_1350);
    }
}
