/*
 * Gives Distant Horizons a separate data folder for each plastic alias by adding a
 * "plastic-<alias>" subfolder to the folders it resolves. With no alias both paths stay as they
 * were. Both hooks have require = 0 and do nothing if the targets are missing.
 */
package org.solneren.workshop47mc.mixin;

import java.io.File;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.solneren.workshop47mc.plastic.PlasticNames;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Отдельная папка данных DH под текущий набор пластика. */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "com/seibel/distanthorizons/core/file/structure/ClientOnlySaveStructure", remap = false)
abstract class PlasticDhStorageMixin {

    /**
     * Hooks the lambda inside getSaveFolder that produces the folder, and appends the alias
     * subfolder to its result whenever getAlias is non-null.
     */
    @Inject(method = "lambda$getSaveFolder$0", at = @At("RETURN"), cancellable = true, require = 0)
    private static void plastic$partitionDatabase(CallbackInfoReturnable<File> cir) {
        String alias = PlasticNames.getAlias();
        if (alias != null) {
            cir.setReturnValue(new File(cir.getReturnValue(), "plastic-" + alias));
        }
    }

    /**
     * Applies the same partition to the older folder lookup, so data saved under an alias is
     * looked up in that alias's folder.
     */
    @Inject(method = "getPre23SaveFolder", at = @At("RETURN"), cancellable = true, require = 0)
    private void plastic$partitionLegacyLookup(CallbackInfoReturnable<File> cir) {
        String alias = PlasticNames.getAlias();
        if (alias == null) return;
        String directory = "plastic-" + alias;
        File upstream = cir.getReturnValue();
        // Avoids nesting the same folder twice. With alias "k", a result that already ends in
        // "plastic-k" is kept, and any other result gets "plastic-k" added below it.
        if (!directory.equals(upstream.getName())) {
            cir.setReturnValue(new File(upstream, directory));
        }
    }
}
