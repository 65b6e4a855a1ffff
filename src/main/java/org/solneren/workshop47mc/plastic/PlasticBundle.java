/*
 * Serves JSON resources under models/, blockstates/ and items/ from a packed bundle reached
 * through resourceLookup, where each resource is a byte slice of a larger page file. The
 * constructor reads the namespace manifest right away. A namespace's section index is read the
 * first time it is needed, and a page file is read only when a returned supplier is called.
 * Indexes and pages live in shared maps guarded by the instance lock. A missing manifest leaves
 * the bundle empty, while a malformed file raises an exception.
 */
package org.solneren.workshop47mc.plastic;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.class_2960;
import net.minecraft.class_3262;
import net.minecraft.class_7367;

public final class PlasticBundle {
    private static final String BUNDLE_ROOT = "assets/workshop47/plastic_bundle/";
    private static final int MAGIC = 0x50343742;
    private static final int VERSION = 1;
    /**
     * Limits both the size of a page file and the end of any entry within a page; readIndex checks
     * each entry against it, and readPage checks the real page length.
     */
    private static final int MAX_PAGE_SIZE = 1 << 20;
    private static final int PAGE_CACHE_SIZE = 16;
    private static final int MAX_NAMESPACES = 4096;
    private static final int MAX_SECTION_ENTRIES = 1 << 18;

    private final Function<String, class_7367<InputStream>> resourceLookup;
    private final Map<String, Map<class_2960, PageEntry>> sectionIndexes = new HashMap<>();
    // Access-ordered, so the least recently used page is evicted first
    private final LinkedHashMap<PageKey, byte[]> pageCache = new LinkedHashMap<>(PAGE_CACHE_SIZE, 0.75f, true);
    private final Set<String> namespaces;
    private boolean closed;

    public PlasticBundle(Function<String, class_7367<InputStream>> resourceLookup) {
        this.resourceLookup = resourceLookup;
        // A null manifest gives an empty namespace set, so getResource returns null and
        // listResources outputs nothing for every id.
        class_7367<InputStream> manifest = resourceLookup.apply(BUNDLE_ROOT + "index.bin");
        try {
            this.namespaces = manifest == null ? Set.of() : readNamespaces(manifest);
        } catch (IOException e) {
            throw new UncheckedIOException("Invalid Plastic JSON bundle manifest", e);
        }
    }

    public Set<String> getNamespaces() {
        return namespaces;
    }

    public class_7367<InputStream> getResource(class_2960 id) {
        // Nothing is read here: the returned supplier reads the page only when called, so a bad
        // page surfaces as an IOException from the supplier.
        if (namespaces.isEmpty() || !isBundlePath(id.method_12832())) return null;
        PageEntry entry = getIndex(id.method_12836()).get(id);
        return entry == null ? null : () -> readPage(entry);
    }

    public void listResources(String namespace, String folder, Predicate<class_2960> filter,
            class_3262.class_7664 output) {
        // The trailing slash lets folder models/block match as models/block/, while folder models
        // still covers every entry under models/.
        String prefix = folder + "/";
        if ((!prefix.startsWith("models/") && !prefix.startsWith("blockstates/") && !prefix.startsWith("items/"))
                || !namespaces.contains(namespace)) return;
        getIndex(namespace).forEach((id, entry) -> {
            if (id.method_12832().startsWith(prefix) && !filter.test(id)) {
                output.accept(id, () -> readPage(entry));
            }
        });
    }

    private static boolean isBundlePath(String path) {
        return path.endsWith(".json") && (path.startsWith("models/")
                || path.startsWith("blockstates/") || path.startsWith("items/"));
    }

