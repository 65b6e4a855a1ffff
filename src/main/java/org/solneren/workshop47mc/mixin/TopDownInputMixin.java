/*
 * After class_743.method_3129 fills field_54155 and field_55868, rewrites both while
 * CameraOverride.isActive() holds. When RailGhostManager is running, the key state goes to
 * RailGhostManager.steerPlayer and both fields are cleared. Otherwise the pressed directions become a
 * yaw from CameraOverride.relativeYaw, applied to field_1724, and the input is reduced to a single
 * true flag.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10185;
import net.minecraft.class_241;
import net.minecraft.class_310;
import net.minecraft.class_743;
import net.minecraft.class_744;
import net.minecraft.class_746;

import org.solneren.workshop47mc.RailGhostManager;
import org.solneren.workshop47mc.CameraOverride;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_743.class)
public abstract class TopDownInputMixin extends class_744 {
    @Inject(method = "method_3129", at = @At("TAIL"))
    private void workshop47mc$screenRelative(CallbackInfo ci) {
        if (!CameraOverride.isActive()) return;
        // Copied before any reassignment, so steer and the axis sums below read what method_3129
        // produced.
        class_10185 base = this.field_54155;
        if (RailGhostManager.isRunning()) {
            RailGhostManager.steerPlayer(class_310.method_1551().field_1724, base);
            // Clearing both fields after steer has read base hands the keys on only once.
            this.field_54155 = new class_10185(false, false, false, false, false, false, false);
            this.field_55868 = class_241.field_1340;
            return;
        }
        // Each axis is +1, -1 or 0; pressing both opposing keys cancels out, e.g. comp_3159 and
        // comp_3160 together give forward 0.
        float forward = (base.comp_3159() ? 1 : 0) - (base.comp_3160() ? 1 : 0);
        float lateral = (base.comp_3161() ? 1 : 0) - (base.comp_3162() ? 1 : 0);
        // With no net direction, the fields stay as method_3129 set them and the yaw is left
        // untouched.
        if (forward == 0.0F && lateral == 0.0F) return;

        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return;
        float yaw = CameraOverride.relativeYaw(forward, lateral);
        // The yaw is written through both method_36456 and method_5847, so the two always get the
        // same value.
        player.method_36456(yaw);
        player.method_5847(yaw);
        // Keep physics and animation inputs; only their direction is camera-relative.
        this.field_54155 = new class_10185(true, false, false,
                false, base.comp_3163(), base.comp_3164(), base.comp_3165());
        // The (0, 1) vector pairs with the single true flag in field_54155 above.
        this.field_55868 = new class_241(0.0F, 1.0F);
    }
}
