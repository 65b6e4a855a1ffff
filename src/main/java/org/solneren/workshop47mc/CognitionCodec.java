/*
 * Packs a byte payload into a container made of a fixed magic int, a random 16-byte salt and
 * deflated bytes XORed with a SHA-256 key derived from that salt, and unpacks it again. readImage
 * decodes such a payload and rebuilds a width-by-height ARGB pixel array from rectangular pieces,
 * each with its own int XOR key and mirror flags. It rejects any layout that leaves a gap,
 * overlaps, reaches outside the image or has trailing bytes.
 */
package org.solneren.workshop47mc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.BitSet;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public final class CognitionCodec {

    /**
     * Caps both the container size and the inflated size; decode reads one byte past it, so an
     * oversized result can be told apart from one exactly at the limit.
     */
    static final int MAX_BYTES = 100_000_000;

    private CognitionCodec() {
    }

    // Layout: magic int, 16-byte salt, then deflated data XORed with a key derived from the salt.
    public static byte[] encode(byte[] payload) throws IOException {
        if (payload.length > MAX_BYTES) throw new IOException("Cognition data too large");
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream zip = new DeflaterOutputStream(out)) {
            zip.write(payload);
        }
        byte[] data = out.toByteArray();
        byte[] key = deriveKey(salt);
        // The 32-byte digest repeats across the data, so index 32 wraps back to key[0]; XOR is its
        // own inverse, which is why decode runs the same loop.
        for (int i = 0; i < data.length; i++) data[i] ^= key[i % key.length];
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(file);
        dos.writeInt(0x57344331);
        dos.write(salt);
        dos.write(data);
        return file.toByteArray();
    }

    public static byte[] decode(byte[] datum) throws IOException {
        // 21 is the smallest possible container: 4 bytes of magic, 16 of salt and at least one
        // data byte.
        if (datum.length < 21 || datum.length > MAX_BYTES) throw new IOException("Cognition header");
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(datum));
        if (input.readInt() != 0x57344331) throw new IOException("Cognition format");
        byte[] key = deriveKey(input.readNBytes(16));
        byte[] data = input.readAllBytes();
        for (int i = 0; i < data.length; i++) data[i] ^= key[i % key.length];
        try (InflaterInputStream unzip = new InflaterInputStream(new ByteArrayInputStream(data))) {
            // Reading at most MAX_BYTES + 1 bounds what a highly compressed input can inflate to.
            byte[] payload = unzip.readNBytes(MAX_BYTES + 1);
            if (payload.length > MAX_BYTES) throw new IOException("Cognition data too large");
            return payload;
        }
    }

    private static byte[] deriveKey(byte[] salt) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest("Workshop47 cognition pieces v1".getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }

    public record CognitionImage(int width, int height, int[] argbPixels) {
    }

    public static CognitionImage readImage(byte[] datum) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(decode(datum)));
        int width = in.readInt();
        int height = in.readInt();
        int pieces = in.readInt();
        // Each side is capped at 4096, so width * height is at most 16,777,216 and the array size
        // cannot overflow.
        if (width < 1 || height < 1 || width > 4096 || height > 4096 || pieces < 2 || pieces > 1024)
            throw new IOException("Cognition image bounds");
        int[] pixels = new int[width * height];
        BitSet written = new BitSet(pixels.length);
        for (int piece = 0; piece < pieces; piece++) {
            int x = in.readInt();
            int y = in.readInt();
            int pieceWidth = in.readInt();
            int pieceHeight = in.readInt();
            int key = in.readInt();
            int transform = in.readUnsignedByte();
            // Comparing x with width - pieceWidth avoids overflowing x + pieceWidth; for width 10
            // and pieceWidth 4, x may be 0 to 6.
            if (x < 0
                || y < 0
                || pieceWidth < 1
                || pieceHeight < 1
                || x > width - pieceWidth
                || y > height - pieceHeight
                || transform > 3) {
                throw new IOException("Cognition piece bounds");
            }
            // Bit 0 of the transform mirrors the piece horizontally, bit 1 vertically.
            for (int sy = 0; sy < pieceHeight; sy++) {
                for (int sx = 0; sx < pieceWidth; sx++) {
                    // With transform 1 and pieceWidth 4, source column 0 lands at targetX 3. Pixel
                    // ints are always read in source order; only their placement is mirrored.
                    int targetX = (transform & 1) == 0 ? sx : pieceWidth - 1 - sx;
                    int targetY = (transform & 2) == 0 ? sy : pieceHeight - 1 - sy;
                    int index = (y + targetY) * width + x + targetX;
                    if (written.get(index)) throw new IOException("Overlapping cognition pieces");
                    written.set(index);
                    pixels[index] = in.readInt() ^ key;
                }
            }
        }
        // Every pixel must be covered exactly once, and the stream must end right after the last
        // piece. A stream that ends too early fails sooner, because readInt throws EOFException.
        if (written.cardinality() != pixels.length || in.read() != -1) throw new IOException("Incomplete cognition image");
        return new CognitionImage(width, height, pixels);
    }
}
