/*
 * Lets code outside the class call the render layer factory with a name and a setup, returning the
 * created layer.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12247;
import net.minecraft.class_1921;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Public access to the render layer factory.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1921.class)
public interface RtsRenderLayerInvoker {
    @Invoker("method_75940")
    static class_1921 workshop47mc$create(String name, class_12247 setup) {
        // Mixin replaces this body when it applies the invoker, so this throw runs only if the
        // mixin was not applied.
        throw new AssertionError();
    }
}
