/*
 * While Workshop47Client.RTS.rendering() holds, makes Sodium's
 * DefaultChunkRenderer.getVisibleFaces return -1 instead of computing a value from its origin and
 * min coordinates. With @Pseudo and require = 0, the game still loads when that class or method is
 * absent, and the hook then never runs.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.solneren.workshop47mc.Workshop47Client;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/DefaultChunkRenderer", remap = false)
public abstract class RtsSodiumFacesMixin {
    @Inject(method = "getVisibleFaces(IIIIII)I", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private static void workshop47mc$orthographicFaces(int originX, int originY, int originZ,
                                                       int minX, int minY, int minZ, CallbackInfoReturnable<Integer> cir) {
        if (Workshop47Client.RTS.rendering()) {
            // In two's complement -1 has every bit set, so any face bit tested against this result
            // reads as set.
            cir.setReturnValue(-1);
        }
    }
}
