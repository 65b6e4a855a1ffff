/*
 * Parses a Blockbench model JSON into a flat bone list, textured quads grouped by texture, and
 * named animations, then turns animation channels into per-bone world matrices. The constructor
 * reads the textures, indexes groups and elements by uuid, and walks the outliner recursively
 * through addBone and addCube. Root bone 0 is added first and each bone is appended before its
 * children, so a parent always has a lower index than its children; computeTransforms relies on
 * that order to reuse already-built parent matrices. Out-of-range input fails with
 * IllegalArgumentException, and getMesh builds a ModelMesh from this loader once and caches it.
 */
package org.solneren.workshop47mc.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleUnaryOperator;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.solneren.workshop47mc.BoneFilter;

public final class BlockbenchModelLoader {
    /**
     * parent indexes into bones and is -1 only for the root; origin is scaled by 1/16 with X and Z
     * negated, and rotation is in radians with X and Z negated, as addBone builds them.
     */
    public record Bone(String uuid, String name, int parent, Vector3f origin, Vector3f rotation) {
    }

    /**
     * vertices holds four corners as 12 floats relative to the bone origin, uv holds 8 normalized
     * floats in the same corner order, and overlay is set by addCube when the cube's inflate
     * exceeds 0.1.
     */
    public record Quad(int bone, int texture, float[] vertices, float[] uv, Vector3f normal, String element, String face, boolean overlay) {
        public Quad(int bone, int texture, float[] vertices, float[] uv, Vector3f normal) {
            this(bone, texture, vertices, uv, normal, "", "", false);
        }

        /**
         * When flipped, the rotation is negated and masked into 0..3, e.g. 1 becomes -1 & 3 = 3,
         * while 2 stays 2.
         */
        public int adjustRotation(int rotation, boolean flipped) { return flipped ? -rotation & 3 : rotation; }
    }

    /**
     * The shorter constructors default to no blending, an empty loopMode (the animation's own
     * wrapping), fadeMode 0, fadeStart 1 and preserveLoopTime false.
     */
    public record Channel(String animation, double offset, double speed, double start, boolean blend, boolean defaultBlend, String loopMode, double loopLength, int fadeMode, double fadeDuration, double fadeStart, boolean preserveLoopTime) {
        public Channel(String animation, double offset, double speed, double start, boolean blend, boolean defaultBlend, String loopMode, double loopLength, int fadeMode, double fadeDuration, double fadeStart) {this(animation, offset, speed, start, blend, defaultBlend, loopMode, loopLength, fadeMode, fadeDuration, fadeStart, false);}
        public Channel(String animation, double offset, double speed, double start) {this(animation, offset, speed, start, false);}
        public Channel(String animation, double offset, double speed, double start, boolean blend) {this(animation, offset, speed, start, blend, false, "", 0, 0, 0, 1);}
        /**
         * Elapsed fade progress is wall time since start, scaled by |speed| and divided by
         * fadeDuration; mode 1 rises from fadeStart, mode 2 falls from it, any other mode gives 1,
         * and the result is clamped to 0..1. For example, mode 1 with fadeStart 0, fadeDuration 2,
         * speed 1 and one second since start gives 0.5.
         */
        public float fadeFactor(double now) {
            double elapsed = fadeDuration > 0 ? Math.max(0, now - start) * Math.abs(speed) / fadeDuration : 1;
            return (float) Math.max(0, Math.min(1, fadeMode == 1 ? fadeStart + elapsed : fadeMode == 2 ? fadeStart - elapsed : 1));
        }
        public double effectiveTime(Animation animation, double now) {
            double time = Math.max(0, now - start);
            // During a fade-in, playback is held until the fade finishes: with fadeStart 0.5,
            // fadeDuration 2 and speed 1 the hold lasts (1 - 0.5) * 2 / 1 = 1 second. During a
            // fade-out the time stays at offset. preserveLoopTime turns both off.
            double fadeIn = !preserveLoopTime && fadeMode == 1 && speed != 0 ? (1 - fadeStart) * fadeDuration / Math.abs(speed) : 0;
            double source = Math.max(0, offset) + (!preserveLoopTime && fadeMode == 2 ? 0 : Math.max(0, time - fadeIn) * speed);
            // An empty loopMode defers to the animation's wrapping, "LOOP" wraps by loopLength
            // when it is positive (source 7.5 with loopLength 3 gives 1.5), and any other mode
            // clamps to the animation length.
            if (loopMode.isEmpty()) return animation.wrapTime(source);
            if (loopMode.equals("LOOP")) return loopLength > 0 ? Math.max(0, source) % loopLength : Math.max(0, source);
            return Math.max(0, Math.min(animation.length, source));
        }
        /**
         * Measures how far apart two channels sample the same animation. For LOOP, IEEEremainder
         * takes the short way around the loop: times 0.1 and 2.9 with loopLength 3 differ by 0.2,
         * not 2.8.
         */
        public double sampleDifference(Channel other, Animation animation, double now) {
            double time = effectiveTime(animation, now), otherTime = other.effectiveTime(animation, now);
            if (loopMode.isEmpty()) return animation.timeDistance(time, otherTime);
            if (loopMode.equals("LOOP") && loopLength > 0) return Math.abs(Math.IEEEremainder(time - otherTime, loopLength));
            return Math.abs(time - otherTime);
        }
    }

