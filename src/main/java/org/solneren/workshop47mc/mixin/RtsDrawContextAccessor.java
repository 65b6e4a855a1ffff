/*
 * Cast a draw context to this accessor to read its render state field.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11246;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the draw context's render state ({@link class_11246}), which has no public getter.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_332.class)
public interface RtsDrawContextAccessor {
    /**
     * Mixin generates this method's body, which returns the field's value at the time of the call.
     */
    @Accessor("field_59826")
    class_11246 workshop47mc$state();
}
