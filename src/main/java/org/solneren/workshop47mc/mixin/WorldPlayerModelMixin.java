/*
 * Lets PlayerTiers take over how player states are drawn inside method_4054. The first wrapper
 * replaces the first method_22905 scale with a uniform value from PlayerTiers.getAdjustedTick. The
 * second hands the method_73490 submission to PlayerTiers.renderPlayer. The third makes
 * method_62483 read false when PlayerTiers drew the body itself. The second and third wrappers
 * share one LocalBooleanRef per call of method_4054, and non-player states always fall through to
 * the original calls.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_1058;
import net.minecraft.class_11659;
import net.minecraft.class_11683;
import net.minecraft.class_1921;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_591;
import net.minecraft.class_922;

import org.solneren.workshop47mc.PlayerTiers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_922.class)
@Environment(EnvType.CLIENT)
public abstract class WorldPlayerModelMixin {
    @WrapOperation(
            method = {
                    "method_4054(Lnet/minecraft/class_10042;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_4587;method_22905(FFF)V",
                    ordinal = 0))
    private void workshop47mc$ignoreLevelScale(
            class_4587 poseStack, float x, float y, float z, Operation<Void> original,
            class_10042 renderState) {
        if (renderState instanceof class_10055) {
            class_10055 playerState = (class_10055) renderState;
            // Only x is given to PlayerTiers, and the result is applied to all three axes, so any
            // separate y or z value from the original call is dropped.
            float scale = PlayerTiers.getAdjustedTick(playerState, x);
            original.call(poseStack, scale, scale, scale);
            return;
        }

        original.call(poseStack, x, y, z);
    }

    @WrapOperation(
            method = {
                    "method_4054(Lnet/minecraft/class_10042;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_11659;method_73490(Lnet/minecraft/class_3879;Ljava/lang/Object;Lnet/minecraft/class_4587;Lnet/minecraft/class_1921;IIILnet/minecraft/class_1058;ILnet/minecraft/class_11683$class_11792;)V"))
    private void workshop47mc$worldModel(
            class_11659 commandQueue, class_3879<?> model, Object state, class_4587 poseStack,
            class_1921 renderType, int light, int overlay, int tintColor,
            class_1058 sprite, int outlineColor,
            class_11683.class_11792 crumblingOverlay,
            Operation<Void> original,
            @Share("worldBody") LocalBooleanRef bodyRendered) {
        // Both checks must pass; a player state paired with a model that is not a class_591 takes
        // the unchanged path below.
        if (state instanceof class_10055 && model instanceof class_591) {
            class_10055 playerState = (class_10055) state;
            class_591 playerModel = (class_591) model;
            // The renderer's features are read through LivingEntityRendererAccessor, so
            // PlayerTiers receives the same list this renderer holds.
            PlayerTiers.RenderResult result = PlayerTiers.renderPlayer(
                    playerState,
                    playerModel,
                    ((LivingEntityRendererAccessor) this).workshop47mc$getFeatures(),
                    poseStack,
                    commandQueue,
                    light,
                    overlay,
                    tintColor);

            // A null result means PlayerTiers declined this player, so the original submission
            // below runs as if unhooked.
            if (result != null) {
                // A result with no model means no submission is made here. The flag set for this
                // method_4054 call then makes the third wrapper return false.
                if (result.model() == null) {
                    bodyRendered.set(true);
                } else {
                    // The returned model replaces the original one, and every other argument,
                    // including the render type and overlay values, passes through unchanged.
                    original.call(
                            commandQueue,
                            result.model(),
                            state,
                            poseStack,
                            renderType,
                            light,
                            overlay,
                            tintColor,
                            sprite,
                            outlineColor,
                            crumblingOverlay);
                }

                return;
            }
        }

        original.call(
                commandQueue,
                model,
                state,
                poseStack,
                renderType,
                light,
                overlay,
                tintColor,
                sprite,
                outlineColor,
                crumblingOverlay);
    }

    @WrapOperation(
            method = {
                    "method_4054(Lnet/minecraft/class_10042;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_922;method_62483(Lnet/minecraft/class_10042;)Z"))
    private boolean workshop47mc$worldFeatures(
            class_922<?, ?, ?> renderer, class_10042 state, Operation<Boolean> original,
            @Share("worldBody") LocalBooleanRef bodyRendered) {
        // The && short-circuits, so method_62483 is not called at all once the flag is set. If the
        // flag was never set during this call it reads false, and the original result is returned.
        return !bodyRendered.get() && original.call(renderer, state);
    }
}
