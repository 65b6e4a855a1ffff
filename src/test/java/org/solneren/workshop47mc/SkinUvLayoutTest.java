package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.solneren.workshop47mc.model.BlockbenchModelLoader;
import org.solneren.workshop47mc.model.SkinUvLayout;

/** Player-model quads are mapped onto the 64x64 skin the way PlayerTiers asks for them. */
class SkinUvLayoutTest {
    /** Right arm (north and south faces), left sleeve and right upper arm (inflated), hat (inflated), base head and leg cubes. */
    static final BlockbenchModelLoader MODEL = new BlockbenchModelLoader(JsonParser.parseString("""
            {"resolution":{"width":64,"height":64},"textures":[{}],
             "elements":[
              {"uuid":"c1","name":"RightArm0","from":[4,12,-2],"to":[8,24,2],"faces":{"north":{"uv":[0,0,4,12],"texture":0},"south":{"uv":[0,0,4,12],"texture":0}}},
              {"uuid":"c2","name":"LeftArm1","from":[-8,12,-2],"to":[-4,24,2],"inflate":0.25,"faces":{"north":{"uv":[0,0,4,12],"texture":0}}},
              {"uuid":"c3","name":"RightArmUpper","from":[4,18,-2],"to":[8,24,2],"inflate":0.25,"faces":{"north":{"uv":[0,0,4,6],"texture":0}}},
              {"uuid":"c4","name":"Head","from":[-4,24,-4],"to":[4,32,4],"inflate":0.5,"faces":{"north":{"uv":[0,0,8,8],"texture":0}}},
              {"uuid":"c5","name":"Head","from":[-4,24,-4],"to":[4,32,4],"faces":{"north":{"uv":[0,32,8,40],"texture":0}}},
              {"uuid":"c6","name":"RightLeg0","from":[0,0,-2],"to":[4,12,2],"faces":{"north":{"uv":[0,0,4,12],"texture":0}}}],
             "outliner":[
              {"uuid":"g1","name":"RightArm","origin":[6,22,0],"children":["c1","c3"]},
              {"uuid":"g2","name":"LeftArm","origin":[-6,22,0],"children":["c2"]},
              {"uuid":"g3","name":"Head","origin":[0,24,0],"children":["c4","c5"]},
              {"uuid":"g4","name":"RightLeg","origin":[2,12,0],"children":["c6"]}]}
            """).getAsJsonObject());

    /** Maps the cube's face as PlayerTiers does: with the name of the bone the quad sits on. */
    private static SkinUvLayout.UvQuad map(String cube, String face, boolean slim, int index) {
        BlockbenchModelLoader.Quad quad = MODEL.quads.stream()
                .filter(q -> q.element().equals(cube) && q.face().equals(face)).skip(index).findFirst().orElseThrow();
        return SkinUvLayout.createQuad(MODEL.bones.get(quad.bone()).name(), quad, slim);
    }

    private static float[] pixels(float... values) {
        for (int i = 0; i < values.length; i++) values[i] /= 64F;
        return values;
    }

    @Test
    void armsAreLaidOutForWideAndSlimSkins() {
        // Right arm at (40, 16): 4 px wide, or 3 px for slim arms, so the faces after north shift left.
        SkinUvLayout.UvQuad wide = map("RightArm0", "north", false, 0), slim = map("RightArm0", "north", true, 0);
        assertArrayEquals(pixels(44, 20, 44, 27, 48, 27, 48, 20), wide.uvs(), 1e-6F);
        assertArrayEquals(pixels(44, 20, 44, 27, 47, 27, 47, 20), slim.uvs(), 1e-6F);
        assertEquals(SkinUvLayout.SkinLayer.BASE, wide.layer());
        assertArrayEquals(pixels(52, 20, 52, 27, 56, 27, 56, 20), map("RightArm0", "south", false, 0).uvs(), 1e-6F);
        assertArrayEquals(pixels(51, 20, 51, 27, 54, 27, 54, 20), map("RightArm0", "south", true, 0).uvs(), 1e-6F);
        // An inflated left-arm cube is the left sleeve at (48, 48).
        SkinUvLayout.UvQuad sleeve = map("LeftArm1", "north", true, 0);
        assertArrayEquals(pixels(52, 52, 52, 59, 55, 59, 55, 52), sleeve.uvs(), 1e-6F);
        assertEquals(SkinUvLayout.SkinLayer.LEFT_SLEEVE, sleeve.layer());
    }

    @Test
    void upperArmIsTurnedHeadLayersAndOtherPartsAreLeftToTheModel() {
        // The upper arm is turned 180 degrees about X: its north face samples the south face,
        // upside down, from the first 6 rows, on the base layer even when inflated.
        SkinUvLayout.UvQuad upper = map("RightArmUpper", "north", false, 0);
        assertArrayEquals(pixels(56, 26, 56, 20, 52, 20, 52, 26), upper.uvs(), 1e-6F);
        assertEquals(SkinUvLayout.SkinLayer.BASE, upper.layer());
        // The inflated head is the hat at (32, 0); a base head whose model UVs leave the top
        // quarter of the texture is not a skin head.
        SkinUvLayout.UvQuad hat = map("Head", "north", false, 0);
        assertArrayEquals(pixels(40, 8, 40, 16, 48, 16, 48, 8), hat.uvs(), 1e-6F);
        assertEquals(SkinUvLayout.SkinLayer.HAT, hat.layer());
        assertNull(map("Head", "north", false, 1));
        assertNull(map("RightLeg0", "north", false, 0));
    }
}
