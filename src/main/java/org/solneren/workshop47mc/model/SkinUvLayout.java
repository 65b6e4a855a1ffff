/*
 * Maps quads of specific named bones onto a 64×64 skin texture laid out as box nets, or returns
 * null for quads it does not handle. createQuad chooses the box origin, size and row slice from
 * the bone and quad names. buildFaceUvs then places each corner on the matching face of the net,
 * first turning the box for some arm pieces. The result pairs the new UVs with the skin layer they
 * sample.
 */
package org.solneren.workshop47mc.model;

import java.util.List;

public final class SkinUvLayout {
    public enum SkinLayer {
        BASE,
        HAT,
        JACKET,
        RIGHT_SLEEVE,
        LEFT_SLEEVE
    }

    /**
     * Holds 8 UV floats, one (u, v) pair per corner, in the corner order of the face tables below.
     */
    public record UvQuad(float[] uvs, SkinLayer layer) {}

    /**
     * REVERSED_ARM samples the box as turned 180° about the X axis, and CLAW as turned a quarter
     * turn.
     */
    private enum ArmStyle {
        NORMAL,
        REVERSED_ARM,
        CLAW
    }

    /**
     * Each row is one corner of the unit box as (x, y, z), four per face, in output order.
     */
    private static final int[][] NORTH_CORNERS = {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}};
    private static final int[][] EAST_CORNERS = {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}};
    private static final int[][] SOUTH_CORNERS = {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}};
    private static final int[][] WEST_CORNERS = {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}};
    private static final int[][] UP_CORNERS = {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}};
    private static final int[][] DOWN_CORNERS = {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}};

    private static final List<String> FACE_NAMES = List.of("north", "east", "south", "west", "up", "down");
    private static final int[][][] CORNERS_BY_FACE = {NORTH_CORNERS, EAST_CORNERS, SOUTH_CORNERS, WEST_CORNERS, UP_CORNERS, DOWN_CORNERS};

    private SkinUvLayout() {}

    public static UvQuad createQuad(String boneName, BlockbenchModelLoader.Quad quad, boolean slimArms) {
        String quadName = quad.element();
        // Hat quads are always mapped, base head quads only when isFlat holds. Example: for the
        // base north face at (0, 0) with size 8, corner (1, 1, 0) gives pixel (8, 8), which is UV
        // (0.125, 0.125).
        if (boneName.equals("Head") && quadName.equals("Head")) {
            if (!quad.overlay() && !isFlat(quad)) {
                return null;
            }
            return buildFaceUvs(quad.face(), quad.overlay() ? 32 : 0, 0, 8, 8, 0, 8, ArmStyle.NORMAL, quad.overlay() ? SkinLayer.HAT : SkinLayer.BASE);
        }
        if ((boneName.equals("Body") && (quadName.equals("Torso0") || quadName.equals("Torso1")))
                || (boneName.equals("Lower") && (quadName.equals("Waist0") || quadName.equals("Waist1")))) {
            // On the side strip, which starts at v + 4, the torso spans 9 rows from the top and
            // the waist spans 4 rows starting 8 down.
            boolean waist = quadName.startsWith("Waist");
            return buildFaceUvs(quad.face(), 16, quad.overlay() ? 32 : 16, 8, 4, waist ? 8 : 0, waist ? 4 : 9, ArmStyle.NORMAL, quad.overlay() ? SkinLayer.JACKET : SkinLayer.BASE);
        }
        if (!(boneName.equals("RightArm") || boneName.equals("LeftArm") || boneName.equals("RightForearm") || boneName.equals("LeftForearm"))) {
            return null;
        }

        boolean right = boneName.startsWith("Right");
        boolean upperArm = quadName.endsWith("ArmUpper");
        boolean claw = quadName.endsWith("ArmClaw");
        boolean forearm = boneName.endsWith("Forearm");
        // Only quads named ...ArmUpper or ...ArmClaw, or the bone name plus 0 or 1, are mapped;
        // bone RightArm, for example, accepts RightArm0 and RightArm1.
        if (!upperArm && !claw && !quadName.equals(boneName + "0") && !quadName.equals(boneName + "1")) {
            return null;
        }

        // Upper arm and claw pieces always use the base layer. The right arm is at (40, 16) and
        // its sleeve at (40, 32); the left arm is at (32, 48) and its sleeve at (48, 48).
        boolean overlay = !upperArm && !claw && quad.overlay();
        int u = right ? 40 : (overlay ? 48 : 32);
        int v = right ? (overlay ? 32 : 16) : 48;
        // Upper arm pieces take the first 6 rows, forearm and claw pieces the next 6, and other
        // arm quads 7 rows from the top.
        int offsetY = upperArm ? 0 : (claw || forearm ? 6 : 0);
        int height = (upperArm || claw || forearm) ? 6 : 7;
        return buildFaceUvs(
                quad.face(),
                u,
                v,
                slimArms ? 3 : 4,
                4,
                offsetY,
                height,
                upperArm ? ArmStyle.REVERSED_ARM : (claw ? ArmStyle.CLAW : ArmStyle.NORMAL),
                overlay ? (right ? SkinLayer.RIGHT_SLEEVE : SkinLayer.LEFT_SLEEVE) : SkinLayer.BASE
        );
    }

    /**
     * True when every V is at most 0.25 and at least one is below 0.24; because maxV starts at 0,
     * a quad with only negative V values still passes the max check.
     */
    private static boolean isFlat(BlockbenchModelLoader.Quad quad) {
        float minV = Float.POSITIVE_INFINITY;
        float maxV = 0;
        for (int i = 1; i < quad.uv().length; i += 2) {
            minV = Math.min(minV, quad.uv()[i]);
            maxV = Math.max(maxV, quad.uv()[i]);
        }
        return minV < 0.24F && maxV <= 0.25F;
    }

    /**
     * Unknown face names return null. On the side strip, which starts depth rows below v, east
     * sits at u, followed by north, west and south, each depth or width wide; up and down sit
     * above the strip from u + depth.
     */
    private static UvQuad buildFaceUvs(String face, int u, int v, int width, int depth, int offsetY, int height, ArmStyle style, SkinLayer layer) {
        int faceIndex = FACE_NAMES.indexOf(face);
        if (faceIndex < 0) {
            return null;
        }
        int[][] corners = CORNERS_BY_FACE[faceIndex];
        String mappedFace = style == ArmStyle.NORMAL ? face : switch (face) {
            case "north" -> style == ArmStyle.CLAW ? "down" : "south";
            case "south" -> style == ArmStyle.CLAW ? "up" : "north";
            case "up" -> style == ArmStyle.CLAW ? "north" : "down";
            case "down" -> style == ArmStyle.CLAW ? "south" : "up";
            default -> face;
        };

        float[] uvs = new float[8];
        for (int corner = 0; corner < corners.length; corner++) {
            int x = corners[corner][0];
            int y = corners[corner][1];
            int z = corners[corner][2];
            // Reversing mirrors y and z and swaps north/south and up/down. The claw maps (y, z) to
            // (z, 1 − y), with faces moving north to down, down to south, south to up and up to
            // north.
            if (style == ArmStyle.REVERSED_ARM) {
                y = 1 - y;
                z = 1 - z;
            } else if (style == ArmStyle.CLAW) {
                int previousZ = z;
                z = 1 - y;
                y = previousZ;
            }
            int pixelV = v + depth + offsetY + (1 - y) * height;
            int pixelU = switch (mappedFace) {
                case "north" -> u + depth + (1 - x) * width;
                case "east" -> u + (1 - z) * depth;
                case "south" -> u + 2 * depth + width + x * width;
                case "west" -> u + depth + width + z * depth;
                case "up" -> u + depth + (1 - x) * width;
                case "down" -> u + depth + width + (1 - x) * width;
                default -> throw new IllegalArgumentException(mappedFace);
            };
            // Up and down faces take their rows from depth rather than height, so they span v to v
            // + depth.
            if (mappedFace.equals("up") || mappedFace.equals("down")) {
                pixelV = v + (1 - z) * depth;
            }
            // Dividing by 64 turns pixel positions into 0–1 fractions of the texture.
            uvs[corner * 2] = pixelU / 64F;
            uvs[corner * 2 + 1] = pixelV / 64F;
        }
        return new UvQuad(uvs, layer);
    }
}
