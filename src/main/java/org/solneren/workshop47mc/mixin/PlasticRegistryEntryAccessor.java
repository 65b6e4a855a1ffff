/*
 * Generates a setter that writes a new class_5321 into field_36452 of an existing
 * class_6880.class_6883. Holders of that entry keep the same object and see the new key.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_5321;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Re-keys an existing registry reference entry.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_6880.class_6883.class)
public interface PlasticRegistryEntryAccessor<T> {

    @Accessor("field_36452")
    void plastic$setKey(class_5321<T> key);
}
