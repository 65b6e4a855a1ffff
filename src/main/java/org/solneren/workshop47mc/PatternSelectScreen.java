/*
 * Radial selection wheel for ammo options that are read from WeaponSession on every frame. Each
 * render refreshes the option list, closes the screen when control is inactive or no options
 * remain, finds the hovered segment from the mouse angle, eases per-segment hover values and draws
 * the ring, labels, icons and a central readout. Confirming sends one command through
 * WeaponSession.sendOpSimple and closes. The confirmed flag ensures at most one send across
 * clicks, key release, Escape and right click.
 */
package org.solneren.workshop47mc;

import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Radial ammo picker. Hovering a segment highlights it; a left click or
 * releasing the key binding confirms the choice, Escape or a right click
 * cancels.
 */
public final class PatternSelectScreen extends class_437 {
    private static final int ringFillColor = 0xB40C2230;
    private static final int ringEdgeColor = 0xE01B4256;
    private static final int ringBaseColor = 0x7A0C1820;
    private static final int accentColor = 0xFFB8F5FF;
    private static final int loadedColor = 0xFFFF6EE5;
    private static final int highlightColor = 0x9963D9F0;
    private static final int ringShadowColor = 0xE00A1B26;
    private static final int activeTextColor = 0xFFFFFFFF;
    private static final int mutedTextColor = 0xFFB9C9D3;
    private static final int unavailableTextColor = 0xFF6A7A84;
    private static final double outerRadius = 92;
    private static final double innerRadius = 44;
    private static final double segmentGap = 5.0;
    private static final double hoverRadius = 33;
    private static final double pixelsPerHoverUnit = 5.0;
    private static final float hoverEaseRate = 18.0F;
    private static final double hoverEaseMaxDelta = 0.1;
    private static final double accentInnerRadius = 47.0;
    private static final double loadedMarkerInnerRadius = 47;
    private static final double tooltipTop = 5.0;
    private static final double tooltipGap = 8.0;
    private static final double openDurationNanos = 1.4e8;
    /**
     * The binding whose release confirms; key events are matched against it.
     */
    private final class_304 keyBinding;
    /**
     * Reference time for the opening animation, taken when the screen object is created.
     */
    private final long openedAt = System.nanoTime();
    /**
     * Replaced every frame; slotAt, the readout and confirmSelection all index into the latest
     * list.
     */
    private List<WeaponSession.AmmoOption> ammoOptions = List.of();
    private int hoveredIndex = -1;
    /**
     * Per-segment hover animation value in 0..1, reallocated as zeros whenever the option count
     * changes.
     */
    private float[] hoverProgress = new float[0];
    private long lastFrameAt = System.nanoTime();
    /**
     * Set by the first confirm or cancel, after which later events only close.
     */
    private boolean confirmed;

