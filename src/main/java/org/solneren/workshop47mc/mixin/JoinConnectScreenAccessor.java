/*
 * Read-only accessor for class_412's field_2413 text; no setter is declared, so callers can read
 * it but never replace it.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_412;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_412.class)
@Environment(EnvType.CLIENT)
public interface JoinConnectScreenAccessor {
    @Accessor("field_2413")
    class_2561 workshop47mc$status();
}
