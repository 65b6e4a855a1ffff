/*
 * Replaces the float argument of class_1309.method_48565 at HEAD with a value from
 * RailGhostManager. This way controlled entities animate their limbs by a step the manager
 * supplies.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;

import org.solneren.workshop47mc.RailGhostManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Подменяет шаг анимации конечностей для управляемых сущностей. */
@Environment(EnvType.CLIENT)
@Mixin(class_1309.class)
public abstract class PacmanLimbMixin {

    @ModifyVariable(method = "method_48565(F)V", at = @At("HEAD"), argsOnly = true)
    private float workshop47mc$pacmanStep(float amount) {
        // The manager gets both the entity and the original amount, and whatever it returns is
        // what the method body sees.
        return RailGhostManager.getWalkDistance((class_1309) (Object) this, amount);
    }
}
