/*
 * Builds block catalogs byte by byte in the layout BlockCatalog.parse reads. It checks that a
 * well-formed catalog parses into the expected hashes, counts, ids, properties, tables and tabs.
 * It also checks that catalogs with out-of-order raw ids, an out-of-range or ill-fitting logic
 * table, or a truncated stream are refused. body writes the uncompressed stream, gzip wraps it,
 * and hash gives the catalog hash that body embeds and getHash is expected to report. Other tests
 * in the package reuse these helpers and the Block and Prop records to make their catalog files.
 */
package org.solneren.workshop47mc.plastic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class BlockCatalogTest {
    /** One property of a catalog block: its name and value names. */
    record Prop(String name, String... values) {
    }

    /** One catalog block; its item raw id is its block raw id plus 1000. */
    record Block(int rawId, int stateRawId, String behavior, int logicTable, Prop... props) {
        /**
         * Multiplies the value counts of all properties, starting from 1, so a block without
         * properties has one state; for block 11 in BLOCKS, 2 facings times 2 waterlogged values
         * give 4.
         */
        int states() {
            return Arrays.stream(props).mapToInt(prop -> prop.values().length).reduce(1, (a, b) -> a * b);
        }
    }

    /** A logic table of two states whose state 1 means "a solid face above": codes air 0, solid 1, other 2. */
    static final int[] SOLID_ABOVE_TABLE = {2, 3, 1, 1, 2, 2, 0, 0,
            0, 0, 0, /* up */ 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0};

    /** The uncompressed catalog: block i is p47assets:b000i, one full-cube form, one tab over all blocks when tab is set. */
    static byte[] body(List<Block> blocks, List<int[]> tables, boolean tab) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x504C4303);
        // The 64 hex characters of the SHA-256 hash become 32 raw bytes, written straight after
        // the leading int.
        out.write(HexFormat.of().parseHex(hash(blocks)));
        out.writeInt(1);
        out.writeInt(1);
        // The single form's bounds as a low corner and a high corner, three doubles each.
        for (double value : new double[] {0, 0, 0, 1, 1, 1}) out.writeDouble(value);
        out.writeInt(blocks.size());
        for (int i = 0; i < blocks.size(); i++) {
            Block block = blocks.get(i);
            out.writeUTF(id(i));
            out.writeInt(block.rawId());
            out.writeInt(block.stateRawId());
            // The item raw id is derived, not kept in Block: raw id 10 gives item 1010.
            out.writeInt(block.rawId() + 1000);
            // The property count goes out as one byte and each value count as a short, so
            // DataOutputStream keeps only their low 8 and 16 bits.
            out.writeByte(block.props().length);
            for (Prop prop : block.props()) {
                out.writeUTF(prop.name());
                out.writeShort(prop.values().length);
                for (String value : prop.values()) out.writeUTF(value);
            }
            // From here to the face names, every block gets the same zeros, empty strings and
            // fixed floats; only behavior varies.
            out.writeInt(0);
            out.writeUTF(block.behavior());
            out.writeUTF("");
            out.writeUTF("");
            out.writeByte(0);
            out.writeByte(0);
            out.writeFloat(0);
            out.writeFloat(1);
            out.writeFloat(0);
            out.writeFloat(0);
            // Five face names, all the same stone texture.
            for (int face = 0; face < 5; face++) out.writeUTF("minecraft:stone");
            // The logic table index; blocks without a table use -1 here, and the broken-catalog
            // test expects an index past the table list, or a table sized for another state count,
            // to be refused.
            out.writeInt(block.logicTable());
            out.writeInt(-1);
            // One fixed-size record per state, three ints and two bytes, so the record count must
            // equal states() or every later read is shifted.
            for (int state = 0; state < block.states(); state++) {
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(0);
                out.writeByte(0);
                out.writeByte(0);
            }
        }
        // Tables go out as a count and then their ints back to back, with no length per table.
        out.writeInt(tables.size());
        for (int[] table : tables) {
            for (int value : table) out.writeInt(value);
        }
        // The tab count is the last int of the stream; with tab off it is the final 4 bytes, which
        // the truncation case drops.
        out.writeInt(tab ? 1 : 0);
        if (tab) {
            out.writeUTF("p47assets:t0");
            out.writeInt(0);
            // The single tab lists every block index in order, 0 to size minus 1.
            out.writeInt(blocks.size());
            for (int i = 0; i < blocks.size(); i++) out.writeInt(i);
        }
        return bytes.toByteArray();
    }

    static byte[] gzip(byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(body);
        }
        return bytes.toByteArray();
    }

    static byte[] catalog(List<Block> blocks, List<int[]> tables) throws IOException {
        return gzip(body(blocks, tables, false));
    }

    /**
     * Pads the base-36 index to four characters: 0 gives p47assets:b0000, 35 gives b000z and 36
     * gives b0010; from 36^4 = 1679616 on, the repeat count turns negative and String.repeat
     * throws.
     */
    static String id(int index) {
        return "p47assets:b" + "0".repeat(4 - Integer.toString(index, 36).length()) + Integer.toString(index, 36);
    }

    /** The catalog hash: SHA-256 of the ids and property tables as compact nested JSON arrays. */
    static String hash(List<Block> blocks) {
        // For BLOCKS this builds
        // [["p47assets:b0000",[["part",["alone","joined"]]]],["p47assets:b0001",[["facing",["north","south"]],["waterlogged",["true","false"]]]]]
        // with no spaces; an empty list gives [].
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < blocks.size(); i++) {
            json.append(i == 0 ? "" : ",").append("[\"").append(id(i)).append("\",[");
            Prop[] props = blocks.get(i).props();
            for (int p = 0; p < props.length; p++) {
                // Each property becomes a pair of its name and an array of its values, the values
                // joined with "," inside one pair of quotes.
                json.append(p == 0 ? "" : ",").append("[\"").append(props[p].name()).append("\",[\"")
                        .append(String.join("\",\"", props[p].values())).append("\"]]");
            }
            json.append("]]");
        }
        return sha256(json.append("]").toString().getBytes(StandardCharsets.UTF_8));
    }

    static String sha256(byte[] bytes) {
        try {
            // HexFormat.of() gives lowercase hex, 64 characters for the 32-byte digest.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so a missing algorithm is treated as
            // impossible.
            throw new AssertionError(e);
        }
    }

    /**
     * Block 0 has 2 states at state raw ids 100 and 101, so block 1's four states must start at
     * 102; the catalog has 6 states in all.
     */
    private static final List<Block> BLOCKS = List.of(
            new Block(10, 100, "", 0, new Prop("part", "alone", "joined")),
            new Block(11, 102, "waterlogged", -1, new Prop("facing", "north", "south"), new Prop("waterlogged", "true", "false")));

    @Test
    void validCatalogParses() throws IOException {
        byte[] file = gzip(body(BLOCKS, List.of(SOLID_ABOVE_TABLE), true));
        BlockCatalog catalog = BlockCatalog.parse(file);
        assertEquals(hash(BLOCKS), catalog.getHash());
        // The file hash covers the gzipped bytes as delivered, while the catalog hash covers only
        // ids and properties.
        assertEquals(sha256(file), catalog.getFileHash());
        assertEquals(6, catalog.getStateCount());
        assertEquals(List.of(id(0), id(1)), catalog.getBlocks().stream().map(block -> block.getType().id().toString()).toList());
        assertEquals(List.of("facing", "waterlogged"), catalog.getBlocks().get(1).getType().properties().stream().map(BlockCatalog.BlockProperty::name).toList());
        assertEquals(1, catalog.getLogicTables().size());
        assertEquals(1, catalog.getTabs().size());
        // The tab holds indexes into the block list, not raw ids.
        assertArrayEquals(new int[] {0, 1}, catalog.getTabs().get(0).items());
    }

    @Test
    void brokenCatalogsAreRefusedWithTheirMessage() throws IOException {
        // Block 1 must follow block 0's raw ids: block 11 with its states from 102.
        List<Block> gap = List.of(BLOCKS.get(0), new Block(11, 103, "waterlogged", -1, BLOCKS.get(1).props()));
        assertEquals("порядок raw ID", assertThrows(IOException.class,
                () -> BlockCatalog.parse(catalog(gap, List.of(SOLID_ABOVE_TABLE)))).getMessage());
        // Index 1 points past the only table given, which has index 0.
        List<Block> farTable = List.of(BLOCKS.get(0), new Block(11, 102, "waterlogged", 1, BLOCKS.get(1).props()));
        assertEquals("индекс таблицы логики", assertThrows(IOException.class,
                () -> BlockCatalog.parse(catalog(farTable, List.of(SOLID_ABOVE_TABLE)))).getMessage());
        // A table for two states does not fit the four states of block 1.
        List<Block> wrongTable = List.of(BLOCKS.get(0), new Block(11, 102, "waterlogged", 0, BLOCKS.get(1).props()));
        // This message names the failing block by its id, here p47assets:b0001.
        assertEquals("таблица логики не подходит блоку " + id(1), assertThrows(IOException.class,
                () -> BlockCatalog.parse(catalog(wrongTable, List.of(SOLID_ABOVE_TABLE)))).getMessage());
        byte[] body = body(BLOCKS, List.of(SOLID_ABOVE_TABLE), false);
        // Cutting the last 4 bytes removes the tab count, so parse runs out of input while reading
        // it.
        assertThrows(EOFException.class, () -> BlockCatalog.parse(gzip(Arrays.copyOf(body, body.length - 4))));
    }
}
