/*
 * Keeps a top-down colour map of a square block window around the current map bounds and draws it
 * as a 45°-rotated diamond texture with a decorative frame, the camera's ground footprint and unit
 * markers on top. Each client tick sizes the window and rebuilds it when it moves, loads a few
 * chunks within a time budget, and refreshes the floor level. Chunk columns are reduced to colour,
 * height and water-depth arrays, cached in columnCache and shaded into the rendered array. Texture
 * space is tied to world space by rotAx..rotBy and pixelsPerBlock, and textureX/textureY and
 * worldFromScreen are exact inverses. render redraws only the dirty texture rectangle and uploads
 * it at most every 100 ms, unless the whole texture is dirty. Mouse handlers turn minimap clicks
 * into camera pans and move orders.
 */
package org.solneren.workshop47mc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1058;
import net.minecraft.class_10799;
import net.minecraft.class_1087;
import net.minecraft.class_10889;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3486;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_7764;
import net.minecraft.class_777;

import org.joml.Matrix3x2fStack;
import org.solneren.workshop47mc.mixin.CognitionSpriteContentsAccessor;

/**
 * Миникарта RTS: ромбовидный вид сверху на область вокруг границ карты,
 * повёрнутый по начальному углу камеры, с полем зрения камеры и метками юнитов.
 */
public final class RtsMinimap {
    private static final class_2960 TEXTURE_ID = class_2960.method_60655("workshop47mc", "rts_minimap");

    /**
     * Colour of empty columns and of any sample that falls outside the block window; it is opaque,
     * so empty parts still show as map.
     */
    static final int BACKGROUND_COLOR = 0xFF221A2E;
    /**
     * Upper bound in GUI pixels for the minimap side from mapSideFor, and the divisor that turns
     * the current side into the marker scale.
     */
    private static final double MAX_SCALE_PX = 220.0;
    /**
     * Bounds on the window side in blocks; onClientTick clamps the padded selection size into this
     * range.
     */
    private static final int MIN_SIZE = 96;
    private static final int MAX_SIZE = 512;
    private static final int PADDING = 24;
    /**
     * Maximum number of chunk entries columnCache keeps before the least recently accessed one is
     * evicted.
     */
    private static final int CACHE_SIZE = 4096;

    // Цвета рамки миникарты (ARGB): внутреннее кольцо, две градиентные полосы и внешний край.
    static final int RING_COLOR = 0xFF080808;
    static final int ZONE_INNER_FROM = 0xFFFFD0FF, ZONE_INNER_TO = 0xFF9C83FF;
    static final int ZONE_OUTER_FROM = 0xFFD753E7, ZONE_OUTER_TO = 0xFF5306B1;
    static final int EDGE_COLOR = 0xFF250025;

    /**
     * Per-chunk snapshot of 16x16 columns stored in row order lz * 16 + lx, with colour 0 meaning
     * no visible block.
     */
    record ColumnData(int[] colors, int[] heights, int[] waterDepths) {
        /**
         * Compares array contents rather than references, so a rebuilt but unchanged chunk is
         * detected and its redraw skipped.
         */
        boolean matches(ColumnData other) {
            return other != null && Arrays.equals(colors, other.colors)
                    && Arrays.equals(heights, other.heights)
                    && Arrays.equals(waterDepths, other.waterDepths);
        }
    }

