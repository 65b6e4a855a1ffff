/*
 * Runs after the camera's method_19321 update and overrides its result on every call while
 * CameraRig.isActive(). Vanilla placement still runs first and is then replaced. When the rig is
 * inactive, the method returns at once and leaves the camera untouched.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.solneren.workshop47mc.CameraRig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While {@link CameraRig} is active, marks the camera as detached, places it
 * at the rig's smoothed position and aims it from there.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class ChoiceCameraMixin {
    @Shadow
    private boolean field_18719;

    @Shadow
    protected abstract void method_19327(double x, double y, double z);

    @Shadow
    protected abstract void method_19325(float yRot, float xRot);

    @Inject(method = "method_19321", at = @At("TAIL"))
    private void workshop47mc$choiceCamera(class_1937 level, class_1297 focusedEntity, boolean thirdPersonMirrored,
                                           boolean thirdPersonFrontDepthHack, float partialTick, CallbackInfo info) {
        if (!CameraRig.isActive()) {
            return;
        }
        // partialTick is passed through, so the rig can interpolate between ticks instead of
        // snapping once per tick.
        class_243 position = CameraRig.smoothCameraPosition(partialTick);
        // Set on every call while the rig is active, overriding whatever the original update
        // stored.
        this.field_18719 = true;
        // Both angles are derived from the rig's position and not from the current rotation.
        // Setting the rotation before the position therefore gives the same angles either way.
        this.method_19325(CameraRig.yawTo(position), CameraRig.pitchTo(position));
        this.method_19327(position.field_1352, position.field_1351, position.field_1350);
    }
}
