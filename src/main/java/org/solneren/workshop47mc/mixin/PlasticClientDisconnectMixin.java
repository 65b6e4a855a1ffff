/*
 * Calls PlasticNames.reset at the end of class_310.method_18096, so block keys go back to their
 * original state after that call.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.solneren.workshop47mc.plastic.PlasticNames;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** После отключения возвращает исходные ключи блоков. */
@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
abstract class PlasticClientDisconnectMixin {

    /**
     * The screen and both flags are ignored, so every call resets the keys.
     */
    @Inject(method = "method_18096(Lnet/minecraft/class_437;ZZ)V", at = @At("RETURN"))
    private void plastic$restoreKeys(class_437 screen, boolean transferring, boolean stopSound,
                                          CallbackInfo ci) {
        // At RETURN the reset runs only after the original body finishes without throwing.
        PlasticNames.reset();
    }
}
