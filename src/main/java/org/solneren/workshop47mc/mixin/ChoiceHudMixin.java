/*
 * Cancels method_1753 at HEAD whenever the client's current screen is a ChoiceScreen that reports
 * isLockedFlag(). Any other screen, or no screen at all, lets the method draw normally.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_9779;

import org.solneren.workshop47mc.ChoiceScreen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the entire in-game HUD while a locked choice screen is open.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class ChoiceHudMixin {
    @Inject(method = "method_1753", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$choiceHideHud(class_332 guiGraphics, class_9779 deltaTracker, CallbackInfo info) {
        // Re-read on every call, so the HUD returns as soon as the screen closes or unlocks. A
        // null screen fails the instanceof test.
        class_437 screen = class_310.method_1551().field_1755;
        if (screen instanceof ChoiceScreen choice && choice.isLockedFlag()) {
            info.cancel();
        }
    }
}
