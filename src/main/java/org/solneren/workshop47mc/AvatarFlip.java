/*
 * Checks avatar face indices and computes bone offsets from a pivot, mirroring them for limb
 * bones.
 */
package org.solneren.workshop47mc;

import java.util.Set;

/**
 * Face index checks and mirrored offsets for avatar bones.
 */
public final class AvatarFlip {
    private static final Set<String> armBones =
        Set.of("rightarm", "leftarm", "righthand", "lefthand");
    private static final Set<String> mirrorBones = Set.of(
        "rightleg", "leftleg", "rightfoot", "leftfoot",
        "rightarm", "leftarm", "righthand", "lefthand"
    );

    private AvatarFlip() {
    }

    /**
     * Accepts faces 0 through 5 and returns them unchanged; any other value throws.
     */
    public static int validateFace(String bone, int face) {
        if (face < 0 || face > 5) {
            throw new IllegalArgumentException("Avatar face");
        }
        return face;
    }

    /**
     * Arm bones mirror the offset: origin 5, vertex 2, from 4, to 4 gives 4+4-3 = 5. Other bones
     * return origin - vertex, which is 3 in this example.
     */
    public static float flipArmOffset(String bone, float origin,
                                      float vertex, float from, float to) {
        float offset = origin - vertex;
        return armBones.contains(bone)
            ? from + to - offset
            : offset;
    }

    /**
     * Unlike flipArmOffset, the vertex's sign depends on the bone. Mirrored bones subtract it and
     * then mirror: 5, 2, 4, 4 gives 8-3 = 5. Other bones add it, giving 7.
     */
    public static float flipLimbOffset(String bone, float origin,
                                       float vertex, float from, float to) {
        float originOffset = origin + (mirrorBones.contains(bone) ? -vertex : vertex);
        return mirrorBones.contains(bone)
            ? from + to - originOffset
            : originOffset;
    }
}
