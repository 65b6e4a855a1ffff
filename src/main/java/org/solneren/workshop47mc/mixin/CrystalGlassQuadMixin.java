/*
 * Checks every quad returned by method_3468 and replaces a quad only when its sprite passes every
 * test. The tests run cheapest first: namespace, 16x16 size, then method_73020 (which must be
 * false), then the texture path, and last a pixel hash read through
 * CognitionSpriteContentsAccessor. A matching quad is rebuilt with all fields copied except the
 * last two.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_7764;
import net.minecraft.class_777;
import net.minecraft.class_796;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Re-bakes quads of four stained-glass textures as unshaded, fully emissive
 * quads. A texture only matches by its id, a 16x16 size, being static and the
 * SHA-256 hash of its pixels.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_796.class)
abstract class CrystalGlassQuadMixin {
    @ModifyReturnValue(
        method = "method_3468",
        at = @At("RETURN")
    )
    private static class_777 workshop47mc$lightCrystalGlass(class_777 quad) {
        // The sprite contents are reached through the quad's comp_3724 component.
        class_7764 sprite = quad.comp_3724().method_45851();
        // Any quad failing these checks is returned unchanged, which keeps the hashing work off
        // nearly every quad.
        if (!"minecraft".equals(sprite.method_45816().method_12836())
            || sprite.method_45807() != 16
            || sprite.method_45815() != 16
            || sprite.method_73020()) {
            return quad;
        }
        // Each of the four paths maps to the lowercase hex digest it must match. Every other path
        // yields null and leaves the quad alone.
        String hash = switch (sprite.method_45816().method_12832()) {
            case "block/pink_stained_glass" -> "f53b3551e9be6782366bbfceaf4170b76fe86d5b397b9b5bca818f3246d25f79";
            case "block/light_blue_stained_glass" -> "f21f3c592b36cfdd9777569bcf43fe94e1f47e0c1bdbb21db8460f4b045cc2b8";
            case "block/magenta_stained_glass" -> "031add9bc08cf9578cc2fad4c549ffe383ea7d2348a59111c7740896c01504db";
            case "block/purple_stained_glass" -> "849e8df5389112b7a9ea056ad6913660dc598333eb81cb81e2d6abf8fe1cc74d";
            default -> null;
        };
        if (hash == null || !workshop47mc$matchesTexture((CognitionSpriteContentsAccessor) sprite, hash)) {
            return quad;
        }
        // Copies every component in its original order and replaces only the final two arguments,
        // with false and 15.
        return new class_777(
            quad.comp_5238(), quad.comp_5239(), quad.comp_5240(), quad.comp_5241(),
            quad.comp_5242(), quad.comp_5243(), quad.comp_5244(), quad.comp_5245(),
            quad.comp_3722(), quad.comp_3723(), quad.comp_3724(), false,
            15
        );
    }

    @Unique
    private static boolean workshop47mc$matchesTexture(CognitionSpriteContentsAccessor sprite, String hash) {
        class_1011 image = sprite.workshop47mc$image();
        // The image itself must also be exactly 16x16, because the loops below hash exactly 256
        // pixels.
        if (image.method_4307() != 16 || image.method_4323() != 16) {
            return false;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    int color = image.method_61940(x, y);
                    // Each pixel contributes bits 16–23, then 8–15, then 0–7, and last 24–31. For
                    // example, 0xAABBCCDD feeds BB CC DD AA. Changing this order would stop every
                    // stored digest from matching.
                    digest.update((byte) (color >>> 16));
                    digest.update((byte) (color >>> 8));
                    digest.update((byte) color);
                    digest.update((byte) (color >>> 24));
                }
            }
            // HexFormat.of() produces lowercase hex, which matches the stored digest strings.
            return hash.equals(HexFormat.of().formatHex(digest.digest()));
        } catch (NoSuchAlgorithmException exception) {
            // The Java platform is required to provide SHA-256, so this is rethrown unchecked
            // rather than declared.
            throw new IllegalStateException(exception);
        }
    }
}
