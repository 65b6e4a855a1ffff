/*
 * Wraps the lookup function returned by class_10811.method_68013. Plastic asset ids then resolve
 * to their block's state manager, and every other id goes to the original function.
 */
package org.solneren.workshop47mc.mixin;

import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10811;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2960;

import org.solneren.workshop47mc.plastic.PlasticNames;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Отдаёт менеджеры состояний пластиковых блоков по их ключам ассетов. */
@Environment(EnvType.CLIENT)
@Mixin(class_10811.class)
abstract class PlasticBlockStateManagersMixin {

    @Inject(method = "method_68013", at = @At("RETURN"), cancellable = true)
    private static void plastic$includeAssetKeys(
            CallbackInfoReturnable<Function<class_2960, class_2689<class_2248, class_2680>>> cir) {
        // Captured before the return value is replaced, so the new lambda can delegate to it and
        // does not call itself.
        Function<class_2960, class_2689<class_2248, class_2680>> vanilla = cir.getReturnValue();
        cir.setReturnValue(asset -> {
            class_2248 block = PlasticNames.blockByPlasticId(asset);
            // blockByPlasticId returns null for non-plastic ids, which then fall through to the
            // original lookup. A plastic block returns its own method_9595 result.
            return block != null ? block.method_9595() : vanilla.apply(asset);
        });
    }
}