    public final List<Bone> bones = new ArrayList<>();
    public final List<Quad> quads = new ArrayList<>();
    /**
     * Parallel to textures: entry n collects the quads that use texture index n.
     */
    public final List<List<Quad>> quadsByTexture = new ArrayList<>();
    public final List<JsonObject> textures = new ArrayList<>();
    public final Map<String, Animation> animations = new HashMap<>();
    private final Map<String, JsonObject> groupsByUuid = new HashMap<>(), elementsByUuid = new HashMap<>();
    private final Set<String> visitedUuids = new HashSet<>();
    /**
     * Both extents grow as addCube measures each vertex, with a 0.5 margin added to every
     * measurement.
     */
    public float horizontalExtent = 1, verticalExtent = 2;
    /**
     * Taken from animationCoordinates when present, otherwise 5 when the meta format_version's
     * major part is "5", otherwise 4; addAnimation stamps it on animations that lack their own.
     */
    private final int formatVersion;
    private final boolean legacyUvs;
    private static final float DEG_TO_RAD = 0.017453292F;
    private ModelMesh mesh;

    public BlockbenchModelLoader(JsonObject model) { this(model, false); }

    public BlockbenchModelLoader(JsonObject model, boolean legacyUvs) {
        this.legacyUvs = legacyUvs;
        // For example, a format_version of "5.0" splits to "5" and gives 5, while "4.10" gives 4.
        formatVersion = model.has("animationCoordinates") ? model.get("animationCoordinates").getAsInt()
                : model.has("meta") && model.getAsJsonObject("meta").has("format_version") && model.getAsJsonObject("meta").get("format_version").getAsString().split("\\.")[0].equals("5") ? 5 : 4;
        JsonArray textureArray = model.getAsJsonArray("textures");
        // A model must have between 1 and 64 textures.
        if (textureArray == null || textureArray.isEmpty() || textureArray.size() > 64) throw new IllegalArgumentException("Model textures");
        for (JsonElement element : textureArray) {
            textures.add(element.getAsJsonObject());
            quadsByTexture.add(new ArrayList<>());
        }
        JsonArray groups = model.getAsJsonArray("groups");
        if (groups != null) {
            if (groups.size() > 512) throw new IllegalArgumentException("Model bones");
            for (JsonElement element : groups) {
                JsonObject group = element.getAsJsonObject();
                // A later group with the same uuid replaces an earlier one.
                groupsByUuid.put(group.get("uuid").getAsString(), group);
            }
        }
        JsonArray elements = model.getAsJsonArray("elements");
        if (elements == null || elements.size() > 2048) throw new IllegalArgumentException("Model elements");
        for (JsonElement element : elements) {
            JsonObject cube = element.getAsJsonObject();
            elementsByUuid.put(cube.get("uuid").getAsString(), cube);
        }
        // Top-level outliner entries get parent 0, so a cube placed directly in the outliner lands
        // on bone 0 and is rejected below.
        bones.add(new Bone("root", "root", -1, new Vector3f(), new Vector3f()));
        for (JsonElement element : model.getAsJsonArray("outliner")) addBone(element, 0, 0, model);
        if (quads.isEmpty()) throw new IllegalArgumentException("Empty model");
        if (quads.stream().anyMatch(quad -> quad.bone == 0)) throw new IllegalArgumentException("Ungrouped model cubes");
        // Animations are read only after the geometry, so every bone already exists.
        if (model.has("animations")) for (JsonElement element : model.getAsJsonArray("animations")) addAnimation(element.getAsJsonObject());
    }

