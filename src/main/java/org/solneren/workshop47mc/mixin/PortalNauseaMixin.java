/*
 * Wraps the argument passed to method_60887 from method_6007. A portal contact is reported only
 * while Workshop47Client.RTS.stageOne is false.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_746;

import org.solneren.workshop47mc.Workshop47Client;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

// Suppresses the portal nausea effect while stage one is active.
@Environment(EnvType.CLIENT)
@Mixin(class_746.class)
public abstract class PortalNauseaMixin {

    @ModifyArg(
            method = "method_6007",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_60887(Z)V")
    )
    private boolean workshop47mc$portalNausea(boolean inPortal) {
        // A false argument passes through unchanged, so the flag can only turn a true into false,
        // never the reverse.
        return inPortal && !Workshop47Client.RTS.stageOne;
    }
}
