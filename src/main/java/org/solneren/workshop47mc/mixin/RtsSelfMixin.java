/*
 * Forces a false result from class_898.method_3950 for some entities, so the original body never
 * runs for them. Two checks run in order: a position test through ActiveZone.isOutside, then,
 * while Workshop47Client.RTS.active() holds, an identity test against
 * class_310.method_1551().field_1724.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_4604;
import net.minecraft.class_898;

import org.solneren.workshop47mc.Workshop47Client;
import org.solneren.workshop47mc.ActiveZone;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public abstract class RtsSelfMixin {
    @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$hideSelf(class_1297 entity, class_4604 frustum, double x, double y, double z,
                                       CallbackInfoReturnable<Boolean> cir) {
        // The position test comes first and applies to every entity whatever the RTS state;
        // setting a return value in a cancellable HEAD injection skips the original method.
        if (ActiveZone.isOutside(entity.method_23317(), entity.method_23318(), entity.method_23321())) {
            cir.setReturnValue(false);
            return;
        }
        // Reference comparison, so only that exact instance is hidden; a null field_1724 matches
        // no entity.
        if (Workshop47Client.RTS.active() && entity == class_310.method_1551().field_1724) {
            cir.setReturnValue(false);
        }
    }
}
