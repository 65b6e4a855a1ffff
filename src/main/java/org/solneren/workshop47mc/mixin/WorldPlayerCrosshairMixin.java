/*
 * Turns the PlayerTiers offset flag on for the span of method_76762, which takes a partial tick
 * and an entity and returns a class_239. The flag is set at HEAD and cleared at RETURN, so
 * PlayerTiers code reached during that call sees it enabled.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_239;
import net.minecraft.class_746;

import org.solneren.workshop47mc.PlayerTiers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_746.class)
@Environment(EnvType.CLIENT)
public abstract class WorldPlayerCrosshairMixin {
    @Inject(method = "method_76762(FLnet/minecraft/class_1297;)Lnet/minecraft/class_239;", at = @At(
            "HEAD"))
    private void workshop47mc$beginCrosshair(
            float partialTick, class_1297 hitEntity, CallbackInfoReturnable<class_239> info) {
        PlayerTiers.setOffsetEnabled(true);
    }

    @Inject(method = "method_76762(FLnet/minecraft/class_1297;)Lnet/minecraft/class_239;", at = @At(
            "RETURN"))
    private void workshop47mc$endCrosshair(
            float partialTick, class_1297 hitEntity, CallbackInfoReturnable<class_239> info) {
        // Clearing the flag here pairs with the HEAD hook, so the flag does not carry over into
        // PlayerTiers calls made after method_76762 returns.
        PlayerTiers.setOffsetEnabled(false);
    }
}
