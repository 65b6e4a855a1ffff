/*
 * Reassembles a model sent as ordered Base64 chunks of gzip data, keyed by a transfer id. Chunk 0
 * opens or restarts a transfer, and each later chunk must carry the next index with the same count
 * and checksum. receiveChunk returns null until the last chunk, then checks the SHA-256 of the
 * compressed bytes and returns the inflated model. Any malformed or out-of-order input raises
 * IllegalArgumentException.
 */
package org.solneren.workshop47mc.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class ModelTransferCache {
    /**
     * Against 512 full chunks of 6000 bytes, which would total 3,072,000 bytes, the 2 MiB
     * per-transfer compressed cap is reached first.
     */
    public static final int MAX_INFLATED_SIZE = 8 * 1024 * 1024;
    public static final int MAX_PENDING_BYTES = 2 * 1024 * 1024;
    public static final int MAX_CHUNK_BYTES = 6_000;
    public static final int MAX_CHUNK_COUNT = 512;
    /**
     * A plain HashMap with no locking. A transfer stays here until it completes, fails a size
     * check or is cancelled.
     */
    private final Map<String, PendingTransfer> transfers = new HashMap<>();

    private static final class PendingTransfer {
        final int chunkCount;
        final String checksum;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int receivedChunks;

        PendingTransfer(int chunkCount, String checksum) {
            this.chunkCount = chunkCount;
            this.checksum = checksum;
        }
    }

    public byte[] receiveChunk(String transferId, int chunkIndex, int chunkCount,
                               String checksum, String payload) {
        // The payload limit is 6000 / 3 * 4 + 8 = 8008 characters, since 6000 bytes encode to 8000
        // Base64 characters. The checksum must be 64 lowercase hex digits, the form sha256Hex
        // produces.
        if (transferId.length() > 200 || !checksum.matches("[a-f0-9]{64}")
                || chunkCount < 1 || chunkCount > MAX_CHUNK_COUNT
                || chunkIndex < 0 || chunkIndex >= chunkCount
                || payload.length() > MAX_CHUNK_BYTES / 3 * 4 + 8) {
            throw new IllegalArgumentException("Model transfer bounds");
        }
        if (chunkIndex == 0) {
            // Не более 4 одновременных передач.
            if (transfers.size() >= 4 && !transfers.containsKey(transferId)) {
                throw new IllegalArgumentException("Model transfers");
            }
            // Chunk 0 for a known id replaces its state and drops bytes already received, which is
            // why a known id is allowed even at the limit.
            transfers.put(transferId, new PendingTransfer(chunkCount, checksum));
        }
        PendingTransfer transfer = transfers.get(transferId);
        // Rejects unknown ids and any chunk other than the next expected one. The pending transfer
        // is kept, so a later correct chunk can still continue it.
        if (transfer == null || transfer.receivedChunks != chunkIndex
                || transfer.chunkCount != chunkCount || !transfer.checksum.equals(checksum)) {
            throw new IllegalArgumentException("Model transfer order");
        }
        // Invalid Base64 makes the decoder throw IllegalArgumentException, like the checks above.
        byte[] bytes = Base64.getDecoder().decode(payload);
        // Exceeding either size cap discards the whole transfer.
        if (bytes.length > MAX_CHUNK_BYTES || transfer.buffer.size() + bytes.length > MAX_PENDING_BYTES) {
            transfers.remove(transferId);
            throw new IllegalArgumentException("Model size");
        }
        transfer.buffer.writeBytes(bytes);
        transfer.receivedChunks++;
        if (transfer.receivedChunks < chunkCount) {
            return null;
        }
        // The transfer is removed before the checksum and inflate steps, so a failure there also
        // leaves nothing pending.
        transfers.remove(transferId);
        byte[] compressed = transfer.buffer.toByteArray();
        if (!sha256Hex(compressed).equals(checksum)) {
            throw new IllegalArgumentException("Model checksum");
        }
        try (var inputStream = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            // Reading one byte past the cap detects an oversized model without inflating the rest
            // of the stream.
            byte[] model = inputStream.readNBytes(MAX_INFLATED_SIZE + 1);
            if (model.length > MAX_INFLATED_SIZE) {
                throw new IllegalArgumentException("Inflated model size");
            }
            return model;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Model compression", exception);
        }
    }

    public void cancel(String transferId) {
        transfers.remove(transferId);
    }

    public void cancelAll() {
        transfers.clear();
    }

    /**
     * Produces lowercase hex. Every Java platform must provide SHA-256, so the checked exception
     * is treated as impossible.
     */
    public static String sha256Hex(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }
}
