/*
 * Makes method_26208 return true for block states that RailGhostManager picks at the given
 * position, so those blocks are treated as glowing. For all other blocks the original result
 * stands.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_4970;

import org.solneren.workshop47mc.RailGhostManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Блоки, выбранные режимом, светятся. */
@Environment(EnvType.CLIENT)
@Mixin(class_4970.class_4971.class)
public abstract class PacmanGlowMixin {

    @Inject(method = "method_26208", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$pacmanGlow(class_1922 world, class_2338 pos,
                                               CallbackInfoReturnable<Boolean> cir) {
        // The receiver is cast to class_2680, so the check needs this instance to be one. When the
        // check fails nothing is set, and the original logic decides the result; the hook never
        // forces false.
        if (RailGhostManager.isConcreteInBounds((class_2680) (Object) this, pos)) {
            cir.setReturnValue(true);
        }
    }
}
