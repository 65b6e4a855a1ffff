/*
 * Builds inputs in memory and checks both directions of each codec: what encode makes, decode or
 * readImage returns unchanged, and damaged or out-of-range input fails with an exception. The
 * image, gzip and b64 helpers produce bodies, gzip streams and Base64 slices, and message captures
 * the exact refusal text. Each test makes its own ModelTransferCache, so no transfer state passes
 * between tests.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.solneren.workshop47mc.model.ModelTransferCache;

/** CognitionCodec, InventoryLayoutCodec and ModelTransferCache on data made here. */
class CodecsTest {
    // ---- CognitionCodec ----

    /** A readImage body: width, height, piece count, then per piece x y w h key transform and pixels. */
    private static byte[] image(int width, int height, int[]... pieces) throws IOException {
        var bytes = new ByteArrayOutputStream();
        var out = new DataOutputStream(bytes);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(pieces.length);
        for (int[] piece : pieces) {
            // The first five ints are x, y, w, h and the key, while the transform after them is a
            // single byte.
            for (int i = 0; i < 5; i++) out.writeInt(piece[i]);
            out.writeByte(piece[5]);
            // Pixels are written XORed with the piece key, so the reader must XOR them back; a key
            // of 0 stores them unchanged.
            for (int i = 6; i < piece.length; i++) out.writeInt(piece[i] ^ piece[4]);
        }
        return bytes.toByteArray();
    }

    @Test
    void cognitionDecodesWhatItsEncoderMade() throws IOException {
        byte[] data = new byte[5000];
        new Random(7).nextBytes(data);
        // A fixed seed keeps the 5000 random bytes the same on every run.
        assertArrayEquals(data, CognitionCodec.decode(CognitionCodec.encode(data)));
        // An empty payload must round-trip as well.
        assertArrayEquals(new byte[0], CognitionCodec.decode(CognitionCodec.encode(new byte[0])));

        // 4x2: the left 2x2 piece mirrored horizontally under a key, the right one mirrored
        // vertically without a key.
        byte[] body = image(4, 2,
                new int[]{0, 0, 2, 2, 0x5A5A5A5A, 1, 1, 2, 3, 4},
                new int[]{2, 0, 2, 2, 0, 2, 5, 6, 7, 8});
        // The body is wrapped by encode first, so readImage gets a valid container and only the
        // image layout is under test.
        var decoded = CognitionCodec.readImage(CognitionCodec.encode(body));
        assertEquals(4, decoded.width());
        assertEquals(2, decoded.height());
        // Trace: the left piece rows [1,2],[3,4] mirrored across give [2,1],[4,3], and its
        // 0x5A5A5A5A key is undone. The right piece rows [5,6],[7,8] flipped vertically give
        // [7,8],[5,6]. Side by side in a 4-wide image, row 0 is 2,1,7,8 and row 1 is 4,3,5,6.
        assertArrayEquals(new int[]{2, 1, 7, 8, 4, 3, 5, 6}, decoded.argbPixels());
    }

    @Test
    void cognitionRefusesCorruptContainers() throws IOException {
        byte[] good = CognitionCodec.encode("{\"a\":1}".getBytes());
        byte[] badMagic = good.clone();
        // Flipping one bit of the first byte must be enough to reject the container.
        badMagic[0] ^= 1;
        byte[] badCheck = good.clone();
        // Flipping the last byte must fail the integrity check rather than decode changed data.
        badCheck[badCheck.length - 1] ^= 1;
        assertThrows(IOException.class, () -> CognitionCodec.decode(badMagic));
        assertThrows(IOException.class, () -> CognitionCodec.decode(badCheck));
        // Both a copy cut to 20 bytes and one short by its last three bytes must be refused
        // instead of partly decoded.
        assertThrows(IOException.class, () -> CognitionCodec.decode(Arrays.copyOf(good, 20)));
        assertThrows(IOException.class, () -> CognitionCodec.decode(Arrays.copyOf(good, good.length - 3)));
    }

