/*
 * Builds a new matrix that moves geometry down 1.625 units on the Y axis, with no rotation or
 * scale.
 */
package org.solneren.workshop47mc;

import org.joml.Matrix4f;

public final class EyeOffset {
    private EyeOffset() {
    }

    public static Matrix4f createEyeOffsetMatrix() {
        return new Matrix4f().translation(0.0f, -1.625f, 0.0f);
    }
}
