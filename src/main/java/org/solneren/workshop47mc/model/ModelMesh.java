/*
 * Turns the loader's bones and quads into compact arrays for posing and vertex output. The
 * constructor deduplicates quad corners per bone into one flat position array in which each bone
 * owns a contiguous range. It also regroups quads into parts, one per entry of quadsByTexture,
 * keeping global vertex indices, UVs and face normals. A Pose holds per-bone matrices and a
 * transformed copy of every position; pose or poseWithQuaternion must fill it before getMaxY or
 * the write methods read it. The write methods then stream four vertices per visible quad straight
 * to native memory, reusing the shared transformed positions.
 */
package org.solneren.workshop47mc.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

// Геометрия модели: вершины без дублей, сгруппированные по костям, и квады, сгруппированные по частям.
public final class ModelMesh {
    /**
     * Bytes per written vertex: position as 3 floats at offset 0, packed color at 12, UV as 2
     * floats at 16, light at 24, overlay at 28 and packed normal at 32.
     */
    public static final int VERTEX_STRIDE = 36;

    private final int boneCount;
    private final float[] positions; // x,y,z per vertex
    /**
     * Bone b owns vertices [vertexStarts[b], vertexEnds[b]) in positions; for example, bones with
     * 3 and 5 unique vertices get starts {0, 3} and ends {3, 8}.
     */
    private final int[] vertexStarts;
    private final int[] vertexEnds;
    /**
     * Indexed first by part, then by the quad's position in that part's list, so the inner length
     * is the part's quad count.
     */
    private final int[][] boneIndices; // per part, per quad
    /**
     * These are global indices, already offset by the bone's start, so they address positions and
     * Pose.transformedPositions directly.
     */
    private final int[][] vertexIndices; // per part, 4 vertices per quad
    private final float[][] uvs; // per part, 8 floats per quad
    private final float[][] normals; // per part, 3 floats per quad

    public ModelMesh(BlockbenchModelLoader loader) {
        boneCount = loader.bones.size();
        // Vertices are collected per bone, so a corner shared by quads of two bones becomes two
        // vertices, because each copy is later moved by its own bone's matrix.
        List<List<float[]>> vertices = new ArrayList<>();
        for (int bone = 0; bone < boneCount; bone++) {
            vertices.add(new ArrayList<>());
        }
        List<Map<Long, Integer>> vertexLookup = new ArrayList<>();
        for (int bone = 0; bone < boneCount; bone++) {
            vertexLookup.add(new HashMap<>());
        }
        // Keyed by reference, so each Quad object maps to its own corner indices even if two quads
        // compare equal. Every quad later read from quadsByTexture must be one of these same
        // instances, or its lookup yields null.
        Map<BlockbenchModelLoader.Quad, int[]> quadVertices = new IdentityHashMap<>();

        for (BlockbenchModelLoader.Quad quad : loader.quads) {
            int[] indices = new int[4];
            float[] quadPositions = quad.vertices();
            for (int corner = 0; corner < 4; corner++) {
                float x = quadPositions[corner * 3];
                float y = quadPositions[corner * 3 + 1];
                float z = quadPositions[corner * 3 + 2];
                // Ключ по битам координат; при совпадении ключа координаты перепроверяются
                long key = ((long) Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y)) * 1000003
                        + Float.floatToIntBits(z);
                List<float[]> bonePositions = vertices.get(quad.bone());
                Integer index = vertexLookup.get(quad.bone()).get(key);
                if (index != null) {
                    float[] existing = bonePositions.get(index);
                    // When the key matches but the coordinates differ, a new vertex is added and
                    // the lookup entry is replaced by it. Note that -0.0 and 0.0 have different
                    // bits, so they give different keys and separate vertices.
                    if (existing[0] != x || existing[1] != y || existing[2] != z) {
                        index = null;
                    }
                }
                if (index == null) {
                    // This index is local to the bone; vertexStarts is added when the part arrays
                    // are built.
                    index = bonePositions.size();
                    bonePositions.add(new float[] {x, y, z});
                    vertexLookup.get(quad.bone()).put(key, index);
                }
                indices[corner] = index;
            }
            quadVertices.put(quad, indices);
        }