    /**
     * The manifest holds a header, then a count from 1 to MAX_NAMESPACES, then that many UTF
     * strings. Each string must be non-empty, accepted by class_2960.method_20209 and unique, and
     * nothing may follow them.
     */
    private static Set<String> readNamespaces(class_7367<InputStream> source) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(source.get()))) {
            checkHeader(in);
            int count = readCount(in, MAX_NAMESPACES);
            Set<String> result = new HashSet<>();
            for (int i = 0; i < count; i++) {
                String namespace = in.readUTF();
                if (namespace.isEmpty() || !class_2960.method_20209(namespace) || !result.add(namespace)) {
                    throw new IOException("Invalid namespace " + namespace);
                }
            }
            if (in.read() != -1) throw new IOException("Trailing bytes in manifest");
            return Set.copyOf(result);
        }
    }

    private synchronized Map<class_2960, PageEntry> getIndex(String namespace) {
        if (closed || !namespaces.contains(namespace)) return Map.of();
        // If readIndex throws, computeIfAbsent records no mapping, so the next request for this
        // namespace reads the file again.
        return sectionIndexes.computeIfAbsent(namespace, ns -> {
            try {
                return readIndex(ns);
            } catch (IOException e) {
                throw new UncheckedIOException("Invalid Plastic JSON bundle index for " + ns, e);
            }
        });
    }

    private Map<class_2960, PageEntry> readIndex(String namespace) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                openStream(BUNDLE_ROOT + namespace + "/index.bin")))) {
            checkHeader(in);
            int count = readCount(in, MAX_SECTION_ENTRIES);
            Map<class_2960, PageEntry> result = HashMap.newHashMap(count);
            PageKey page = new PageKey(namespace, 0);
            int offset = 0;
            for (int i = 0; i < count; i++) {
                String path = in.readUTF();
                class_2960 id = class_2960.method_43902(namespace, path);
                int pageIndex = in.readInt();
                int entryOffset = in.readInt();
                int length = in.readInt();
                // Entries are packed contiguously; moving to the next page restarts the offset at 0
                if (pageIndex == page.index() + 1 && offset > 0) {
                    page = new PageKey(namespace, pageIndex);
                    offset = 0;
                }
                // With the page advance above, entries must start on page 0 and move forward one
                // page at a time, and a page is left only after it holds an entry. For example,
                // (0,0,100), (0,100,50), (1,0,30) is accepted, but (1,10,30) next, or a jump from
                // page 0 to 2, throws. The length bound is written as a subtraction so it cannot
                // overflow.
                if (id == null || !isBundlePath(path) || pageIndex != page.index() || entryOffset != offset
                        || length <= 0 || length > MAX_PAGE_SIZE - entryOffset
                        || result.putIfAbsent(id, new PageEntry(page, entryOffset, length)) != null) {
                    throw new IOException("Invalid entry " + path);
                }
                offset += length;
            }
            if (in.read() != -1) throw new IOException("Trailing bytes in section index");
            return result;
        }
    }

    private synchronized InputStream readPage(PageEntry entry) throws IOException {
        if (closed) throw new IOException("Plastic JSON bundle is closed");
        PageKey key = entry.key();
        byte[] bytes = pageCache.get(key);
        if (bytes == null) {
            try (InputStream in = openStream(BUNDLE_ROOT + key.namespace() + "/" + key.index() + ".bin")) {
                // Reading one byte past the limit detects an oversized page without reading the
                // whole file.
                bytes = in.readNBytes(MAX_PAGE_SIZE + 1);
            }
            if (bytes.length > MAX_PAGE_SIZE) throw new IOException("Oversized Plastic JSON page " + key);
            pageCache.put(key, bytes);
            if (pageCache.size() > PAGE_CACHE_SIZE) pageCache.pollFirstEntry();
        }
        // The index bounded entries only by MAX_PAGE_SIZE, so a short page file is caught here.
        // The sum cannot overflow because the index kept it within MAX_PAGE_SIZE.
        if (entry.offset() + entry.length() > bytes.length) {
            throw new IOException("Truncated Plastic JSON page " + key);
        }
        // Each caller gets its own stream over the shared cached array, limited to the entry's
        // slice.
        return new ByteArrayInputStream(bytes, entry.offset(), entry.length());
    }

    /**
     * Suppliers handed out earlier throw IOException once this has run, and getIndex returns an
     * empty map from then on.
     */
    public synchronized void close() {
        closed = true;
        sectionIndexes.clear();
        pageCache.clear();
    }

    private InputStream openStream(String path) throws IOException {
        class_7367<InputStream> resource = resourceLookup.apply(path);
        if (resource == null) throw new IOException("Missing " + path);
        return resource.get();
    }

    private static void checkHeader(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC || in.readUnsignedShort() != VERSION) {
            throw new IOException("Unsupported Plastic JSON bundle");
        }
    }

    /**
     * A count of zero is rejected as well as one above the limit.
     */
    private static int readCount(DataInputStream in, int limit) throws IOException {
        int count = in.readInt();
        if (count < 1 || count > limit) throw new IOException("Invalid bundle entry count " + count);
        return count;
    }

    private record PageKey(String namespace, int index) {
    }

    private record PageEntry(PageKey key, int offset, int length) {
    }
}