    public PatternSelectScreen(class_304 keyBinding) {
        super(class_2561.method_43470("Выбор патронов"));
        this.keyBinding = keyBinding;
    }

    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Intentionally empty: no background is drawn behind the wheel.
    }

    private static boolean isReady(WeaponSession.AmmoOption option) {
        // An option can be selected when rounds are in the inventory or the type is already in the
        // magazine; selecting the loaded type sends reload.
        return option.count() > 0 || option.loaded();
    }

    private int slotAt(double mx, double my) {
        int count = ammoOptions.size();
        if (count == 0) return -1;

        double cx = field_22789 / 2.0;
        double cy = field_22790 / 2.0;
        double dx = mx - cx;
        double dy = my - cy;
        // The central disc is a dead zone, so pointing there means no selection and confirming
        // acts as cancel.
        if (Math.hypot(dx, dy) < hoverRadius) return -1;

        double step = 2 * Math.PI / count;
        // The angle is shifted so 0 lies half a step before straight up, matching render, where
        // segment 0 is centred at the top; screen y grows downwards, so indices run clockwise.
        // With 4 options, straight above gives pi/4 (index 0) and straight right gives 3pi/4
        // (index 1).
        double angle = Math.atan2(dy, dx) + Math.PI / 2 + Math.PI / count;
        // Folds the atan2 range into [0, 2pi).
        angle = ((angle % (2 * Math.PI)) + 2 * Math.PI) % (2 * Math.PI);
        // The extra modulo covers a value that rounds to exactly 2pi.
        int index = (int) Math.floor(angle / step) % count;
        // Only a loaded or available slot is reachable.
        return isReady(ammoOptions.get(index)) ? index : -1;
    }

    @Override
    public void method_25394(class_332 context, int rawMouseX, int rawMouseY, float delta) {
        // Close as soon as control is no longer active.
        if (!WeaponSession.isControlActive()) {
            method_25419();
            return;
        }

        ammoOptions = WeaponSession.getAmmoOptions();
        int count = ammoOptions.size();
        if (count == 0) {
            method_25419();
            return;
        }

        // A changed option count resets all hover values rather than reusing stale indices.
        if (hoverProgress.length != count) hoverProgress = new float[count];
        hoveredIndex = slotAt(rawMouseX, rawMouseY);
        long now = System.nanoTime();
        // Frame time in seconds, capped at 0.1 so a stall does not make the animation jump.
        float dt = (float) Math.min(hoverEaseMaxDelta, (now - lastFrameAt) / 1e9);
        lastFrameAt = now;
        for (int i = 0; i < count; i++) {
            float target = i == hoveredIndex ? 1.0F : 0.0F;
            // Exponential approach toward the target: at 60 fps dt is about 0.0167, so each frame
            // closes about 30% of the gap. The factor is capped at 1 so it never overshoots.
            hoverProgress[i] += (target - hoverProgress[i]) * Math.min(1.0F, dt * hoverEaseRate);
        }

        double cx = field_22789 / 2.0;
        double cy = field_22790 / 2.0;
        double step = 2 * Math.PI / count;
        // The opening takes 1.4e8 ns (140 ms) and then stays at 1.
        float openProgress = (float) Math.min(1.0, (now - openedAt) / openDurationNanos);
        // Smoothstep opening animation: the outer ring grows from the inner radius.
        float swell = openProgress * openProgress * (3.0F - 2.0F * openProgress);
        // The outer radius grows from 44 to 92 as swell goes from 0 to 1.
        double outer = innerRadius + (outerRadius - innerRadius) * swell;

        for (int i = 0; i < count; i++) {
            WeaponSession.AmmoOption option = ammoOptions.get(i);
            boolean ready = isReady(option);
            float progress = hoverProgress[i];
            // Unavailable segments use a fixed base fill; available ones blend from the fill
            // colour to the edge colour by hover progress, alpha included.
            int fill = ready ? lerpColor(ringFillColor, ringEdgeColor, progress) : ringBaseColor;

            // Segment i spans one step, starting half a step before the top.
            double a0 = -Math.PI / 2 - step / 2 + i * step;
            double a1 = a0 + step;
            double mid = (a0 + a1) / 2;
            // The hovered segment slides outward along its bisector by up to 5 pixels.
            double offset = pixelsPerHoverUnit * progress;
            double ox = Math.cos(mid) * offset;
            double oy = Math.sin(mid) * offset;

            ShapeRenderer.strokeArc(context, cx + ox, cy + oy, innerRadius, outer, a0, a1, segmentGap, fill);

            // Unavailable segments keep the option's RGB but with a fixed low alpha.
            int stroke = ready ? option.color() : ((option.color() & 0x00FFFFFF) | 0x55000000);
            // The rim band thickens inward by up to 1.5 pixels as hover grows.
            ShapeRenderer.strokeArc(context, cx + ox, cy + oy, outer - 2.0 - 1.5 * progress, outer, a0, a1, segmentGap, stroke);

            // Above 0.02 hover progress a fading accent, inset by 18% of the step at each end,
            // replaces the loaded marker, so the two never draw on the same segment. The marker is
            // inset by 30% and drawn from the unshifted centre.
            if (progress > 0.02) {
                // Accent arc on the hovered segment.
                ShapeRenderer.strokeArc(context, cx + ox, cy + oy, accentInnerRadius, 50, a0 + step * 0.18, a1 - step * 0.18, 0, withAlpha(accentColor, progress));
            } else if (option.loaded()) {
                // Marker for the currently loaded type.
                ShapeRenderer.strokeArc(context, cx, cy, loadedMarkerInnerRadius, 49, a0 + step * 0.30, a1 - step * 0.30, 0, loadedColor);
            }

            // Labels and icons appear once the opening animation is mostly done.
            if (swell < 0.7) continue;

            // The label sits midway through the current ring thickness and follows the hover
            // shift.
            double labelRadius = (innerRadius + outer) / 2.0 + offset;
            int labelX = (int) Math.round(cx + Math.cos(mid) * labelRadius);
            int labelY = (int) Math.round(cy + Math.sin(mid) * labelRadius);
            // The loaded type shows magazine fill against capacity; other types show their
            // inventory count.
            String counter = option.loaded() ? WeaponSession.getAmmoInMag() + " / " + WeaponSession.getAmmoMax() : Integer.toString(option.count());
            // Colour precedence is unavailable first, then loaded, then normal.
            context.method_25300(field_22793, counter, labelX, labelY - 17, !ready ? unavailableTextColor : option.loaded() ? loadedColor : activeTextColor);

            // The icon grows from 1.25x to 1.5x with hover.
            float icoScale = 1.25F + 0.25F * progress;
            // Push and pop bracket the translate and scale so they do not carry into later
            // segments; the finally block keeps the stack balanced if drawing throws.
            context.method_51448().pushMatrix();
            try {
                context.method_51448().translate(labelX, labelY + 2);
                context.method_51448().scale(icoScale, icoScale);
                context.method_51427(RadioScreen.iconFor(option.command()), -8, -8);
            } finally {
                context.method_51448().popMatrix();
            }
        }

        // Central magazine readout.
        ShapeRenderer.fillArc(context, cx, cy, 0, hoverRadius, 0, 2 * Math.PI, ringShadowColor);
        ShapeRenderer.strokeArcLines(context, cx, cy, hoverRadius, 0, 2 * Math.PI, highlightColor, 1.0);
        int textY = (int) cy - 9;
        if (hoveredIndex >= 0) {
            WeaponSession.AmmoOption option = ammoOptions.get(hoveredIndex);
            context.method_25300(field_22793, stripSuffix(option.label()), (int) cx, textY, option.color());
            // The action word depends on whether the hovered type is already loaded, and otherwise
            // on whether the magazine holds rounds to swap out.
            context.method_25300(field_22793, option.loaded() ? "дозарядить" : WeaponSession.getAmmoInMag() > 0 ? "сменить" : "зарядить", (int) cx, textY + 11, mutedTextColor);
        } else {
            // With nothing hovered, the centre shows the magazine state and the cancel word,
            // matching what confirming would do.
            context.method_25300(field_22793, WeaponSession.getAmmoInMag() + " / " + WeaponSession.getAmmoMax(), (int) cx, textY, activeTextColor);
            context.method_25300(field_22793, "отмена", (int) cx, textY + 11, mutedTextColor);
        }

        // Hint shown when switching away from the currently loaded rounds.
        if (hoveredIndex >= 0 && !ammoOptions.get(hoveredIndex).loaded() && WeaponSession.getAmmoInMag() > 0 && swell >= 1.0F) {
            String hint = "Текущие патроны вернутся в инвентарь";
            int hintWidth = field_22793.method_1727(hint);
            int hx = (int) cx - hintWidth / 2;
            // Placed below the fully grown ring regardless of the current animated radius.
            int hy = (int) (cy + outerRadius + tooltipTop + tooltipGap);
            // The box is padded 5 pixels at the sides and 3 above the text, and is 14 pixels tall;
            // the next call takes a width and height rather than a second corner.
            context.method_25294(hx - 5, hy - 3, hx + hintWidth + 5, hy + 11, 0xD823062F);
            context.method_73198(hx - 5, hy - 3, hintWidth + 10, 14, 0xFF71418C);
            context.method_25300(field_22793, hint, (int) cx, hy, mutedTextColor);
        }
    }

    private static String stripSuffix(String label) {
        // Removes one fixed word from the label, in either its spaced or its hyphenated form.
        return label.replace(" патроны", "").replace("-патроны", "");
    }

    private static int withAlpha(int color, float alpha) {
        // Scales the colour's own alpha byte rather than replacing it (full alpha at 0.5 gives
        // 127) and keeps the RGB.
        return (int) ((color >>> 24 & 0xFF) * Math.clamp(alpha, 0.0F, 1.0F)) << 24 | color & 0x00FFFFFF;
    }

    private static int lerpColor(int from, int to, float t) {
        float f = Math.clamp(t, 0.0F, 1.0F);
        int result = 0;
        // Interpolates all four bytes independently, alpha included; unlike LayoutMath.blendColor,
        // the result keeps the blended alpha.
        for (int shift = 0; shift < 32; shift += 8) {
            int a = from >>> shift & 255;
            int b = to >>> shift & 255;
            result |= Math.round(a + (b - a) * f) << shift;
        }
        return result;
    }

    private void confirmSelection() {
        // Makes confirmation one-shot, since a click and the later key release can both reach
        // here.
        if (confirmed) return;
        confirmed = true;
        // The index is rechecked against the current list; -1 (the centre or an unavailable slot)
        // sends nothing and only closes.
        if (hoveredIndex >= 0 && hoveredIndex < ammoOptions.size()) {
            WeaponSession.AmmoOption option = ammoOptions.get(hoveredIndex);
            if (option.loaded()) {
                // Picking the type already in the magazine sends reload instead of its own
                // command.
                WeaponSession.sendOpSimple("reload");
            } else {
                WeaponSession.reloadAmmo(option.command());
            }
        }
        method_25419();
    }

    @Override
    public boolean method_16803(class_11908 input) {
        if (this.keyBinding.method_1417(input)) {
            confirmSelection(); // Releasing the key binding confirms the hovered slot.
            return true;
        }
        return super.method_16803(input);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            // Escape cancels without sending a selection.
            confirmed = true;
            method_25419();
            return true;
        }
        // The binding's own press is consumed so nothing else reacts to it while the wheel is
        // open.
        if (this.keyBinding.method_1417(input)) return true;
        return super.method_25404(input);
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        if (click.method_74245() == 0) {
            // Hover is recomputed at the click point rather than taken from the last rendered
            // frame.
            hoveredIndex = slotAt(click.comp_4798(), click.comp_4799());
            confirmSelection();
            return true;
        }
        if (click.method_74245() == 1) {
            // Right click cancels.
            confirmed = true;
            method_25419();
            return true;
        }
        // Other buttons are consumed without effect.
        return true;
    }
}
