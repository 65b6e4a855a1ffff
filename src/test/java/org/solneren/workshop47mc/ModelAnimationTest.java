package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;
import org.solneren.workshop47mc.model.BlockbenchModelLoader;
import org.solneren.workshop47mc.model.ModelMesh;

/** A Blockbench model is parsed, posed by its animation and meshed the way UnitRenderer does it. */
class ModelAnimationTest {
    /**
     * Bone body (origin 0) holds a 4x8x4 cube and bone arm (origin y 8 px) a 2x4x2 cube above it;
     * each cube has a north and an up face. The looping animation "wave" (2 s) lifts the arm by
     * 16 px over 2 s and scales the body by 2 on x only (y and z omitted).
     */
    static final String MODEL = """
            {"meta":{"format_version":"4.10"},"resolution":{"width":16,"height":16},"textures":[{}],
             "elements":[
              {"uuid":"c-body","name":"body","from":[-2,0,-2],"to":[2,8,2],
               "faces":{"north":{"uv":[0,0,4,8],"texture":0},"up":{"uv":[4,0,8,4],"texture":0}}},
              {"uuid":"c-arm","name":"arm","from":[-1,8,-1],"to":[1,12,1],
               "faces":{"north":{"uv":[8,0,10,4],"texture":0},"up":{"uv":[10,0,12,2],"texture":0}}}],
             "outliner":[{"uuid":"g-body","name":"body","origin":[0,0,0],"children":["c-body",
               {"uuid":"g-arm","name":"arm","origin":[0,8,0],"children":["c-arm"]}]}],
             "animations":[{"name":"wave","loop":"loop","length":2,"animators":{
               "g-arm":{"type":"bone","keyframes":[
                 {"channel":"position","time":0,"data_points":[{"x":0,"y":0,"z":0}]},
                 {"channel":"position","time":2,"data_points":[{"x":0,"y":16,"z":0}]}]},
               "g-body":{"keyframes":[{"channel":"scale","time":0,"data_points":[{"x":"2"}]}]}}}]}
            """;

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** Poses the mesh at the given time on one channel of "wave" and returns x, y, z per written vertex. */
    private static float[][] meshAt(BlockbenchModelLoader model, double now) {
        ModelMesh mesh = model.getMesh();
        ModelMesh.Pose pose = new ModelMesh.Pose(mesh);
        Matrix4f[] bones = model.computeTransforms(List.of(new BlockbenchModelLoader.Channel("wave", 0, 1, 0)), now);
        boolean[] visible = new boolean[mesh.getBoneCount()];
        java.util.Arrays.fill(visible, true);
        mesh.pose(pose, bones, visible, 0, 0, 0, 0, 1, 1, 1);
        long buffer = MemoryUtil.nmemAlloc(16L * ModelMesh.VERTEX_STRIDE);
        try {
            int count = mesh.writeGroupVertices(pose, 0, 0xFFFFFFFF, 0, 0, buffer);
            float[][] out = new float[count][3];
            for (int i = 0; i < count; i++) {
                for (int axis = 0; axis < 3; axis++) out[i][axis] = MemoryUtil.memGetFloat(buffer + (long) i * ModelMesh.VERTEX_STRIDE + axis * 4L);
            }
            return out;
        } finally {
            MemoryUtil.nmemFree(buffer);
        }
    }

    private static float max(float[][] vertices, int from, int to, int axis) {
        float max = Float.NEGATIVE_INFINITY;
        for (int i = from; i < to; i++) max = Math.max(max, vertices[i][axis]);
        return max;
    }

    @Test
    void modelIsPosedByItsAnimationAtTwoTimesAndMeshed() {
        BlockbenchModelLoader model = new BlockbenchModelLoader(json(MODEL));
        assertEquals(List.of("root", "body", "arm"), model.bones.stream().map(BlockbenchModelLoader.Bone::name).toList());
        assertEquals(1, model.bones.get(2).parent());
        assertEquals(4, model.quads.size());

        // At 0.5 s the arm is 4 px (0.25) up, at 1.5 s 12 px (0.75); 3.5 s loops back to 1.5 s.
        // Body quads come first (vertices 0..7), then the arm's (8..15).
        for (double[] time : new double[][] {{0.5, 0.25}, {3.5, 0.75}}) {
            float[][] vertices = meshAt(model, time[0]);
            assertEquals(16, vertices.length, "every quad is drawn: a scale key without y and z keeps them at 1");
            assertEquals(0.5F, max(vertices, 0, 8, 1), 1e-5F, "body top stays at 8 px");
            assertEquals(12 / 16F + (float) time[1], max(vertices, 8, 16, 1), 1e-5F, "arm top at " + time[0] + " s");
            // The body and its child arm are twice as wide on x (2 px -> 4 px, 1 px -> 2 px).
            assertEquals(0.25F, max(vertices, 0, 8, 0), 1e-5F);
            assertEquals(0.125F, max(vertices, 8, 16, 0), 1e-5F);
            assertEquals(0.125F, max(vertices, 0, 8, 2), 1e-5F, "z keeps scale 1");
        }
    }

    @Test
    void malformedModelsAreRefused() {
        // A cube straight in the outliner, outside every group, and two keyframes at one time.
        String ungrouped = MODEL.replace("[{\"uuid\":\"g-body\"", "[\"c-body\",{\"uuid\":\"g-body\"").replace("\"children\":[\"c-body\",", "\"children\":[");
        assertEquals("Ungrouped model cubes", assertThrows(IllegalArgumentException.class, () -> new BlockbenchModelLoader(json(ungrouped))).getMessage());
        String twice = MODEL.replace("\"time\":2,", "\"time\":0,");
        assertEquals("Duplicate animation time", assertThrows(IllegalArgumentException.class, () -> new BlockbenchModelLoader(json(twice))).getMessage());
    }
}
