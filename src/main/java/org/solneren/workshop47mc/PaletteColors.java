/*
 * Recolours ARGB colours onto a six-step violet ramp chosen by luminance, optionally with reduced
 * alpha, and maps bone names to numeric groups.
 */
package org.solneren.workshop47mc;

public final class PaletteColors {
    private PaletteColors() {}

    /**
     * remapToPalette interpolates between neighbouring entries of this ramp.
     */
    private static final int[] PALETTE = {
        0x160553, // lowest luminance
        0x29108B,
        0x492FCD,
        0x8E7CE8,
        0xB9ADFA,
        0xCEC0FF  // highest luminance
    };

    public static int fadeColor(int color) {
        // Scale the alpha down to about 40% opacity
        int alpha = (color >>> 24) * 101 / 255;
        // Colours that end up fully transparent return 0 rather than a zero-alpha colour: input
        // alpha 2 gives 2*101/255 = 0.
        if (alpha == 0) return 0;

        int paletteColor = remapToPalette(color);

        return alpha << 24 | (paletteColor & 0x00FFFFFF);
    }

    public static int remapToPalette(int color) {
        int alpha = color >>> 24;
        if (alpha == 0) return 0;

        int red = color >>> 16 & 255;
        int green = color >>> 8 & 255;
        int blue = color & 255;

        // Luminance from 0 to 1 using the Rec. 709 weights.
        float luminance = (
            red * 0.2126f +
                green * 0.7152f +
                blue * 0.0722f
        ) / 255f;

        float paletteIndex = luminance * (PALETTE.length - 1);
        // Clamped to 4 so full white (index 5) blends entirely into the last entry. Luminance 0.5
        // gives index 2.5, halfway between 0x492FCD and 0x8E7CE8, so red is (73+142)/2 = 107.5,
        // rounded to 108.
        int lowerIndex = Math.min((int) paletteIndex, PALETTE.length - 2);
        float blend = paletteIndex - lowerIndex;

        int low = PALETTE[lowerIndex];
        int high = PALETTE[lowerIndex + 1];

        int paletteRed = Math.round(
            ((low >>> 16) & 255) * (1.0f - blend) +
                ((high >>> 16) & 255) * blend
        );

        int paletteGreen = Math.round(
            ((low >>> 8) & 255) * (1.0f - blend) +
                ((high >>> 8) & 255) * blend
        );

        int paletteBlue = Math.round(
            (low & 255) * (1.0f - blend) +
                (high & 255) * blend
        );

        return alpha << 24
            | paletteRed << 16
            | paletteGreen << 8
            | paletteBlue;
    }

    /**
     * Each pair of bones (arm and hand, upper and lower body, leg and foot) shares one group
     * number; unknown names give 0.
     */
    public static int bodyPartGroup(String boneName) {
        return switch (boneName) {
            case "leftarm", "lefthand" -> 20;
            case "rightarm", "righthand" -> 10;
            case "body", "bodyup" -> 30;
            case "leftleg", "leftfoot" -> 50;
            case "rightleg", "rightfoot" -> 40;
            default -> 0;
        };
    }
}
