/*
 * Changes how Voxy's Mapper rebuilds its maps in loadFromStorage. Pseudo targeting and require = 0
 * let both hooks be skipped without error when Voxy or a target call is absent.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * While Voxy's mapper loads stored states, air checks no longer move a state away from
 * its stored index, and air states never replace an existing mapping.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "me/cortex/voxy/common/world/other/Mapper", remap = false)
abstract class PlasticVoxyMapperMixin {
    @ModifyExpressionValue(
            method = "loadFromStorage()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_2680;method_26215()Z",
                    remap = true
            ),
            require = 0
    )
    private boolean plastic$keepUnknownStateAtOriginalIndex(boolean alreadyKnownAir) {
        // Every method_26215 result inside loadFromStorage reads as false, so that branch never
        // fires there and each state stays at the index it was stored under.
        return false;
    }

    /** Air states keep the mapper's canonical id. */
    @Redirect(
            method = "loadFromStorage()V",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/concurrent/ConcurrentHashMap;putIfAbsent(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"
            ),
            require = 0
    )
    private Object plastic$keepCanonicalAirId(
            ConcurrentHashMap<Object, Object> biome2ObjMapping,
            Object state,
            Object imported
    ) {
        // Redirects every ConcurrentHashMap.putIfAbsent call in loadFromStorage. For an air
        // class_2680 key it inserts nothing and returns null, so the caller sees the key as absent
        // while the mapper's existing entry stays.
        if (state instanceof class_2680 blockState && blockState.method_26215()) {
            return null;
        }
        // Other keys, including non-class_2680 objects, go through putIfAbsent unchanged.
        return biome2ObjMapping.putIfAbsent(state, imported);
    }
}