    @Test
    void cognitionImageMustCoverEveryPixelOnce() throws IOException {
        int[] left = {0, 0, 1, 1, 0, 0, 9};
        int[] right = {1, 0, 1, 1, 0, 0, 1};
        byte[] whole = image(2, 1, left, right);
        // With transform 0 and key 0, the pixels come back as written: 9 at x 0 and 1 at x 1.
        assertArrayEquals(new int[]{9, 1}, CognitionCodec.readImage(CognitionCodec.encode(whole)).argbPixels());
        byte[][] bad = {
                image(2, 1, left, new int[]{0, 0, 2, 1, 0, 0, 1, 2}), // overlap
                image(2, 1, left, new int[]{2, 0, 1, 1, 0, 0, 1}),    // outside the image
                image(2, 1, left, new int[]{1, 0, 1, 1, 0, 4, 1}),    // unknown transform
                image(2, 1, left),                                     // fewer than two pieces
                image(3, 1, left, right),                              // a gap
                Arrays.copyOf(whole, whole.length + 1),                // trailing byte
                Arrays.copyOf(whole, whole.length - 1),                // cut short
        };
        for (int i = 0; i < bad.length; i++) {
            // Each bad body goes in a correct container, so the refusal must come from the image
            // checks; the "case i" text names the failing entry.
            byte[] blob = CognitionCodec.encode(bad[i]);
            assertThrows(IOException.class, () -> CognitionCodec.readImage(blob), "case " + i);
        }
    }

    // ---- InventoryLayoutCodec ----

    @Test
    void inventoryLayoutDecodesWhatItsEncoderMade() throws IOException {
        String json = "{\"slots\":[{\"x\":1,\"y\":2,\"name\":\"Шлем ✓\"}]}";
        // Non-ASCII text (Cyrillic and a check mark) must come back unchanged.
        assertEquals(json, InventoryLayoutCodec.decode(InventoryLayoutCodec.encode(json)));
        String largest = "x".repeat(65536);
        // 65536 characters is the largest string accepted; one more character is refused when
        // encoding.
        assertEquals(largest, InventoryLayoutCodec.decode(InventoryLayoutCodec.encode(largest)));
        assertThrows(IOException.class, () -> InventoryLayoutCodec.encode(largest + "x"));
    }

    @Test
    void inventoryLayoutRefusesCorruptInput() throws IOException {
        byte[] good = InventoryLayoutCodec.encode("{\"a\":true}");
        byte[] badHeader = good.clone();
        // Byte 4 is overwritten with 2, which decode must refuse.
        badHeader[4] = 2;
        byte[] badCheck = good.clone();
        badCheck[badCheck.length - 1] ^= 1;
        assertThrows(IOException.class, () -> InventoryLayoutCodec.decode(badHeader));
        assertThrows(IOException.class, () -> InventoryLayoutCodec.decode(badCheck));
        assertThrows(IOException.class, () -> InventoryLayoutCodec.decode(Arrays.copyOf(good, 21)));
        // Arrays.copyOf pads the blob with zero bytes up to 65537 bytes, and decode must refuse
        // it.
        assertThrows(IOException.class, () -> InventoryLayoutCodec.decode(Arrays.copyOf(good, 65537)));
    }

    // ---- ModelTransferCache ----

    private static byte[] gzip(byte[] data) throws IOException {
        var bytes = new ByteArrayOutputStream();
        // Closing the GZIPOutputStream writes the gzip trailer, so the bytes must be read only
        // after the try block.
        try (var out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    private static String b64(byte[] data, int from, int to) {
        // Encodes the slice [from, to), so adjacent calls produce adjacent chunks.
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, from, to));
    }

    private static String message(Runnable call) {
        // Requires an IllegalArgumentException and returns its message, so callers can compare the
        // exact refusal reason.
        return assertThrows(IllegalArgumentException.class, call::run).getMessage();
    }

    @Test
    void modelChunksAreReassembledInOrder() throws IOException {
        byte[] model = new byte[9000];
        new Random(3).nextBytes(model);
        byte[] packed = gzip(model);
        // The checksum is taken over the gzip bytes, not over the decompressed model.
        String sum = ModelTransferCache.sha256Hex(packed);
        // Splitting at half the packed length gives a two-chunk transfer.
        int cut = packed.length / 2;
        var cache = new ModelTransferCache();

        assertEquals("Model transfer order", message(() -> cache.receiveChunk("m", 1, 2, sum, b64(packed, cut, packed.length))));
        // null means the transfer is accepted but not yet complete.
        assertNull(cache.receiveChunk("m", 0, 2, sum, b64(packed, 0, cut)));
        // Another count or checksum mid-transfer, or an unknown id: refused, the transfer stays.
        assertEquals("Model transfer order", message(() -> cache.receiveChunk("m", 1, 3, sum, b64(packed, cut, packed.length))));
        assertEquals("Model transfer order", message(() -> cache.receiveChunk("m", 1, 2, "f".repeat(64), b64(packed, cut, packed.length))));
        assertEquals("Model transfer order", message(() -> cache.receiveChunk("other", 1, 2, sum, b64(packed, cut, packed.length))));
        // Bad Base64 is refused without losing the transfer either.
        assertThrows(IllegalArgumentException.class, () -> cache.receiveChunk("m", 1, 2, sum, "@@not base64@@"));
        // The last chunk returns the decompressed model, which must equal the original 9000 bytes.
        assertArrayEquals(model, cache.receiveChunk("m", 1, 2, sum, b64(packed, cut, packed.length)));
        // Done: the id is gone.
        assertEquals("Model transfer order", message(() -> cache.receiveChunk("m", 1, 2, sum, b64(packed, cut, packed.length))));

        // Chunk 0 again restarts a transfer, dropping what came before.
        assertNull(cache.receiveChunk("r", 0, 2, sum, b64(packed, 0, 10)));
        // The second chunk 0 replaces the 10-byte start, so only the cut-long first half is joined
        // with chunk 1.
        assertNull(cache.receiveChunk("r", 0, 2, sum, b64(packed, 0, cut)));
        assertArrayEquals(model, cache.receiveChunk("r", 1, 2, sum, b64(packed, cut, packed.length)));
    }

