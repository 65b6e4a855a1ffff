/*
 * Adjusts texture offsets of named model faces. clampSlide snaps an offset and bounds it to a
 * window chosen by face orientation and the leftArm flag, and faceOffset remaps the offset per
 * face, mostly by scaling its distance from an anchor by 0.75.
 */
package org.solneren.workshop47mc;

/**
 * Texture-offset adjustments for individual model faces.
 */
public final class FaceOffsets {
    private FaceOffsets() {
    }

    public static float clampSlide(String faceName, float texOffset, boolean leftArm, float from, float to) {
        boolean vertical = faceName.equals("up") || faceName.equals("down");
        float min = (leftArm ? 48F : 16F) + (vertical ? 0F : 4F);
        float length = vertical ? 4F : 12F;
        float delta = from - min;
        // An element whose from lies within 1/8 of min and spans exactly the window length is
        // shifted back by that drift before clamping. For example, a right-arm up face from 16.1
        // to 20.1 moves texOffset 17 to 16.9, which stays within [16, 20].
        if (Math.abs(delta) <= 0.125F && Math.abs(to - from - length) < 0.001F) {
            texOffset -= delta;
        }
        return Math.clamp(texOffset, min, min + length);
    }

    public static float faceOffset(String faceName, float texOffset, float originU, float rangeStart, float rangeEnd) {
        return switch (faceName) {
            case "west" -> texOffset - 1.0F;
            // Example with originU 0: texOffset 8 becomes 4 + 4 × 0.75 = 7.
            case "north" -> originU + 4.0F + (texOffset - originU - 4.0F) * 0.75F;
            case "south" -> originU + 11.0F + (texOffset - originU - 12.0F) * 0.75F;
            case "up" -> rangeStart >= originU + 4.0F && rangeEnd <= originU + 8.0F
                    ? originU + 4.0F + (texOffset - originU - 4.0F) * 0.75F : texOffset;
            case "down" -> rangeStart >= originU + 8.0F && rangeEnd <= originU + 12.0F
                    ? originU + 7.0F + (texOffset - originU - 8.0F) * 0.75F
                    : rangeStart >= originU + 12.0F && rangeEnd <= originU + 16.0F
                    ? originU + 11.0F + (texOffset - originU - 12.0F) * 0.75F : texOffset;
            default -> texOffset;
        };
    }
}
