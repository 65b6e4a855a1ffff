/*
 * Moves the camera to an anchor point from PlayerTiers when the focused entity is a player. It
 * also swaps the first method_55693 value that method_19321 reads for the anchor's scale. Both
 * wrappers share one LocalRef per call of method_19321: the first fills it when an anchor exists,
 * and the second reads it, falling back to the entity's own method_55693 when it is empty.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.solneren.workshop47mc.PlayerTiers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_4184.class)
@Environment(EnvType.CLIENT)
public abstract class WorldPlayerCameraMixin {
    @WrapOperation(
            method = "method_19321",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_4184;method_19327(DDD)V"))
    private void workshop47mc$modelEye(
            class_4184 camera, double x, double y, double z, Operation<Void> original,
            class_1937 level, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView,
            float partialTick, @Share("worldPlayerEye") LocalRef<PlayerTiers.Anchor> anchor) {
        if (focusedEntity instanceof class_1657) {
            class_1657 player = (class_1657) focusedEntity;
            // The anchor is derived from the player, the partial tick and the position
            // method_19321 was about to use, so PlayerTiers works from that original point.
            PlayerTiers.Anchor worldAnchor = PlayerTiers.computeAnchor(
                    player,
                    partialTick,
                    new class_243(x, y, z));
            // This runs for every player, before the null check, so PlayerTiers sees each y value
            // along with a possibly null anchor.
            PlayerTiers.updateVerticalOffset(focusedEntity, y, worldAnchor);
            if (worldAnchor != null) {
                anchor.set(worldAnchor);
                class_243 cameraPosition = worldAnchor.position();
                // The camera is placed at the anchor's position, and the passed x, y and z are
                // dropped.
                original.call(camera,
                        cameraPosition.field_1352,
                        cameraPosition.field_1351,
                        cameraPosition.field_1350);
                return;
            }
        }

        // Non-player entities, and players without an anchor, keep their coordinates unchanged.
        original.call(camera, x, y, z);
    }

    @WrapOperation(
            method = "method_19321",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_1309;method_55693()F",
                    ordinal = 0))
    private float workshop47mc$unscaledCameraDistance(
            class_1309 entity, Operation<Float> original,
            @Share("worldPlayerEye") LocalRef<PlayerTiers.Anchor> anchor) {
        // Only the first method_55693 call is replaced. For example, with an anchor of scale 2.0
        // it returns 2.0 regardless of the entity's own value.
        return anchor.get() == null ? original.call(entity) : anchor.get().scale();
    }
}