    @Test
    void modelWithWrongChecksumOrNoGzipIsRefused() throws IOException {
        byte[] packed = gzip("model".getBytes());
        var cache = new ModelTransferCache();
        String other = ModelTransferCache.sha256Hex("other".getBytes());
        // A valid gzip body whose checksum belongs to other data is refused as a checksum error.
        assertEquals("Model checksum", message(() -> cache.receiveChunk("a", 0, 1, other, b64(packed, 0, packed.length))));
        byte[] plain = "not gzip".getBytes();
        // The checksum matches here, so the refusal comes from the missing gzip format.
        assertEquals("Model compression", message(() -> cache.receiveChunk("a", 0, 1,
                ModelTransferCache.sha256Hex(plain), b64(plain, 0, plain.length))));
        // The same checksum in uppercase hex is refused as a bounds error.
        assertEquals("Model transfer bounds", message(() -> cache.receiveChunk("a", 0, 1,
                ModelTransferCache.sha256Hex(packed).toUpperCase(), b64(packed, 0, packed.length))));
    }

    @Test
    void modelTransferLimits() {
        var cache = new ModelTransferCache();
        String sum = "0".repeat(64);
        // Base64 of exactly MAX_CHUNK_BYTES zero bytes, the largest chunk payload.
        String full = Base64.getEncoder().encodeToString(new byte[ModelTransferCache.MAX_CHUNK_BYTES]);
        // A chunk count of 513 is refused, while 512 is accepted later in this test.
        assertEquals("Model transfer bounds", message(() -> cache.receiveChunk("x", 0, 513, sum, "")));
        // Index 2 is outside a two-chunk transfer, whose indexes are 0 and 1.
        assertEquals("Model transfer bounds", message(() -> cache.receiveChunk("x", 2, 2, sum, "")));
        // Each "AAAA" decodes to three zero bytes, so this chunk is nine bytes over the chunk
        // limit.
        assertEquals("Model transfer bounds", message(() -> cache.receiveChunk("x", 0, 1, sum, full + "A".repeat(12))));
        assertEquals("Model size", message(() -> cache.receiveChunk("x", 0, 2, sum, full + "AAAA")));

        // At most four transfers at once; a known id may still restart.
        for (String id : new String[]{"a", "b", "c", "d"}) assertNull(cache.receiveChunk(id, 0, 2, sum, "AAAA"));
        assertEquals("Model transfers", message(() -> cache.receiveChunk("e", 0, 2, sum, "AAAA")));
        // Restarting an id that is already open does not count as a new transfer.
        assertNull(cache.receiveChunk("d", 0, 2, sum, "AAAA"));
        // cancel frees a slot, which lets "e" start.
        cache.cancel("d");
        assertNull(cache.receiveChunk("e", 0, 2, sum, "AAAA"));
        // Clears every transfer so the size test below starts with none open.
        cache.cancelAll();

        // 2 MiB in all: the chunk past it drops the whole transfer.
        int fits = ModelTransferCache.MAX_PENDING_BYTES / ModelTransferCache.MAX_CHUNK_BYTES;
        for (int i = 0; i < fits; i++) assertNull(cache.receiveChunk("big", i, 512, sum, full));
        assertEquals("Model size", message(() -> cache.receiveChunk("big", fits, 512, sum, full)));
        // The oversized chunk dropped the whole transfer, so even a small chunk at the same index
        // is now out of order.
        assertEquals("Model transfer order", message(() -> cache.receiveChunk("big", fits, 512, sum, "AAAA")));
    }
}
