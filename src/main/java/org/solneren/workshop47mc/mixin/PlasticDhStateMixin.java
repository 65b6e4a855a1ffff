/*
 * Links Distant Horizons' BlockStateWrapper to PlasticNames. Both wrapper caches are cleared
 * whenever PlasticNames notifies its listeners, so wrappers built under old names are not reused.
 * Plastic blocks are serialized under their alias. Strings carrying the "p47session:" prefix are
 * mapped back to the block's own identifier before deserializing. Every hook has require = 0, so
 * nothing fails when the target class or method is absent.
 */
package org.solneren.workshop47mc.mixin;

import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2248;
import net.minecraft.class_2680;

import org.solneren.workshop47mc.plastic.PlasticNames;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Сброс кэша обёрток DH при смене подключения и подмена имён пластика при (де)сериализации. */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "com/seibel/distanthorizons/common/wrappers/block/BlockStateWrapper", remap = false)
abstract class PlasticDhStateMixin {

    /**
     * Shadowed only to be cleared by the listener; entries are neither read nor added here.
     */
    @Shadow @Final
    private static ConcurrentHashMap<class_2680, ?> WRAPPER_BY_BLOCK_STATE;

    @Shadow @Final
    private static ConcurrentHashMap<String, ?> WRAPPER_BY_RESOURCE_LOCATION;

    @Inject(method = "<clinit>", at = @At("RETURN"), require = 0)
    private static void plastic$resetLookupOnConnectionChange(CallbackInfo ci) {
        // Registered once, when the target class is initialized, and never removed, so it clears
        // the caches on every later notification.
        PlasticNames.addListener(() -> {
            WRAPPER_BY_BLOCK_STATE.clear();
            WRAPPER_BY_RESOURCE_LOCATION.clear();
        });
    }

    @Inject(method = "serialize", at = @At("RETURN"), cancellable = true, require = 0)
    private static void plastic$serializeAlias(class_2680 state, @Coerce Object levelWrapper,
                                                CallbackInfoReturnable<String> cir) {
        // A null state keeps the original string.
        if (state == null) return;
        // Blocks without an alias, meaning getNameOf returns null, also keep the original string.
        String alias = PlasticNames.getNameOf(state.method_26204());
        if (alias == null) return;
        String original = cir.getReturnValue();
        // The part from "_STATE_" onward is kept. For example, "a:b_STATE_x" with alias "q"
        // becomes "q_STATE_x", and "a:b" with no marker becomes just "q".
        int marker = original.indexOf("_STATE_");
        cir.setReturnValue(marker < 0 ? alias : alias + original.substring(marker));
    }

    @ModifyVariable(method = "deserialize", at = @At("HEAD"), argsOnly = true, require = 0)
    private static String plastic$resolveAlias(String serialized) {
        // Only strings with this prefix are rewritten; all others go to deserialize unchanged.
        if (!serialized.startsWith("p47session:")) return serialized;
        int marker = serialized.indexOf("_STATE_");
        // The name is the text before the first "_STATE_", or the whole string when there is no
        // marker.
        class_2248 block = PlasticNames.blockNamed(
                marker < 0 ? serialized : serialized.substring(0, marker));
        // A prefixed name that PlasticNames does not know is left as is.
        if (block == null) return serialized;
        // The block's registry key chain gives the identifier whose text replaces the alias. For
        // example, "p47session:k_STATE_x" for a block whose identifier is "a:b" becomes
        // "a:b_STATE_x".
        String upstream = block.method_40142().method_40237().method_29177().toString();
        return marker < 0 ? upstream : upstream + serialized.substring(marker);
    }

}
