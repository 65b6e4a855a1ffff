/*
 * Registers the plastic items once class_1802's static initializer has finished.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1802;

import org.solneren.workshop47mc.plastic.ClientHooks;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Регистрирует предметы пластика после инициализации списка предметов. */
@Environment(EnvType.CLIENT)
@Mixin(class_1802.class)
public abstract class PlasticItemsMixin {

    /**
     * At TAIL every item created in the initializer already exists before registerItems runs.
     */
    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void plastic$registerItems(CallbackInfo ci) {
        ClientHooks.registerItems();
    }
}
