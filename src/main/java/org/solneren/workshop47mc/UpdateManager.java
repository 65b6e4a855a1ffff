/*
 * Checks an update manifest that carries a signature, offers the update to the player, downloads
 * the new jar next to the running one and installs it, either at once or through a helper process
 * that runs after the game exits. considerUpdate parses and verifies a manifest and stores it in
 * pendingUpdate. onClientTick then opens UpdateScreen once the client is ready. startDownload
 * moves state to DOWNLOADING and runs performUpdate on a daemon thread, which downloads to a .part
 * file, checks it, renames it to .update and installs it. At client start, recoverPendingUpdate
 * installs any verified .update file left behind. The volatile state and installedVersion fields
 * are shared between these worker threads and the client thread, and every UI change is posted
 * back with execute.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;

public final class UpdateManager {
    private UpdateManager() {
    }

    private static final String MOD_ID = "workshop47mc";
    /**
     * Base64 key material that verifySignature decodes as an X509EncodedKeySpec for Ed25519. Only
     * manifests signed with the matching private key are ever offered.
     */
    private static final String SIGNING_PUBLIC_KEY =
            "MCowBQYDK2VwAyEAHZggvS5soh2tQOYEqzy6R1jr/hJljJEdB2Vt3Ano46E=";
    /**
     * Caps the manifest's declared size. downloadTo aborts as soon as more bytes arrive than that
     * size, so this is also the most a download can write to disk.
     */
    private static final long MAX_SIZE_BYTES = 64L * 1024L * 1024L;

    /**
     * signature holds the raw 64-byte Ed25519 signature. urls holds at most four http or https
     * URIs. theme is true only when the manifest's "theme" field equals "v1".
     */
    record PendingUpdate(String version, long size, String sha256, byte[] signature, List<URI> urls, boolean theme) {
    }

    /**
     * Moves from IDLE to DOWNLOADING in startDownload and back to IDLE in notifyFailed. It becomes
     * INSTALLED after a successful install or recovery and is never reset from there, so further
     * manifests are ignored for the rest of the session.
     */
    private enum UpdateState {
        IDLE,
        DOWNLOADING,
        INSTALLED
    }

    /**
     * NOW means the new jar is already in the mods folder and only a restart is needed. ON_EXIT
     * means the helper process still has to swap the files after this JVM exits.
     */
    private enum ApplyMode {
        NOW,
        ON_EXIT
    }

    /**
     * Matches the temporary names built in performUpdate, for example
     * ".Workshop47MC-1.0.3.jar.update". Group 1 is only a rough version filter;
     * recoverPendingUpdate still checks it with parseVersion.
     */
    private static final Pattern JAR_NAME_PATTERN = Pattern.compile(
            "\\.Workshop47MC-([0-9.]{3,40})\\.jar\\.(update|part)");
    /**
     * Kept as separate instances so that notifyInstalled and notifyFailed can pass PROGRESS_TOAST
     * to method_55507 before showing RESULT_TOAST.
     */
    private static final class_370.class_9037 PROGRESS_TOAST = new class_370.class_9037(10_000L);
    private static final class_370.class_9037 RESULT_TOAST = new class_370.class_9037(15_000L);

    /**
     * Volatile because the download and recovery threads write these fields and the client thread
     * reads them.
     */
    private static volatile UpdateState state = UpdateState.IDLE;
    private static volatile String installedVersion = "";
    /**
     * Written by considerUpdate, by the disconnect handler and by onClientTick. onClientTick
     * copies it into a local before testing it.
     */
    private static PendingUpdate pendingUpdate;

    /**
     * Must be called once at init. The tick handler polls pendingUpdate, and a disconnect drops
     * any offer that has not yet been shown. Recovery runs on a daemon thread so its folder
     * listing and zip reads never hold up the client or keep the JVM alive.
     */
    public static void registerListeners() {
        ClientTickEvents.END_CLIENT_TICK.register(UpdateManager::onClientTick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> pendingUpdate = null);
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            Thread recovery = new Thread(UpdateManager::recoverPendingUpdate, "Workshop47MC update recovery");
            recovery.setDaemon(true);
            recovery.start();
        });
    }

    static boolean isUpdaterSupported() {
        return parseVersion("0.9.2") != null && findModJar().isPresent();
    }

    static void considerUpdate(JsonObject object) {
        PendingUpdate update = parseManifest(object);
        if (update == null || state != UpdateState.IDLE || !isUpdaterSupported()) {
            return;
        }
        if (compareVersions(update.version(), "0.9.2") <= 0 || !verifySignature(update)) {
            return;
        }
        pendingUpdate = update;
    }

    /**
     * A missing field, wrong JSON type, bad Base64 or malformed URI throws a RuntimeException, and
     * the catch turns that into null, so the manifest is rejected as a whole. The sha256 value is
     * lowercased here so the comparisons in verifySignature and downloadTo see one form.
     */
    private static PendingUpdate parseManifest(JsonObject object) {
        try {
            String version = object.get("version").getAsString();
            String sha256 = object.get("sha256").getAsString().toLowerCase(Locale.ROOT);
            long size = object.get("size").getAsLong();
            byte[] signature = Base64.getDecoder().decode(object.get("signature").getAsString());
            if (parseVersion(version) == null || !sha256.matches("[0-9a-f]{64}")
                    || size < 1L || size > MAX_SIZE_BYTES || signature.length != 64) {
                return null;
            }
            List<URI> urls = new ArrayList<>();
            // URLs after the fourth accepted one are skipped rather than rejected. A URI with no
            // scheme makes getScheme() return null, and the resulting exception rejects the whole
            // manifest.
            for (JsonElement element : object.getAsJsonArray("urls")) {
                URI uri = URI.create(element.getAsString());
                if (urls.size() < 4 && (uri.getScheme().equals("https") || uri.getScheme().equals("http"))
                        && uri.getHost() != null && uri.getUserInfo() == null) {
                    urls.add(uri);
                }
            }
            if (urls.isEmpty()) {
                return null;
            }
            return new PendingUpdate(version, size, sha256, signature, List.copyOf(urls),
                    object.has("theme") && object.get("theme").getAsString().equals("v1"));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Joins the four fields with '\n', for example "workshop47mc\n1.0\n12345\n<64 hex chars>". The
     * signer must produce exactly these UTF-8 bytes. The size is written in decimal, and the hash
     * is already lowercase.
     */
    static String buildSignedPayload(String version, long size, String sha256) {
        return MOD_ID + '\n' + version + '\n' + size + '\n' + sha256;
    }

    /**
     * Rebuilds the public key on every call. Any failure, such as an unavailable algorithm, a bad
     * key or a malformed signature, returns false, so the update is simply not offered.
     */
    private static boolean verifySignature(PendingUpdate update) {
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(SIGNING_PUBLIC_KEY))));
            signature.update(buildSignedPayload(update.version(), update.size(), update.sha256())
                    .getBytes(StandardCharsets.UTF_8));
            return signature.verify(update.signature());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Accepts two to four dot-separated groups of one to six digits each; six digits always fit in
     * an int. The result is padded to four slots, so "1.2" becomes [1,2,0,0]. Returns null for
     * "1", "1.2.3.4.5" or "v1.0".
     */
    static int[] parseVersion(String version) {
        if (version == null || !version.matches("[0-9]{1,6}(\\.[0-9]{1,6}){1,3}")) {
            return null;
        }
        String[] parts = version.split("\\.");
        int[] result = new int[4];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }

    /**
     * Compares the four padded numbers from left to right, so 1.10 versus 1.9 compares 10 with 9
     * and returns a positive value. If either side fails to parse it returns 0, which every
     * caller's "<= 0" test treats as not newer.
     */
    static int compareVersions(String left, String right) {
        int[] leftParts = parseVersion(left);
        int[] rightParts = parseVersion(right);
        if (leftParts == null || rightParts == null) {
            return 0;
        }
        for (int i = 0; i < 4; i++) {
            if (leftParts[i] != rightParts[i]) {
                return Integer.compare(leftParts[i], rightParts[i]);
            }
        }
        return 0;
    }

    /**
     * Returns a path only when the mod was loaded from a filesystem path and one of those paths is
     * a regular file ending in ".jar". Class directories and nested origins give empty, which
     * turns the updater off.
     */
    private static Optional<Path> findModJar() {
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(ModContainer::getOrigin)
                .filter(origin -> origin.getKind() == ModOrigin.Kind.PATH)
                .flatMap(origin -> origin.getPaths().stream()
                        .filter(path -> Files.isRegularFile(path)
                                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                        .findFirst())
                .map(path -> path.toAbsolutePath().normalize());
    }

    /**
     * Waits until field_1755 is null, field_1724 and field_1687 are set and method_18506() returns
     * null. The field is cleared before the screen opens so the offer appears once; if a download
     * or install already happened, the offer is dropped.
     */
    private static void onClientTick(class_310 client) {
        PendingUpdate update = pendingUpdate;
        if (update == null || client.field_1755 != null || client.field_1724 == null
                || client.field_1687 == null || client.method_18506() != null) {
            return;
        }
        pendingUpdate = null;
        if (state == UpdateState.IDLE) {
            client.method_1507(new UpdateScreen(update));
        }
    }

    /**
     * State is set before the thread starts, so a repeated call returns at the first check instead
     * of starting a second download. The first progress toast shows 0%.
     */
    static void startDownload(PendingUpdate update) {
        if (state != UpdateState.IDLE) {
            return;
        }
        state = UpdateState.DOWNLOADING;
        showToast(PROGRESS_TOAST, class_2561.method_43470("Обновление Workshop47MC"),
                class_2561.method_43469("download.pack.progress.percent", new Object[]{0}));
        Thread thread = new Thread(() -> performUpdate(update), "Workshop47MC update");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs on the update thread. The .part name marks an unverified download. It is renamed to
     * .update only after the hash, size and embedded version all check out, which is why
     * recoverPendingUpdate trusts .update files and always deletes .part files.
     */
    private static void performUpdate(PendingUpdate update) {
        Path current = findModJar().orElse(null);
        if (current == null) {
            notifyFailed(update, "Не удалось найти файл мода");
            return;
        }
        Path folder = current.getParent();
        Path part = folder.resolve(".Workshop47MC-" + update.version() + ".jar.part");
        Path temp = folder.resolve(".Workshop47MC-" + update.version() + ".jar.update");
        String lastError = "Файл обновления недоступен";
        boolean downloaded = false;
        // Tries each URL in turn and stops at the first success. A SecurityException carries a
        // message meant for the player, such as a hash mismatch; any other failure is reported
        // with a generic message.
        for (URI url : update.urls()) {
            try {
                downloadTo(url, part, update);
                downloaded = true;
                break;
            } catch (SecurityException e) {
                lastError = e.getMessage();
            } catch (Exception e) {
                lastError = "Не удалось скачать обновление";
            } finally {
                if (!downloaded) {
                    deleteQuietly(part);
                }
            }
        }
        if (!downloaded) {
            notifyFailed(update, lastError);
            return;
        }
        try {
            // Confirms that the jar's fabric.mod.json names this mod and the manifest's version.
            // readModVersion returns "" on any problem, which also fails this check.
            if (!readModVersion(part).equals(update.version())) {
                throw new SecurityException("Файл обновления повреждён");
            }
            moveReplacing(part, temp);
            Path finalJar = versionedJarPath(folder, update.version());
            ApplyMode mode = installFile(current, temp, finalJar);
            state = UpdateState.INSTALLED;
            installedVersion = update.version();
            notifyInstalled(update.version(), mode);
        } catch (SecurityException e) {
            deleteQuietly(part);
            deleteQuietly(temp);
            notifyFailed(update, e.getMessage());
        } catch (Exception e) {
            deleteQuietly(part);
            deleteQuietly(temp);
            notifyFailed(update, "Нет доступа к папке mods");
        }
    }

    private static Path versionedJarPath(Path folder, String version) {
        return folder.resolve("Workshop47MC-" + version + ".jar");
    }

    /**
     * Uses the client's method_1487() proxy and follows redirects. A Content-Length header, when
     * present (it is -1 when unknown), must equal the manifest size. The SHA-256 is computed while
     * the data streams to disk.
     */
    private static void downloadTo(URI url, Path output, PendingUpdate update) throws Exception {
        class_310 client = class_310.method_1551();
        HttpURLConnection connection = (HttpURLConnection) url.toURL().openConnection(client.method_1487());
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "Workshop47MC-Updater/0.9.2");
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("status " + status);
            }
            long length = connection.getContentLengthLong();
            if (length >= 0L && length != update.size()) {
                throw new IOException("size");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long written = 0L;
            int lastPercent = -1;
            // newOutputStream truncates any existing file at this path.
            try (InputStream input = connection.getInputStream();
                    OutputStream out = Files.newOutputStream(output)) {
                byte[] buffer = new byte[65_536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    written += read;
                    // Checked before the write, so the file never grows past the declared size
                    // even if the server sends more.
                    if (written > update.size()) {
                        throw new IOException("size");
                    }
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                    // Redraws the toast only when the whole percentage changes. For example, with
                    // a size of 1,000,000, the first 65,536-byte chunk gives 6.
                    int percent = (int) (written * 100L / update.size());
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        showToast(PROGRESS_TOAST, class_2561.method_43470("Обновление Workshop47MC"),
                                class_2561.method_43469("download.pack.progress.percent", new Object[]{percent}));
                    }
                }
            }
            // Catches a body that ends early when no Content-Length was sent.
            if (written != update.size()) {
                throw new IOException("size");
            }
            // HexFormat.of() produces lowercase hex, matching the sha256 value lowercased in
            // parseManifest.
            if (!HexFormat.of().formatHex(digest.digest()).equals(update.sha256())) {
                throw new SecurityException("Файл обновления повреждён");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns the version only when the "id" equals MOD_ID, and "" on any error. Entries declaring
     * more than 64 KiB are refused, and readNBytes also stops at 64 KiB when the declared size is
     * unknown (-1).
     */
    static String readModVersion(Path path) {
        try (ZipFile zip = new ZipFile(path.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            if (entry == null || entry.getSize() > 64L * 1024L) {
                return "";
            }
            try (InputStream input = zip.getInputStream(entry)) {
                JsonObject json = JsonParser.parseString(new String(input.readNBytes(64 * 1024),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                return MOD_ID.equals(json.get("id").getAsString()) ? json.get("version").getAsString() : "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Tries an atomic rename first and falls back to a plain replacing move on filesystems that
     * cannot do one.
     */
    private static void moveReplacing(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // If the running jar cannot be removed, a helper process swaps the files after the game exits.
    private static ApplyMode installFile(Path oldJar, Path update, Path finalJar) throws IOException {
        // When the running jar already has the target name, the update is moved over it. Otherwise
        // the old jar is deleted first. If either step throws an IOException, the swap is handed
        // to the helper. The move after the try is not covered, so its failure propagates to the
        // caller.
        try {
            if (oldJar.equals(finalJar)) {
                moveReplacing(update, finalJar);
                return ApplyMode.NOW;
            }
            Files.delete(oldJar);
        } catch (IOException e) {
            scheduleReplaceOnExit(oldJar, update, finalJar);
            return ApplyMode.ON_EXIT;
        }
        moveReplacing(update, finalJar);
        return ApplyMode.NOW;
    }

    /**
     * Copies the ModUpdateHelper class file into <gameDir>/workshop47mc/updater under its package
     * path, so a separate JVM can run it with classpath "." without loading the mod jar. job.txt
     * lists this process's pid, the old jar, the update file and the final path, one per line. The
     * helper's output is appended to updater.log.
     */
    private static void scheduleReplaceOnExit(Path oldJar, Path update, Path finalJar) throws IOException {
        Path dir = FabricLoader.getInstance().getGameDir().resolve(MOD_ID).resolve("updater").toAbsolutePath()
                .normalize();
        String resource = ModUpdateHelper.class.getName().replace('.', '/') + ".class";
        Path helper = dir.resolve(resource);
        Files.createDirectories(helper.getParent());
        try (InputStream input = UpdateManager.class.getClassLoader().getResourceAsStream(resource)) {
            if (input == null) {
                throw new IOException("helper");
            }
            Files.write(helper, input.readAllBytes());
        }
        Files.write(dir.resolve("job.txt"), List.of(Long.toString(ProcessHandle.current().pid()), oldJar.toString(),
                update.toString(), finalJar.toString()), StandardCharsets.UTF_8);
        new ProcessBuilder(findJavaExecutable().toString(), "-Xmx32m", "-cp", ".",
                ModUpdateHelper.class.getName(), "job.txt")
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("updater.log").toFile()))
                .start();
    }

    /**
     * Prefers javaw.exe on Windows, which opens no console window. It then falls back to this
     * process's own command, and finally to bin/java even if that file is missing.
     */
    private static Path findJavaExecutable() {
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        Path bin = Path.of(System.getProperty("java.home")).resolve("bin");
        for (String name : windows ? List.of("javaw.exe", "java.exe") : List.of("java")) {
            Path candidate = bin.resolve(name);
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        return ProcessHandle.current().info().command().map(Path::of)
                .orElse(bin.resolve(windows ? "java.exe" : "java"));
    }

    /**
     * Scans the mods folder for leftover files. .part files, invalid versions, versions not newer
     * than 0.9.2 and jars whose embedded version differs are deleted. Only the highest remaining
     * version is kept; with .update files for 1.0 and 1.2, 1.0 is deleted and 1.2 is installed.
     * Every error is swallowed.
     */
    private static void recoverPendingUpdate() {
        try {
            Path current = findModJar().orElse(null);
            if (current == null || parseVersion("0.9.2") == null) {
                return;
            }
            Path folder = current.getParent();
            List<Path> files;
            try (var stream = Files.list(folder)) {
                files = stream.toList();
            }
            Path recovered = null;
            String recoveredVersion = null;
            for (Path file : files) {
                Matcher match = JAR_NAME_PATTERN.matcher(file.getFileName().toString());
                if (!match.matches()) {
                    continue;
                }
                String version = match.group(1);
                if (match.group(2).equals("part") || parseVersion(version) == null
                        || compareVersions(version, "0.9.2") <= 0
                        || !readModVersion(file).equals(version)) {
                    deleteQuietly(file);
                    continue;
                }
                if (recoveredVersion == null || compareVersions(version, recoveredVersion) > 0) {
                    if (recovered != null) {
                        deleteQuietly(recovered);
                    }
                    recovered = file;
                    recoveredVersion = version;
                } else {
                    deleteQuietly(file);
                }
            }
            if (recovered == null) {
                return;
            }
            ApplyMode mode = installFile(current, recovered, versionedJarPath(folder, recoveredVersion));
            state = UpdateState.INSTALLED;
            installedVersion = recoveredVersion;
            // Copied into a final local so the lambda can capture it.
            final String readyVersion = recoveredVersion;
            class_310.method_1551().execute(() -> class_370.method_27024(class_310.method_1551().method_1566(),
                    RESULT_TOAST, class_2561.method_43470("Workshop47MC " + readyVersion + " готов"),
                    class_2561.method_43470(mode == ApplyMode.NOW ? "Перезапустите Minecraft"
                            : "Установится после закрытия игры")));
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts to the client thread because it is called from the update thread. The toast always
     * asks for a restart, while the chat message, sent only when field_1724 is set, explains the
     * difference between NOW and ON_EXIT.
     */
    private static void notifyInstalled(String version, ApplyMode mode) {
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            class_370.method_55507(client.method_1566(), PROGRESS_TOAST);
            class_370.method_27024(client.method_1566(), RESULT_TOAST,
                    class_2561.method_43470("Workshop47MC " + version + " установлен"),
                    class_2561.method_43470("Перезапустите Minecraft"));
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("Мод Workshop47MC обновлён до ")
                        .method_27692(class_124.field_1068)
                        .method_10852(class_2561.method_43470(version).method_27692(class_124.field_1076))
                        .method_10852(class_2561.method_43470(mode == ApplyMode.NOW
                                        ? ". Полностью перезапустите Minecraft, чтобы новая версия заработала."
                                        : ". Полностью закройте Minecraft и запустите заново: новая версия встанет "
                                                + "на место старой при закрытии игры.")
                                .method_27692(class_124.field_1068)), false);
            }
        });
    }

    /**
     * State returns to IDLE at once on the worker thread. pendingUpdate was already cleared, so
     * another attempt needs a fresh considerUpdate call. The chat message adds a styled, clickable
     * text after the reason.
     */
    private static void notifyFailed(PendingUpdate update, String reason) {
        state = UpdateState.IDLE;
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            class_370.method_55507(client.method_1566(), PROGRESS_TOAST);
            class_370.method_27024(client.method_1566(), RESULT_TOAST,
                    class_2561.method_43470("Не удалось обновить Workshop47MC").method_27692(class_124.field_1061),
                    class_2561.method_43470(reason));
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("Автообновление Workshop47MC не удалось: " + reason
                                + ". Попробуйте ещё раз после перезахода или скачайте мод вручную в ")
                        .method_27692(class_124.field_1068)
                        .method_10852(class_2561.method_43470("ExampleBot")
                                .method_27695(new class_124[]{class_124.field_1076, class_124.field_1073})
                                .method_27694(style -> style.method_10958(
                                        new class_2558.class_10608(URI.create("https://t.me/ExampleBot")))))
                        .method_10852(class_2561.method_43470(".").method_27692(class_124.field_1068)), false);
            }
        });
    }

    /**
     * Always posts to the client thread. Progress updates reuse PROGRESS_TOAST rather than
     * creating a new toast each time.
     */
    private static void showToast(class_370.class_9037 type, class_2561 title, class_2561 subtitle) {
        class_310 client = class_310.method_1551();
        client.execute(() -> class_370.method_1990(client.method_1566(), type, title, subtitle));
    }

    /**
     * A missing file or any IOException is ignored. Callers use this only for cleanup, where
     * failing to delete should not hide the original error.
     */
    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns "" until an update has been installed or recovered in this session.
     */
    static String getInstalledVersion() {
        return installedVersion;
    }
}