    /**
     * The object is deep-copied before the format version is stamped, so the caller's JSON is left
     * unchanged. An animation whose name is already present replaces the earlier one.
     */
    public void addAnimation(JsonObject animation) {
        if (!animation.has("animationCoordinates")) {
            animation = animation.deepCopy();
            animation.addProperty("animationCoordinates", formatVersion);
        }
        Animation value = new Animation(animation);
        animations.put(value.name, value);
    }

    /**
     * A primitive outliner entry is a cube uuid; an object entry is a group. Nesting deeper than
     * 48 or more than 512 bones is rejected.
     */
    private void addBone(JsonElement element, int parent, int depth, JsonObject model) {
        if (depth > 48 || bones.size() > 512) throw new IllegalArgumentException("Model hierarchy");
        if (element.isJsonPrimitive()) {
            JsonObject cube = elementsByUuid.get(element.getAsString());
            if (cube == null) throw new IllegalArgumentException("Missing model cube");
            // Camera and locator elements are skipped without producing geometry.
            if (cube.has("type") && Set.of("camera", "locator").contains(cube.get("type").getAsString())) return;
            addCube(cube, parent, model);
            return;
        }
        JsonObject sourceObject = element.getAsJsonObject();
        String uuid = sourceObject.get("uuid").getAsString();
        if (!visitedUuids.add(uuid)) throw new IllegalArgumentException("Duplicate model bone");
        // Group data comes from the groups array when a matching uuid exists and otherwise from
        // the outliner entry itself; children are always read from the outliner entry.
        JsonObject source = groupsByUuid.getOrDefault(uuid, sourceObject);
        // A non-exported group drops its whole subtree.
        if (source.has("export") && !source.get("export").getAsBoolean()) return;
        String name = source.get("name").getAsString();
        // Converts from 16 units per block and negates X and Z, e.g. origin [16, 8, 0] becomes
        // (-1, 0.5, -0).
        Vector3f origin = readVector(source, "origin", 0).mul(-0.0625F, 0.0625F, -0.0625F);
        Vector3f rotation = readVector(source, "rotation", 0).mul(-DEG_TO_RAD, DEG_TO_RAD, -DEG_TO_RAD);
        // The index is taken before the add so that children receive this bone as their parent.
        int index = bones.size();
        bones.add(new Bone(uuid, name, parent, origin, rotation));
        if (sourceObject.has("children")) {
            for (JsonElement child : sourceObject.getAsJsonArray("children")) addBone(child, index, depth + 1, model);
        }
    }

