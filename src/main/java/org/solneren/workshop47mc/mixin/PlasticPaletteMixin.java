/*
 * Wraps the long-array read inside method_12326 so block-state data sent at a width other than the
 * local one still decodes. When the hook applies, the wire bits go into a temporary class_3508 at
 * the wire width. Each entry is then copied into a class_3508 over the caller's storage at the
 * local width localBits. In every other case the wrapped read runs unchanged through original.call.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2248;
import net.minecraft.class_2540;
import net.minecraft.class_2841;
import net.minecraft.class_3508;
import net.minecraft.class_3532;
import net.minecraft.class_6563;

import org.solneren.workshop47mc.plastic.ClientHooks;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * When the global block-state palette arrives with a bit width other than the one the
 * local state count needs, the wire data is read at its own width and repacked into
 * storage of the local width. Ids outside the local state count become 0.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_2841.class)
public abstract class PlasticPaletteMixin<T> {

    @Shadow
    @Final
    private class_6563<T> field_34561;

    @WrapOperation(
            method = "method_12326",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2540;method_68089([J)[J")
    )
    private long[] plastic$readGlobalBlockPalette(
            class_2540 buf,
            long[] storage,
            Operation<long[]> original,
            @Local int bits
    ) {
        // Only the global block-state palette with 9 to 32 bits is considered.
        if (ClientHooks.plasticStateCount() == 0
                || bits < 9 || bits > 32
                || this.field_34561.method_74163() != class_2248.field_10651) {
            // Other palettes, out-of-range widths or a zero plasticStateCount read straight into
            // storage.
            return original.call(buf, storage);
        }
        final int localBits = class_3532.method_15342(class_2248.field_10651.method_10204());
        // Equal widths need no repacking.
        if (bits == localBits) {
            return original.call(buf, storage);
        }
        // Both storages hold the same entries count, so entry i of wire maps directly to entry i
        // of real.
        final int entries = this.field_34561.method_74161();
        final class_3508 wire = new class_3508(bits, entries);
        // The wire data fills wire's own array first and reaches storage only through real, so
        // storage never holds wire-width values.
        original.call(buf, wire.method_15212());
        final class_3508 real = new class_3508(localBits, entries, storage);
        final int stateCount = class_2248.field_10651.method_10204();
        // stateCount is the count that localBits was derived from, so every kept value fits in
        // localBits bits. With stateCount 1000, a wire value 37 is copied and 1200 is written as 0.
        for (int i = 0; i < entries; i++) {
            final int value = wire.method_15211(i);
            // Ids outside the local state count fall back to 0.
            real.method_15210(i, value >= 0 && value < stateCount ? value : 0);
        }
        return storage;
    }
}