    /** LRU-кэш колонок по чанкам, ключ — packChunk. */
    static final LinkedHashMap<Long, ColumnData> columnCache =
            new LinkedHashMap<>(1024, 0.75F, true) {
                // The constructor's third argument true makes iteration order follow access, so
                // the eldest entry is the least recently read or written chunk.
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, ColumnData> eldest) {
                    // Evicts one entry as soon as the map grows past CACHE_SIZE after a put.
                    return size() > CACHE_SIZE;
                }
            };

    /**
     * Keyed by state identity; each value is {average colour, tint index}, where colour 0 means
     * the state is drawn as empty and tint index -1 means no tinting.
     */
    private static final IdentityHashMap<class_2680, int[]> blockColors = new IdentityHashMap<>();
    /**
     * Average colour per sprite, with 0 for sprites considered transparent; shared by every state
     * whose chosen quad uses the same sprite.
     */
    private static final Map<class_1058, Integer> spriteColors = new HashMap<>();
    /**
     * Chunks waiting to be scanned ahead of the round-robin refresh; chunk-load events push to the
     * front, rebuild appends the distance-sorted order.
     */
    private static final ArrayDeque<Long> pendingChunks = new ArrayDeque<>();
    /**
     * Mirrors pendingChunks so a chunk key is queued at most once; both must be cleared and
     * updated together.
     */
    private static final Set<Long> queuedChunks = new HashSet<>();
    /**
     * Single mutable position reused by every block lookup in buildColumnData, which makes the
     * column scan usable from one thread only.
     */
    private static final class_2338.class_2339 scratchPos = new class_2338.class_2339();

    /**
     * Dimension identifier of the world the cached data belongs to; a different identifier
     * triggers a full reset in onWorldChanged.
     */
    private static String worldKey = "";
    /**
     * World X and Z of the window's north-west block; together with size they give index (z -
     * originZ) * size + (x - originX).
     */
    private static int originX;
    private static int originZ;
    private static int size;
    /**
     * Colours per window cell in ARGB; 0 marks a cell with no loaded or visible block.
     */
    private static int[] colors = new int[0];
    /**
     * Height of the visible block per cell, with Integer.MIN_VALUE where no data exists.
     */
    private static int[] heights = new int[0];
    /**
     * Water depth below the surface plus one, or 0 for cells that are not water.
     */
    private static int[] waterDepths = new int[0];
    /** Готовые пиксели в мировой раскладке. */
    private static int[] rendered = new int[0];
    /**
     * All chunks covering the window, sorted by distance from the render camera; loadChunks cycles
     * through it when nothing is pending.
     */
    private static long[] chunkOrder = new long[0];
    /**
     * Running index into chunkOrder, taken modulo its length.
     */
    private static int orderCursor;
    /**
     * Unit vectors for the snapped yaw: screen X follows rotB and screen up follows rotA; the two
     * are orthogonal, so worldFromScreen inverts with the same coefficients.
     */
    private static double rotAx, rotAy, rotBx, rotBy;
    /**
     * NaN until the first tick sets a snapped yaw; render and markDirty do nothing while it is
     * NaN.
     */
    private static float yawDeg = Float.NaN;
    /**
     * Image and texture are created together in render at textureSize pixels per side and dropped
     * together in releaseTexture.
     */
    private static class_1011 image;
    private static class_1043 texture;
    private static int textureSize;
    /**
     * Texture-pixel rectangle waiting to be redrawn; it is empty whenever a max is below its min,
     * which is the state renderDirty leaves.
     */
    private static int dirtyMinX = Integer.MAX_VALUE, dirtyMinY = Integer.MAX_VALUE, dirtyMaxX = -1, dirtyMaxY = -1;
    /**
     * Set after renderDirty writes pixels and cleared after the upload, so unchanged frames skip
     * the upload.
     */
    private static boolean uploadPending;
    /**
     * Time of the last upload, used to throttle partial redraws to one per 100 ms.
     */
    private static long lastUploadMillis;
    /** Идёт ли перетаскивание вида левой кнопкой по миникарте. */
    private static boolean dragging;

    /**
     * Floor height used for ground projection; NaN until computeSurfaceLevel finds enough samples,
     * and refreshed at most once per second.
     */
    private static double surfaceY = Double.NaN;
    private static long lastSurfaceMillis;

    private RtsMinimap() {
    }

    /**
     * Must be called once: the tick handler drives loading, and the connection handlers drop all
     * world-specific caches.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(RtsMinimap::onClientTick);
        // Chunks that load inside the current window jump to the front of the queue, so fresh
        // terrain appears before the round-robin refresh reaches it.
        ClientChunkEvents.CHUNK_LOAD.register((world, chunk) -> {
            if (size == 0) {
                return;
            }
            if (!overlapsWindow(chunk.method_12004().field_9181, chunk.method_12004().field_9180)) {
                return;
            }
            long chunkKey = packChunk(chunk.method_12004().field_9181, chunk.method_12004().field_9180);
            // add returns false for an already queued key, which keeps a chunk from being queued
            // twice.
            if (queuedChunks.add(chunkKey)) {
                pendingChunks.addFirst(chunkKey);
            }
        });
        // Disconnect and join both run the same reset, so no colours or cached columns survive
        // into the next session.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetOnConnect());
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> resetOnConnect());
    }

    /**
     * Besides resetState, this drops both colour caches and all cached columns, so the next tick
     * rebuilds everything from the world.
     */
    public static void clear() {
        blockColors.clear();
        spriteColors.clear();
        columnCache.clear();
        resetState();
    }

    /**
     * Same caches as clear, but worldKey is also forgotten so the next onWorldChanged treats the
     * world as new.
     */
    private static void resetOnConnect() {
        columnCache.clear();
        worldKey = "";
        blockColors.clear();
        spriteColors.clear();
        resetState();
    }

    /**
     * Leaves size at 0, which every public entry point checks before drawing or handling input;
     * the next tick rebuilds the window.
     */
    private static void resetState() {
        size = 0;
        colors = heights = waterDepths = rendered = new int[0];
        chunkOrder = new long[0];
        pendingChunks.clear();
        queuedChunks.clear();
        yawDeg = Float.NaN;
        dragging = false;
        surfaceY = Double.NaN;
        releaseTexture();
    }

    /**
     * Releases the registered texture under TEXTURE_ID before dropping the references, so render
     * will allocate and register a new one.
     */
    private static void releaseTexture() {
        if (texture != null) {
            // Only a texture that was registered is released.
            class_310.method_1551().method_1531().method_4615(TEXTURE_ID);
        }
        texture = null;
        image = null;
        textureSize = 0;
        uploadPending = false;
    }

    /**
     * Packs chunk X into the high 32 bits and chunk Z into the low 32; for (-1, 2) the key is
     * 0xFFFFFFFF00000002, and chunkX/chunkZ recover -1 and 2.
     */
    static long packChunk(int mx, int mz) {
        return ((long) mx << 32) ^ (mz & 0xFFFFFFFFL);
    }

    /**
     * Arithmetic shift restores the sign of the high half.
     */
    static int chunkX(long key) {
        return (int) (key >> 32);
    }

    /**
     * The int cast keeps the low 32 bits, so a low half of 0xFFFFFFFD comes back as -3.
     */
    static int chunkZ(long key) {
        return (int) key;
    }

    /**
     * True when the chunk's block span [mx*16, mx*16+15] intersects [originX, originX+size) on
     * both axes; false while no window exists.
     */
    private static boolean overlapsWindow(int mx, int mz) {
        return size > 0
                && (mx << 4) + 15 >= originX && (mx << 4) < originX + size
                && (mz << 4) + 15 >= originZ && (mz << 4) < originZ + size;
    }

    /**
     * Per-tick driver: the world check runs first so a dimension change resets state before the
     * window is resized or chunks are scanned.
     */
    private static void onClientTick(class_310 client) {
        Workshop47Client rts = Workshop47Client.RTS;
        // Leaving RTS mode or losing the world frees the arrays and the texture, but only if a
        // window existed.
        if (!rts.active() || client.field_1687 == null) {
            if (size > 0) {
                resetState();
            }
            return;
        }

        onWorldChanged(client.field_1687);

        // Bounds are read as {minX, minZ, maxX, maxZ}; without them a 200-block square around the
        // anchor is used.
        double[] bounds = rts.minimapBounds();
        if (bounds == null) {
            bounds = new double[]{rts.anchor.field_1352 - 100, rts.anchor.field_1350 - 100,
                    rts.anchor.field_1352 + 100, rts.anchor.field_1350 + 100};
        }
        // Window side is the larger extent rounded up plus padding, clamped to 96..512; a
        // 200-block extent gives 224.
        int newSize = Math.max(MIN_SIZE, Math.min(MAX_SIZE,
                (int) Math.ceil(Math.max(bounds[2] - bounds[0], bounds[3] - bounds[1])) + PADDING));
        // Centres the window on the selection; a centre X of 10.5 with size 224 gives
        // floor(-101.5) = -102.
        int newOriginX = (int) Math.floor((bounds[0] + bounds[2]) / 2 - newSize / 2.0);
        int newOriginZ = (int) Math.floor((bounds[1] + bounds[3]) / 2 - newSize / 2.0);
        // Any change of size or origin throws away the window arrays and requeues every chunk, so
        // small bound changes are costly.
        if (newSize != size || newOriginX != originX || newOriginZ != originZ) {
            rebuild(newOriginX, newOriginZ, newSize, rts);
        }
        // The yaw is snapped to 45 + 90k degrees, keeping the rotated map an exact diamond.
        float newYaw = snapYaw(rts.initialYaw);
        if (newYaw != yawDeg) {
            yawDeg = newYaw;
            double rad = Math.toRadians(newYaw);
            // For yaw 45 these give rotA = (-0.707, 0.707) and rotB = (-0.707, -0.707); any yaw
            // change invalidates every texture pixel.
            rotAx = -Math.sin(rad);
            rotAy = Math.cos(rad);
            rotBx = -Math.cos(rad);
            rotBy = -Math.sin(rad);
            markDirtyAll();
        }

        loadChunks(client.field_1687);

        long now = System.currentTimeMillis();
        // The floor level is sampled at most once per second; a failed sample keeps the previous
        // value.
        if (Double.isNaN(surfaceY) || now - lastSurfaceMillis > 1000) {
            lastSurfaceMillis = now;
            double y = computeSurfaceLevel();
            if (!Double.isNaN(y)) {
                surfaceY = y;
            }
        }
    }

    /**
     * Returns true when the world identifier differs from the stored one; then all per-world
     * caches and the overlay are reset.
     */
    static boolean onWorldChanged(class_638 world) {
        String key = world.method_27983().method_29177().toString();
        if (key.equals(worldKey)) {
            return false;
        }
        // Cached columns belong to the old world and would paint wrong terrain if kept.
        columnCache.clear();
        worldKey = key;
        resetState();
        MinimapOverlay.resetIfActive();
        return true;
    }

    /**
     * Уровень пола для камеры: 30-й перцентиль высот поверхности по выборке
     * колонок плюс один блок.
     */
    private static double computeSurfaceLevel() {
        // Samples roughly a 32x32 grid of the window, capped at 1024 entries, and skips empty
        // cells.
        int[] sample = new int[1024];
        int count = 0;
        // With size 224 the step is 7, so 32 rows and 32 columns are sampled.
        int step = Math.max(1, size / 32);
        for (int z = 0; z < size; z += step) {
            for (int x = 0; x < size; x += step) {
                int index = z * size + x;
                if (colors[index] == 0) {
                    continue;
                }
                // Samples beyond the buffer are dropped rather than resizing it.
                if (count < sample.length) {
                    sample[count++] = heights[index];
                }
            }
        }
        // Fewer than 16 filled samples return NaN, so an almost unloaded window does not set the
        // floor.
        if (count < 16) {
            return Double.NaN;
        }
        Arrays.sort(sample, 0, count);
        // For 100 samples the value at sorted index 30 is taken; the floor sits one block above
        // it.
        int percentile = sample[(int) (count * 0.30)];
        return percentile + 1;
    }

    /**
     * Until a surface level exists, one block below the anchor's Y is used.
     */
    static double currentSurfaceY(Workshop47Client rts) {
        return Double.isNaN(surfaceY) ? rts.anchor.field_1351 - 1 : surfaceY;
    }

    /**
     * Rounds to the nearest 45 + 90k; yaw 10 gives 45 and yaw 100 gives 135.
     */
    private static float snapYaw(float yaw) {
        return Math.round((yaw - 45.0F) / 90.0) * 90 + 45.0F;
    }

    /**
     * Allocates fresh window arrays, fills them from cached chunks immediately, then queues every
     * covered chunk nearest-first for rescanning.
     */
    private static void rebuild(int newOriginX, int newOriginZ, int newSize, Workshop47Client rts) {
        originX = newOriginX;
        originZ = newOriginZ;
        size = newSize;
        colors = new int[newSize * newSize];
        heights = new int[newSize * newSize];
        waterDepths = new int[newSize * newSize];
        rendered = new int[newSize * newSize];
        // Heights start at the no-data marker while colours start at 0, so every cell draws as
        // background until a chunk fills it.
        Arrays.fill(heights, Integer.MIN_VALUE);
        pendingChunks.clear();
        queuedChunks.clear();

        // Shift by 4 floors negative coordinates too, so block -1 maps to chunk -1.
        int startChunkX = newOriginX >> 4;
        int startChunkZ = newOriginZ >> 4;
        int endChunkX = (newOriginX + newSize - 1) >> 4;
        int endChunkZ = (newOriginZ + newSize - 1) >> 4;
        List<Long> order = new ArrayList<>();
        for (int mx = startChunkX; mx <= endChunkX; mx++) {
            for (int mz = startChunkZ; mz <= endChunkZ; mz++) {
                long key = packChunk(mx, mz);
                order.add(key);
                // Reading the cache also refreshes its LRU position.
                ColumnData cachedColumns = columnCache.get(key);
                if (cachedColumns != null) {
                    applyColumn(mx, mz, cachedColumns);
                }
            }
        }
        double cameraX = rts.renderCamera.field_1352;
        double cameraZ = rts.renderCamera.field_1350;
        // Chunks closer to the render camera's X/Z are scanned first.
        order.sort((a, b) -> Double.compare(
                chunkDistSq(a, cameraX, cameraZ),
                chunkDistSq(b, cameraX, cameraZ)));
        chunkOrder = order.stream().mapToLong(Long::longValue).toArray();
        // queuedChunks was cleared above, so every chunk in the window is appended exactly once.
        for (long key : chunkOrder) {
            if (queuedChunks.add(key)) {
                pendingChunks.addLast(key);
            }
        }
        // All pixels are reshaded after all cached chunks are in, because a pixel's slope shading
        // reads neighbours from adjacent chunks.
        orderCursor = 0;
        for (int pixel = 0; pixel < rendered.length; pixel++) {
            rendered[pixel] = pixelColor(pixel % newSize, pixel / newSize);
        }
        markDirtyAll();
    }

    /**
     * Squared distance from the camera to the chunk's centre block, (mx*16 + 8, mz*16 + 8).
     */
    private static double chunkDistSq(long key, double cameraX, double cameraZ) {
        double dx = (chunkX(key) << 4) + 8 - cameraX;
        double dz = (chunkZ(key) << 4) + 8 - cameraZ;
        return dx * dx + dz * dz;
    }

    /**
     * Scans chunks for at most about 1.2 ms, 8 built chunks and 96 attempts per tick, taking
     * pending chunks first and otherwise cycling chunkOrder so changed terrain is picked up later.
     */
    private static void loadChunks(class_638 world) {
        long deadline = System.nanoTime() + 1_200_000L;
        int loadedThisTick = 0;
        int attempts = 0;
        // Attempts include chunks that are not loaded, so a mostly unloaded window cannot keep the
        // loop spinning up to the time limit.
        while (loadedThisTick < 8 && attempts < 96 && System.nanoTime() < deadline) {
            long key;
            if (!pendingChunks.isEmpty()) {
                key = pendingChunks.pollFirst();
                queuedChunks.remove(key);
            } else if (chunkOrder.length > 0) {
                // Once the queue is empty, chunks are revisited in round-robin order to detect
                // changes.
                key = chunkOrder[orderCursor++ % chunkOrder.length];
            } else {
                break;
            }
            attempts++;
            int mx = chunkX(key);
            int mz = chunkZ(key);
            // Unloaded chunks are skipped and count against attempts only; they come back when
            // their load event fires or the cursor wraps round.
            if (!world.method_2935().method_12123(mx, mz)) {
                continue;
            }
            // Every scanned chunk counts toward the 8-chunk budget, even one whose data turns out
            // unchanged.
            ColumnData data = buildColumnData(world, world.method_8497(mx, mz));
            loadedThisTick++;
            // Чанк не изменился — перерисовывать нечего.
            if (data.matches(columnCache.get(key))) {
                continue;
            }
            // Only changed data is cached and repainted, which keeps the round-robin refresh cheap
            // for static terrain.
            columnCache.put(key, data);
            applyColumn(mx, mz, data);
        }
    }

    /**
     * Колонки чанка: цвет и высота верхнего видимого блока (не глубже 48 блоков
     * от карты высот) и глубина воды под водной поверхностью.
     */
    static ColumnData buildColumnData(class_638 world, class_2818 chunk) {
        // All three arrays use index lz * 16 + lx; waterDepths stay 0 for non-water columns.
        int[] columnColors = new int[256];
        int[] columnHeights = new int[256];
        int[] columnWaterDepths = new int[256];
        int bottomY = world.method_31607();
        int minX = chunk.method_12004().method_8326();
        int minZ = chunk.method_12004().method_8328();
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int index = lz * 16 + lx;
                int blockX = minX + lx;
                int blockZ = minZ + lz;
                // The scan starts at the top Y that method_12005 reports for this column and walks
                // down at most 48 blocks, stopping at the world's bottom Y.
                int y = chunk.method_12005(class_2902.class_2903.field_13202, lx, lz);
                int color = 0;
                // The loop breaks on the first state with a non-zero colour, so y then holds that
                // block's height.
                for (int depth = 0; depth < 48 && y >= bottomY; depth++, y--) {
                    class_2680 state = chunk.method_8320(scratchPos.method_10103(blockX, y, blockZ));
                    // Воздух и невидимые блоки без жидкости пропускаем.
                    if (state.method_26215()
                            || (state.method_26217() == class_2464.field_11455
                                    && state.method_26227().method_15769())) {
                        continue;
                    }
                    // scratchPos still points at the current block here, which the tint lookup in
                    // blockColor needs.
                    color = blockColor(world, state, scratchPos);
                    if (color != 0) {
                        if (isWaterBlock(state)) {
                            // Глубина воды под поверхностью (до 18 блоков) для затемнения.
                            int waterDepth;
                            // Counts up to 18 further matching blocks directly below; a column of
                            // 3 such blocks gives waterDepth 2.
                            for (waterDepth = 0; waterDepth < 18 && y - waterDepth - 1 >= bottomY
                                    && isWaterBlock(chunk.method_8320(
                                            scratchPos.method_10103(blockX, y - waterDepth - 1, blockZ)));
                                    waterDepth++) {
                            }
                            // Stored as depth plus one, so even a single water block marks the
                            // column as water for shading.
                            columnWaterDepths[index] = waterDepth + 1;
                        }
                        break;
                    }
                }
                // If no coloured block is found within 48 blocks, the column stays empty and its
                // height becomes the no-data marker.
                columnColors[index] = color;
                columnHeights[index] = color == 0 ? Integer.MIN_VALUE : y;
            }
        }
        return new ColumnData(columnColors, columnHeights, columnWaterDepths);
    }

    /** Вода или подводная растительность в воде. */
    static boolean isWaterBlock(class_2680 state) {
        // A state must first pass the fluid test; the block list below then decides whether it is
        // drawn with water's colour.
        if (!state.method_26227().method_15767(class_3486.field_15517)) {
            return false;
        }
        return state.method_27852(class_2246.field_10382) || state.method_27852(class_2246.field_10422)
                || state.method_27852(class_2246.field_10376) || state.method_27852(class_2246.field_10238)
                || state.method_27852(class_2246.field_9993) || state.method_27852(class_2246.field_10463);
    }

    /**
     * Цвет блока: средний цвет верхней грани модели, кэшируемый по состоянию,
     * с учётом окраски по биому. Вода и подводные растения красятся как вода.
     */
    static int blockColor(class_638 world, class_2680 state, class_2338 pos) {
        // Matching states are replaced by the default state of field_10382, so they share one
        // cached colour and tint.
        if (isWaterBlock(state)) {
            state = class_2246.field_10382.method_9564();
        }
        // Colour and tint index are computed once per state and reused for every later block.
        int[] info = blockColors.computeIfAbsent(state, RtsMinimap::computeBlockColors);
        if (info[0] == 0) {
            return 0;
        }
        int color = info[0];
        // A tint index of 0 or more asks method_1697 for a position-dependent tint; -1 from that
        // call leaves the colour untinted.
        if (info[1] >= 0) {
            // Окраска по биому (трава, листва, вода).
            int tint = class_310.method_1551().method_1505()
                    .method_1697(state, world, pos, info[1]);
            if (tint != -1) {
                color = multiplyColor(color, tint);
            }
        }
        // Forces full alpha, so only colour 0 from the cache means empty.
        return 0xFF000000 | (color & 0xFFFFFF);
    }

    /** Средний цвет и индекс окраски верхней (или любой неотсекаемой) грани модели. */
    private static int[] computeBlockColors(class_2680 state) {
        // Looks first for a quad facing field_11036 in any model part, and only then for a quad on
        // the null face; the first quad found decides the sprite and tint.
        try {
            class_1087 model = class_310.method_1551().method_1541().method_3349(state);
            // A fixed seed makes the choice of model parts repeatable across calls.
            List<class_10889> parts = model.method_68512(class_5819.method_43049(42L));
            class_777 top = null;
            for (class_2350 face : new class_2350[]{class_2350.field_11036, null}) {
                for (class_10889 part : parts) {
                    List<class_777> quads = part.method_68509(face);
                    if (!quads.isEmpty()) {
                        top = quads.getFirst();
                        break;
                    }
                }
                if (top != null) {
                    break;
                }
            }
            // Without any quad the model's own sprite from method_68511 is used, with tint index
            // 0.
            class_1058 sprite = top != null ? top.comp_3724() : model.method_68511();
            // A quad with method_3360 true carries its own tint index; otherwise the quad is not
            // tinted.
            int tintIndex = top != null ? (top.method_3360() ? top.comp_3722() : -1) : 0;
            int color = spriteColors.computeIfAbsent(sprite, RtsMinimap::averageSpriteColor);
            // A transparent sprite makes the whole state count as empty, and its tint is then
            // ignored.
            if (color == 0) {
                return new int[]{0, -1};
            }
            return new int[]{color, tintIndex};
        } catch (RuntimeException ex) {
            // If model lookup throws, the colour from method_26403 is used untinted, with 0 kept
            // as empty.
            int fallback = state.method_26204().method_26403().field_16011;
            return new int[]{fallback == 0 ? 0 : 0xFF000000 | fallback, -1};
        }
    }

    /**
     * Средний цвет спрайта по его исходному изображению, взвешенный по альфе;
     * для почти прозрачных спрайтов — 0.
     */
    private static int averageSpriteColor(class_1058 sprite) {
        // Reads the sprite's source image through the accessor; a missing image or any runtime
        // error gives 0.
        try {
            class_7764 contents = sprite.method_45851();
            class_1011 pixels = ((CognitionSpriteContentsAccessor) contents).workshop47mc$image();
            if (pixels == null) {
                return 0;
            }
            // Only the area present in both the contents size and the image size is sampled.
            int width = Math.min(contents.method_45807(), pixels.method_4307());
            int height = Math.min(contents.method_45815(), pixels.method_4323());
            // Samples about 16 points per axis; a 16x16 sprite uses step 1, a 64x64 sprite step 4.
            int step = Math.max(1, Math.max(width, height) / 16);
            long r = 0, g = 0, b = 0, weight = 0, count = 0;
            for (int y = 0; y < height; y += step) {
                for (int x = 0; x < width; x += step) {
                    int abgr = pixels.method_61940(x, y);
                    int alpha = abgr >>> 24;
                    count++;
                    // Nearly transparent pixels are still counted, so they lower the coverage
                    // check below while adding no colour.
                    if (alpha < 24) {
                        continue;
                    }
                    // Channels are weighted by alpha, so faint pixels influence the average less.
                    r += (long) ((abgr >> 16) & 0xFF) * alpha;
                    g += (long) ((abgr >> 8) & 0xFF) * alpha;
                    b += (long) (abgr & 0xFF) * alpha;
                    weight += alpha;
                }
            }
            // Average alpha under about 21 counts as transparent; 256 samples need total alpha
            // weight of at least 5440.
            if (weight == 0 || weight < count * 255 / 12) {
                return 0;
            }
            return 0xFF000000 | (int) (r / weight) << 16
                    | (int) (g / weight) << 8 | (int) (b / weight);
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    /** Умножение цвета на tint, как его делает игра (255 = без изменений). */
    private static int multiplyColor(int color, int tint) {
        // Each channel is multiplied and divided by 255, so a channel of 200 with tint 128 becomes
        // 100, and tint 255 leaves it unchanged.
        return ((((color >> 16) & 0xFF) * ((tint >> 16) & 0xFF) / 255) << 16)
                | ((((color >> 8) & 0xFF) * ((tint >> 8) & 0xFF) / 255) << 8)
                | ((color & 0xFF) * (tint & 0xFF) / 255);
    }

    /**
     * Copies a chunk's columns into the window arrays, skipping columns outside it, then reshades
     * the affected pixels and marks their texture area dirty.
     */
    private static void applyColumn(int mx, int mz, ColumnData data) {
        int startX = mx << 4;
        int startZ = mz << 4;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int cellX = startX + lx - originX;
                int cellZ = startZ + lz - originZ;
                if (cellX < 0 || cellZ < 0 || cellX >= size || cellZ >= size) {
                    continue;
                }
                int index = cellZ * size + cellX;
                int columnIndex = lz * 16 + lx;
                colors[index] = data.colors()[columnIndex];
                heights[index] = data.heights()[columnIndex];
                waterDepths[index] = data.waterDepths()[columnIndex];
            }
        }
        // Перекрашиваем пиксели вместе с соседями: уклон зависит от соседних колонок.
        int left = Math.max(0, startX - originX);
        // The right and bottom bounds reach one cell past the chunk, because those neighbours read
        // this chunk's heights for their north and north-west slope.
        int top = Math.max(0, startZ - originZ);
        int right = Math.min(size - 1, startX + 16 - originX);
        int bottom = Math.min(size - 1, startZ + 16 - originZ);
        for (int cellZ = top; cellZ <= bottom; cellZ++) {
            for (int cellX = left; cellX <= right; cellX++) {
                rendered[cellZ * size + cellX] = pixelColor(cellX, cellZ);
            }
        }
        // The world rectangle is widened by one block on each side so the reshaded border cells
        // are included in the redraw.
        markDirty(startX - 1, startZ - 1, startX + 18, startZ + 18);
    }

    /**
     * Shades one window cell from the live arrays; cell (x, z) is index z * size + x.
     */
    private static int pixelColor(int cellX, int cellZ) {
        return shadeColumn(colors, heights, waterDepths, size, cellX, cellZ);
    }

    /**
     * Базовый цвет колонки с освещением склона по соседям с севера и
     * северо-запада и затемнением по глубине воды. Пустая колонка — фон.
     */
    static int shadeColumn(int[] colorArr, int[] heightArr, int[] waterDepthArr,
                            int stride, int x, int z) {
        // Empty cells return the opaque background, so they cover the texture too.
        int index = z * stride + x;
        int color = colorArr[index];
        if (color == 0) {
            return BACKGROUND_COLOR;
        }
        int height = heightArr[index];
        // A missing or empty north neighbour counts as flat; a missing north-west neighbour falls
        // back to the north height.
        int north = z > 0 && colorArr[index - stride] != 0
                ? heightArr[index - stride] : height;
        int northwest = z > 0 && x > 0 && colorArr[index - stride - 1] != 0
                ? heightArr[index - stride - 1] : north;
        // Slopes are this column's height minus its neighbours' heights, so positive values mean
        // this column is higher.
        color = shadeRamp(color, height, height - north, height - northwest);
        // Затемнение по глубине воды.
        if (waterDepthArr[index] > 0) {
            // Light decays with depth: depth value 1 gives about 0.972 and 18 gives about 0.604.
            double light = Math.max(0.56,
                    Math.min(1.0, Math.exp(-Math.min(waterDepthArr[index], 18) * 0.028)));
            color = scaleBrightness(color, light);
        }
        return color;
    }

    /** Освещение склона по перепадам высоты к северу и северо-западу. */
    private static int shadeRamp(int color, int height, int slopeN, int slopeNw) {
        // Columns below about height 57 are dimmed by 10%, and the factor reaches 1 at height 63
        // and above.
        double heightFactor = Math.max(0.90, Math.min(1.0, height / 63.0));
        // Slopes are clamped to -128..127 before the lighting formula.
        int slopeNorth = Math.max(-128, Math.min(127, slopeN));
        int slopeNorthWest = Math.max(-128, Math.min(127, slopeNw));

        // Расчёт угла
        double angle = 0.0;
        // A column two blocks lower than its north neighbour gets rise 2, so the angle stays 0 and
        // the cell is darkest.
        double rise = -slopeNorth;
        // One block higher than both north and north-west neighbours is a fixed case with full
        // angle 1.
        if (rise < 1.0) {
            if (slopeNorth == 1 && slopeNorthWest == 1) {
                angle = 1.0;
            } else {
                double diff = slopeNorth - slopeNorthWest;
                // On flat ground diff is 0 and rise is 0, so the angle is 1/sqrt(2), about 0.707.
                angle = (1.0 - rise) / Math.sqrt(diff * diff + 1.0 + rise * rise) / Math.sqrt(2.0);
            }
        }

        // Расчёт яркости
        double brightness;
        // Brightness rises with the angle; 1 gives the maximum of about 0.667.
        if (angle >= 1) {
            brightness = 0.6666667;
        } else if (angle > 0) {
            // The angle is rounded up to tenths first; 0.707 becomes 0.8, giving about 0.471.
            brightness = Math.ceil(angle * 10.0) / 10.0 * 0.6666667 * 0.88388;
        } else {
            brightness = 0;
        }

        // Flat ground gets 0.594 + 0.471, about 1.066, so it is slightly brightened, while shade
        // for a steep drop is only 0.594.
        double shade = 0.5941176470588235 + brightness;
        return scaleBrightness(color, shade * heightFactor);
    }

    /**
     * Multiplies each channel by the factor, rounds, caps at 255 and forces full alpha.
     */
    static int scaleBrightness(int color, double light) {
        int r = (int) Math.min(255, Math.round(((color >> 16) & 0xFF) * light));
        int g = (int) Math.min(255, Math.round(((color >> 8) & 0xFF) * light));
        int b = (int) Math.min(255, Math.round((color & 0xFF) * light));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Пикселей текстуры на блок: карта повёрнута на 45°, её диагональ — сторона текстуры. */
    private static double pixelsPerBlock() {
        // The map square's diagonal spans the texture: with textureSize 220 and size 224 a block
        // is about 0.694 texture pixels.
        return textureSize / Math.sqrt(2) / size;
    }

    /**
     * Offsets from the window centre are projected onto rotB for texture X.
     */
    private static double textureX(double worldX, double worldZ) {
        return textureSize / 2.0 + pixelsPerBlock()
                * ((worldX - originX - size / 2.0) * rotBx + (worldZ - originZ - size / 2.0) * rotBy);
    }

    /**
     * Texture Y grows downward, so the projection on rotA is subtracted from the centre.
     */
    private static double textureY(double worldX, double worldZ) {
        return textureSize / 2.0 - pixelsPerBlock()
                * ((worldX - originX - size / 2.0) * rotAx + (worldZ - originZ - size / 2.0) * rotAy);
    }

    /** Обратное преобразование: пиксель текстуры → мировые X/Z. */
    private static double[] worldFromScreen(double pixelX, double pixelY) {
        // Undoes textureX/textureY: texture offsets become rotated units and are mapped back along
        // the same orthogonal vectors.
        double scale = pixelsPerBlock();
        double sx = (pixelX - textureSize / 2.0) / scale;
        double sy = (textureSize / 2.0 - pixelY) / scale;
        // Returns world X and Z as doubles; callers floor them to pick a block.
        return new double[]{
                originX + size / 2.0 + sx * rotBx + sy * rotAx,
                originZ + size / 2.0 + sx * rotBy + sy * rotAy};
    }

    /**
     * Does nothing before the texture exists; render marks everything dirty when it allocates the
     * texture.
     */
    private static void markDirtyAll() {
        if (textureSize == 0) {
            return;
        }
        dirtyMinX = dirtyMinY = 0;
        dirtyMaxX = dirtyMaxY = textureSize - 1;
    }

    /** Отмечает на текстуре область, покрытую мировым прямоугольником. */
    private static void markDirty(double minX, double minZ, double maxX, double maxZ) {
        // Without a texture or a yaw there is no projection to map the rectangle with.
        if (textureSize == 0 || Float.isNaN(yawDeg)) {
            return;
        }
        // All four corners are projected because the rotated rectangle's bounding box depends on
        // every corner.
        double[] xs = {textureX(minX, minZ), textureX(maxX, minZ), textureX(minX, maxZ), textureX(maxX, maxZ)};
        double[] ys = {textureY(minX, minZ), textureY(maxX, minZ), textureY(minX, maxZ), textureY(maxX, maxZ)};
        // A two-pixel margin covers the supersampled edge pixels around the area.
        int x1 = (int) Math.floor(Arrays.stream(xs).min().getAsDouble()) - 2;
        int y1 = (int) Math.floor(Arrays.stream(ys).min().getAsDouble()) - 2;
        int x2 = (int) Math.ceil(Arrays.stream(xs).max().getAsDouble()) + 2;
        int y2 = (int) Math.ceil(Arrays.stream(ys).max().getAsDouble()) + 2;
        // The new box is merged into the existing dirty box, then clamped to the texture.
        dirtyMinX = Math.max(0, Math.min(dirtyMinX, x1));
        dirtyMinY = Math.max(0, Math.min(dirtyMinY, y1));
        dirtyMaxX = Math.min(textureSize - 1, Math.max(dirtyMaxX, x2));
        dirtyMaxY = Math.min(textureSize - 1, Math.max(dirtyMaxY, y2));
    }

    /**
     * Linear blend per channel with t clamped to 0..1; blending 0 to 255 at t 0.5 gives 128.
     */
    static int lerpColor(int from, int to, double t) {
        double k = Math.max(0.0, Math.min(1.0, t));
        int r = (int) Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * k);
        int g = (int) Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * k);
        int b = (int) Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * k);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Ширина рамки миникарты в GUI-пикселях для её размера. */
    static double frameWidthFor(double mapSide) {
        // Frame width is 3.2% of the map side with a floor of 3; a 220-pixel map gets about 7.04.
        return Math.max(3.0, mapSide * 0.032);
    }

    /**
     * Returns the colour at one texture position: transparent outside the diamond, frame bands
     * inside its edge, otherwise the rendered cell under it.
     */
    private static int sampleMinimap(double textureX, double textureY, double guiScale) {
        double half = textureSize / 2.0;
        double ax = textureX - half;
        double ay = textureY - half;
        // Расстояние до края ромба в GUI-пикселях.
        double radius = (half - Math.abs(ax) - Math.abs(ay)) / Math.sqrt(2) / guiScale;
        // The frame is split into seven equal units; at 220 GUI pixels each unit is about 1.006.
        double band = frameWidthFor(textureSize / guiScale) / 7.0;
        // A negative distance lies outside the diamond and stays fully transparent.
        if (radius < 0) {
            return 0;
        }
        // Bands from the outside in: one unit ring colour, three units inner gradient, two units
        // outer gradient, one unit edge colour.
        if (radius < band) {
            return RING_COLOR;
        }
        // The inner gradient runs diagonally, from the top-left to the bottom-right of the
        // texture.
        if (radius < band * 4) {
            double t = (textureX + textureY) / (2.0 * textureSize);
            return lerpColor(ZONE_INNER_FROM, ZONE_INNER_TO, t);
        }
        if (radius < band * 6) {
            // The outer gradient runs left to right across the texture.
            double t = textureX / textureSize;
            return lerpColor(ZONE_OUTER_FROM, ZONE_OUTER_TO, t);
        }
        if (radius < band * 7) {
            return EDGE_COLOR;
        }
        // Past the frame the point is mapped back to a window cell with the same inverse as
        // worldFromScreen, without the origin.
        double scale = pixelsPerBlock();
        double sx = ax / scale;
        double sy = -ay / scale;
        int localX = (int) Math.floor(size / 2.0 + sx * rotBx + sy * rotAx);
        int localZ = (int) Math.floor(size / 2.0 + sx * rotBy + sy * rotAy);
        // Points in the diamond but outside the window show the background.
        if (localX < 0 || localZ < 0 || localX >= size || localZ >= size) {
            return BACKGROUND_COLOR;
        }
        return rendered[localZ * size + localX];
    }

    /** Перерисовывает грязную область текстуры, по 4 выборки на пиксель для сглаживания краёв. */
    private static void renderDirty(double guiScale) {
        // Skips when no image exists or the dirty box is empty.
        if (image == null || dirtyMaxX < dirtyMinX || dirtyMaxY < dirtyMinY) {
            return;
        }
        for (int y = dirtyMinY; y <= dirtyMaxY; y++) {
            for (int x = dirtyMinX; x <= dirtyMaxX; x++) {
                int red = 0, green = 0, blue = 0, alphaSum = 0;
                // Four samples at offsets 0.25 and 0.75 form a 2x2 grid inside each pixel.
                for (int sample = 0; sample < 4; sample++) {
                    double sx = x + 0.25 + (sample & 1) * 0.5;
                    double sy = y + 0.25 + (sample >> 1) * 0.5;
                    int abgr = sampleMinimap(sx, sy, guiScale);
                    int alpha = abgr >>> 24;
                    // Colours are averaged by alpha, so transparent samples outside the diamond do
                    // not darken the edge, while the pixel's alpha becomes the mean alpha.
                    alphaSum += alpha;
                    red += ((abgr >> 16) & 0xFF) * alpha;
                    green += ((abgr >> 8) & 0xFF) * alpha;
                    blue += (abgr & 0xFF) * alpha;
                }
                // A pixel with all four samples transparent is written as 0.
                image.method_61941(x, y, alphaSum == 0 ? 0
                        : (alphaSum / 4) << 24 | (red / alphaSum) << 16 | (green / alphaSum) << 8
                        | (blue / alphaSum));
            }
        }
        // Resetting the box to empty means the next call writes nothing until something marks an
        // area dirty again.
        dirtyMinX = dirtyMinY = Integer.MAX_VALUE;
        dirtyMaxX = dirtyMaxY = -1;
        uploadPending = true;
    }

    /**
     * Map side in GUI pixels: 31% of the height clamped to 90..220, so a height of 500 gives 155.
     */
    private static double mapSideFor(int screenHeight) {
        return Math.max(90.0, Math.min(MAX_SCALE_PX, screenHeight * 0.31));
    }

    /**
     * GUI scale from method_4495, never below 1.
     */
    private static double guiScale() {
        return Math.max(1, class_310.method_1551().method_22683().method_4495());
    }

    /**
     * This value is where the texture's left edge is drawn, snapped to whole physical pixels;
     * callers add half the map side to reach the middle.
     */
    private static double mapLeft(int screenWidth, int screenHeight) {
        double gui = guiScale();
        // The map sits a margin away from the right side; multiplying by the scale, flooring and
        // dividing aligns it to device pixels.
        return Math.floor(
                (screenWidth - marginFor(screenHeight) - mapSideFor(screenHeight)) * gui) / gui;
    }

    /**
     * Same snapping as mapLeft for the top edge, a margin above the bottom.
     */
    private static double mapTop(int screenHeight) {
        double gui = guiScale();
        return Math.floor(
                (screenHeight - marginFor(screenHeight) - mapSideFor(screenHeight)) * gui) / gui;
    }

    /**
     * Margin is 1.4% of the height, at least 3 GUI pixels.
     */
    private static double marginFor(int screenHeight) {
        return Math.max(3.0, screenHeight * 0.014);
    }

    /** Перетаскивается ли сейчас вид по миникарте. */
    public static boolean isDragging() {
        // Set by a left click inside the map and cleared by mouseReleased or when the window
        // vanishes.
        return dragging;
    }

    /** Граница по Y для соседних элементов интерфейса с учётом миникарты. */
    public static int clampY(int screenHeight) {
        // Without a map only a fixed 96-pixel gap is reserved.
        if (size == 0) {
            return screenHeight - 96;
        }
        double mapSide = mapSideFor(screenHeight);
        // Takes the higher of the fixed bound and 24 pixels above the map's middle row; with
        // height 500 this is min(404, top + 77.5 - 24).
        return (int) Math.min(screenHeight - 96, mapTop(screenHeight) + mapSide / 2.0 - 24.0);
    }

    /** Квадрат иконки рейда рядом с миникартой: x, y, сторона; null, если иконки нет. */
    private static double[] raidRect(int screenWidth, int screenHeight) {
        // Computes the icon square only while a map exists, a raid zone is set and battle mode is
        // off.
        Workshop47Client rts = Workshop47Client.RTS;
        // Returning null here disables drawing, hit testing and clicks on the icon together.
        if (size == 0 || rts.raidZone == 0 || rts.battleMode) {
            return null;
        }
        double mapSide = mapSideFor(screenHeight);
        // The icon side is 11% of the map side, at least 16 pixels.
        double side = Math.max(16.0, Math.round(mapSide * 0.11));
        // The icon sits 4 pixels left of the map's left edge, its top slightly above the map's
        // middle row.
        return new double[]{mapLeft(screenWidth, screenHeight) - side - 4.0,
                mapTop(screenHeight) + mapSide / 2.0 - side * 0.85, side};
    }

    public static boolean hitsRaidIcon(double mouseX, double mouseY,
                                       int screenWidth, int screenHeight) {
        double[] rect = raidRect(screenWidth, screenHeight);
        // The hit area extends two GUI pixels beyond the icon on every side.
        return rect != null
                && mouseX >= rect[0] - 2 && mouseX <= rect[0] + rect[2] + 2
                && mouseY >= rect[1] - 2 && mouseY <= rect[1] + rect[2] + 2;
    }

    /** Клик по иконке рейда переносит камеру в регион рейда. */
    public static boolean clickRaidIcon(double mouseX, double mouseY,
                                        int screenWidth, int screenHeight) {
        // The click is consumed only when it lands on the icon; anything else is left to other
        // handlers.
        if (!hitsRaidIcon(mouseX, mouseY, screenWidth, screenHeight)) {
            return false;
        }
        Workshop47Client.RTS.jumpToRaid();
        return true;
    }

    public static void renderRaidIcon(class_332 context, int screenWidth, int screenHeight,
                                      int mouseX, int mouseY) {
        double[] rect = raidRect(screenWidth, screenHeight);
        if (rect == null) {
            return;
        }
        double x = rect[0], y = rect[1], side = rect[2];
        // Uses the same rectangle and tolerance as clicks, so the hover highlight always matches
        // the clickable area.
        boolean hovered = hitsRaidIcon(mouseX, mouseY, screenWidth, screenHeight);
        // Пульсация, пока курсор не над иконкой.
        double pulse = 0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 180.0);
        // The sine of time/180 gives a pulse period of about 1.13 seconds; hovering stops it at a
        // fixed, slightly larger size.
        double over = hovered ? 1.5 : pulse * 1.2;
        // Тёмная обводка — треугольник чуть шире основного.
        double px = x + side / 2.0, pointY = y - over, baseY = y + side + over * 0.5;
        // The triangle grows by the pulse amount at the apex and half of it at the base.
        double halfBase = side / 2.0 + over;
        // A darker, wider triangle is drawn first so the fill on top leaves an outline.
        ShapeRenderer.fillFan(context, List.of(
                new ShapeRenderer.Point(px, pointY - 1.5),
                new ShapeRenderer.Point(px + halfBase + 1.8, baseY + 1.0),
                new ShapeRenderer.Point(px - halfBase - 1.8, baseY + 1.0)), 0xFF2A0508);
        // Fill colour follows the pulse, reaching the brighter red when hovered.
        ShapeRenderer.fillFan(context, List.of(
                new ShapeRenderer.Point(px, pointY),
                new ShapeRenderer.Point(px + halfBase, baseY),
                new ShapeRenderer.Point(px - halfBase, baseY)),
                lerpColor(0xFFC81E28, 0xFFFF4A4A, hovered ? 1.0 : pulse));

        // The light inner triangle is inset by a bite of at least 2 pixels, deeper at the apex
        // than at the base.
        double bite = Math.max(2.0, side * 0.14);
        double innerTop = pointY + bite * 1.9;
        double innerBase = baseY - bite * 0.8;
        double innerHeight = innerBase - innerTop;
        ShapeRenderer.fillFan(context, List.of(
                new ShapeRenderer.Point(px, innerTop),
                new ShapeRenderer.Point(px + halfBase - bite * 1.6, innerBase),
                new ShapeRenderer.Point(px - halfBase + bite * 1.6, innerBase)), 0xFFFFF4F0);

        // Восклицательный знак: черта и точка.
        double poleWidth = Math.max(1.5, side * 0.1);
        // Bar and dot positions are fractions of the inner triangle's height, so the mark scales
        // with the icon.
        double dotY = innerBase - innerHeight * 0.2;
        ShapeRenderer.fillRect(context, px - poleWidth / 2.0, innerTop + innerHeight * 0.32,
                px + poleWidth / 2.0, innerBase - innerHeight * 0.3, 0xFFB0121C);
        ShapeRenderer.fillRect(context, px - poleWidth / 2.0, dotY, px + poleWidth / 2.0, dotY + poleWidth, 0xFFB0121C);

        // The tooltip is shown only while hovered.
        if (!hovered) {
            return;
        }
        Workshop47Client rts = Workshop47Client.RTS;
        // Finds the region name by matching the raid zone id; without a match the name is empty
        // and a generic line is shown instead.
        String name = rts.regionChoices.stream()
                .filter(choice -> choice.id() == rts.raidZone)
                .map(Workshop47Client.RegionChoice::name)
                .findFirst().orElse("");
        // Three coloured lines are drawn at the cursor position.
        context.method_51434(class_310.method_1551().field_1772, List.of(
                class_2561.method_43470("Рейд шакалов!").method_54663(0xFF5A5A),
                class_2561.method_43470(name.isEmpty() ? "Нажмите, чтобы перейти в регион рейда" : "Регион: " + name)
                        .method_54663(0xE4D9F2),
                class_2561.method_43470("Нажмите, чтобы перейти туда").method_54663(0x8F86A8)), mouseX, mouseY);
    }

    /**
     * Diamond hit test: the point's L1 distance from the map's middle must not exceed half the
     * side; false before a texture exists.
     */
    public static boolean insideMinimap(double mouseX, double mouseY,
                                        int screenWidth, int screenHeight) {
        if (size == 0 || textureSize == 0) {
            return false;
        }
        // Half the side is both the L1 radius and the offset from the drawn top-left to the
        // middle.
        double radius = mapSideFor(screenHeight) / 2.0;
        // For a 155-pixel map the middle is at top-left plus 77.5, and a point 40 right and 30
        // down is inside.
        return Math.abs(mouseX - (mapLeft(screenWidth, screenHeight) + radius))
                + Math.abs(mouseY - (mapTop(screenHeight) + radius)) <= radius;
    }

    /**
     * Allocates the texture when its pixel size changes, redraws dirty pixels under the throttle,
     * draws the texture, then the field of view and the units.
     */
    public static void render(class_332 context, int screenWidth, int screenHeight,
                              float deltaTicks) {
        // Needs both a window and a yaw; before the first tick neither exists.
        if (size == 0 || Float.isNaN(yawDeg)) {
            return;
        }
        class_310 client = class_310.method_1551();
        double gui = guiScale();
        double mapSide = mapSideFor(screenHeight);
        // One texture pixel per device pixel, capped at 1024; a 155 GUI-pixel map at scale 2 needs
        // 310.
        int neededTextureSize = Math.min(1024, (int) Math.round(mapSide * gui));
        // A changed size or scale recreates image and texture and marks everything dirty, since
        // old pixels no longer fit.
        if (neededTextureSize != textureSize) {
            releaseTexture();
            image = new class_1011(neededTextureSize, neededTextureSize, true);
            textureSize = neededTextureSize;
            texture = new class_1043(() -> TEXTURE_ID.toString(), image);
            client.method_1531().method_4616(TEXTURE_ID, texture);
            markDirtyAll();
        }
        // Full redraws bypass the throttle so a new or rotated texture never shows stale content.
        long now = System.currentTimeMillis();
        boolean fullCover = dirtyMinX == 0 && dirtyMinY == 0
                && dirtyMaxX == textureSize - 1 && dirtyMaxY == textureSize - 1;
        // Partial redraws wait at least 100 ms since the last upload, batching chunk updates into
        // one upload.
        if (fullCover || now - lastUploadMillis >= 100) {
            renderDirty(gui);
            if (uploadPending) {
                texture.method_4524();
                uploadPending = false;
                lastUploadMillis = now;
            }
        }

        // Overlays below use the same snapped top-left as the texture, so markers and texture stay
        // aligned.
        double anchorX = mapLeft(screenWidth, screenHeight);
        double anchorY = mapTop(screenHeight);
        Matrix3x2fStack matrices = context.method_51448();
        matrices.pushMatrix();
        matrices.translate((float) anchorX, (float) anchorY);
        // Scaling by 1/gui draws each texture pixel on one device pixel.
        matrices.scale((float) (1.0 / gui), (float) (1.0 / gui));
        context.method_25290(class_10799.field_56883, TEXTURE_ID, 0, 0, 0.0F, 0.0F,
                textureSize, textureSize, textureSize, textureSize);
        matrices.popMatrix();

        renderFov(context, screenWidth, screenHeight, anchorX, anchorY, gui);
        // Marker size follows the map size but never drops below 0.6 of the full-size markers.
        renderUnits(context, anchorX, anchorY, gui, deltaTicks,
                Math.max(0.6, mapSide / MAX_SCALE_PX));
    }

    /**
     * Converts a world X/Z to GUI coordinates using the texture projection and the map's top-left.
     */
    private static ShapeRenderer.Point toPoint(double worldX, double worldZ, double anchorX, double anchorY, double gui) {
        return new ShapeRenderer.Point(anchorX + textureX(worldX, worldZ) / gui, anchorY + textureY(worldX, worldZ) / gui);
    }

    /**
     * A point is inside the diamond when it is at least the frame width plus one GUI pixel inside
     * the edge.
     */
    private static boolean isInsideDiamond(double worldX, double worldZ, double guiScale) {
        double half = textureSize / 2.0;
        double ax = textureX(worldX, worldZ) - half;
        double ay = textureY(worldX, worldZ) - half;
        // Same edge distance as in sampleMinimap, converted to GUI pixels by dividing by the
        // scale.
        double radius = (half - Math.abs(ax) - Math.abs(ay)) / Math.sqrt(2) / guiScale;
        return radius >= frameWidthFor(textureSize / guiScale) + 1.0;
    }

    /**
     * Returns the stored height of the block at world X/Z, or the fallback when it lies outside
     * the window or its cell is empty.
     */
    private static int sampleOr(double worldX, double worldZ, int fallback) {
        int x = (int) Math.floor(worldX) - originX;
        int z = (int) Math.floor(worldZ) - originZ;
        // Checking colour rather than height lets the caller use any fallback, including
        // Integer.MIN_VALUE.
        if (x < 0 || z < 0 || x >= size || z >= size || colors[z * size + x] == 0) {
            return fallback;
        }
        return heights[z * size + x];
    }

    /**
     * Точка пола (X, Z) под экранным пикселем при данной позиции камеры;
     * null, если взгляд почти горизонтален.
     */
    static double[] projectToGround(Workshop47Client rts, class_243 camera,
                                     double pixelX, double pixelY,
                                     int screenWidth, int screenHeight, double groundY) {
        // Every screen pixel's ray uses the same forward direction; the pixel only shifts the
        // ray's start, as in a parallel projection.
        IsometricProjection.Vector3 forward = rts.basis().forward();
        IsometricProjection.Vector3 ray = IsometricProjection.unprojectWithAngles(
                pixelX, pixelY, screenWidth, screenHeight, rts.zoom, rts.yaw, rts.pitch);
        // The ray starts at the camera plus the pixel's offset from unprojectWithAngles.
        double rayX = camera.field_1352 + ray.x(), rayY = camera.field_1351 + ray.y(), rayZ = camera.field_1350 + ray.z();
        // Rays that are nearly level or point upward never reach the floor reliably, so no point
        // is returned.
        if (forward.y() > -0.05) {
            return null;
        }
        // Solves for the floor plane; starting at Y 100 with forward.y -0.5 and floor 64 gives t =
        // 72.
        double t = (groundY - rayY) / forward.y();
        return new double[]{rayX + forward.x() * t, rayZ + forward.z() * t};
    }

    /** Отсекает многоугольник полуплоскостью по оси axis (0 — X, 1 — Z). */
    private static List<double[]> clipPolygon(List<double[]> polygon, int axis, double bound, boolean keepAbove) {
        // Walks each edge once: inside vertices are kept, and a crossing adds the intersection
        // point, so the output stays in order.
        List<double[]> result = new ArrayList<>();
        for (int i = 0; i < polygon.size(); i++) {
            double[] current = polygon.get(i);
            double[] next = polygon.get((i + 1) % polygon.size());
            // keepAbove keeps points at or above the bound, otherwise at or below; points on the
            // bound count as inside both ways.
            boolean currentInside = keepAbove ? current[axis] >= bound : current[axis] <= bound;
            boolean nextInside = keepAbove ? next[axis] >= bound : next[axis] <= bound;
            if (currentInside) {
                result.add(current);
            }
            // Only edges whose ends lie on different sides are split; both ends are then off the
            // bound, so the divisor is never zero.
            if (currentInside != nextInside) {
                // An edge from X 10 to X 30 clipped at 15 gives t 0.25 and a new point a quarter
                // of the way along.
                double t = (bound - current[axis]) / (next[axis] - current[axis]);
                result.add(new double[]{current[0] + (next[0] - current[0]) * t,
                        current[1] + (next[1] - current[1]) * t});
            }
        }
        return result;
    }

    /** Поле зрения камеры на полу, обрезанное по внутренней границе рамки. */
    private static void renderFov(class_332 context, int screenWidth, int screenHeight,
                                  double anchorX, double anchorY, double gui) {
        // Projects the four screen corners at the render camera onto the floor, clips the quad to
        // the window inside the frame, and draws it filled and outlined.
        Workshop47Client rts = Workshop47Client.RTS;
        double groundY = currentSurfaceY(rts);
        List<double[]> corners = new ArrayList<>();
        // Corners are taken in order around the screen so the polygon stays convex after clipping.
        for (double[] corner : new double[][]{{0.0, 0.0}, {screenWidth, 0.0},
                {screenWidth, screenHeight}, {0.0, screenHeight}}) {
            double[] ground = projectToGround(rts, rts.renderCamera, corner[0], corner[1],
                    screenWidth, screenHeight, groundY);
            // If any corner's ray misses the floor, no field of view is drawn.
            if (ground == null) {
                return;
            }
            corners.add(ground);
        }
        // The frame width plus one GUI pixel, converted to texture pixels and then to blocks,
        // shrinks the clip square.
        double inset = (frameWidthFor(textureSize / gui) + 1.0) * gui / pixelsPerBlock();
        // Four half-plane clips give the window square minus the inset, in world X/Z, which
        // becomes the inner diamond on screen.
        List<double[]> clipped = clipPolygon(clipPolygon(clipPolygon(clipPolygon(corners,
                0, originX + inset, true), 0, originX + size - inset, false),
                1, originZ + inset, true), 1, originZ + size - inset, false);
        // Fewer than three points means the view lies entirely outside the map.
        if (clipped.size() < 3) {
            return;
        }
        List<ShapeRenderer.Point> outline = new ArrayList<>();
        for (double[] point : clipped) {
            outline.add(toPoint(point[0], point[1], anchorX, anchorY, gui));
        }
        // A faint translucent fill goes first, then the outline on top.
        ShapeRenderer.fillFan(context, outline, 0x22FFFFFF);
        List<ShapeRenderer.Segment> edges = new ArrayList<>();
        for (int i = 0; i < outline.size(); i++) {
            edges.add(new ShapeRenderer.Segment(outline.get(i), outline.get((i + 1) % outline.size())));
        }
        // Line width grows with the GUI scale but stays at least 1.5.
        ShapeRenderer.strokeSegments(context, edges, 0xF0FFFFFF, Math.max(1.5, gui * 0.75));
    }

    /**
     * Draws a square rotated 45° whose vertices lie radius pixels from the centre.
     */
    private static void drawDiamond(class_332 context, ShapeRenderer.Point center, double radius, int color) {
        ShapeRenderer.fillFan(context, List.of(
                new ShapeRenderer.Point(center.x(), center.y() - radius),
                new ShapeRenderer.Point(center.x() + radius, center.y()),
                new ShapeRenderer.Point(center.x(), center.y() + radius),
                new ShapeRenderer.Point(center.x() - radius, center.y())), color);
    }

    /** Метки живых юнитов: обычные, временные, выбранные и враждебные поверх остальных. */
    private static void renderUnits(class_332 context, double anchorX, double anchorY, double gui,
                                    float deltaTicks, double markerScale) {
        // Sorts living units into four lists, then draws those lists in order so hostile markers
        // end up on top.
        Workshop47Client rts = Workshop47Client.RTS;
        List<ShapeRenderer.Point> others = new ArrayList<>();
        List<ShapeRenderer.Point> selected = new ArrayList<>();
        List<ShapeRenderer.Point> hostile = new ArrayList<>();
        List<ShapeRenderer.Point> temporary = new ArrayList<>();
        // Positions are interpolated by deltaTicks, so markers move smoothly between ticks.
        for (Workshop47Client.UnitState unit : rts.units.values()) {
            // Units with no health left are not shown.
            if (unit.hp() <= 0.0) {
                continue;
            }
            class_243 pos = rts.position(unit, deltaTicks);
            // Units over the frame or outside the diamond are skipped.
            if (!isInsideDiamond(pos.field_1352, pos.field_1350, gui)) {
                continue;
            }
            ShapeRenderer.Point point = toPoint(pos.field_1352, pos.field_1350, anchorX, anchorY, gui);
            // Classification priority is hostile, then selected, then temporary; each unit lands
            // in exactly one list.
            if (unit.hostile()) {
                hostile.add(point);
                continue;
            }
            if (rts.selected.contains(unit.id())) {
                selected.add(point);
                continue;
            }
            if (rts.tempUnits.containsKey(unit.id())) {
                temporary.add(point);
                continue;
            }
            others.add(point);
        }
        // Each marker is a dark, larger diamond with a smaller coloured one over it, which reads
        // as an outline.
        for (ShapeRenderer.Point point : others) {
            drawDiamond(context, point, 3.5 * markerScale, 0xFF0B1A0C);
            drawDiamond(context, point, 2.5 * markerScale, 0xFF4BE15A);
        }
        for (ShapeRenderer.Point point : temporary) {
            drawDiamond(context, point, 3.5 * markerScale, 0xFF1A1404);
            drawDiamond(context, point, 2.5 * markerScale, 0xFFFFD43B);
        }
        for (ShapeRenderer.Point point : selected) {
            drawDiamond(context, point, 4.0 * markerScale, 0xFFFFFFFF);
            drawDiamond(context, point, 2.5 * markerScale, 0xFF8BFF7A);
        }
        // Hostile markers are drawn last, above every other marker.
        for (ShapeRenderer.Point point : hostile) {
            drawDiamond(context, point, 3.5 * markerScale, 0xFF1C0606);
            drawDiamond(context, point, 2.5 * markerScale, 0xFFFF4848);
        }
    }

    /** Левая кнопка начинает перетаскивание вида, правая отдаёт приказ идти в точку. */
    public static boolean mouseClicked(double mouseX, double mouseY, int button,
                                       int screenWidth, int screenHeight) {
        // Any button is consumed once the click is inside the diamond, so clicks never pass
        // through the map.
        if (!insideMinimap(mouseX, mouseY, screenWidth, screenHeight)) {
            return false;
        }
        Workshop47Client rts = Workshop47Client.RTS;
        // Both buttons convert the cursor to the same world X/Z.
        double[] target = screenToWorld(mouseX, mouseY, screenWidth, screenHeight);
        // A left click pans at once and starts the drag that mouseDragged continues.
        if (button == 0) {
            dragging = true;
            panTo(rts, target, screenWidth, screenHeight);
            return true;
        }
        if (button == 1) {
            // The target needs loaded height data; otherwise only a note is shown and no order is
            // sent.
            int groundY = sampleOr(target[0], target[1], Integer.MIN_VALUE);
            if (groundY == Integer.MIN_VALUE) {
                rts.note("Эта часть карты ещё не загружена.");
                return true;
            }
            // The target is the block's centre, 1.1 above the top surface of the stored block.
            rts.order("move", new class_243(Math.floor(target[0]) + 0.5, groundY + 1.1, Math.floor(target[1]) + 0.5));
            return true;
        }
        // Other buttons inside the map are swallowed without effect.
        return true;
    }

    /** Перетаскивание: точка прижимается к внутренней границе рамки. */
    public static boolean mouseDragged(double mouseX, double mouseY,
                                       int screenWidth, int screenHeight) {
        // Drags matter only after a left click inside the map.
        if (!dragging) {
            return false;
        }
        // If the window has gone, the drag is ended.
        if (size == 0) {
            dragging = false;
            return false;
        }
        double mapSide = mapSideFor(screenHeight);
        double radius = mapSide / 2.0;
        double middleX = mapLeft(screenWidth, screenHeight) + radius;
        double middleY = mapTop(screenHeight) + radius;
        double dx = mouseX - middleX;
        double dy = mouseY - middleY;
        // The frame width times sqrt(2) turns a perpendicular band into L1 distance; at side 220
        // the limit is 110 - 9.96 - 1, about 99.04.
        double limit = radius - frameWidthFor(mapSide) * Math.sqrt(2.0) - 1.0;
        // L1 distance from the middle matches the diamond shape, as in insideMinimap.
        double distance = Math.abs(dx) + Math.abs(dy);
        // An offset of (80, 40) has L1 distance 120, so it is scaled by 0.825 to (66, 33) on the
        // limit.
        if (distance > limit && distance > 0.0) {
            dx *= limit / distance;
            dy *= limit / distance;
        }
        // The clamped point is converted to world X/Z and panned to, so dragging past the frame
        // pins the view at the edge.
        panTo(Workshop47Client.RTS,
                screenToWorld(middleX + dx, middleY + dy, screenWidth, screenHeight),
                screenWidth, screenHeight);
        return true;
    }

    /**
     * Returns whether a drag was active so the caller knows whether to consume the release.
     */
    public static boolean mouseReleased() {
        boolean wasDragging = dragging;
        dragging = false;
        return wasDragging;
    }

    /**
     * GUI coordinates relative to the map's top-left become texture pixels by multiplying by the
     * scale, then world X/Z.
     */
    private static double[] screenToWorld(double mouseX, double mouseY,
                                          int screenWidth, int screenHeight) {
        double gui = guiScale();
        return worldFromScreen((mouseX - mapLeft(screenWidth, screenHeight)) * gui,
                (mouseY - mapTop(screenHeight)) * gui);
    }

    /** Сдвигает камеру так, чтобы центр экрана смотрел на точку aim на полу. */
    private static void panTo(Workshop47Client rts, double[] aim,
                              int screenWidth, int screenHeight) {
        // Ground point under the screen centre for rts.camera, which may differ from the render
        // camera the view cone uses.
        double[] at = projectToGround(rts, rts.camera, screenWidth / 2.0, screenHeight / 2.0,
                screenWidth, screenHeight, currentSurfaceY(rts));
        if (at == null) {
            return;
        }
        double dx = aim[0] - at[0];
        double dz = aim[1] - at[1];
        // Offsets under 0.01 blocks are ignored to avoid tiny pans.
        if (dx * dx + dz * dz < 1.0E-4) {
            return;
        }
        // A change of the rts.camera reference after pan is taken as the pan being accepted.
        class_243 before = rts.camera;
        // The full offset is tried first; if accepted, nothing more is done.
        rts.pan(dx, dz, 0.0);
        if (rts.camera != before) {
            return;
        }
        // Полный сдвиг отклонён: двоичным поиском ищем наибольшую допустимую долю.
        double lo = 0.0, hi = 1.0;
        // Ten halvings narrow the largest accepted fraction to within 1/1024 of the offset.
        for (int iteration = 0; iteration < 10; iteration++) {
            double mid = (lo + hi) / 2.0;
            rts.pan(dx * mid, dz * mid, 0.0);
            if (rts.camera != before) {
                lo = mid;
                // Each accepted probe is undone, so only the final pan with lo moves the camera.
                rts.camera = before;
            } else {
                hi = mid;
            }
        }
        // If no fraction was accepted, the camera stays where it was.
        if (lo > 0.0) {
            rts.pan(dx * lo, dz * lo, 0.0);
        }
    }

}
