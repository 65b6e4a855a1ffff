/*
 * Routes Fabric's UnbakedModelDeserializerRegistry.deserialize through
 * ModelParseCache.parseCached, handing over the reader together with the original parser.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.io.Reader;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1100;

import org.solneren.workshop47mc.ModelParseCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "net/fabricmc/fabric/impl/client/model/loading/UnbakedModelDeserializerRegistry", remap = false)
@Environment(EnvType.CLIENT)
public abstract class PackFabricModelParseMixin {
    @WrapMethod(method = "deserialize(Ljava/io/Reader;)Lnet/minecraft/class_1100;", remap = false, require = 0)
    private static class_1100 workshop47mc$parse(Reader reader, Operation<class_1100> original) {
        // The original parser is passed as a function, so parseCached decides whether it is called
        // for this reader.
        return ModelParseCache.parseCached(reader, original::call);
    }
}
