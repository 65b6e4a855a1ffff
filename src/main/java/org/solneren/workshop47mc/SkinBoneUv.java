/*
 * Returns the given rectangle as {u1, v1, u2, v2}, shifted by a fixed offset in texture pixels
 * that depends on the bone name.
 */
package org.solneren.workshop47mc;

/**
 * Shifts a skin bone's UV rectangle to its place in the skin texture.
 */
public final class SkinBoneUv {

    private SkinBoneUv() {
    }

    public static float[] getSkinBoneUv(String bone, float u1, float v1, float u2, float v2) {
        float du = 0.0f;
        float dv = 0.0f;
        // Example: "head" with (0,0,8,8) becomes (32,0,40,8), and "leftleg" moves 16 to the left.
        // Unknown names throw rather than returning the rectangle unchanged.
        switch (bone) {
            case "head" -> du = 32.0f;
            case "body", "bodyup", "rightarm", "righthand", "rightleg",
                 "rightfoot" -> dv = 16.0f;
            case "leftarm", "lefthand" -> du = 16.0f;
            case "leftleg", "leftfoot" -> du = -16.0f;
            default -> throw new IllegalArgumentException("Unknown skin bone: " + bone);
        }
        return new float[]{u1 + du, v1 + dv, u2 + du, v2 + dv};
    }
}
