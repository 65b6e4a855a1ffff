/*
 * Wraps class_759.method_22976 so that, while a weapon is ready and the player is not tiered,
 * WeaponRenderer draws first and the original hand pass runs against an identity model-view
 * matrix. A per-instance flag, set only during that wrapped call, tells the method_3228 hook to
 * cancel. PlayerTiers can also cancel method_3228 by returning true. method_3216 is skipped
 * entirely for tiered players.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_759;

import org.joml.Matrix4fStack;
import org.solneren.workshop47mc.PlayerTiers;
import org.solneren.workshop47mc.WeaponSession;
import org.solneren.workshop47mc.WeaponRenderer;
import org.solneren.workshop47mc.IrisCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_759.class)
public abstract class WeaponHeldItemMixin {
    /**
     * True only inside workshop47mc$render's try block; while set, every method_3228 call in that
     * pass is cancelled.
     */
    @Unique private boolean workshop47mc$nativeHands;

    @WrapMethod(method = "method_22976(FLnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_746;I)V")
    private void workshop47mc$render(float tickDelta, class_4587 matrices,
                                     class_11659 vertexConsumers, class_746 player, int light, Operation<Void> original) {
        // Tiered players and the no-weapon case get the unmodified method, with the model-view
        // stack left alone.
        if (!WeaponSession.isWeaponReady() || PlayerTiers.isTieredPlayer(player)) {
            original.call(tickDelta, matrices, vertexConsumers, player, light);
            return;
        }
        Matrix4fStack viewModel = RenderSystem.getModelViewStack();
        // The push comes before identity(), so the matching pop in finally restores the caller's
        // matrix.
        viewModel.pushMatrix();
        try {
            viewModel.identity();
            // Short-circuits: when IrisCompat reports translucent hand rendering, renderWeapon is
            // never called and the flag is true.
            workshop47mc$nativeHands = IrisCompat.isHandRenderingTranslucent()
                    || WeaponRenderer.renderWeapon(vertexConsumers, light, tickDelta);
            // Runs even when renderWeapon returns false; its method_3228 calls then reach the
            // PlayerTiers check and, failing that, the original body.
            original.call(tickDelta, matrices, vertexConsumers, player, light);
        } finally {
            workshop47mc$nativeHands = false;
            viewModel.popMatrix();
        }
    }

    @Inject(method = "method_3228", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$skipVanilla(class_742 player, float tickDelta, float pitch, class_1268 hand,
                                          float swingProgress, class_1799 item, float equipProgress,
                                          class_4587 matrices, class_11659 vertexConsumers, int light,
                                          CallbackInfo ci) {
        // The flag is tested first, so renderFirstPersonArm is not called while it is set;
        // otherwise a true return from it cancels the original.
        if (workshop47mc$nativeHands
                || PlayerTiers.renderFirstPersonArm((class_759)(Object)this, player, hand, item, tickDelta,
                        swingProgress, equipProgress, matrices, vertexConsumers, light)) ci.cancel();
    }

    @Inject(method = "method_3216", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$hideMapArm(class_4587 matrices, class_11659 vertexConsumers, int light,
                                         class_1306 arm, CallbackInfo ci) {
        // Reads field_1724 rather than a parameter; when it is null, method_3216 runs normally.
        class_746 player = class_310.method_1551().field_1724;
        if (player != null && PlayerTiers.isTieredPlayer(player)) ci.cancel();
    }
}