    private void addCube(JsonObject cube, int bone, JsonObject model) {
        if (cube.has("type") && !cube.get("type").getAsString().equals("cube"))
            throw new IllegalArgumentException("Unsupported model element");
        if (cube.has("export") && !cube.get("export").getAsBoolean()) return;
        // Cube rotation is converted to radians without negating any axis; the X/Z flip is applied
        // afterwards to the rotated vertices and normals.
        Vector3f from = readVector(cube, "from", 0), to = readVector(cube, "to", 0), origin = readVector(cube, "origin", 0), rotation = readVector(cube, "rotation", 0).mul(DEG_TO_RAD);
        // Inflate pushes every face outward by the same amount on both sides of the box.
        float inflate = cube.has("inflate") ? readFloat(cube.get("inflate")) : 0;
        from.sub(inflate, inflate, inflate);
        to.add(inflate, inflate, inflate);
        Quaternionf rotationQuat = new Quaternionf().rotationZYX(rotation.z, rotation.y, rotation.x);
        float fromX = from.x, fromY = from.y, fromZ = from.z, toX = to.x, toY = to.y, toZ = to.z;

        JsonObject faces = cube.getAsJsonObject("faces");
        if (faces == null) throw new IllegalArgumentException("Cube faces");
        for (Map.Entry<String, JsonElement> entry : faces.entrySet()) {
            JsonObject face = entry.getValue().getAsJsonObject();
            // A legacy face belongs to a BoneFilter-filtered bone and has no texture key; it is
            // drawn with texture 0 at a 64x64 resolution.
            boolean legacyFace = legacyUvs && BoneFilter.isPartitionName(bones.get(bone).name) && !face.has("texture");
            if (!legacyFace && (!face.has("texture") || face.get("texture").isJsonNull())) continue;
            // Accepts both "#2" and "2" as texture index 2.
            int texture = legacyFace ? 0 : Integer.parseInt(face.get("texture").getAsString().replace("#", ""));
            if (texture < 0 || texture >= textures.size()) throw new IllegalArgumentException("Texture index");
            float[] vertices = switch (entry.getKey()) {
                case "north" -> new float[]{toX, toY, fromZ, fromX, toY, fromZ, fromX, fromY, fromZ, toX, fromY, fromZ};
                case "south" -> new float[]{fromX, toY, toZ, toX, toY, toZ, toX, fromY, toZ, fromX, fromY, toZ};
                case "east" -> new float[]{toX, toY, toZ, toX, toY, fromZ, toX, fromY, fromZ, toX, fromY, toZ};
                case "west" -> new float[]{fromX, toY, fromZ, fromX, toY, toZ, fromX, fromY, toZ, fromX, fromY, fromZ};
                case "up" -> new float[]{fromX, toY, fromZ, toX, toY, fromZ, toX, toY, toZ, fromX, toY, toZ};
                case "down" -> new float[]{fromX, fromY, toZ, toX, fromY, toZ, toX, fromY, fromZ, fromX, fromY, fromZ};
                default -> throw new IllegalArgumentException("Cube face");
            };
            Vector3f normal = switch (entry.getKey()) {
                case "north" -> new Vector3f(0, 0, -1);
                case "south" -> new Vector3f(0, 0, 1);
                case "east" -> new Vector3f(1, 0, 0);
                case "west" -> new Vector3f(-1, 0, 0);
                case "up" -> new Vector3f(0, 1, 0);
                default -> new Vector3f(0, -1, 0);
            };
            // The normal gets the same rotation and X/Z flip as the vertices, so it stays
            // consistent with them.
            normal.rotate(rotationQuat).mul(-1, 1, -1);
            for (int i = 0; i < 4; i++) {
                // Rotates around the cube origin in pixel units, then converts to model space.
                Vector3f vertex = new Vector3f(vertices[i * 3], vertices[i * 3 + 1], vertices[i * 3 + 2]).sub(origin).rotate(rotationQuat).add(origin).mul(-0.0625F, 0.0625F, -0.0625F);
                // Extents are measured before the bone origin is subtracted, so they are in model
                // space. A vertex at (0.3, y, 0.4) gives a horizontal reach of 0.5 + 0.5 = 1,
                // which does not exceed the starting 1.
                horizontalExtent = Math.max(horizontalExtent, (float) Math.hypot(vertex.x, vertex.z) + .5F);
                verticalExtent = Math.max(verticalExtent, Math.abs(vertex.y) + .5F);
                // Stored vertices are relative to the owning bone's origin, matching the bone's
                // translation in computeTransforms.
                vertex.sub(bones.get(bone).origin);
                vertices[i * 3] = vertex.x;
                vertices[i * 3 + 1] = vertex.y;
                vertices[i * 3 + 2] = vertex.z;
            }

            JsonObject textureInfo = textures.get(texture);
            JsonObject resolution = model.getAsJsonObject("resolution");
            // A texture's own uv_width and uv_height override the model-wide resolution.
            float width = textureInfo.has("uv_width") ? readFloat(textureInfo.get("uv_width")) : readFloat(resolution.get("width")), height = textureInfo.has("uv_height") ? readFloat(textureInfo.get("uv_height")) : readFloat(resolution.get("height"));
            if (legacyFace) {width = 64; height = 64;}
            if (width <= 0 || height <= 0 || width > 4096 || height > 4096) throw new IllegalArgumentException("Texture resolution");
            JsonArray uvArray = face.getAsJsonArray("uv");
            if (uvArray.size() != 4) throw new IllegalArgumentException("Face UV");
            // Divides pixel UVs by the resolution, e.g. [0, 0, 16, 16] on a 64-wide texture spans
            // 0..0.25.
            float u0 = readFloat(uvArray.get(0)) / width, v0 = readFloat(uvArray.get(1)) / height, u1 = readFloat(uvArray.get(2)) / width, v1 = readFloat(uvArray.get(3)) / height;
            float[] uv = new float[]{u0, v0, u1, v0, u1, v1, u0, v1};
            int uvRotation = face.has("rotation") ? face.get("rotation").getAsInt() : 0;
            if (uvRotation % 90 != 0) throw new IllegalArgumentException("UV rotation");
            float[] rotatedUv = new float[8];
            for (int i = 0; i < 4; i++) {
                // With rotation 90, corner 0 takes source floorMod(-1, 4) = 3, so each corner
                // takes the previous corner's UV. floorMod keeps negative rotations in range, and
                // 450 behaves like 90.
                int source = Math.floorMod(i - uvRotation / 90, 4);
                rotatedUv[i * 2] = uv[source * 2];
                rotatedUv[i * 2 + 1] = uv[source * 2 + 1];
            }
            // Swap the second and fourth corners to reverse the winding order.
            for (int i = 0; i < 3; i++) {
                float vertex = vertices[3 + i];
                vertices[3 + i] = vertices[9 + i];
                vertices[9 + i] = vertex;
            }
            // The UVs are swapped in the same way so that each UV stays paired with its vertex.
            for (int i = 0; i < 2; i++) {
                float uvCoordinate = rotatedUv[2 + i];
                rotatedUv[2 + i] = rotatedUv[6 + i];
                rotatedUv[6 + i] = uvCoordinate;
            }

            String element = cube.has("name") ? cube.get("name").getAsString() : "";
            Quad quad = new Quad(bone, texture, vertices, rotatedUv, normal, element, entry.getKey(), inflate > .1F);
            quads.add(quad);
            quadsByTexture.get(texture).add(quad);
        }
    }

