/*
 * Fades the whole window to black over a chosen duration, then keeps it black for up to nine more
 * seconds. start arms the fade, and drawFade paints it both as a HUD element after subtitles and
 * after every screen's render, so it covers open screens too. cancel, hideAndNotify or passing the
 * end time switch it off.
 */
package org.solneren.workshop47mc;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class PortalFadeOverlay {
    private static final long FADE_TAIL_MILLIS = 9_000L;

    private static long fadeStartMillis;
    private static long fadeDurationMillis;
    private static long fadeEndMillis;
    private static boolean fading;

    private PortalFadeOverlay() {
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(
                VanillaHudElements.SUBTITLES,
                class_2960.method_60655("workshop47mc", "portal_fade"),
                PortalFadeOverlay::onAfterRender
        );
        // Each screen init adds a listener to that screen's own after-render event.
        ScreenEvents.AFTER_INIT.register((minecraftClient, screen, width, height) -> {
            ScreenEvents.afterRender(screen).register(
                    (owner, ctx, mouseX, mouseY, tickDelta) -> drawFade(ctx)
            );
        });
    }

    public static void start(int durationMillis) {
        // Duration is clamped to 50..5000 ms; the end adds FADE_TAIL_MILLIS, during which the
        // overlay stays fully opaque.
        fadeDurationMillis = Math.max(50, Math.min(5000, durationMillis));
        fadeStartMillis = System.currentTimeMillis();
        fadeEndMillis = fadeStartMillis + fadeDurationMillis + FADE_TAIL_MILLIS;
        fading = true;
    }

    public static void hideAndNotify(int holdMillis) {
        fading = false;
        if (holdMillis > 0) {
            ScreenGlitch.startHold(holdMillis);
        }
    }

    public static void cancel() {
        fading = false;
    }

    private static void onAfterRender(class_332 ctx, class_9779 tickDelta) {
        drawFade(ctx);
    }

    private static void drawFade(class_332 ctx) {
        if (!fading) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now > fadeEndMillis) {
            fading = false;
            return;
        }

        // Smoothstep ease into an opaque black overlay.
        float rateLinear = Math.min(1f, (now - fadeStartMillis) / (float) fadeDurationMillis);
        // At halfway, rate 0.5 gives 0.25 * 2 = 0.5 and alpha 128; past the duration the rate
        // clamps to 1 and alpha stays 255.
        int alpha = Math.round(255f * rateLinear * rateLinear * (3f - 2f * rateLinear));
        // Only the alpha byte is set, so the fill is black.
        int color = (alpha << 24);

        var client = class_310.method_1551();
        ctx.method_25294(0, 0, client.method_22683().method_4486(), client.method_22683().method_4502(), color);
    }
}
