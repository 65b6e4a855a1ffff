/*
 * Applies the same active-zone blanking to Sodium's level slice. Sodium's coordinate-based
 * getBlockState returns air for any position outside the zone, because Sodium reads blocks from
 * that slice instead of the vanilla render region.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2680;

import org.solneren.workshop47mc.ActiveZone;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sodium reads blocks through its own level slice, so blocks outside the arena
 * are blanked here as well as in {@code class_853}.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/world/LevelSlice", remap = false)
public abstract class RtsArenaSodiumMixin {
    /**
     * Pseudo and the string target mean the class is looked up by name. With require = 0, the game
     * still loads if Sodium or the method is missing. Only getBlockState is hooked here; no fluid
     * lookup in the slice is changed.
     */
    @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void workshop47mc$arenaBlock(int x, int y, int z, CallbackInfoReturnable<class_2680> ci) {
        if (ActiveZone.isOutside(x, y, z)) {
            ci.setReturnValue(class_2246.field_10124.method_9564());
        }
    }
}
