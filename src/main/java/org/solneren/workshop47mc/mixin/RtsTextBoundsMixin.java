/*
 * Lets class_11247 objects built during a flagged pass answer comp_4274 with their own
 * field_60750. The constructor hook copies Workshop47Client.RTS.serverHudPass into a per-instance
 * flag. The pass flag must therefore be set before construction, and changing it later does not
 * affect existing instances.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11247;
import net.minecraft.class_8030;

import org.solneren.workshop47mc.Workshop47Client;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_11247.class)
public abstract class RtsTextBoundsMixin {
    @Shadow
    @Final
    public class_8030 field_60750;

    @Unique
    private boolean workshop47mc$serverHud;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void workshop47mc$capturePass(CallbackInfo ci) {
        workshop47mc$serverHud = Workshop47Client.RTS.serverHudPass;
    }

    @Inject(method = "comp_4274", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$shaderBounds(CallbackInfoReturnable<class_8030> cir) {
        // Unflagged instances, or a null field_60750, fall through to the original comp_4274
        // result.
        if (workshop47mc$serverHud && this.field_60750 != null) {
            cir.setReturnValue(this.field_60750);
        }
    }
}