    /**
     * Synchronized so that concurrent callers share a single mesh instead of each building one.
     */
    public synchronized ModelMesh getMesh() {
        if (mesh == null) mesh = new ModelMesh(this);
        return mesh;
    }

    /**
     * Returns one world matrix per bone, in the same order as bones. Each channel's time and fade
     * factor are computed once up front, and channels naming an unknown animation are skipped.
     */
    public Matrix4f[] computeTransforms(List<Channel> channels, double now) {
        Matrix4f[] world = new Matrix4f[bones.size()];
        int count = channels.size();
        Animation[] animations = new Animation[count];
        double[] times = new double[count];
        float[] fadeFactors = new float[count];
        for (int i = 0; i < count; i++) {
            Channel channel = channels.get(i);
            Animation animation = this.animations.get(channel.animation);
            animations[i] = animation;
            if (animation == null) continue;
            times[i] = channel.effectiveTime(animation, now);
            fadeFactors[i] = channel.fadeFactor(now);
        }
        for (int i = 0; i < bones.size(); i++) {
            Bone bone = bones.get(i);
            // Starts from the bind pose: the local position is the bone origin minus the parent's
            // origin.
            Vector3f position = new Vector3f(bone.origin), rotation = new Vector3f(bone.rotation), scale = new Vector3f(1);
            if (bone.parent >= 0) position.sub(bones.get(bone.parent).origin);
            boolean globalRotation = false;
            // Channels are applied from last to first, so lower-index channels are applied later
            // and a blending one can pull the result toward its own pose.
            for (int channelIndex = count - 1; channelIndex >= 0; channelIndex--) {
                Channel channel = channels.get(channelIndex);
                Animation animation = animations[channelIndex];
                if (animation == null) continue;
                Animation.BoneTransform transform = animation.bones.get(bone.uuid);
                // A default-blend channel with no track for this bone still eases the bone back
                // toward its bind pose (zero offset, unit scale).
                boolean defaultBlend = channel.blend() && channel.defaultBlend();
                if (transform == null && !defaultBlend) continue;
                if (transform != null) globalRotation |= transform.globalRotation();
                double time = times[channelIndex];
                float factor = fadeFactors[channelIndex];
                // The global-rotation flag was already taken above, so it applies even when this
                // channel has faded out.
                if (factor <= 0) continue;
                if (defaultBlend || transform != null && transform.position() != null) {
                    // Animated positions keep the sign of X and Y and negate Z, unlike bone
                    // origins, which negate X and Z.
                    Vector3f value = transform == null || transform.position() == null ? new Vector3f() : evaluateVector(transform.position(), time).mul(0.0625F, 0.0625F, -0.0625F);
                    if (channel.blend()) {
                        Vector3f bindPosition = new Vector3f(bone.origin);
                        if (bone.parent >= 0) bindPosition.sub(bones.get(bone.parent).origin);
                        position.lerp(bindPosition.add(value), factor);
                    } else position.add(value.mul(factor));
                }
                if (defaultBlend || transform != null && transform.rotation() != null) {
                    // Animated rotations keep X and negate Y and Z, then are converted from
                    // degrees to radians.
                    Vector3f value = transform == null || transform.rotation() == null ? new Vector3f() : evaluateVector(transform.rotation(), time).mul(DEG_TO_RAD, -DEG_TO_RAD, -DEG_TO_RAD);
                    // Blending slerps from the accumulated rotation toward the bind rotation plus
                    // the animated value; additive channels add a slerp of the value scaled from
                    // zero.
                    if (channel.blend()) rotation.set(interpolateRotation(rotation, new Vector3f(bone.rotation).add(value), factor));
                    else rotation.add(interpolateRotation(new Vector3f(), value, factor));
                }
                if (defaultBlend || transform != null && transform.scale() != null) {
                    Vector3f value = transform == null || transform.scale() == null ? new Vector3f(1) : evaluateVector(transform.scale(), time);
                    if (channel.blend()) scale.lerp(value, factor);
                    else scale.mul(new Vector3f(1).lerp(value, factor));
                }
            }
            // The parent's matrix is already in world because parents always precede children.
            Matrix4f matrix = bone.parent < 0 ? new Matrix4f() : new Matrix4f(world[bone.parent]);
            matrix.translate(position);
            // Global rotation cancels the parent's rotation so this bone rotates in model space;
            // this is skipped when the parent's 3x3 part is nearly singular, e.g. at zero scale.
            if (globalRotation && bone.parent >= 0 && Math.abs(world[bone.parent].determinant3x3()) >= 1e-10) matrix.rotate(world[bone.parent].getUnnormalizedRotation(new Quaternionf()).invert());
            matrix.rotate(new Quaternionf().rotationZYX(rotation.z, rotation.y, rotation.x)).scale(scale);
            if (!matrix.isFinite()) throw new IllegalArgumentException("Non-finite model transform");
            world[i] = matrix;
        }
        return world;
    }

