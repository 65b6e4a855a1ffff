/*
 * Packs inventory layout JSON into a byte blob and unpacks it again. The UTF-8 text is deflated,
 * XORed with a 32-byte mask, and prefixed with a fixed five-byte header and a random 16-byte salt.
 * The mask is the SHA-256 digest of the salt followed by a fixed phrase, so decode rebuilds it
 * from the stored salt. Both directions cap the JSON at 65536 bytes and report every failure as
 * IOException.
 */
package org.solneren.workshop47mc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public final class InventoryLayoutCodec {
  private static final byte[] MAGIC = {'W', '4', '7', 'I', 1};

  private InventoryLayoutCodec() {}

  /**
   * The same salt always yields the same mask, which lets decode undo encode.
   */
  private static byte[] key(byte[] salt) throws IOException {
    try {
      var digest = MessageDigest.getInstance("SHA-256");
      digest.update(salt);
      return digest.digest("Workshop47 inventory layout 1".getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException exception) {
      throw new IOException(exception);
    }
  }

  public static byte[] encode(String json) throws IOException {
    byte[] raw = json.getBytes(StandardCharsets.UTF_8);
    if (raw.length > 65536) throw new IOException("Inventory layout too large");
    var compressed = new ByteArrayOutputStream();
    try (var deflater = new DeflaterOutputStream(compressed)) { deflater.write(raw); }
    byte[] salt = new byte[16];
    new SecureRandom().nextBytes(salt);
    byte[] mask = key(salt);
    byte[] body = compressed.toByteArray();
    // The 32-byte mask repeats along the body; e.g. body byte 40 is XORed with mask byte 8.
    for (int index = 0; index < body.length; index++) body[index] ^= mask[index % mask.length];
    var output = new ByteArrayOutputStream();
    output.write(MAGIC);
    output.write(salt);
    output.write(body);
    return output.toByteArray();
  }

  public static String decode(byte[] data) throws IOException {
    // Needs at least the header, salt and one body byte, 22 bytes in all; the 65536 limit here
    // applies to the whole blob.
    if (data.length < MAGIC.length + 16 + 1 || data.length > 65536 || !Arrays.equals(MAGIC, Arrays.copyOf(data, MAGIC.length)))
      throw new IOException("Inventory layout header");
    byte[] mask = key(Arrays.copyOfRange(data, MAGIC.length, MAGIC.length + 16));
    byte[] body = Arrays.copyOfRange(data, MAGIC.length + 16, data.length);
    for (int index = 0; index < body.length; index++) body[index] ^= mask[index % mask.length];
    try (var inflater = new InflaterInputStream(new ByteArrayInputStream(body))) {
      // Reading one byte past the limit separates an oversized result from one exactly at the
      // limit without inflating the rest.
      byte[] raw = inflater.readNBytes(65537);
      if (raw.length > 65536) throw new IOException("Inventory layout too large");
      return new String(raw, StandardCharsets.UTF_8);
    }
  }
}
