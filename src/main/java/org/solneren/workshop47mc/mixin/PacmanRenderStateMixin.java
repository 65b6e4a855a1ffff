/*
 * After class_897.method_62425 builds a render state, overwrites the position in that state for
 * entities RailGhostManager controls. The new position comes from the manager's interpolated
 * position for the same tick progress.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_897;

import org.solneren.workshop47mc.RailGhostManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Подменяет позицию рендер-состояния управляемых сущностей. */
@Environment(EnvType.CLIENT)
@Mixin(class_897.class)
public abstract class PacmanRenderStateMixin {

    @Inject(method = "method_62425", at = @At("RETURN"))
    private void workshop47mc$pacmanPosition(class_1297 entity, float tickProgress,
                                                   CallbackInfoReturnable<class_10017> cir) {
        // Uncontrolled entities keep the state exactly as the original method built it.
        if (!RailGhostManager.isControlled(entity)) return;
        // At RETURN this is the object the method is about to return, so the assignments below
        // change it in place.
        class_10017 state = cir.getReturnValue();
        class_243 pos = RailGhostManager.getInterpolatedPosition(entity, tickProgress);
        // The three components are copied one to one: field_1352 to field_53325, field_1351 to
        // field_53326, field_1350 to field_53327.
        state.field_53325 = pos.field_1352;
        state.field_53326 = pos.field_1351;
        state.field_53327 = pos.field_1350;
    }
}
