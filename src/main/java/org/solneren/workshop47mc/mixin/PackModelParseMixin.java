/*
 * Sends every class_793.method_3437 parse through ModelParseCache. The original parser is passed
 * in as a callback, so the cache decides whether to call it or return a result it already has.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.io.Reader;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_793;

import org.solneren.workshop47mc.ModelParseCache;
import org.spongepowered.asm.mixin.Mixin;

/** Кэш парсинга BlockModel для паков, см. ModelParseCache. */
@Environment(EnvType.CLIENT)
@Mixin(class_793.class)
public abstract class PackModelParseMixin {

    @WrapMethod(method = "method_3437(Ljava/io/Reader;)Lnet/minecraft/class_793;")
    private static class_793 workshop47mc$parse(Reader reader, Operation<class_793> original) {
        // The reader the cache hands to the lambda is passed straight to the original method,
        // unchanged.
        return ModelParseCache.parseCached(reader, r -> original.call(r));
    }
}
