/*
 * While Workshop47Client.RTS.rendering() holds, makes Sodium's RenderSectionManager.isOutOfGraph
 * report true without running its own check.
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
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/RenderSectionManager", remap = false)
public abstract class RtsSodiumSectionsMixin {
    @Inject(method = "isOutOfGraph", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private void workshop47mc$useSectionTree(CallbackInfoReturnable<Boolean> cir) {
        if (Workshop47Client.RTS.rendering()) {
            cir.setReturnValue(true);
        }
    }
}
