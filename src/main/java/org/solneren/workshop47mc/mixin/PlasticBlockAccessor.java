/*
 * Exposes class_2248.method_9590 so other code can set a block's default state by casting the
 * block to this interface.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2248;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Доступ к setDefaultState блока. */
@Environment(EnvType.CLIENT)
@Mixin(class_2248.class)
public interface PlasticBlockAccessor {

    /**
     * The invoker calls method_9590 directly on the cast block, with the given class_2680.
     */
    @Invoker("method_9590")
    void plastic$setDefaultState(class_2680 state);
}