        // Prefix sums of the per-bone counts lay the bones out back to back in positions.
        vertexStarts = new int[boneCount];
        vertexEnds = new int[boneCount];
        int totalVertices = 0;
        for (int bone = 0; bone < boneCount; bone++) {
            vertexStarts[bone] = totalVertices;
            totalVertices += vertices.get(bone).size();
            vertexEnds[bone] = totalVertices;
        }
        positions = new float[totalVertices * 3];
        for (int bone = 0; bone < boneCount; bone++) {
            int index = vertexStarts[bone];
            for (float[] position : vertices.get(bone)) {
                positions[index * 3] = position[0];
                positions[index * 3 + 1] = position[1];
                positions[index * 3 + 2] = position[2];
                index++;
            }
        }

        int partCount = loader.quadsByTexture.size();
        boneIndices = new int[partCount][];
        vertexIndices = new int[partCount][];
        uvs = new float[partCount][];
        normals = new float[partCount][];
        // A part's index is its position in quadsByTexture.
        for (int part = 0; part < partCount; part++) {
            List<BlockbenchModelLoader.Quad> partQuads = loader.quadsByTexture.get(part);
            int quadCount = partQuads.size();
            boneIndices[part] = new int[quadCount];
            vertexIndices[part] = new int[quadCount * 4];
            uvs[part] = new float[quadCount * 8];
            normals[part] = new float[quadCount * 3];
            for (int quadIndex = 0; quadIndex < quadCount; quadIndex++) {
                BlockbenchModelLoader.Quad quad = partQuads.get(quadIndex);
                int[] indices = quadVertices.get(quad);
                boneIndices[part][quadIndex] = quad.bone();
                for (int corner = 0; corner < 4; corner++) {
                    vertexIndices[part][quadIndex * 4 + corner] = vertexStarts[quad.bone()] + indices[corner];
                }
                // Each quad carries 8 UV floats, one (u, v) pair per corner, in the same corner
                // order as its positions.
                System.arraycopy(quad.uv(), 0, uvs[part], quadIndex * 8, 8);
                normals[part][quadIndex * 3] = quad.normal().x;
                normals[part][quadIndex * 3 + 1] = quad.normal().y;
                normals[part][quadIndex * 3 + 2] = quad.normal().z;
            }
        }
    }

    public int getBoneCount() {
        return boneCount;
    }

    public int getPartCount() {
        return boneIndices.length;
    }

    public int getVertexCount() {
        return positions.length / 3;
    }

    /**
     * Counts 4 for each quad whose bone is set in the given flags. It ignores the pose, so
     * writeSelectedVertices can return fewer when a bone was hidden for a degenerate matrix or a
     * normal was not finite; treat the result as an upper bound.
     */
    public int countVisibleVertices(int part, boolean[] visibleBones) {
        int vertices = 0;
        for (int quadBone : boneIndices[part]) {
            if (visibleBones[quadBone]) {
                vertices += 4;
            }
        }
        return vertices;
    }

    /**
     * Holds the per-bone results of one posing call and the transformed position of every vertex.
     * Its arrays are sized from the mesh it was created with, so it fits only that mesh. The
     * scratch objects are reused by pose and the write methods, so one Pose must not serve two
     * calls at the same time.
     */
    public static final class Pose {
        public final Matrix4f[] matrices;
        public final Matrix3f[] normalMatrices;
        public final boolean[] visible;
        public final boolean[] flipped;
        final float[] transformedPositions;
        final Vector3f scratchVector = new Vector3f();
        final Matrix4f scratchMatrix = new Matrix4f();

        public Pose(ModelMesh data) {
            matrices = new Matrix4f[data.boneCount];
            normalMatrices = new Matrix3f[data.boneCount];
            visible = new boolean[data.boneCount];
            flipped = new boolean[data.boneCount];
            for (int bone = 0; bone < data.boneCount; bone++) {
                matrices[bone] = new Matrix4f();
                normalMatrices[bone] = new Matrix3f();
            }
            transformedPositions = new float[data.positions.length];
        }
    }

    public void pose(Pose pose, Matrix4f[] boneMatrices, boolean[] visibleBones, float x, float y, float z,
                     float yaw, float scaleX, float scaleY, float scaleZ) {
        // The matrix order means each vertex is first scaled, then rotated about Y by the negated
        // yaw in degrees, then moved to (x, y, z); the scratch matrix is overwritten on every
        // call.
        Matrix4f transform = pose.scratchMatrix.translation(x, y, z)
                .rotateY((float) Math.toRadians(-yaw))
                .scale(scaleX, scaleY, scaleZ);
        applyMatrix(pose, boneMatrices, visibleBones, transform);
    }

    public void poseWithQuaternion(Pose pose, Matrix4f[] boneMatrices, boolean[] visibleBones,
                                   float x, float y, float z, Quaternionfc orientation,
                                   float pivotY, float scaleX, float scaleY, float scaleZ) {
        // Rotation happens about a point pivotY above (x, y, z): the model is scaled, lowered by
        // pivotY, rotated by the quaternion and raised to the pivot. With pivotY 1, for example,
        // it turns about a point one unit above its origin.
        Matrix4f transform = pose.scratchMatrix.translation(x, y + pivotY, z)
                .rotate(orientation)
                .translate(0, -pivotY, 0)
                .scale(scaleX, scaleY, scaleZ);
        applyMatrix(pose, boneMatrices, visibleBones, transform);
    }

    /**
     * For each bone the final matrix is transform × boneMatrices[bone], written into
     * pose.matrices. Every bone is first marked invisible, so a bone skipped in this call never
     * keeps state from an earlier pose.
     */
    private void applyMatrix(Pose pose, Matrix4f[] boneMatrices, boolean[] visibleBones, Matrix4f transform) {
        for (int bone = 0; bone < boneCount; bone++) {
            pose.visible[bone] = false;
            if (!visibleBones[bone]) {
                continue;
            }

            Matrix4f matrix = transform.mul(boneMatrices[bone], pose.matrices[bone]);
            float determinant = matrix.determinant3x3();
            // A non-finite matrix or a near-zero 3×3 determinant, such as a zero scale on one
            // axis, hides the bone, because the normal matrix needs the inverse of that 3×3.
            if (!matrix.isFinite() || Math.abs(determinant) < 1.0E-10) {
                continue;
            }

            // A negative determinant means the bone is mirrored; the write methods then reverse
            // its corner order.
            pose.flipped[bone] = determinant < 0;
            // JOML's normal() gives the inverse transpose of the upper 3×3, which keeps normals
            // perpendicular under non-uniform scale.
            matrix.normal(pose.normalMatrices[bone]);
            pose.visible[bone] = true;

            Vector3f worldPosition = pose.scratchVector;
            float[] transformed = pose.transformedPositions;
            // Only this bone's range is rewritten. Ranges of hidden bones keep values from earlier
            // poses, which is why every reader checks pose.visible first.
            for (int vertex = vertexStarts[bone]; vertex < vertexEnds[bone]; vertex++) {
                matrix.transformPosition(positions[vertex * 3], positions[vertex * 3 + 1], positions[vertex * 3 + 2], worldPosition);
                transformed[vertex * 3] = worldPosition.x;
                transformed[vertex * 3 + 1] = worldPosition.y;
                transformed[vertex * 3 + 2] = worldPosition.z;
            }
        }
    }

    /**
     * Returns negative infinity when no bone is visible or the visible bones own no vertices.
     */
    public float getMaxY(Pose pose) {
        float maxY = Float.NEGATIVE_INFINITY;
        float[] transformed = pose.transformedPositions;
        for (int bone = 0; bone < boneCount; bone++) {
            if (pose.visible[bone]) {
                for (int vertex = vertexStarts[bone]; vertex < vertexEnds[bone]; vertex++) {
                    maxY = Math.max(maxY, transformed[vertex * 3 + 1]);
                }
            }
        }
        return maxY;
    }

    public int writeGroupVertices(Pose pose, int part, int color, int lightCoords,
            int overlayCoords, long buffer) {
        // Passing null selects every quad of the part, in order.
        return writeSelectedVertices(pose, part, color, lightCoords, overlayCoords, buffer, null);
    }

    /**
     * selectedQuads holds indices into the part's quad list. buffer is a native address that must
     * have room for 4 × 36 bytes per listed quad. Quads of hidden bones or with non-finite normals
     * are skipped without moving the cursor, so the output stays packed. The return value is the
     * number of vertices written.
     */
    public int writeSelectedVertices(Pose pose, int part, int color, int lightCoords,
            int overlayCoords, long buffer, int[] selectedQuads) {
        int[] quadBones = boneIndices[part];
        int[] quadVertices = vertexIndices[part];
        float[] quadUvs = uvs[part];
        float[] quadNormals = normals[part];
        float[] transformed = pose.transformedPositions;
        // Цвет лежит в байтах 12..15 → в little-endian цельным int'ом это ABGR.
        int abgrColor = Integer.reverseBytes(Integer.rotateLeft(color, 8));
        Vector3f transformedNormal = pose.scratchVector;
        int vertices = 0;
        long cursor = buffer;

        int selectedCount = selectedQuads == null ? quadBones.length : selectedQuads.length;
        for (int selectedIndex = 0; selectedIndex < selectedCount; selectedIndex++) {
            int quadIndex = selectedQuads == null ? selectedIndex : selectedQuads[selectedIndex];
            int bone = quadBones[quadIndex];
            if (!pose.visible[bone]) {
                continue;
            }

            // A zero-length face normal normalizes to NaN, and the next check then drops the quad.
            pose.normalMatrices[bone].transform(quadNormals[quadIndex * 3], quadNormals[quadIndex * 3 + 1],
                    quadNormals[quadIndex * 3 + 2], transformedNormal).normalize();
            if (!transformedNormal.isFinite()) {
                continue;
            }

            // Обратный порядок вершин при отрицательном детерминанте (отражённые кости).
            int normalValue = packNormalByte(transformedNormal.x)
                    | packNormalByte(transformedNormal.y) << 8
                    | packNormalByte(transformedNormal.z) << 16;
            boolean flipped = pose.flipped[bone];

            for (int corner = 0; corner < 4; corner++) {
                // With flipped set, corners 0, 1, 2, 3 are read as 0, 3, 2, 1, which reverses the
                // winding. Position and UV use the same c, so the texture stays on its corners.
                int c = flipped ? (-corner & 3) : corner;
                int position = quadVertices[quadIndex * 4 + c] * 3;
                MemoryUtil.memPutFloat(cursor, transformed[position]);
                MemoryUtil.memPutFloat(cursor + 4, transformed[position + 1]);
                MemoryUtil.memPutFloat(cursor + 8, transformed[position + 2]);
                MemoryUtil.memPutInt(cursor + 12, abgrColor);
                MemoryUtil.memPutFloat(cursor + 16, quadUvs[quadIndex * 8 + c * 2]);
                MemoryUtil.memPutFloat(cursor + 20, quadUvs[quadIndex * 8 + c * 2 + 1]);
                MemoryUtil.memPutInt(cursor + 24, lightCoords);
                MemoryUtil.memPutInt(cursor + 28, overlayCoords);
                // The normal packs x into the low byte, then y and z, leaving the top byte zero.
                MemoryUtil.memPutInt(cursor + 32, normalValue);
                cursor += ModelMesh.VERTEX_STRIDE;
            }
            vertices += 4;
        }
        return vertices;
    }

    /**
     * Clamps to [-1, 1], scales by 127, truncates toward zero and keeps the low 8 bits as a signed
     * byte: -1 gives -127, which is 0x81; 0.5 gives 63, which is 0x3F; and 1 gives 0x7F.
     */
    public static int packNormalByte(float value) {
        return (int) (Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F) & 0xFF;
    }
}
