/*
 * Splits a text into runs of equal style, tags each run as popup or not by its font, and draws
 * only one kind per call, each run shifted by its measured offset. Calling drawTextByPopup once
 * with each selectPopup value draws the whole text between them. The popup fonts come from
 * Workshop47Client.RTS.popupFonts, with a path-based fallback.
 */
package org.solneren.workshop47mc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/** Draws text split into runs in popup fonts and runs in other fonts. */
public final class PopupTextRenderer {
    private PopupTextRenderer() {
    }

    /** Contiguous run of a single style. The offset is the summed advance of the glyphs before it. */
    private static final class Run {
        final class_2583 style;
        /**
         * Set from isPopupStyle; drawTextByPopup compares it with selectPopup.
         */
        final boolean popup;
        final float xOffset;
        final StringBuilder text = new StringBuilder();

        Run(class_2583 style, boolean popup, float xOffset) {
            this.style = style;
            this.popup = popup;
            this.xOffset = xOffset;
        }
    }

    private static boolean isPopupStyle(class_2583 style) {
        if (style.method_27708() instanceof class_11719.class_11721 fontName) {
            // An exact match on the full identifier string is tried first.
            if (Workshop47Client.RTS.popupFonts.contains(fontName.comp_4590().toString())) {
                return true;
            }
            // Fallback: font paths that look like popup fonts.
            String path = fontName.comp_4590().method_12832().toLowerCase(java.util.Locale.ROOT);
            return path.startsWith("popup_") || path.contains("/popup_") || path.contains("popus");
        }
        return false;
    }

    /** Draws either the popup-font runs or the other runs, as selected. If the text has no
     *  popup runs, the whole text is drawn in the non-popup pass and nothing in the popup pass. */
    public static void drawTextByPopup(class_332 context, class_327 font, class_2561 text, int x, int y, int color, boolean selectPopup) {
        List<Run> runs = new ArrayList<>();
        // Single-element arrays let the lambda update these values, since it cannot reassign
        // captured locals.
        float[] xOffset = {0.0f};
        boolean[] hasPopup = {false};
        text.method_30937().accept((index, style, codePoint) -> {
            boolean popup = isPopupStyle(style);
            hasPopup[0] |= popup;
            Run run = runs.isEmpty() ? null : runs.getLast();
            // A new run starts whenever the style differs from the previous code point's, so
            // alternating styles give many short runs.
            if (run == null || !run.style.equals(style)) {
                run = new Run(style, popup, xOffset[0]);
                runs.add(run);
            }
            run.text.appendCodePoint(codePoint);
            // Each glyph adds its width measured in its own style, so a run's xOffset is the width
            // of everything before it.
            xOffset[0] += font.method_27527().method_30875(class_5481.method_30741(codePoint, style));
            return true;
        });

        // Without popup runs the text is drawn in one call with all its styles, and the popup pass
        // draws nothing.
        if (!hasPopup[0]) {
            if (!selectPopup) {
                context.method_27535(font, text, x, y, color);
            }
            return;
        }

        for (Run run : runs) {
            if (run.popup != selectPopup) {
                continue;
            }
            // Push and pop around the translate keep the offset from adding up across runs, and
            // the finally block keeps the stack balanced if drawing throws.
            context.method_51448().pushMatrix();
            try {
                context.method_51448().translate(run.xOffset, 0.0f);
                context.method_35720(font, class_5481.method_30747(run.text.toString(), run.style), x, y, color);
            } finally {
                context.method_51448().popMatrix();
            }
        }
    }
}
