/*
 * Runs at TAIL of method_62110, after the model has posed itself for the state. It overrides that
 * pose only for render states AvatarRenderer tracks. The steps must stay in order: zero the
 * rotations, apply the walk cycle, then set the head, so each stage overwrites the one before.
 */
package org.solneren.workshop47mc.mixin;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.solneren.workshop47mc.AvatarRenderer;
import org.solneren.workshop47mc.PlayerPoseAnimator;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Puts tracked player models into a standing pose: body and limbs are reset, the walk
 * cycle is applied from the state's age, and the head follows the state's yaw and pitch.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_591.class)
public abstract class ProfilePlayerPoseMixin {

    @Inject(method = "method_62110(Lnet/minecraft/class_10055;)V", at = @At("TAIL"))
    private void workshop47mc$standingProfile(class_10055 renderState, CallbackInfo ci) {
        if (!AvatarRenderer.isTracked(renderState)) {
            return;
        }

        class_591 model = (class_591) (Object) this;
        // field_3398 is not in this list; the head is set separately below.
        for (class_630 part : List.of(
                model.field_3391,
                model.field_3401,
                model.field_27433,
                model.field_3392,
                model.field_3397
        )) {
            // All three rotation fields of each listed part are cleared, so no leftover rotation
            // from method_62110 remains.
            part.field_3654 = 0.0f;
            part.field_3675 = 0.0f;
            part.field_3674 = 0.0f;
        }

        // Walk cycle driven by the state's age in seconds.
        PlayerPoseAnimator.animatePlayer(model, renderState.field_53328 / 20.0f);

        // Head follows the state's yaw and pitch.
        model.field_3398.field_3675 = (float) Math.toRadians(renderState.field_53447);
        // Both state angles are in degrees and converted here; for example, 90 becomes about
        // 1.5708 radians. Whatever animatePlayer left on field_3398 is replaced.
        model.field_3398.field_3654 = (float) Math.toRadians(renderState.field_53448);
        model.field_3398.field_3674 = 0.0f;
    }
}
