/*
 * Writes a four-block catalog to ClientHooks.catalogPath, registers blocks and items from it, and
 * deletes the file again. It then checks registry ids, item links, state counts and both catalog
 * hashes, and the behaviour each block gets from its catalog entry. Block 0's state switch is
 * driven through method_9559 against a map-backed world from level, with
 * ClientHooks.setNamesActive deciding whether the switch happens.
 */
package org.solneren.workshop47mc.plastic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2482;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.minecraft.class_3737;
import net.minecraft.class_4538;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;
import org.solneren.workshop47mc.TestHost;
import org.solneren.workshop47mc.plastic.BlockCatalogTest.Block;
import org.solneren.workshop47mc.plastic.BlockCatalogTest.Prop;

/** The catalog's ids are fixed by position and the registry takes each once: every block check is here. */
class PlasticBlocksTest {
    @Test
    void catalogBlocksAreRegisteredAndBehave() throws Exception {
        TestHost.host();
        // State raw ids follow on block by block: 2, 2, 6 and 1 states starting at 500, 502, 504
        // and 510.
        List<Block> blocks = List.of(
                new Block(100, 500, "", 0, new Prop("part", "alone", "joined")),
                new Block(101, 502, "waterlogged", -1, new Prop("waterlogged", "true", "false")),
                new Block(102, 504, "slab", -1, new Prop("type", "top", "bottom", "double"), new Prop("waterlogged", "true", "false")),
                new Block(103, 510, "slab", -1));
        byte[] file = BlockCatalogTest.catalog(blocks, List.of(BlockCatalogTest.SOLID_ABOVE_TABLE));
        // The start-up path: the block list's static init reads the catalog file, the item list's registers the items.
        Files.createDirectories(ClientHooks.catalogPath().getParent());
        // Registration must happen while the file exists; finally removes it even if registration
        // throws.
        Files.write(ClientHooks.catalogPath(), file);
        try {
            ClientHooks.registerBlocks();
            ClientHooks.registerItems();
        } finally {
            Files.delete(ClientHooks.catalogPath());
        }

        List<class_2248> registered = ClientHooks.registeredBlocks();
        assertEquals(4, registered.size());
        // Block 2 has 3 types times 2 waterlogged values = 6 states, and the slab without
        // properties has 1; 2 + 2 + 6 + 1 gives the 11 checked below.
        int[] states = {2, 2, 6, 1};
        for (int i = 0; i < 4; i++) {
            class_2960 id = class_2960.method_60654(BlockCatalogTest.id(i));
            // The block and its method_8389 result must be the very objects the two registries
            // hold under p47assets:b000i.
            assertSame(registered.get(i), class_7923.field_41175.method_63535(id));
            assertSame(registered.get(i).method_8389(), class_7923.field_41178.method_63535(id));
            assertEquals(states[i], registered.get(i).method_9595().method_11662().size());
        }
        assertEquals(11, ClientHooks.plasticStateCount());
        assertEquals(BlockCatalogTest.hash(blocks), ClientHooks.catalogHash());
        assertEquals(BlockCatalogTest.sha256(file), ClientHooks.catalogFileHash());

        // Block 0 takes state "joined" while a solid face is above it, but only in a session whose names are loaded.
        CachedShapeBlock connected = (CachedShapeBlock) registered.get(0);
        // The test takes state 0 as part=alone and state 1 as part=joined, in the property's value
        // order.
        class_2680 alone = connected.method_9595().method_11662().get(0);
        class_2680 joined = connected.method_9595().method_11662().get(1);
        class_2338 pos = new class_2338(0, 64, 0);
        // Only the position above pos holds field_10038's default state; level returns
        // field_10124's default state everywhere else.
        class_4538 solidAbove = level(Map.of(pos.method_10084(), class_2246.field_10038.method_9564()));
        class_4538 empty = level(Map.of());
        // With names inactive, a solid face above leaves the state as it is.
        ClientHooks.setNamesActive(false);
        assertSame(alone, connected.method_9559(alone, solidAbove, null, pos, class_2350.field_11036, pos.method_10084(), null, null));
        ClientHooks.setNamesActive(true);
        try {
            assertSame(joined, connected.method_9559(alone, solidAbove, null, pos, class_2350.field_11036, pos.method_10084(), null, null));
            // With nothing above, joined goes back to alone.
            assertSame(alone, connected.method_9559(joined, empty, null, pos, class_2350.field_11036, pos.method_10084(), null, null));
        } finally {
            ClientHooks.setNamesActive(false);
        }

        class_2248 waterlogged = registered.get(1);
        assertInstanceOf(class_3737.class, waterlogged);
        // State 0 is waterlogged=true and must carry field_15910, while state 1's fluid state must
        // pass method_15769.
        assertSame(class_3612.field_15910, waterlogged.method_9595().method_11662().get(0).method_26227().method_15772());
        assertTrue(waterlogged.method_9595().method_11662().get(1).method_26227().method_15769());

        assertInstanceOf(class_2482.class, registered.get(2));
        // A slab behaviour without the slab's properties builds a plain catalog block.
        assertFalse(registered.get(3) instanceof class_2482);
    }

    /**
     * method_8320 looks the state up in the map, and method_8316 derives the fluid from that
     * state, so the two always agree.
     */
    private static class_4538 level(Map<class_2338, class_2680> blocks) {
        return new class_4538() {
            @Override
            public class_2680 method_8320(class_2338 pos) {
                return blocks.getOrDefault(pos, class_2246.field_10124.method_9564());
            }

            @Override
            public class_3610 method_8316(class_2338 pos) {
                return method_8320(pos).method_26227();
            }
        };
    }
}
