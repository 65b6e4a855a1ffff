/*
 * Hooks two points in class_2246's static initializer. Plastic blocks are registered just before
 * the initializer calls iterator() on class_7922, and the plastic states are finished once the
 * whole initializer has run.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;

import org.solneren.workshop47mc.plastic.ClientHooks;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Регистрирует блоки пластика при инициализации списка блоков. */
@Environment(EnvType.CLIENT)
@Mixin(class_2246.class)
public abstract class PlasticBlocksMixin {

    /**
     * Injecting right before that iterator() call means the blocks registered here are already
     * present when the iteration runs.
     */
    @Inject(method = "<clinit>",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_7922;iterator()Ljava/util/Iterator;"))
    private static void plastic$registerBlocks(CallbackInfo ci) {
        ClientHooks.registerBlocks();
    }

    /**
     * At TAIL every block in the initializer exists, so finishStates runs after both the original
     * and the plastic registrations.
     */
    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void plastic$finishStates(CallbackInfo ci) {
        ClientHooks.finishStates();
    }
}
