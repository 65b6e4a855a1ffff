/*
 * Wraps class_918.method_62476 so that quads carrying emission are drawn with a fixed light value.
 * EmissionRenderer.emit then adds its own pass afterwards with the same stack, buffer, render type
 * and quads.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10444;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4618;
import net.minecraft.class_777;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.solneren.workshop47mc.EmissionRenderer;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_918.class)
@Environment(EnvType.CLIENT)
abstract class ModelEngineItemRendererMixin {
  @WrapMethod(method = "method_62476")
  private static void workshop47mc$renderModelLights(
      class_811 displayContext,
      class_4587 stack,
      class_4597 buffer,
      int packedLight,
      int overlay,
      int[] tintLayers,
      List<class_777> quads,
      class_1921 renderType,
      class_10444.class_10445 found,
      Operation<Void> original) {
    // Emission is off for the field_4317 display context and for any class_4618 buffer; those
    // calls pass through with their packed light unchanged.
    boolean emit = displayContext != class_811.field_4317 && !(buffer instanceof class_4618);
    // full-bright light for quads that carry emission
    int light = emit && EmissionRenderer.hasSkyEyeMask(quads) ? 15728880 : packedLight;
    original.call(displayContext, stack, buffer, light, overlay, tintLayers, quads, renderType, found);
    if (emit) {
      // Runs after the original has submitted the quads, passing the original overlay value rather
      // than the replaced light.
      EmissionRenderer.emit(stack, buffer, renderType, quads, overlay);
    }
  }
}
