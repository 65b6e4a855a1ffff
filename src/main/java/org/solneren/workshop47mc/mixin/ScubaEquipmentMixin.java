/*
 * Wraps class_10197.method_64078 so that, for one layer type, a humanoid model can be swapped for
 * SkinMarker's replacement arm model before the original draw runs. The choice depends on the
 * first layer that field_54179 lists for the given key and type. That layer's texture, or the
 * passed texture when the layer's comp_3173 is set, is tested with SkinMarker.isMarkedSkin. Every
 * other argument is passed through unchanged.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_10186;
import net.minecraft.class_10197;
import net.minecraft.class_10201;
import net.minecraft.class_10394;
import net.minecraft.class_11659;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_5321;
import net.minecraft.class_572;

import org.solneren.workshop47mc.SkinMarker;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Environment(EnvType.CLIENT)
@Mixin(class_10197.class)
public abstract class ScubaEquipmentMixin {
    @Shadow
    @Final
    private class_10201 field_54179;

    @WrapMethod(method = "method_64078(Lnet/minecraft/class_10186$class_10190;Lnet/minecraft/class_5321;Lnet/minecraft/class_3879;Ljava/lang/Object;Lnet/minecraft/class_1799;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_2960;II)V")
    private void workshop47mc$scubaSleeves(
            class_10186.class_10190 type, class_5321<class_10394> key, class_3879<?> model, Object renderState,
            class_1799 stack, class_4587 matrices, class_11659 vertexConsumers, int light, class_2960 texture,
            int outlineColor, int priority, Operation<Void> original) {
        // Defaults to the incoming model, so any failed condition below leaves the call identical
        // to the unwrapped one.
        class_3879<?> renderedModel = model;
        // All four must hold: type field_54125, a class_10055 render state, a class_572 model, and
        // humanoid.field_3401.method_32087() returning false.
        if (type == class_10186.class_10190.field_54125 && renderState instanceof class_10055 && model instanceof class_572<?> humanoid
                && !humanoid.field_3401.method_32087()) {
            List<class_10186.class_10189> legacyLayers = this.field_54179.method_64087(key).method_63996(type);
            // An empty list keeps the original model; only the first layer is consulted, and later
            // ones are ignored.
            if (!legacyLayers.isEmpty()) {
                class_10186.class_10189 layer = legacyLayers.getFirst();
                // Falls back to the layer's own method_64007 texture when comp_3173 is false or
                // the passed texture is null.
                class_2960 layerTexture = layer.comp_3173() && texture != null ? texture : layer.method_64007(type);
                if (SkinMarker.isMarkedSkin(layerTexture)) {
                    // Marked textures render with the replacement arm model.
                    renderedModel = SkinMarker.createLegacyArmModel();
                }
            }
        }
        // original.call runs the wrapped method exactly once, with either the replaced or the
        // incoming model.
        original.call(type, key, renderedModel, renderState, stack, matrices, vertexConsumers, light, texture, outlineColor, priority);
    }
}