    /**
     * Interpolates through quaternion slerp and returns ZYX Euler angles. At the endpoints it
     * returns the passed vector itself, which callers only copy from or add.
     */
    private static Vector3f interpolateRotation(Vector3f from, Vector3f to, float progress) {
        if (progress >= 1) return to;
        if (progress <= 0) return from;
        return new Quaternionf().rotationZYX(from.z, from.y, from.x).slerp(new Quaternionf().rotationZYX(to.z, to.y, to.x), progress).getEulerAnglesZYX(new Vector3f());
    }

    /**
     * Evaluates each axis curve at the given time and rejects non-finite results or magnitudes
     * above 10000 (squared length 1e8).
     */
    private static Vector3f evaluateVector(DoubleUnaryOperator[] values, double now) {
        Vector3f result = new Vector3f((float) values[0].applyAsDouble(now), (float) values[1].applyAsDouble(now), (float) values[2].applyAsDouble(now));
        if (!result.isFinite() || result.lengthSquared() > 1e8F) throw new IllegalArgumentException("Model pose");
        return result;
    }

    /**
     * Always returns a fresh vector, so callers may scale it in place. A missing key fills all
     * three axes with the fallback.
     */
    private static Vector3f readVector(JsonObject object, String name, float fallback) {
        if (!object.has(name)) return new Vector3f(fallback);
        JsonArray array = object.getAsJsonArray(name);
        if (array.size() != 3) throw new IllegalArgumentException("Model vector");
        return new Vector3f(readFloat(array.get(0)), readFloat(array.get(1)), readFloat(array.get(2)));
    }

    /**
     * Every model number must be finite and within ±4096.
     */
    private static float readFloat(JsonElement element) {
        float value = element.getAsFloat();
        if (!Float.isFinite(value) || Math.abs(value) > 4096) throw new IllegalArgumentException("Model number");
        return value;
    }
}
