/*
 * Replaces the decomposition of a translatable text with a single literal part when
 * PlasticNames.translate maps its key, field_11876, to a name.
 */
package org.solneren.workshop47mc.mixin;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2588;
import net.minecraft.class_5348;

import org.solneren.workshop47mc.plastic.PlasticNames;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders a translatable text as the session's name when one is mapped to its key.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_2588.class)
abstract class PlasticTranslationMixin {
    @Shadow
    @Final
    private String field_11876;

    @Shadow
    private List<class_5348> field_11877;

    @Inject(method = "method_11025", at = @At("HEAD"), cancellable = true)
    private void plastic$sessionName(CallbackInfo ci) {
        // Looked up on every call, so a mapping added or removed later takes effect the next time
        // the text is decomposed.
        final String name = PlasticNames.translate(this.field_11876);
        if (name != null) {
            // The parts list is replaced before the cancel, so the cancelled method cannot
            // overwrite it. A null name lets the method run normally.
            this.field_11877 = List.of(class_5348.method_29430(name));
            ci.cancel();
        }
    }
}
