/*
 * Deduplicates parsing of model files whose text is identical, for the length of one session
 * started by beginSession and closed by endSession. parseCached reads the reader into a string and
 * uses that string as the key of a map of futures. The first caller parses and completes the
 * future; concurrent or later callers with the same text wait on it and share the result. Each
 * call uses only the session current when it started, and all access to that session's map and
 * counters is synchronized on the session object.
 */
package org.solneren.workshop47mc;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reuses the parse result of identical model files within one pack-model load
 * session, so the same content is parsed only once.
 *
 * A session exists only while the Workshop47 pack is loaded and packModels is not
 * disabled. Without a session every call parses directly.
 */
public final class ModelParseCache {

    private static final Logger LOGGER = LoggerFactory.getLogger("Workshop47MC");
    // Limits on the total cached text and the number of cached entries.
    private static final int MAX_CHARS = 8 * 1024 * 1024;
    private static final int MAX_ENTRIES = 20_000;
    // Files longer than this are neither fully buffered nor cached.
    private static final int MAX_BUFFER = 256 * 1024;

    /**
     * Per-thread scratch buffer; its contents are copied into a StringBuilder at once, so reusing
     * it across calls on one thread carries no text between them.
     */
    private static final ThreadLocal<char[]> charBuffer = ThreadLocal.withInitial(() -> new char[2048]);

    /**
     * Replaced by each beginSession and cleared by endSession only while it still holds the
     * finished session, so ending an older session never clears a newer one.
     */
    private static volatile ParseSession session;

    private ModelParseCache() {
    }

    /** One tracked pack-model load session. */
    private static final class ParseSession {
        final Map<String, CompletableFuture<Object>> cache = new HashMap<>();
        int cachedChars;
        long lookups;
        long hits;
        /**
         * Set by endSession; parseCached then neither reads from nor adds to this session's cache.
         */
        boolean finished;
    }

    /** Starts a parse session, or returns null when caching does not apply. */
    public static Object beginSession() {
        if (!ResourcePackKeeper.isLoaded()
                || Boolean.getBoolean("workshop47.packModels.disabled")) {
            return null;
        }
        var next = new ParseSession();
        // A new session replaces any current one; calls that already captured the old one keep
        // using it until its own endSession.
        session = next;
        return next;
    }

    /** Finishes tracking and drops the cache. */
    public static void endSession(Object sessionToken, long startNanos) {
        if (sessionToken instanceof ParseSession finished) {
            synchronized (finished) {
                if (session == finished) {
                    session = null;
                }
                finished.finished = true;
                LOGGER.info("Workshop47 pack models: {} parsed, {} identical reused, {} ms",
                        finished.lookups, finished.hits, (System.nanoTime() - startNanos) / 1_000_000L);
                // Clearing under the lock while finished is set means no later parseCached can put
                // an entry back.
                finished.cache.clear();
            }
        }
    }

    public static <T> T parseCached(Reader reader, Function<Reader, T> parse) {
        // Read once, so the whole call works with one session even if another begins or ends
        // meanwhile.
        ParseSession active = session;
        if (active == null) {
            return parse.apply(reader);
        }
        String source;
        try {
            var out = new StringBuilder();
            var buf = charBuffer.get();
            int n;
            while ((n = reader.read(buf)) != -1) {
                out.append(buf, 0, n);
                // Example: a 300000-char file stops buffering just past 262144 chars; the rest is
                // read from the original reader and the result is never cached.
                if (out.length() > MAX_BUFFER) {
                    // Too large to cache: stop buffering and parse the
                    // accumulated prefix + the live reader.
                    var prefix = new StringReader(out.toString());
                    return parse.apply(new Reader() {
                        boolean fromBuffer = true;

                        @Override
                        public int read(char[] cb, int off, int len) throws IOException {
                            if (fromBuffer) {
                                // Drains the buffered prefix first; once it is exhausted, every
                                // further read goes straight to the original reader.
                                int m = prefix.read(cb, off, len);
                                if (m != -1) {
                                    return m;
                                }
                                fromBuffer = false;
                            }
                            return reader.read(cb, off, len);
                        }

                        @Override
                        public void close() throws IOException {
                            reader.close();
                        }
                    });
                }
            }
            source = out.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Files with fabric:type or backslashes are parsed without caching.
        if (source.contains("fabric:type") || source.indexOf('\\') >= 0) {
            // These files always parse fresh and are not counted in lookups.
            return parse.apply(new StringReader(source));
        }
        CompletableFuture<Object> slot;
        boolean owner = false;
        synchronized (active) {
            active.lookups++;
            // lookups counts every cacheable text, while hits counts only those that found an
            // existing slot.
            slot = active.finished ? null : active.cache.get(source);
            if (slot != null) {
                active.hits++;
            } else if (!active.finished && source.length() <= MAX_CHARS - active.cachedChars
                    && active.cache.size() < MAX_ENTRIES) {
                // A slot is added only while total cached text stays within MAX_CHARS and the map
                // stays under MAX_ENTRIES. Past either limit, or after the session finished, slot
                // stays null and the text is parsed without caching.
                slot = new CompletableFuture<>();
                active.cache.put(source, slot);
                active.cachedChars += source.length();
                owner = true;
            }
        }
        if (slot == null) {
            return parse.apply(new StringReader(source));
        }
        if (owner) {
            try {
                var value = parse.apply(new StringReader(source));
                // Completing wakes every thread waiting in join below with this same value.
                slot.complete(value);
                return value;
            } catch (RuntimeException | Error e) {
                slot.completeExceptionally(e);
                synchronized (active) {
                    // Removed only if the slot is still this failed one, so a later identical text
                    // gets a fresh attempt; threads already waiting still receive this exception.
                    if (active.cache.remove(source, slot)) {
                        active.cachedChars -= source.length();
                    }
                }
                throw e;
            }
        }
        try {
            // Waits for the owner's parse and unwraps CompletionException, so waiters see the same
            // runtime exception or error the owner threw.
            return (T) slot.join();
        } catch (CompletionException ex) {
            if (ex.getCause() instanceof RuntimeException re) {
                throw re;
            }
            if (ex.getCause() instanceof Error err) {
                throw err;
            }
            throw ex;
        }
    }
}
