/*
 * Gives each Plastic session alias its own Voxy storage folder by extending the path getBasePath
 * returns. Sessions without an alias keep the base folder itself.
 */
package org.solneren.workshop47mc.mixin;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.solneren.workshop47mc.plastic.PlasticNames;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Partitions Voxy's storage by session alias: each alias gets its own subfolder.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "me/cortex/voxy/client/VoxyClientInstance", remap = false)
abstract class PlasticVoxyStorageMixin {
    @Inject(method = "getBasePath()Ljava/nio/file/Path;", at = @At("RETURN"), cancellable = true, require = 0)
    private static void plastic$withAliasDirectory(CallbackInfoReturnable<Path> cir) {
        // Read on every call, so the path follows the current alias. For example, alias s1 turns a
        // base path into base/plastic-s1.
        final String alias = PlasticNames.getAlias();
        if (alias != null) {
            cir.setReturnValue(
                    cir.getReturnValue().resolve("plastic-" + alias)
            );
        }
    }
}
