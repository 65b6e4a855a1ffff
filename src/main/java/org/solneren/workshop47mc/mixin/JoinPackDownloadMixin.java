/*
 * Mirrors each step of the class_1066$3 download callbacks into WorkshopLoadingScreen: start,
 * total length, byte progress and finish. These are forwarded at the head of each callback without
 * changing it. method_55544 is the only cancellable hook, and it skips its body while the loading
 * screen is active.
 */
package org.solneren.workshop47mc.mixin;

import java.util.OptionalLong;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.solneren.workshop47mc.WorkshopLoadingScreen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net/minecraft/class_1066$3")
@Environment(EnvType.CLIENT)
public abstract class JoinPackDownloadMixin {
    @Inject(method = "method_55497", at = @At("HEAD"))
    private void workshop47mc$start(CallbackInfo callback) {
        WorkshopLoadingScreen.startDownload();
    }

    @Inject(method = "method_55499", at = @At("HEAD"))
    private void workshop47mc$length(OptionalLong length, CallbackInfo callback) {
        // The OptionalLong is passed as received, so an empty length reaches setTotalBytes
        // unchanged.
        WorkshopLoadingScreen.setTotalBytes(length);
    }

    @Inject(method = "method_55498", at = @At("HEAD"))
    private void workshop47mc$progress(long downloadedBytes, CallbackInfo callback) {
        WorkshopLoadingScreen.setDownloadedBytes(downloadedBytes);
    }

    @Inject(method = "method_55500", at = @At("HEAD"))
    private void workshop47mc$finish(boolean success, CallbackInfo callback) {
        // Called for both outcomes, so a failed download still ends the tracking, with success
        // false.
        WorkshopLoadingScreen.finishDownload(success);
    }

    @Inject(method = "method_55544", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$toast(CallbackInfo callback) {
        // The body is skipped only while isActive() is true; otherwise the original logic runs.
        if (WorkshopLoadingScreen.isActive()) callback.cancel();
    }
}
