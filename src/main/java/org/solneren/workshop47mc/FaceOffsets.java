/*
 * Adjusts texture offsets of named model faces. clampSlide snaps an offset and bounds it to a
 * window chosen by face orientation and the stocked flag, and faceOffset remaps the offset per
 * face, mostly by scaling its distance from an anchor by 0.75.
 */
package org.solneren.workshop47mc;

/**
 * Texture-offset adjustments for individual model faces.
 */
public final class FaceOffsets {
    private FaceOffsets() {
    }

    public static float clampSlide(String faceName, float texOffset, boolean stocked, float from, float to) {
        boolean vertical = faceName.equals("up") || faceName.equals("down");
        float min = (stocked ? 48F : 16F) + (vertical ? 0F : 4F);
        float length = vertical ? 4F : 12F;
        float delta = from - min;
        // An element whose from lies within 1/8 of min and spans exactly the window length is
        // shifted back by that drift before clamping. For example, an unstocked up face from 16.1
        // to 20.1 moves texOffset 17 to 16.9, which stays within [16, 20].
        if (Math.abs(delta) <= 0.125F && Math.abs(to - from - length) < 0.001F) {
            texOffset -= delta;
        }
        return Math.clamp(texOffset, min, min + length);
    }

    public static float faceOffset(String faceName, float texOffset, float from, float rangeStart, float rangeEnd) {
        return switch (faceName) {
            case "west" -> texOffset - 1.0F;
            // Example with from 0: texOffset 8 becomes 4 + 4 × 0.75 = 7.
            case "north" -> from + 4.0F + (texOffset - from - 4.0F) * 0.75F;
            case "south" -> from + 11.0F + (texOffset - from - 12.0F) * 0.75F;
            case "up" -> rangeStart >= from + 4.0F && rangeEnd <= from + 8.0F
                    ? from + 4.0F + (texOffset - from - 4.0F) * 0.75F : texOffset;
            case "down" -> rangeStart >= from + 8.0F && rangeEnd <= from + 12.0F
                    ? from + 7.0F + (texOffset - from - 8.0F) * 0.75F
                    : rangeStart >= from + 12.0F && rangeEnd <= from + 16.0F
                    ? from + 11.0F + (texOffset - from - 12.0F) * 0.75F : texOffset;
            default -> texOffset;
        };
    }
}
