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
     * Arm bones mirror the offset: value 5, pivot 2, size 4, vanillaSize 4 gives 4+4-3 = 5. Other
     * bones return value - pivot, which is 3 in this example.
     */
    public static float flipArmOffset(String bone, float value,
                                      float pivot, float size, float vanillaSize) {
        float offset = value - pivot;
        return armBones.contains(bone)
            ? size + vanillaSize - offset
            : offset;
    }

    /**
     * Unlike flipArmOffset, the pivot's sign depends on the bone. Mirrored bones subtract it and
     * then mirror: 5, 2, 4, 4 gives 8-3 = 5. Other bones add it, giving 7.
     */
    public static float flipLimbOffset(String bone, float value,
                                       float pivot, float size, float vanillaSize) {
        float originOffset = value + (mirrorBones.contains(bone) ? -pivot : pivot);
        return mirrorBones.contains(bone)
            ? size + vanillaSize - originOffset
            : originOffset;
    }
}
