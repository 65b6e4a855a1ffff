/*
 * Builds small zip resource packs that hold a packed plastic bundle and checks how PlasticBundle
 * serves resources from it. A bundle has a top index.bin listing namespaces, then, per namespace,
 * an index.bin that maps each resource path to a page file n.bin, an offset and a length. Both
 * index files start with the same header from header. PlasticBundle sees the pack only through the
 * path-to-opener function built by files. One test reads models, blockstates and items back and
 * lists them, and the other gives index entries that leave a gap in a page and expects the read to
 * fail.
 */
package org.solneren.workshop47mc.plastic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.minecraft.class_2960;
import net.minecraft.class_7367;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlasticBundleTest {
    private static final String ROOT = "assets/workshop47/plastic_bundle/";
    private static final String MODEL = "{\"parent\":\"block/cube_all\"}";
    private static final String STATES = "{\"variants\":{\"\":{\"model\":\"p47assets:block/b0000\"}}}";
    private static final String ITEM = "{\"model\":{\"type\":\"model\",\"model\":\"p47assets:block/b0000\"}}";

    @Test
    void bundleServesModelsBlockstatesAndItems(@TempDir Path dir) throws IOException {
        // Page 0 holds the model and the blockstate, page 1 the item.
        Path pack = pack(dir, Map.of(
                ROOT + "index.bin", manifest("p47assets"),
                ROOT + "p47assets/index.bin", index(new Object[][] {
                        {"models/block/b0000.json", 0, 0, MODEL.length()},
                        {"blockstates/b0000.json", 0, MODEL.length(), STATES.length()},
                        {"items/b0000.json", 1, 0, ITEM.length()}}),
                ROOT + "p47assets/0.bin", (MODEL + STATES).getBytes(StandardCharsets.UTF_8),
                ROOT + "p47assets/1.bin", ITEM.getBytes(StandardCharsets.UTF_8),
                "assets/p47assets/models/block/b0000.json", MODEL.getBytes(StandardCharsets.UTF_8)));
        try (ZipFile zip = new ZipFile(pack.toFile())) {
            PlasticBundle bundle = new PlasticBundle(files(zip));
            assertEquals(Set.of("p47assets"), bundle.getNamespaces());
            assertEquals(MODEL, read(bundle.getResource(id("models/block/b0000.json"))));
            assertEquals(STATES, read(bundle.getResource(id("blockstates/b0000.json"))));
            assertEquals(ITEM, read(bundle.getResource(id("items/b0000.json"))));
            // Paths missing from the index give null rather than an error.
            assertNull(bundle.getResource(id("textures/block/b0000.png")));
            assertNull(bundle.getResource(id("models/block/b0001.json")));

            // Listing skips what the pack holds as a real file.
            List<String> listed = new ArrayList<>();
            // The filter is true for paths that exist as zip entries, here
            // models/block/b0000.json, so that model is skipped and nothing from models is listed.
            bundle.listResources("p47assets", "models", found -> zip.getEntry("assets/p47assets/" + found.method_12832()) != null,
                    (found, opener) -> listed.add(found.toString()));
            // Nothing is filtered for items, so the one item appears, as
            // p47assets:items/b0000.json.
            bundle.listResources("p47assets", "items", found -> false, (found, opener) -> listed.add(found.toString()));
            assertEquals(List.of("p47assets:items/b0000.json"), listed);
        }
    }

    @Test
    void indexWhoseEntriesDoNotFollowOnIsRefused(@TempDir Path dir) throws IOException {
        Path pack = pack(dir, Map.of(
                ROOT + "index.bin", manifest("p47assets"),
                ROOT + "p47assets/index.bin", index(new Object[][] {
                        {"models/block/b0000.json", 0, 0, MODEL.length()},
                        {"items/b0000.json", 0, MODEL.length() + 1, ITEM.length()}}),
                ROOT + "p47assets/0.bin", (MODEL + " " + ITEM).getBytes(StandardCharsets.UTF_8)));
        try (ZipFile zip = new ZipFile(pack.toFile())) {
            PlasticBundle bundle = new PlasticBundle(files(zip));
            // The failure shows on reading even the first entry, whose own range is fine, and
            // comes as UncheckedIOException.
            assertThrows(UncheckedIOException.class, () -> bundle.getResource(id("models/block/b0000.json")));
        }
    }

    private static class_2960 id(String path) {
        // Every resource in these packs is in the p47assets namespace.
        return class_2960.method_60655("p47assets", path);
    }

    /** The pack's raw file reader: an opener for a zip entry, or null when the pack has no such file. */
    private static Function<String, class_7367<InputStream>> files(ZipFile zip) {
        return path -> {
            ZipEntry entry = zip.getEntry(path);
            // Each opener call opens a new stream on the entry, so the zip must stay open while
            // the bundle is in use, as the try blocks ensure.
            return entry == null ? null : () -> zip.getInputStream(entry);
        };
    }

    private static String read(class_7367<InputStream> resource) throws IOException {
        try (InputStream in = resource.get()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Path pack(Path dir, Map<String, byte[]> files) throws IOException {
        Path pack = dir.resolve("pack.zip");
        // Entries are written in Map.of iteration order, which is unspecified.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(pack))) {
            for (var file : files.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue());
                out.closeEntry();
            }
        }
        return pack;
    }

    private static byte[] manifest(String... namespaces) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // After the header come only the namespace names, as modified UTF-8.
        DataOutputStream out = header(bytes, namespaces.length);
        for (String namespace : namespaces) out.writeUTF(namespace);
        return bytes.toByteArray();
    }

    /** Entries of path, page, offset and length. */
    private static byte[] index(Object[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = header(bytes, entries.length);
        for (Object[] entry : entries) {
            // Each row is a path string, then page, offset and length as ints; the casts throw if
            // a row holds other types.
            out.writeUTF((String) entry[0]);
            out.writeInt((Integer) entry[1]);
            out.writeInt((Integer) entry[2]);
            out.writeInt((Integer) entry[3]);
        }
        return bytes.toByteArray();
    }

    private static DataOutputStream header(ByteArrayOutputStream bytes, int count) throws IOException {
        DataOutputStream out = new DataOutputStream(bytes);
        // A leading int, a short 1 and the entry count; the caller writes the entries to the same
        // stream.
        out.writeInt(0x50343742);
        out.writeShort(1);
        out.writeInt(count);
        return out;
    }
}
