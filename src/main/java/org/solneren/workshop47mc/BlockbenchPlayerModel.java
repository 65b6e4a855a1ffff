/*
 * Builds a player model from a Blockbench JSON export and draws it with per-part U remapping.
 * buildModel reads the groups and elements and turns each recognised element into a ModelCube
 * whose quad UVs are recomputed from the face UV rectangles. It then assembles body, head, arms
 * and legs, each with a nested child part, into the tree handed to the superclass. At pose time
 * method_62110 writes values from AvatarPose into the inherited and nested parts, mirrors the limb
 * rotations and adds the head offset from setOffset. One Settings object is shared by the model
 * and every cube, so setOptions changes how the next render picks U without rebuilding any
 * geometry.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_10055;
import net.minecraft.class_2350;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.joml.Vector3f;

public final class BlockbenchPlayerModel extends class_591 {
    /**
     * Nested child parts found by name under the inherited top-level parts; they take indices 0 to
     * 5 of a pose array, while their parents take 6 to 11.
     */
    private final class_630 bodyUp;
    private final class_630 rightHand;
    private final class_630 leftHand;
    private final class_630 rightFoot;
    private final class_630 leftFoot;
    private final Map<String, float[]> uvOverrides = new HashMap<>();
    /**
     * Added to the head's field_3675 and field_3654 at the end of every posing pass; setOffset
     * sets them and reset puts them back to zero.
     */
    private float offsetX;
    private float offsetY;
    /**
     * The same instance every ModelCube holds, so writes here reach all cubes at once.
     */
    private final Settings settings;

    public BlockbenchPlayerModel(JsonObject json) {
        this(json, new Settings());
    }

    /**
     * The public constructor creates Settings and passes it in because buildModel must give it to
     * every cube before super runs, when no field can be read yet.
     */
    private BlockbenchPlayerModel(JsonObject json, Settings settings) {
        super(buildModel(json, settings), false);
        this.settings = settings;
        // These lookups depend on buildModel having put bodyup, righthand, lefthand, rightfoot and
        // leftfoot as children of the matching top-level parts.
        bodyUp = field_3391.method_32086("bodyup");
        rightHand = field_3401.method_32086("righthand");
        leftHand = field_27433.method_32086("lefthand");
        rightFoot = field_3392.method_32086("rightfoot");
        leftFoot = field_3397.method_32086("leftfoot");
    }

    public void setOptions(int progress, boolean blend, boolean useStoredUv) {
        // Negative progress is clamped to 0; cubes compare it with their partIndex only when blend
        // is on.
        settings.progress = Math.max(0, progress);
        settings.blend = blend;
        settings.useStoredUv = useStoredUv;
    }

    private static class_630 buildModel(JsonObject rootObject, Settings settings) {
        // Group names are lowercased, and a later group with the same name replaces an earlier
        // one.
        Map<String, JsonObject> groups = new HashMap<>();
        for (JsonElement groupElement : rootObject.getAsJsonArray("groups")) {
            JsonObject group = groupElement.getAsJsonObject();
            groups.put(group.get("name").getAsString().toLowerCase(Locale.ROOT), group);
        }

        Map<String, List<ModelCube>> cubeMap = new HashMap<>();
        // Only these names produce geometry; elements with any other name, or with no matching
        // group, are skipped.
        for (String name : List.of("body", "bodyup", "head", "rightarm", "righthand", "leftarm", "lefthand", "leftleg", "leftfoot", "rightleg", "rightfoot")) {
            cubeMap.put(name, new ArrayList<>());
        }

        JsonArray elements = rootObject.getAsJsonArray("elements");
        // First non-inflated element per name; inflated copies of it borrow its faces
        Map<String, JsonObject> inflateCandidates = new HashMap<>();
        for (JsonElement element : elements) {
            JsonObject object = element.getAsJsonObject();
            if (!object.has("inflate") || object.get("inflate").getAsFloat() <= 0.0f) {
                inflateCandidates.putIfAbsent(object.get("name").getAsString().toLowerCase(Locale.ROOT), object);
            }
        }

        for (JsonElement element : elements) {
            JsonObject object = element.getAsJsonObject();
            String name = object.get("name").getAsString().toLowerCase(Locale.ROOT);
            List<ModelCube> cubeList = cubeMap.get(name);
            if (cubeList == null) {
                continue;
            }
            JsonObject group = groups.get(name);
            if (group == null) {
                continue;
            }

            JsonArray originArray = group.getAsJsonArray("origin");
            JsonArray from = object.getAsJsonArray("from");
            JsonArray to = object.getAsJsonArray("to");
            JsonArray northUv = object.getAsJsonObject("faces").getAsJsonObject("north").getAsJsonArray("uv");
            float ox = originArray.get(0).getAsFloat();
            float oy = originArray.get(1).getAsFloat();
            float oz = originArray.get(2).getAsFloat();
            float fx = from.get(0).getAsFloat();
            float fy = from.get(1).getAsFloat();
            float fz = from.get(2).getAsFloat();
            float tx = to.get(0).getAsFloat();
            float ty = to.get(1).getAsFloat();
            float tz = to.get(2).getAsFloat();
            // Offsets are measured from the group origin back to the to corner: origin x 4 with to
            // x 8 gives x -4, and from x 0 gives width 8.
            float x = ox - tx;
            float y = oy - ty;
            float z = oz - tz;
            float width = tx - fx;
            float height = ty - fy;
            float depth = tz - fz;
            float inflate = object.has("inflate") ? object.get("inflate").getAsFloat() : 0.0f;
            // Summing the seven values lets one isFinite check catch any NaN or infinity; empty,
            // negative or over-32 extents also drop the element.
            if (!Float.isFinite(x + y + z + width + height + depth + inflate) || width <= 0.0f || height <= 0.0f || depth <= 0.0f || width > 32.0f || height > 32.0f || depth > 32.0f) {
                continue;
            }
            JsonObject inflateObject = inflateCandidates.get(name);
            // An inflated element counts as a copy only if its from and to equal those of the
            // first uninflated element of that name; its faces then come from that element,
            // remapped by SkinBoneUv.
            boolean inflateCube = inflate > 0.0f && inflateObject != null && from.equals(inflateObject.getAsJsonArray("from")) && to.equals(inflateObject.getAsJsonArray("to"));
            // The cube's texture origin is found by stepping back depth from the north face's UV
            // start: north uv (44, 20) with depth 4 gives u 40 and v 16.
            int u = Math.round(northUv.get(0).getAsFloat() - depth);
            int v = Math.round(northUv.get(1).getAsFloat() - depth);
            boolean uvArm = Set.of("rightarm", "leftarm", "righthand", "lefthand").contains(name);
            // Reference U handed to FaceOffsets for the stored arm values; north u 44 gives 40.
            float uvOffset = northUv.get(0).getAsFloat() - 4.0f;
            ModelCube cube = new ModelCube(u, v, x, y, z, width, height, depth, inflate, settings, PaletteColors.bodyPartGroup(name), uvArm);
            String[] faceNames = {"up", "down", "east", "north", "west", "south"};

            for (int faceIndex = 0; faceIndex < faceNames.length; faceIndex++) {
                JsonObject faceObject = object.getAsJsonObject("faces").getAsJsonObject(faceNames[faceIndex]);
                if (inflateCube) {
                    faceObject = inflateObject.getAsJsonObject("faces").getAsJsonObject(faceNames[faceIndex]);
                }
                JsonArray uvValues = faceObject.getAsJsonArray("uv");
                float startU = uvValues.get(0).getAsFloat();
                float startV = uvValues.get(1).getAsFloat();
                float endU = uvValues.get(2).getAsFloat();
                float endV = uvValues.get(3).getAsFloat();
                if (inflateCube) {
                    float[] coords = SkinBoneUv.getSkinBoneUv(name, startU, startV, endU, endV);
                    startU = coords[0];
                    startV = coords[1];
                    endU = coords[2];
                    endV = coords[3];
                }
                // The quad slot comes from AvatarFlip.validateFace, and the same slot indexes
                // cornerUv, so render reads each stored value back with its quadIndex.
                int flippedFaceIndex = AvatarFlip.validateFace(name, faceIndex);
                class_630.class_593 quad = cube.field_3649[flippedFaceIndex];
                class_630.class_618[] vertices = quad.comp_3184();
                int rotation = faceObject.has("rotation") ? faceObject.get("rotation").getAsInt() : 0;

                for (int vertexIndex = 0; vertexIndex < vertices.length; vertexIndex++) {
                    class_630.class_618 vertex = vertices[vertexIndex];
                    // Vertex positions are brought back into the element's own space, with Y as
                    // origin Y minus vertex Y, so they can be compared with the from and to
                    // bounds.
                    float localX = AvatarFlip.flipArmOffset(name, ox, vertex.comp_4804(), fx, tx);
                    float localY = oy - vertex.comp_4805();
                    float localZ = AvatarFlip.flipLimbOffset(name, oz, vertex.comp_4806(), fz, tz);
                    // Bounds are widened by inflate on every side so that vertices of an inflated
                    // cube map across the whole face.
                    float[] unitUv = computeFaceUv(faceNames[faceIndex], localX, localY, localZ, fx - inflate, fy - inflate, fz - inflate, tx + inflate, ty + inflate, tz + inflate);
                    float unitU = unitUv[0];
                    float unitV = unitUv[1];

                    // Rotate the face UV by 90 degrees per step
                    for (int turn = 0; turn < rotation; turn += 90) {
                        // Each step maps (u, v) to (1 - v, u): 180 turns (0.25, 0) into (1, 0.25)
                        // and then (0.75, 1). A rotation that is not a multiple of 90 rounds up to
                        // the next step, and zero or negative leaves the UV as is.
                        float rotatedU = 1.0f - unitV;
                        float rotatedV = unitU;
                        unitU = rotatedU;
                        unitV = rotatedV;
                    }

                    // Interpolates inside the face rectangle, then divides by the 64-pixel texture
                    // size: start 8, end 16 and unit 0.5 give 12, so U is 0.1875. A rectangle
                    // given end-first mirrors the face.
                    float finalU = startU + (endU - startU) * unitU;
                    float finalV = startV + (endV - startV) * unitV;
                    vertices[vertexIndex] = new class_630.class_618(vertex.comp_4804(), vertex.comp_4805(), vertex.comp_4806(), finalU / 64.0f, finalV / 64.0f);
                    if (uvArm) {
                        // Arm and hand cubes also keep a per-vertex U from FaceOffsets, which
                        // render uses instead of the vertex U when useStoredUv is set.
                        float storedU = FaceOffsets.faceOffset(faceNames[faceIndex], finalU, uvOffset, Math.min(startU, endU), Math.max(startU, endU));
                        cube.cornerUv[flippedFaceIndex][vertexIndex] = storedU / 64.0f;
                    }
                }

                // The quad is rebuilt with the new vertices and its existing normal.
                cube.field_3649[flippedFaceIndex] = new class_630.class_593(vertices, quad.comp_3185());
            }

            cubeList.add(cube);
        }

        // Nested parts are built first because each parent takes its children map when it is
        // constructed.
        class_630 bodyUpPart = createPart(cubeMap.get("bodyup"), Map.of(), getRelativeX(groups, "body", "bodyup"), getRelativeY(groups, "body", "bodyup"), getRelativeZ(groups, "body", "bodyup"));
        // Besides its nested child, each top-level part gets an empty part with no cubes and zero
        // offset under a fixed name such as jacket, a sleeve, pants or hat.
        class_630 bodyPart = createPart(cubeMap.get("body"), Map.of("bodyup", bodyUpPart, "jacket", createPart(List.of(), Map.of(), 0.0f, 0.0f, 0.0f)), getPivotX(groups, "body"), getPivotY(groups, "body"), getPivotZ(groups, "body"));
        // A nested part's position is its group pivot minus the parent's: rightarm origin (5, 22,
        // 0) and righthand origin (5, 16, 0) give pivots (-5, 2, 0) and (-5, 8, 0), so the hand
        // sits at (0, 6, 0).
        class_630 rightHandPart = createPart(cubeMap.get("righthand"), Map.of(), getRelativeX(groups, "rightarm", "righthand"), getRelativeY(groups, "rightarm", "righthand"), getRelativeZ(groups, "rightarm", "righthand"));
        class_630 rightArmPart = createPart(cubeMap.get("rightarm"), Map.of("righthand", rightHandPart, "right_sleeve", createPart(List.of(), Map.of(), 0.0f, 0.0f, 0.0f)), getPivotX(groups, "rightarm"), getPivotY(groups, "rightarm"), getPivotZ(groups, "rightarm"));
        class_630 leftHandPart = createPart(cubeMap.get("lefthand"), Map.of(), getRelativeX(groups, "leftarm", "lefthand"), getRelativeY(groups, "leftarm", "lefthand"), getRelativeZ(groups, "leftarm", "lefthand"));
        class_630 leftArmPart = createPart(cubeMap.get("leftarm"), Map.of("lefthand", leftHandPart, "left_sleeve", createPart(List.of(), Map.of(), 0.0f, 0.0f, 0.0f)), getPivotX(groups, "leftarm"), getPivotY(groups, "leftarm"), getPivotZ(groups, "leftarm"));
        class_630 rightFootPart = createPart(cubeMap.get("rightfoot"), Map.of(), getRelativeX(groups, "rightleg", "rightfoot"), getRelativeY(groups, "rightleg", "rightfoot"), getRelativeZ(groups, "rightleg", "rightfoot"));
        class_630 rightLegPart = createPart(cubeMap.get("rightleg"), Map.of("rightfoot", rightFootPart, "right_pants", createPart(List.of(), Map.of(), 0.0f, 0.0f, 0.0f)), getPivotX(groups, "rightleg"), getPivotY(groups, "rightleg"), getPivotZ(groups, "rightleg"));
        class_630 leftFootPart = createPart(cubeMap.get("leftfoot"), Map.of(), getRelativeX(groups, "leftleg", "leftfoot"), getRelativeY(groups, "leftleg", "leftfoot"), getRelativeZ(groups, "leftleg", "leftfoot"));
        class_630 leftLegPart = createPart(cubeMap.get("leftleg"), Map.of("leftfoot", leftFootPart, "left_pants", createPart(List.of(), Map.of(), 0.0f, 0.0f, 0.0f)), getPivotX(groups, "leftleg"), getPivotY(groups, "leftleg"), getPivotZ(groups, "leftleg"));
        class_630 headPart = createPart(cubeMap.get("head"), Map.of("hat", createPart(List.of(), Map.of(), 0.0f, 0.0f, 0.0f)), getPivotX(groups, "head"), getPivotY(groups, "head"), getPivotZ(groups, "head"));

        Map<String, class_630> children = new HashMap<>();
        children.put("body", bodyPart);
        children.put("head", headPart);
        children.put("right_arm", rightArmPart);
        children.put("left_arm", leftArmPart);
        children.put("right_leg", rightLegPart);
        children.put("left_leg", leftLegPart);
        // The root holds no cubes and sits at zero; its six children use underscore names such as
        // right_arm rather than the lowercase group names.
        return createPart(List.of(), children, 0.0f, 0.0f, 0.0f);
    }

    /**
     * Gives a vertex's 0 to 1 position across one face, measured from that face's start edge: on
     * north, x at maxX gives u 0, and on every side face V runs down from maxY.
     */
    private static float[] computeFaceUv(String face, float localX, float localY, float localZ, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        return switch (face) {
            case "up" -> new float[]{(localX - minX) / (maxX - minX), (localZ - minZ) / (maxZ - minZ)};
            case "down" -> new float[]{(localX - minX) / (maxX - minX), (maxZ - localZ) / (maxZ - minZ)};
            case "east" -> new float[]{(maxZ - localZ) / (maxZ - minZ), (maxY - localY) / (maxY - minY)};
            case "north" -> new float[]{(maxX - localX) / (maxX - minX), (maxY - localY) / (maxY - minY)};
            case "west" -> new float[]{(localZ - minZ) / (maxZ - minZ), (maxY - localY) / (maxY - minY)};
            case "south" -> new float[]{(localX - minX) / (maxX - minX), (maxY - localY) / (maxY - minY)};
            default -> throw new IllegalArgumentException("Unknown Blockbench cube face: " + face);
        };
    }

    /**
     * Callers pass immutable Map.of maps; the part gets its own HashMap copy, and the offset goes
     * through method_2851.
     */
    private static class_630 createPart(List<? extends class_630.class_628> cubes, Map<String, class_630> children, float x, float y, float z) {
        class_630 part = new class_630(new ArrayList<>(cubes), new HashMap<>(children));
        part.method_2851(x, y, z);
        part.method_41924(part.method_32084());
        return part;
    }

    /**
     * Converts a group origin out of Blockbench space: X and Z are negated and Y becomes 24 minus
     * Y, so origin (5, 22, 0) gives pivot (-5, 2, 0).
     */
    private static float getPivotX(Map<String, JsonObject> groups, String name) {
        return -getOriginComponent(groups, name, 0);
    }

    private static float getPivotY(Map<String, JsonObject> groups, String name) {
        return 24.0f - getOriginComponent(groups, name, 1);
    }

    private static float getPivotZ(Map<String, JsonObject> groups, String name) {
        return -getOriginComponent(groups, name, 2);
    }

    private static float getRelativeX(Map<String, JsonObject> groups, String parent, String child) {
        return getPivotX(groups, child) - getPivotX(groups, parent);
    }

    private static float getRelativeY(Map<String, JsonObject> groups, String parent, String child) {
        return getPivotY(groups, child) - getPivotY(groups, parent);
    }

    private static float getRelativeZ(Map<String, JsonObject> groups, String parent, String child) {
        return getPivotZ(groups, child) - getPivotZ(groups, parent);
    }

    /**
     * A missing group counts as origin 0 on every axis, which gives pivot (0, 24, 0).
     */
    private static float getOriginComponent(Map<String, JsonObject> groups, String name, int component) {
        JsonObject group = groups.get(name);
        return group == null ? 0.0f : group.getAsJsonArray("origin").get(component).getAsFloat();
    }

    /**
     * Kept until the next posing pass, where x is added to the head's field_3675 and y to its
     * field_3654.
     */
    public void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    public void reset() {
        offsetX = 0.0f;
        offsetY = 0.0f;
    }

    @Override
    public void method_62110(class_10055 state) {
        // The superclass pose runs first; every part is then passed through method_41923 before
        // AvatarPose values overwrite position and rotation.
        super.method_62110(state);
        for (class_630 part : List.of(field_3391, bodyUp, field_3398, field_3401, field_27433, field_3392, field_3397, rightHand, leftHand, rightFoot, leftFoot)) {
            part.method_41923();
        }

        // A part whose name has no pose entry keeps the state method_41923 left it in.
        Map<String, float[]> pose = AvatarPose.getPose();
        applyTopLevelPose(field_3391, pose.get("body"));
        applyNestedPose(bodyUp, pose.get("bodyup"));
        applyTopLevelPose(field_3398, pose.get("head"));
        applyTopLevelPose(field_3401, pose.get("rightarm"));
        applyNestedPose(rightHand, pose.get("righthand"));
        applyTopLevelPose(field_27433, pose.get("leftarm"));
        applyNestedPose(leftHand, pose.get("lefthand"));
        applyTopLevelPose(field_3392, pose.get("rightleg"));
        applyNestedPose(rightFoot, pose.get("rightfoot"));
        applyTopLevelPose(field_3397, pose.get("leftleg"));
        applyNestedPose(leftFoot, pose.get("leftfoot"));

        // Limbs and their nested parts have field_3654 and field_3675 negated after posing; body,
        // bodyup and head are not mirrored.
        for (class_630 part : List.of(field_3401, field_27433, field_3392, field_3397, rightHand, leftHand, rightFoot, leftFoot)) {
            part.field_3654 = -part.field_3654;
            part.field_3675 = -part.field_3675;
        }

        // The head offset is added after the mirroring step, so it is never negated.
        field_3398.field_3675 += offsetX;
        field_3398.field_3654 += offsetY;
    }

    /**
     * Nested parts read indices 0 to 5: position is scaled by 16 with Y negated, so 0.5 gives 8,
     * and the first and third rotation values are negated.
     */
    private static void applyNestedPose(class_630 part, float[] values) {
        if (values == null) {
            return;
        }
        part.method_2851(values[0] * 16.0f, -values[1] * 16.0f, values[2] * 16.0f);
        part.method_33425(-values[3], values[4], -values[5]);
    }

    /**
     * Top-level parts read indices 6 to 11, so a pose array needs at least 12 entries; Y is 24
     * minus value times 16, the same as getPivotY, so 0.125 gives 22.
     */
    private static void applyTopLevelPose(class_630 part, float[] values) {
        if (values == null) {
            return;
        }
        part.method_2851(values[6] * 16.0f, 24.0f - values[7] * 16.0f, values[8] * 16.0f);
        part.method_33425(-values[9], values[10], -values[11]);
    }

    /**
     * One mutable instance per model, read by every ModelCube each time it draws.
     */
    private static final class Settings {
        int progress;
        boolean blend;
        boolean useStoredUv;
    }

    private static final class ModelCube extends class_630.class_628 {
        private final Settings settings;
        /**
         * From PaletteColors.bodyPartGroup; while blend is on, cubes whose value exceeds progress
         * take the other half of the texture.
         */
        private final int partIndex;
        /**
         * Indexed by quad slot, then vertex; null unless the cube belongs to an arm or hand group,
         * so useStoredUv does nothing for other cubes.
         */
        private final float[][] cornerUv;

        ModelCube(int u, int v, float x, float y, float z, float width, float height, float depth, float inflate, Settings settings, int partIndex, boolean keepLimbUv) {
            // The 64 by 64 texture size matches the division by 64 in buildModel, and all six
            // directions give the six face slots that buildModel rewrites in place.
            super(u, v, x, y, z, width, height, depth, inflate, inflate, inflate, false, 64.0f, 64.0f, EnumSet.allOf(class_2350.class));
            this.settings = settings;
            this.partIndex = partIndex;
            cornerUv = keepLimbUv ? new float[6][4] : null;
        }

        @Override
        public void method_32089(class_4587.class_4665 entry, class_4588 consumer, int light, int overlay, int color) {
            Vector3f normalVector = new Vector3f();
            Vector3f positionVector = new Vector3f();

            for (int quadIndex = 0; quadIndex < field_3649.length; quadIndex++) {
                class_630.class_593 quad = field_3649[quadIndex];
                entry.method_56821(quad.comp_3185(), normalVector);

                for (int vertexIndex = 0; vertexIndex < quad.comp_3184().length; vertexIndex++) {
                    class_630.class_618 vertex = quad.comp_3184()[vertexIndex];
                    entry.method_23761().transformPosition(vertex.method_74250(), vertex.method_74251(), vertex.method_74252(), positionVector);
                    float uFrame;
                    if (settings.useStoredUv && cornerUv != null) {
                        uFrame = cornerUv[quadIndex][vertexIndex];
                    } else {
                        uFrame = vertex.comp_3187();
                    }

                    if (settings.blend) {
                        // Blending squeezes U into one half of the texture width: with U 0.2, a
                        // cube whose partIndex exceeds progress gets 0.6 and any other cube gets
                        // 0.1.
                        uFrame = (uFrame + (settings.progress < partIndex ? 1 : 0)) / 2.0f;
                    }

                    consumer.method_23919(positionVector.x, positionVector.y, positionVector.z, color, uFrame, vertex.comp_3188(), overlay, light, normalVector.x, normalVector.y, normalVector.z);
                }
            }
        }
    }
}
