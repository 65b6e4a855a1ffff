/*
 * Brackets every call of method_72916 with PlayerTiers.beginRender() and PlayerTiers.endRender(),
 * so PlayerTiers can tell when this pass is running. The player-rendering hooks in the other
 * mixins run while this bracket is open.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11658;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_761;

import org.solneren.workshop47mc.PlayerTiers;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_761.class)
@Environment(EnvType.CLIENT)
public abstract class WorldPlayerRenderScopeMixin {
    @WrapMethod(method = "method_72916")
    private void workshop47mc$worldPlayers(
            class_4587 poseStack, class_11658 renderState, class_11659 commandQueue,
            Operation<Void> original) {
        PlayerTiers.beginRender();
        // The finally block makes endRender run even when the wrapped call throws, so PlayerTiers
        // is never left in its begun state after a failed pass.
        try {
            original.call(poseStack, renderState, commandQueue);
        } finally {
            PlayerTiers.endRender();
        }
    }
}
