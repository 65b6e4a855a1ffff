/*
 * Intercepts class_634.method_11125 just before it calls class_638.method_8449 for a class_2765
 * packet. Packets aimed at field_1724, in category field_15247, with a sound id in the workshop47
 * namespace get a class_1109 played through method_1483().method_4873 instead. Cancelling then
 * skips that call and the rest of method_11125.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1297;
import net.minecraft.class_2765;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public abstract class SelfMusicSoundMixin {
    @Inject(
            method = "method_11125",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_638;method_8449("
                            + "Lnet/minecraft/class_1297;Lnet/minecraft/class_1297;"
                            + "Lnet/minecraft/class_6880;Lnet/minecraft/class_3419;FFJ)V"),
            cancellable = true
    )
    private void workshop47mc$flatSelfMusic(class_2765 packet, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        class_1297 self = client.field_1724;
        // Any mismatch returns and lets the original call run: no field_1724, a packet entity id
        // other than field_1724's method_5628, or a category other than field_15247.
        if (self == null || packet.method_11883() != self.method_5628()
                || packet.method_11881() != class_3419.field_15247) return;
        // The cast assumes that comp_349 of method_11882 yields a class_3414; any other holder
        // value throws here.
        class_2960 id = ((class_3414) packet.method_11882().comp_349()).comp_3319();
        if (!"workshop47".equals(id.method_12836())) return;

        // Built from the packet's method_11885, method_11880 and method_43235 seed; the remaining
        // arguments are fixed: false, 0, field_5478, three 0.0 coordinates and true.
        client.method_1483().method_4873(new class_1109(id, class_3419.field_15247,
                packet.method_11885(), packet.method_11880(),
                class_5819.method_43049(packet.method_43235()), false, 0,
                class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true));
        // Cancelled only after the replacement is queued, so a matching packet's sound goes
        // through one path and never both.
        ci.cancel();
    }
}
