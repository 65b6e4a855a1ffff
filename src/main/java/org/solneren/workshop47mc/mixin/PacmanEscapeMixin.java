/*
 * Stops the menu that method_20539 would open while a mini-game is running, and shows
 * ExitConfirmScreen instead. The swap happens only when the call is not paused and no screen
 * (field_1755) is open. In every other case the original method runs as before.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.solneren.workshop47mc.ExitConfirmScreen;
import org.solneren.workshop47mc.RailGhostManager;
import org.solneren.workshop47mc.WorkshopModelClient;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Открытие меню во время мини-игры сначала спрашивает подтверждение. */
@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class PacmanEscapeMixin {

    @Inject(method = "method_20539", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$askBeforeMenu(boolean paused, CallbackInfo ci) {
        class_310 self = (class_310) (Object) this;
        if (paused || self.field_1755 != null) return;   // пауза/экран — как раньше
        // Either check is enough: a running RailGhostManager or a mini-game flagged by
        // WorkshopModelClient.
        if (RailGhostManager.isRunning()
                || WorkshopModelClient.isMinigameEsc()) {
            // The confirmation screen is opened first, and the original body is then cancelled so
            // it does not run after it.
            self.method_1507(new ExitConfirmScreen());
            ci.cancel();
        }
    }
}
