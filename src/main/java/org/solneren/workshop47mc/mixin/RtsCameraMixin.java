/*
 * After vanilla updates the camera, overwrites it whenever the RTS client is rendering. A tail
 * hook writes the client's yaw, pitch and per-frame anchor position through the shadowed setters
 * and sets field_18719. A head hook makes the submersion query return one fixed type for the whole
 * time.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_4184;
import net.minecraft.class_5636;

import org.solneren.workshop47mc.Workshop47Client;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** RTS camera: yaw, pitch and position come from the RTS client. */
@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class RtsCameraMixin {
    /**
     * Shadowed camera field that the tail hook sets to true on every RTS frame.
     */
    @Shadow private boolean field_18719;

    @Shadow protected abstract void method_19327(double x, double y, double z);
    @Shadow protected abstract void method_19325(float yaw, float pitch);

    // The RTS camera never reports itself as submerged.
    @Inject(method = "method_19334", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$virtualCamera(CallbackInfoReturnable<class_5636> cir) {
        if (Workshop47Client.RTS.rendering()) cir.setReturnValue(class_5636.field_27888);
    }

    @Inject(method = "method_19321", at = @At("TAIL"))
    private void workshop47mc$camera(class_1937 level, class_1297 player, boolean thirdPerson, boolean viewFront, float delta, CallbackInfo ci) {
        Workshop47Client client = Workshop47Client.RTS;
        // Because the hook runs at TAIL, vanilla computes its camera first and this code then
        // replaces the result. When RTS is not rendering, the vanilla camera is kept.
        if (!client.rendering()) return;

        field_18719 = true;
        // Angles and position are read fresh from the RTS client every frame. Nothing the vanilla
        // update derived from the player remains while RTS is rendering.
        method_19325(client.yaw, client.pitch);
        class_243 anchor = client.cameraForFrame();
        method_19327(anchor.field_1352, anchor.field_1351, anchor.field_1350);
    }
}
