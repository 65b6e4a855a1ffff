/*
 * Lets Axiom's BlueprintIo.readBlocks keep partly valid block data instead of failing on the first
 * decode error. @Pseudo and require = 0 let the mixin apply only when that class and call exist,
 * with no remapping. Each replaced getOrThrow logs the error and returns a partial result. It
 * throws only when there is no result at all.
 */
package org.solneren.workshop47mc.mixin;

import com.mojang.serialization.DataResult;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Блоки чертежа Axiom читаются частично вместо падения на первой ошибке. */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "com/moulberry/axiom/blueprint/BlueprintIo", remap = false)
public abstract class PlasticBlueprintMixin {

    @Unique
    private static final Logger workshop47mc$LOGGER = LoggerFactory.getLogger("Workshop47MC");

    @Redirect(method = "readBlocks", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lcom/moulberry/axiom/VersionUtils;getOrThrow(Lcom/mojang/serialization/DataResult;)Ljava/lang/Object;",
                    remap = false),
            remap = false)
    private static Object workshop47mc$lenientBlocks(DataResult<Object> result) {
        // resultOrPartial passes any error message to the warning log and returns the full or
        // partial value when one exists. orElseThrow fires only when no value exists, using the
        // error text when present and a fixed message otherwise.
        return result
                .resultOrPartial(error -> workshop47mc$LOGGER.warn("Чертёж Axiom: {}", error))
                .orElseThrow(() -> new IllegalStateException(result.error()
                        .map(Object::toString).orElse("чертёж не читается")));
    }
}
