/*
 * Fetches a catalog file over HTTPS, checks it against an expected SHA-256 of the file bytes and
 * against the expected catalog hash and state count, and then passes the parsed catalog to
 * ClientHooks.apply. download reuses a cached file whose hash already matches. Otherwise it
 * streams into a temporary file in the target's directory under size, time and hash limits,
 * verifies it, and moves it over the target. The temporary file is always deleted afterwards.
 */
package org.solneren.workshop47mc.plastic;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public final class CatalogDownloader {
    /**
     * Only lowercase hex is accepted, matching what HexFormat.of() produces.
     */
    private static final Pattern SHA256_PATTERN = Pattern.compile("[a-f0-9]{64}");
    /**
     * Limits total download time, separate from the 8-second connect and read timeouts.
     */
    private static final long DOWNLOAD_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(45);

    private CatalogDownloader() {
    }

    public static boolean isSha256(String value) {
        return value != null && SHA256_PATTERN.matcher(value).matches();
    }

    public static URI parseHttpsUri(String value) {
        if (value == null || value.length() > 2048) return null;
        try {
            URI uri = URI.create(value);
            // Only https URIs with a host, no user info and no fragment pass; URI.create throws
            // IllegalArgumentException for malformed input, which also yields null.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getRawUserInfo() == null
                    && uri.getRawFragment() == null
                    ? uri : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static void download(URI uri, String fileHash, String catalogHash, int stateCount, Path target) throws IOException {
        // The URI is checked again through its string form, so a non-https URI passed in directly
        // is refused.
        if (parseHttpsUri(uri.toString()) == null || !isSha256(fileHash) || !isSha256(catalogHash)) {
            throw new IOException("Некорректный адрес или SHA-256 каталога");
        }
        // A cached file with the expected hash is reused without downloading
        if (Files.isRegularFile(target) && Files.size(target) <= BlockCatalog.MAX_FILE_SIZE
                && fileHash.equals(computeSha256(target))) {
            verifyAndInstall(target, catalogHash, stateCount);
            return;
        }
        Files.createDirectories(target.getParent());
        // The temporary file is created next to the target so the atomic move stays within one
        // directory tree.
        Path temporary = Files.createTempFile(target.getParent(), ".catalog-", ".tmp");
        try {
            fetchTo(uri, fileHash, temporary);
            verifyAndInstall(temporary, catalogHash, stateCount);
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists; on any failure this
            // removes the partial file.
            Files.deleteIfExists(temporary);
        }
    }

    private static void fetchTo(URI uri, String fileHash, Path temporary) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        // Redirects are not followed, so a 3xx reply counts as a non-200 response and fails.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        long started = System.nanoTime();
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // Returns -1 when the length is unknown; then only the streamed byte count and the
            // hash limit the download.
            long expected = connection.getContentLengthLong();
            if (expected > BlockCatalog.MAX_FILE_SIZE) throw new IOException("Файл каталога слишком большой");
            MessageDigest digest = BlockCatalog.newSha256();
            int actual = 0;
            try (DigestInputStream input = new DigestInputStream(connection.getInputStream(), digest);
                 OutputStream output = Files.newOutputStream(temporary)) {
                byte[] buffer = new byte[16_384];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    actual += read;
                    // The limits are checked per chunk before writing, so at most one buffer
                    // beyond the limit is read; the total time limit is only checked when data
                    // arrives.
                    if (actual > BlockCatalog.MAX_FILE_SIZE
                            || System.nanoTime() - started > DOWNLOAD_TIMEOUT_NANOS) {
                        throw new IOException("Превышен размер файла или время скачивания каталога");
                    }
                    output.write(buffer, 0, read);
                }
            }
            // A declared length that differs from the bytes received fails, just as a hash
            // mismatch does.
            if ((expected >= 0 && actual != expected)
                    || !fileHash.equals(HexFormat.of().formatHex(digest.digest()))) {
                throw new IOException("SHA-256 скачанного каталога отличается от серверного");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String computeSha256(Path file) throws IOException {
        MessageDigest digest = BlockCatalog.newSha256();
        try (DigestInputStream input = new DigestInputStream(Files.newInputStream(file), digest)) {
            // The file is read to its end only to feed the digest.
            input.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void verifyAndInstall(Path file, String catalogHash, int stateCount) throws IOException {
        BlockCatalog catalog = BlockCatalog.load(file);
        // Both the parsed catalog hash and the total state count must match the expected values
        // before the hook runs.
        if (!catalog.getHash().equals(catalogHash) || catalog.getStateCount() != stateCount) {
            throw new IOException("Таблица скачанного каталога отличается от активной на сервере Plastic");
        }
        ClientHooks.apply(catalog, false);
    }
}
