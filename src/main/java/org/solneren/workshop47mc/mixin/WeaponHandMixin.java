/*
 * Hooks two class_757 methods. SwayController.applySway runs at the start of each method_76295
 * call. While WeaponSession.isWeaponReady() holds, method_3196 results with changingFov false are
 * replaced by a recomputed value that is also stored in ScopeOverlay.fieldOfView.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.solneren.workshop47mc.WeaponSession;
import org.solneren.workshop47mc.SwayController;
import org.solneren.workshop47mc.ScopeOverlay;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class WeaponHandMixin {
    @Inject(method = "method_76295", at = @At("HEAD"))
    private void workshop47mc$recoil(class_9779 deltaTracker, CallbackInfo ci) {
        SwayController.applySway();
    }

    @Shadow
    protected abstract float method_3196(class_4184 camera, float tickDelta, boolean changingFov);

    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void workshop47mc$weaponFov(class_4184 camera, float tickDelta, boolean changingFov,
                                        CallbackInfoReturnable<Float> cir) {
        // Returning when changingFov is true also stops recursion: the call below passes true, so
        // its own pass through this handler exits here.
        if (changingFov || !WeaponSession.isWeaponReady()) return;
        // The shadow call re-enters method_3196 with changingFov true, and that value replaces the
        // original result.
        float fov = method_3196(camera, tickDelta, true);
        // Written only on this path, so the field keeps its last value while no weapon is ready.
        ScopeOverlay.fieldOfView = fov;
        cir.setReturnValue(fov);
    }
}
