/*
 * Derives repeatable string identifiers and short fingerprints from a 32-byte seed.
 * deriveSessionIds turns each position i into a 16-byte block, encrypts it with AES using the seed
 * as key, and writes the result in base 36 after a fixed prefix. The same seed and count therefore
 * always give the same list. shortDigest hashes the seed with a label into 16 hex characters.
 */
package org.solneren.workshop47mc.plastic;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SessionAliases {
    private SessionAliases() {
    }

    public static List<String> deriveSessionIds(byte[] seed, int count) {
        // Only 32-byte seeds are accepted, which makes the key AES-256; a null seed fails here
        // with NullPointerException.
        if (seed.length != 32) {
            throw new IllegalArgumentException("Invalid Plastic alias seed length");
        }

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(seed, "AES"));
            ByteBuffer buffer = ByteBuffer.allocate(16);
            byte[] encrypted = new byte[16];
            // A negative count makes this constructor throw IllegalArgumentException; zero returns
            // an empty list.
            List<String> aliases = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Bytes 0 to 11 stay zero and i is written big-endian into bytes 12 to 15, so
                // every block is distinct; ECB without padding works because exactly 16 bytes go
                // in.
                buffer.putInt(12, i);
                cipher.doFinal(buffer.array(), 0, 16, encrypted);
                // Signum 1 keeps the number non-negative; leading zero bytes add no digits, so
                // alias lengths can vary.
                aliases.add("p47session:" + new BigInteger(1, encrypted).toString(36));
            }
            return List.copyOf(aliases);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("Plastic alias cipher unavailable", exception);
        }
    }

    public static String shortDigest(byte[] seed, String label) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(seed);
            // Hashes the seed bytes followed by the UTF-8 bytes of "|" plus label; a null label is
            // concatenated as the text "null".
            byte[] bytes = digest.digest(("|" + label).getBytes(StandardCharsets.UTF_8));
            // Keeps only the first 8 of the 32 digest bytes, giving 16 lowercase hex characters.
            return HexFormat.of().formatHex(bytes, 0, 8);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("Plastic alias digest unavailable", exception);
        }
    }
}
