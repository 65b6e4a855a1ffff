/*
 * In RTS mode, cancels the normal boss bar overlay call and calls the same method again several
 * times, each under a scissor clip and an optional horizontal shift. A per-instance flag lets
 * those nested calls run the original body. The client's serverHudPass and serverHudPopupsOnly
 * flags tell the text redirect and the bar hook which pass is running. Three clipped passes place
 * the lower-left card further right, and a final full-screen pass draws only popup text.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_337;

import org.solneren.workshop47mc.PopupTextRenderer;
import org.solneren.workshop47mc.Workshop47Client;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In RTS mode the boss bar overlay is redrawn in clipped passes that shift its lower-left card
 * to the right, then once more limited to popup text.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_337.class)
public abstract class RtsBossBarMixin {
    /**
     * True while the nested draws run, so the head hook lets the original body execute instead of
     * cancelling and recursing again.
     */
    @Unique
    private boolean workshop47mc$pass;

    @Inject(method = "method_1796", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$moveCard(class_332 context, CallbackInfo ci) {
        // Outside RTS, or when reached from one of the nested draws, the vanilla method proceeds
        // unchanged.
        if (!Workshop47Client.RTS.active() || workshop47mc$pass) return;
        ci.cancel();

        class_1041 window = class_310.method_1551().method_22683();
        int width = window.method_4486();
        int height = window.method_4502();
        // Example for a window reporting 640 by 360: cardWidth = min(240, max(132, 320)) = 240 and
        // cardStripTop = 360 - min(100, 120) = 260. The card strip is therefore the bottom 100
        // pixels, and the card is 240 wide.
        int cardWidth = Math.min(240, Math.max(132, width / 2));
        int cardStripTop = height - Math.min(100, height / 3);
        int cardShift = 100;

        // All flags are set before the first nested draw and reset in finally, so an exception in
        // any pass cannot leave the HUD stuck in pass mode.
        workshop47mc$pass = true;
        Workshop47Client.RTS.serverHudPass = true;
        try {
            Workshop47Client.RTS.serverHudPopupsOnly = false;
            // Pass one draws everything above the card strip in place. Pass two draws the strip to
            // the right of cardWidth in place. Pass three clips to cardShift..cardShift+cardWidth
            // and shifts right by cardShift, so content originally at x 0..240 appears at x
            // 100..340.
            workshop47mc$draw(context, 0, 0, width, cardStripTop, 0);
            workshop47mc$draw(context, cardWidth, cardStripTop, width, height, 0);
            workshop47mc$draw(context, cardShift, cardStripTop, cardShift + cardWidth, height,
                    cardShift);

            // The last pass is unclipped and runs with popupsOnly set. The bar hook therefore
            // cancels every bar, and the text redirect receives true for its popup flag.
            Workshop47Client.RTS.serverHudPopupsOnly = true;
            workshop47mc$draw(context, 0, 0, width, height, 0);
        } finally {
            workshop47mc$pass = false;
            Workshop47Client.RTS.serverHudPass = false;
            Workshop47Client.RTS.serverHudPopupsOnly = false;
        }
    }

    @Redirect(method = "method_1796", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_27535(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;III)V"))
    private void workshop47mc$splitPopupText(class_332 context, class_327 renderer, class_2561 text, int x, int y, int color) {
        // Text goes through PopupTextRenderer only during the nested passes, together with the
        // current popupsOnly flag. At any other time the original draw call is made unchanged.
        if (Workshop47Client.RTS.active() && workshop47mc$pass) {
            PopupTextRenderer.drawTextByPopup(context, renderer, text, x, y, color, Workshop47Client.RTS.serverHudPopupsOnly);
        } else {
            context.method_27535(renderer, text, x, y, color);
        }
    }

    @Inject(method = "method_1799(Lnet/minecraft/class_332;IILnet/minecraft/class_1259;)V", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$popupPassHasNoBar(CallbackInfo ci) {
        // Bars are skipped in the popup pass because the three clipped passes already drew them;
        // in this pass only redirected text reaches the screen.
        if (Workshop47Client.RTS.active() && Workshop47Client.RTS.serverHudPopupsOnly) ci.cancel();
    }

    @Unique
    private void workshop47mc$draw(class_332 context, int left, int top, int right, int bottom, int shiftX) {
        // Scissor is enabled first and disabled last, with the matrix push and pop nested inside.
        // Each pass therefore restores the context even if the draw throws.
        context.method_44379(left, top, right, bottom);
        context.method_51448().pushMatrix();
        try {
            // Only x is shifted; y stays at 0, so the moved card keeps its vertical place.
            context.method_51448().translate(shiftX, 0f);
            ((class_337) (Object) this).method_1796(context);
        } finally {
            context.method_51448().popMatrix();
            context.method_44380();
        }
    }

}
