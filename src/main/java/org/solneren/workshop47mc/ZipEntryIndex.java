/*
 * Answers prefix listings of a zip file's entries by binary search over a name-sorted copy, built
 * once per ZipFile. Indexes are cached in a WeakHashMap keyed by the ZipFile, so an index goes
 * away with its ZipFile. openIndexedEntries builds the full prefix from its arguments, and
 * findEntriesWithPrefix returns the matching entries in the zip's own order.
 */
package org.solneren.workshop47mc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serves prefix enumeration of zip resource packs from a sorted index of their
 * entries, built once per ZipFile. Packs that are not part of the current
 * session return null so the caller falls back to the original enumeration;
 * disable with -Dworkshop47.zipIndex.disabled=true.
 */
public final class ZipEntryIndex {

    private static final boolean ENABLED = !Boolean.getBoolean("workshop47.zipIndex.disabled");
    private static final Map<ZipFile, ZipEntryIndex> indexes = new WeakHashMap<>();

    private final String[] sortedNames;
    /**
     * sortedOrder[i] is the position in entries of the name stored at sortedNames[i].
     */
    private final int[] sortedOrder;
    private final ZipEntry[] entries;

    private ZipEntryIndex(ZipFile zip) {
        var list = new ArrayList<ZipEntry>(zip.size());
        var en = zip.entries();
        while (en.hasMoreElements()) {
            list.add(en.nextElement());
        }
        entries = list.toArray(new ZipEntry[0]);
        var order = new Integer[entries.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Sorts boxed positions by entry name, leaving entries itself in zip order.
        Arrays.sort(order, (a, b) -> entries[a].getName().compareTo(entries[b].getName()));
        sortedNames = new String[order.length];
        sortedOrder = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            sortedOrder[i] = order[i];
            sortedNames[i] = entries[order[i]].getName();
        }
    }

    /**
     * Entries under the namespace/type resource prefix, or null to fall through.
     * Only packs loaded in the current session are served from the index.
     */
    public static Enumeration<? extends ZipEntry> openIndexedEntries(ZipFile zip, String prefix,
                                                                     String type, String namespace,
                                                                     String segment) {
        if (!ENABLED || !ResourcePackKeeper.isPathLoaded(zip.getName())) {
            return null;
        }
        ZipEntryIndex index;
        // WeakHashMap is not thread-safe, so lookup and insert share one lock; the index itself is
        // read-only once built.
        synchronized (indexes) {
            index = indexes.get(zip);
            if (index == null) {
                index = new ZipEntryIndex(zip);
                indexes.put(zip, index);
            }
        }
        // Example: type "assets", namespace "ns", segment "models" and prefix "p" give
        // "p/assets/ns/models/".
        String full = type + "/" + namespace + "/" + segment + "/";
        if (!prefix.isEmpty()) {
            full = prefix + "/" + full;
        }
        return index.findEntriesWithPrefix(full);
    }

    private Enumeration<ZipEntry> findEntriesWithPrefix(String prefix) {
        int lo = 0;
        int hi = sortedNames.length;
        // Lower-bound search: lo ends at the first name not less than prefix, and all names
        // starting with prefix sort contiguously from there.
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (sortedNames[mid].compareTo(prefix) < 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        int end = lo;
        while (end < sortedNames.length && sortedNames[end].startsWith(prefix)) {
            end++;
        }
        if (end == lo) {
            return java.util.Collections.emptyEnumeration();
        }
        // Preserve the pack order of the matches, as ZipFile enumeration does.
        int[] found = java.util.Arrays.copyOfRange(sortedOrder, lo, end);
        // Sorting the original positions restores zip order; for example, matches at positions 7,
        // 2 and 5 come back as 2, 5, 7.
        java.util.Arrays.sort(found);
        var list = new ArrayList<ZipEntry>(found.length);
        for (int position : found) {
            list.add(entries[position]);
        }
        return java.util.Collections.enumeration(list);
    }
}
