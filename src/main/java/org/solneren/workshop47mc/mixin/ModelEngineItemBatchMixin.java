/*
 * Brackets every class_11687.method_73010 call with an EmissionRenderer session opened on the
 * batch's buffer and closed once the original work has finished.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11687;
import net.minecraft.class_11788;
import net.minecraft.class_4597;
import net.minecraft.class_4618;

import org.solneren.workshop47mc.EmissionRenderer;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_11687.class)
@Environment(EnvType.CLIENT)
abstract class ModelEngineItemBatchMixin {
  @WrapMethod(method = "method_73010")
  private void workshop47mc$drawEmissionAfterItems(
      class_11788 renderState,
      class_4597.class_4598 buffer,
      class_4618 batchBuffer,
      Operation<Void> original) {
    // begin runs before the original, and end always runs in finally. success is true only if the
    // original returned normally, so an exception still closes the session and is then rethrown.
    EmissionRenderer.Batch session = EmissionRenderer.begin(buffer);
    boolean success = false;
    try {
      original.call(renderState, buffer, batchBuffer);
      success = true;
    }
    finally {
      EmissionRenderer.end(session, success);
    }
  }
}
