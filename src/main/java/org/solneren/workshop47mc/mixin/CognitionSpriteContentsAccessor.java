/*
 * A mixin accessor that exposes class_7764's private field_40539 image. CrystalGlassQuadMixin
 * casts a class_7764 to this interface to read its pixels.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_7764;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads a loaded sprite's own image.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_7764.class)
public interface CognitionSpriteContentsAccessor {
    @Accessor("field_40539")
    class_1011 workshop47mc$image();
}
