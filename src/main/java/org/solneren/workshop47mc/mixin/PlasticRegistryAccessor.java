/*
 * Exposes three private lookup maps of class_2370 as getters whose bodies Mixin generates.
 * field_11107 is keyed by class_2960, and field_25067 and field_49135 by class_5321.
 */
package org.solneren.workshop47mc.mixin;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2370;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_9248;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to a simple registry's lookup maps. */
@Environment(EnvType.CLIENT)
@Mixin(class_2370.class)
public interface PlasticRegistryAccessor<T> {

    /**
     * Each getter returns the field itself, so changes made through it alter the registry's own
     * maps.
     */
    @Accessor("field_11107")
    Map<class_2960, class_6880.class_6883<T>> plastic$getIds();

    @Accessor("field_25067")
    Map<class_5321<T>, class_6880.class_6883<T>> plastic$getKeys();

    @Accessor("field_49135")
    Map<class_5321<T>, class_9248> plastic$getInfos();
}
