/*
 * Keeps and draws a rotated HUD minimap of the current zone. applyZonePacket and applyUnitsPacket
 * store zone outlines, locked zones, point markers and unit positions. Each client tick builds a
 * square block grid around the outlines if none exists, scans a few loaded chunks into per-cell
 * color, height and water-depth arrays, and repaints dirty texture rows within a time budget. renderHud
 * uploads that texture and draws it rotated by the zone's snapped yaw around the player, then adds
 * a pre-rasterized diamond frame, markers, unit dots and the player arrow. All state is static and
 * shared by the tick, packet, screen and HUD callbacks; gridSize 0 means there is no grid, and a
 * zone change calls clearGrid so the next tick rebuilds it.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_1293;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2428;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2488;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2766;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.class_9779;

import org.joml.Matrix3x2fStack;

/**
 * Мини-карта текущей зоны на HUD: рельеф, маркеры точек, юниты и стрелка игрока.
 */
public final class MinimapOverlay {
    /**
     * expiresAt is an absolute wall-clock time in milliseconds, computed when the packet arrives.
     * totalMillis is the cooldown length and is used only for tint progress; it is 0 when the
     * packet omits it. A locked marker keeps the gray tint and the locked tooltip line whatever
     * its expiry.
     */
    private record Marker(String key, String kind, String icon, double worldX, double worldZ, long expiresAt, long totalMillis, boolean locked) {
    }

    /** Закрытая зона: контур, ограничивающий прямоугольник и вырезы из него. */
    private record LockedZone(double[][] polygon, int[] box, List<double[][]> exclusions) {
    }

    /**
     * Key under which buildGrid registers the grid texture; clearGrid releases the registration by
     * the same key, so at most one grid texture is registered at a time.
     */
    private static final class_2960 TEXTURE_ID = class_2960.method_60655("workshop47mc", "world_minimap");
    /**
     * Key for the frame image built by buildFrame and released by clearFrame.
     */
    private static final class_2960 FRAME_TEXTURE_ID = class_2960.method_60655("workshop47mc", "world_minimap_frame");

    /** Сторона видимой области карты в блоках. */
    private static final int PANEL_SIZE = 96;
    private static final int PADDING = 16;
    private static final int LIST_HEIGHT = 76;

    // Макс. сторона сетки карты в блоках.
    private static final int MAX_WORLD_SPAN = 1600;
    // Сторона фонового тайла в пикселях.
    private static final int FOG_TILE_SIZE = 128;
    /** Размер кадра иконки маркера. */
    private static final int ICON_WIDTH = 32;
    /**
     * Icon frames are stacked vertically in each atlas. drawMarkers reads row r at v = r *
     * ICON_HEIGHT, so the available-point frame in row 2 starts at v = 70.
     */
    private static final int ICON_HEIGHT = 35;

    /** Цвет заголовка подсказки. */
    private static final int COLOR_TITLE = 0xF4E8FF;
    /** Цвет таймера до открытия. */
    private static final int COLOR_COOLDOWN = 0xB497D6;
    /** Цвет доступной точки. */
    private static final int COLOR_OPEN = 0x33DDFE;
    /** Цвет закрытого региона. */
    private static final int COLOR_LOCKED = 0xFF6A6A;

    /**
     * Block path names that remapBlock replaces with FOG_STATE inside locked zones, so bare ground
     * there takes FOG_STATE's color instead of its own.
     */
    private static final Set<String> GROUND_BLOCKS = Set.of(
            "grass_block", "dirt", "coarse_dirt", "rooted_dirt", "podzol", "mycelium", "snow_block",
            "calcite", "quartz_block", "gravel", "brown_mushroom_block", "moss_block", "pale_moss_block");

    /**
     * paleOakVariant tests these in list order and the first prefix that starts the name wins.
     * "oak_" does not start "dark_oak_log", so that name still reaches "dark_oak_" and becomes
     * "pale_oak_log".
     */
    private static final java.util.List<String> WOOD_PREFIXES = java.util.List.of(
            "oak_", "spruce_", "birch_", "jungle_", "acacia_", "dark_oak_", "mangrove_", "cherry_");

    /**
     * Fixed state built once from field_10179's default state with three properties set;
     * remapBlock returns this same instance for every GROUND_BLOCKS match.
     */
    private static final class_2680 FOG_STATE = class_2246.field_10179.method_9564()
            .method_11657(class_2428.field_11325, class_2766.field_18284)
            .method_11657(class_2428.field_11324, 0)
            .method_11657(class_2428.field_11326, true);
    /**
     * Memoizes registry lookups by id string for paleOakVariant, misses included. A miss is stored
     * as field_10124's default state, which the method_26215 check in paleOakVariant then turns
     * into null.
     */
    private static final Map<String, class_2680> BLOCK_CACHE = new HashMap<>();
    /**
     * One shared mutable position, reused by every block lookup in buildZoneColumn and passed on
     * to RtsMinimap.blockColor; it only holds the right coordinates until the next method_10103
     * call.
     */
    private static final class_2338.class_2339 SCAN_POS = new class_2338.class_2339();

    /**
     * 0 means no zone, and isActive returns false for it. A zone packet with 0 clears markers,
     * units and the grid but keeps polygons and zones.
     */
    private static int currentZone;
    /**
     * Zone outline rings as {x, z} world pairs: at most 16 rings of 3 to 512 points each, as
     * accepted by readPolygons. buildGrid sizes the grid from their bounding box.
     */
    private static List<double[][]> polygons = List.of();
    /**
     * Locked zones from the last zone packet, at most 8, in packet order; zonesUnchanged compares
     * them index by index.
     */
    private static List<LockedZone> zones = List.of();
    /**
     * Scans of chunks that touch a locked zone, keyed by packed chunk. They are kept apart from
     * RtsMinimap.columnCache because buildZoneColumn remaps blocks inside zones. They are cleared
     * whenever the locked zones change, since zone membership decides that remapping.
     */
    private static final Map<Long, RtsMinimap.ColumnData> ZONE_SCANS = new HashMap<>();
    /**
     * At most 64 markers from the last zone packet; the list is replaced as a whole and never
     * edited in place.
     */
    private static List<Marker> markers = List.of();

    /** Положение юнита с плавной интерполяцией к последней полученной цели. */
    private static final class UnitState {
        /**
         * curX and curZ are the start of the current glide, not the drawn position; drawUnits
         * draws cur + (target - cur) * progressOf(state, now).
         */
        double curX;
        double curZ;
        double targetX;
        double targetZ;
        /**
         * Moment the current target was set; progressOf measures the 500 ms glide from here.
         */
        long updatedMillis;
        /**
         * Set from the fourth packet field; true only when that field equals 1.
         */
        boolean friendly;
    }

    /**
     * Units by id, rebuilt from each units packet: ids missing from the latest packet are removed.
     */
    private static final Map<Integer, UnitState> UNITS = new HashMap<>();
    /**
     * Snapped view yaw per zone, captured while Workshop47Client.RTS is active. reset and
     * clearGrid leave it intact, so a zone keeps its rotation across reconnects.
     */
    private static final Map<Integer, Float> ZONE_YAWS = new HashMap<>();

    /**
     * World block coordinates of grid cell (0, 0); world X maps to gridX = worldX - originX.
     */
    private static int originX;
    private static int originZ;
    /**
     * Side of the square grid in blocks, at most MAX_WORLD_SPAN. 0 means no grid, and it is the
     * flag tested by the chunk listener, onClientTick, canRender and resetIfActive.
     */
    private static int gridSize;
    /** Пиксели текстуры на один блок: 2, если сетка не больше половины MAX_WORLD_SPAN, иначе 1. */
    private static int pixelScale = 2;
    /**
     * Equals gridSize * pixelScale; 0 also makes markDirty a no-op.
     */
    private static int textureSize;

    /**
     * Scan color per cell, row-major at index gridZ * gridSize + gridX like every grid array
     * below. 0 means no colored block was found, and pixelColor draws fog there.
     */
    private static int[] blockColors = new int[0];
    /**
     * Height of the colored block per cell; Integer.MIN_VALUE where none was found or the cell has
     * not been scanned yet.
     */
    private static int[] surfaceY = new int[0];
    /**
     * Water depth per cell as stored by the scans: 0 for a non-water hit, otherwise the number
     * of water blocks under the hit plus one.
     */
    private static int[] waterDepths = new int[0];
    /**
     * Cached RtsMinimap.shadeColumn results, so pixelColor reads one value instead of shading on
     * every repaint; buildGrid and applyColumnData recompute them.
     */
    private static int[] shadedColors = new int[0];
    /**
     * Signed distance in blocks to the edge of the zone mask, positive inside and negative
     * outside; see buildDistanceField.
     */
    private static float[] distanceField = new float[0];
    /**
     * Whether each cell center lies in a locked zone. It decides which cache a chunk uses and
     * whether buildZoneColumn remaps blocks.
     */
    private static boolean[] insideZone = new boolean[0];

    /**
     * Chunks of the grid near the zone, ordered by distance from the player when the grid was
     * built. Once the queue is empty, processPendingChunks rescans them round-robin, so changed
     * terrain is picked up.
     */
    private static long[] sortedChunks = new long[0];
    private static int sweepCursor;
    /**
     * Chunks waiting for a scan: newly loaded chunks go to the front and the initial build order
     * goes to the back. queuedChunks mirrors the queue's contents so that no chunk is queued
     * twice.
     */
    private static final ArrayDeque<Long> pendingChunks = new ArrayDeque<>();
    private static final Set<Long> queuedChunks = new HashSet<>();

    /**
     * Rotation coefficients for lastYaw, set in onClientTick and read by toMapPoint and
     * drawPlayerArrow. mapSinNeg and mapNegSin hold the same value, -sin(yaw).
     */
    private static double mapSinNeg;
    private static double mapCos;
    private static double mapNegCos;
    private static double mapNegSin;
    /**
     * lastYaw in radians; renderHud rotates the texture by PI minus this value.
     */
    private static double viewRadians;

    /**
     * NaN until onClientTick sets a yaw, and NaN again after clearGrid. canRender refuses to draw
     * while it is NaN. NaN never equals a float, so the first tick after a rebuild always
     * recomputes the coefficients.
     */
    private static float lastYaw = Float.NaN;
    /**
     * CPU-side pixels of the grid texture, textureSize square; paintRows writes here and
     * renderHud pushes the pixels through gridTexture.
     */
    private static class_1011 gridImage;
    private static class_1043 gridTexture;
    /**
     * Dirty rectangle in texture pixels, bounds inclusive. The pair MAX_VALUE / -1 means empty,
     * which makes paintDirtyRows's dirtyMinZ <= dirtyMaxZ test fail at once.
     */
    private static int dirtyMinX = Integer.MAX_VALUE;
    private static int dirtyMinZ = Integer.MAX_VALUE;
    private static int dirtyMaxX = -1;
    private static int dirtyMaxZ = -1;
    /**
     * Set when gridImage holds pixels not yet uploaded; renderHud clears it after method_4524.
     */
    private static boolean gridDirty;
    /**
     * Time of the last upload; it throttles uploads to one per 250 ms while repainting is still in
     * progress.
     */
    private static long lastUploadMillis;

    // Рамка карты, растеризованная в физических пикселях.
    private static class_1011 frameImage;
    private static class_1043 frameTexture;
    /**
     * Side of the frame image in physical pixels, 0 when there is none; buildFrame rebuilds only
     * when the wanted side differs.
     */
    private static int frameSide;

    /**
     * Fog tile image, loaded on first use by fogColor; null when the load returned nothing.
     */
    private static class_1011 tileImage;
    /**
     * Set before the load so that a failed load is not retried for every pixel; reset clears it so
     * the next session tries again.
     */
    private static boolean tileLoaded;

    private MinimapOverlay() {
    }

    /**
     * Must run once at client start, because every other entry point depends on these callbacks.
     * Disconnect and join both call reset, so no zone state carries over between sessions. The map
     * element is attached before BOSS_BAR in the HUD.
     */
    public static void registerEvents() {
        ClientTickEvents.END_CLIENT_TICK.register(MinimapOverlay::onClientTick);
        // Chunks loaded before a grid exists are ignored here, because buildGrid queues every
        // relevant chunk itself.
        ClientChunkEvents.CHUNK_LOAD.register((world, chunk) -> {
            if (gridSize == 0) {
                return;
            }
            long key = RtsMinimap.packChunk(chunk.method_12004().field_9181, chunk.method_12004().field_9180);
            // Only chunks that overlap the grid are queued, and they go to the front so a freshly
            // loaded chunk is scanned before the background sweep. queuedChunks.add returns false
            // for a duplicate, which is then dropped.
            if (isChunkNearGrid(chunk.method_12004().field_9181, chunk.method_12004().field_9180) && queuedChunks.add(key)) {
                pendingChunks.addFirst(key);
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> reset());
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.BOSS_BAR,
                class_2960.method_60655("workshop47mc", "world_minimap"),
                MinimapOverlay::renderHud
        );
        // The tooltip hook is added only to class_408 screens, the one screen type canRender
        // allows while drawing, so hover tooltips appear only where the map is visible.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof class_408) {
                ScreenEvents.afterRender(screen).register((afterScreen, context, mouseX, mouseY, tickDelta) ->
                        drawTooltip(context, mouseX, mouseY));
            }
        });
    }

    /**
     * Replaces the zone state from a server packet. Markers are always replaced, but the grid is
     * rebuilt only when the zone id, its outlines or its locked zones differ, so a cooldown-only
     * update keeps the scanned terrain.
     */
    public static void applyZonePacket(JsonObject object) {
        int zone = object.get("zone").getAsInt();
        // Zone 0 hides the map. Markers, units and the grid go, while polygons and zones stay, so
        // the next non-zero zone is still compared against them.
        if (zone == 0) {
            currentZone = 0;
            markers = List.of();
            UNITS.clear();
            if (gridSize > 0) {
                clearGrid();
            }
            return;
        }

        List<double[][]> newPolygons = readPolygons(object, "polygons");

        List<LockedZone> newZones = new ArrayList<>();
        if (object.has("lockedZones")) {
            for (JsonElement element : object.getAsJsonArray("lockedZones")) {
                JsonObject lockedObject = element.getAsJsonObject();
                // Each locked zone's single poly ring is wrapped in a one-element array under key
                // p, so readPolygons applies the same 3-to-512-point rule. A rejected ring drops
                // the whole locked zone.
                JsonObject polyObject = new JsonObject();
                JsonArray polyArray = new JsonArray();
                polyArray.add(lockedObject.get("poly"));
                polyObject.add("p", polyArray);
                List<double[][]> ring = readPolygons(polyObject, "p");
                if (ring.isEmpty()) {
                    continue;
                }
                // isInsideLockedZone reads the four box values as minX, minZ, maxX, maxZ and tests
                // box[0] <= x <= box[2] and box[1] <= z <= box[3], bounds included.
                JsonArray box = lockedObject.getAsJsonArray("box");
                newZones.add(new LockedZone(
                        ring.getFirst(),
                        new int[] {box.get(0).getAsInt(), box.get(1).getAsInt(), box.get(2).getAsInt(), box.get(3).getAsInt()},
                        readPolygons(lockedObject, "exclude")));
                // Locked zones beyond the eighth are ignored.
                if (newZones.size() >= 8) {
                    break;
                }
            }
        }

        // One timestamp serves all markers, so their expiry times share a base. cd is the
        // remaining cooldown in ms, clamped to non-negative: cd 5000 received at 1000 gives
        // expiresAt 6000, and a negative cd means the point is available now.
        long now = System.currentTimeMillis();
        List<Marker> newMarkers = new ArrayList<>();
        for (JsonElement element : object.getAsJsonArray("points")) {
            JsonObject point = element.getAsJsonObject();
            newMarkers.add(new Marker(
                    point.get("key").getAsString(),
                    point.get("kind").getAsString(),
                    point.get("icon").getAsString(),
                    point.get("x").getAsDouble(),
                    point.get("z").getAsDouble(),
                    now + Math.max(0, point.get("cd").getAsLong()),
                    point.has("total") ? Math.max(0, point.get("total").getAsLong()) : 0,
                    point.get("locked").getAsBoolean()));
            // Points beyond the 64th are dropped.
            if (newMarkers.size() >= 64) {
                break;
            }
        }

        // Both comparisons run against the previous fields, so they must come before those fields
        // are overwritten below.
        boolean zonesChanged = !zonesUnchanged(newZones);
        boolean changed = zone != currentZone || !samePolygons(newPolygons, polygons) || zonesChanged;
        currentZone = zone;
        polygons = newPolygons;
        zones = newZones;
        // Zone membership decides how buildZoneColumn remaps blocks, so old zone scans become
        // stale; columnCache, which holds ordinary chunks, is kept.
        if (zonesChanged) {
            ZONE_SCANS.clear();
        }
        markers = newMarkers;
        if (changed) {
            clearGrid();
        }
    }

    /**
     * Reads an array of rings, each an array of [x, z] pairs, into double[][] rings. A missing key
     * gives an empty list, and rings with fewer than 3 or more than 512 points are skipped. Only
     * the first two numbers of each point are used, and reading stops after 16 accepted rings.
     */
    private static List<double[][]> readPolygons(JsonObject object, String key) {
        List<double[][]> polygonList = new ArrayList<>();
        if (!object.has(key)) {
            return polygonList;
        }
        for (JsonElement element : object.getAsJsonArray(key)) {
            JsonArray points = element.getAsJsonArray();
            if (points.size() < 3 || points.size() > 512) {
                continue;
            }
            double[][] polygon = new double[points.size()][2];
            for (int i = 0; i < points.size(); i++) {
                polygon[i][0] = points.get(i).getAsJsonArray().get(0).getAsDouble();
                polygon[i][1] = points.get(i).getAsJsonArray().get(1).getAsDouble();
            }
            polygonList.add(polygon);
            if (polygonList.size() >= 16) {
                break;
            }
        }
        return polygonList;
    }

    /**
     * Order-sensitive and exact: reordering the same locked zones, or any change in the last bit
     * of a coordinate, counts as a change and triggers a rebuild.
     */
    private static boolean zonesUnchanged(List<LockedZone> incoming) {
        if (incoming.size() != zones.size()) {
            return false;
        }
        for (int i = 0; i < incoming.size(); i++) {
            LockedZone newZone = incoming.get(i);
            LockedZone oldZone = zones.get(i);
            if (!Arrays.deepEquals(newZone.polygon(), oldZone.polygon()) || !Arrays.equals(newZone.box(), oldZone.box())
                    || !samePolygons(newZone.exclusions(), oldZone.exclusions())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each entry is [id, x, z, friendlyFlag]. A new unit starts at rest on its first position. A
     * known unit first folds its glide progress into cur and then takes the new target, so it
     * keeps moving from where it is drawn. Example: cur 0, target 10 and 250 ms since the last
     * update give progress 0.5, so cur becomes 5 and the next 500 ms glide from 5 to the new
     * target.
     */
    public static void applyUnitsPacket(JsonObject object) {
        long now = System.currentTimeMillis();
        Set<Integer> seen = new HashSet<>();
        for (JsonElement element : object.getAsJsonArray("units")) {
            JsonArray unit = element.getAsJsonArray();
            int unitId = unit.get(0).getAsInt();
            double x = unit.get(1).getAsDouble();
            double z = unit.get(2).getAsDouble();
            UnitState state = UNITS.get(unitId);
            if (state == null) {
                state = new UnitState();
                state.targetX = x;
                state.curX = x;
                state.targetZ = z;
                state.curZ = z;
                UNITS.put(unitId, state);
            } else {
                // Переключаем цель с учётом уже пройденной части пути.
                double progress = progressOf(state, now);
                state.curX += (state.targetX - state.curX) * progress;
                state.curZ += (state.targetZ - state.curZ) * progress;
                state.targetX = x;
                state.targetZ = z;
            }
            state.updatedMillis = now;
            state.friendly = unit.get(3).getAsInt() == 1;
            seen.add(unitId);
            // Entries after the 160th are neither read nor kept, and retainAll below removes them;
            // an empty units list clears every unit.
            if (seen.size() >= 160) {
                break;
            }
        }
        // Юниты, которых нет в пакете, удаляются.
        UNITS.keySet().retainAll(seen);
    }

    /**
     * Fraction of the fixed 500 ms glide that has elapsed, clamped to [0, 1]: 250 ms gives 0.5,
     * anything over 500 ms gives 1, and a backward clock step gives 0.
     */
    private static double progressOf(UnitState state, long now) {
        return Math.max(0.0D, Math.min(1.0D, (now - state.updatedMillis) / 500.0D));
    }

    /**
     * Exact, order-sensitive comparison of ring lists with Arrays.deepEquals; used both for
     * outlines and for locked-zone exclusions.
     */
    private static boolean samePolygons(List<double[][]> first, List<double[][]> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            if (!Arrays.deepEquals(first.get(i), second.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Сбрасывает построенную сетку карты, если она есть. */
    static void resetIfActive() {
        // Zone data is kept, so the next active tick rebuilds the grid from the same outlines.
        if (gridSize > 0) {
            clearGrid();
        }
    }

    /**
     * Full wipe for join and disconnect: zone data, units, grid, frame texture and the fog tile
     * image, which fogColor then loads again. ZONE_YAWS and BLOCK_CACHE survive.
     */
    private static void reset() {
        currentZone = 0;
        polygons = List.of();
        zones = List.of();
        ZONE_SCANS.clear();
        markers = List.of();
        UNITS.clear();
        clearGrid();
        clearFrame();
        tileImage = null;
        tileLoaded = false;
    }

    /**
     * Discards the grid and its texture. gridSize 0 makes onClientTick call buildGrid again, and
     * lastYaw NaN blocks drawing until that same tick recomputes the yaw.
     */
    private static void clearGrid() {
        gridSize = 0;
        textureSize = 0;
        shadedColors = blockColors = waterDepths = surfaceY = new int[0];
        distanceField = new float[0];
        insideZone = new boolean[0];
        sortedChunks = new long[0];
        pendingChunks.clear();
        queuedChunks.clear();
        lastYaw = Float.NaN;
        // The texture key is released only when a texture was registered under it.
        if (gridTexture != null) {
            class_310.method_1551().method_1531().method_4615(TEXTURE_ID);
        }
        gridTexture = null;
        gridImage = null;
        gridDirty = false;
        dirtyMinX = Integer.MAX_VALUE;
        dirtyMinZ = Integer.MAX_VALUE;
        dirtyMaxX = dirtyMaxZ = -1;
    }

    /**
     * Drops the frame image and its registered texture; frameSide 0 forces buildFrame to
     * rasterize again.
     */
    private static void clearFrame() {
        if (frameTexture != null) {
            class_310.method_1551().method_1531().method_4615(FRAME_TEXTURE_ID);
        }
        frameTexture = null;
        frameImage = null;
        frameSide = 0;
    }

    /**
     * Overlap test between the chunk's block range [16 * chunkX, 16 * chunkX + 15] and the grid
     * range [originX, originX + gridSize). With originX 100, chunk 6 covers 96..111 and passes
     * because 111 >= 100; the Z axis uses the same rule.
     */
    private static boolean isChunkNearGrid(int chunkX, int chunkZ) {
        return gridSize > 0
                && chunkX * 16 + 15 >= originX && chunkX * 16 < originX + gridSize
                && chunkZ * 16 + 15 >= originZ && chunkZ * 16 < originZ + gridSize;
    }

    /**
     * The map is off while Workshop47Client.RTS is active, when there is no zone, or when there
     * are no polygons; onClientTick drops the grid whenever this returns false.
     */
    private static boolean isActive(class_310 minecraft) {
        return currentZone != 0 && minecraft.field_1687 != null && minecraft.field_1724 != null
                && !Workshop47Client.RTS.active() && !polygons.isEmpty();
    }

    /**
     * Runs every client tick in a fixed order: record the RTS yaw, clear or build the grid, update
     * the rotation, scan chunks for up to 0.7 ms, then repaint rows until 2.5 ms after that point.
     */
    private static void onClientTick(class_310 minecraft) {
        Workshop47Client rts = Workshop47Client.RTS;
        // The yaw is recorded even though isActive is false during RTS; the stored value takes
        // effect once RTS ends and the grid is rebuilt.
        if (rts.active() && rts.zone != 0) {
            ZONE_YAWS.put(rts.zone, snapYaw(rts.initialYaw));
        }
        if (!isActive(minecraft)) {
            if (gridSize > 0) {
                clearGrid();
            }
            return;
        }
        RtsMinimap.onWorldChanged(minecraft.field_1687);
        if (gridSize == 0) {
            buildGrid(minecraft);
        }
        // Without a recorded yaw, zone 4 uses 45 and every other zone uses snapYaw(-135F), which
        // is -135.
        float targetYaw = ZONE_YAWS.getOrDefault(currentZone, currentZone == 4 ? 45F : snapYaw(-135F));
        if (targetYaw != lastYaw) {
            lastYaw = targetYaw;
            viewRadians = Math.toRadians(targetYaw);
            mapSinNeg = -Math.sin(viewRadians);
            mapCos = Math.cos(viewRadians);
            mapNegCos = -Math.cos(viewRadians);
            mapNegSin = -Math.sin(viewRadians);
        }
        processPendingChunks(minecraft.field_1687);
        paintDirtyRows(System.nanoTime() + 2_500_000L);
    }

    // Округляет угол до ближайшего значения вида 45 + 90k.
    private static float snapYaw(float yaw) {
        // Rounds to the nearest value of the form 45 + 90k. For 100: (100 - 45) / 90 = 0.61 rounds
        // to 1, giving 135. For 0: -0.5 rounds to 0 because Math.round rounds halves up, giving
        // 45.
        return Math.round((yaw - 45F) / 90D) * 90 + 45F;
    }

    /**
     * Builds a fresh grid around the zone outlines and fills it from cached scans. It then queues
     * every nearby chunk, shades all cells, registers the texture, and paints the rows around the
     * player at once so the first frames are not blank. isActive guarantees at least one outline,
     * so the bounding box is finite.
     */
    private static void buildGrid(class_310 minecraft) {
        double minX = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (double[][] ring : polygons) {
            for (double[] point : ring) {
                minX = Math.min(minX, point[0]);
                minZ = Math.min(minZ, point[1]);
                maxX = Math.max(maxX, point[0]);
                maxZ = Math.max(maxZ, point[1]);
            }
        }
        // Сетка покрывает bbox всех полигонов с запасом в 152 блока.
        int size = Math.min((int) Math.ceil(Math.max(maxX - minX, maxZ - minZ)) + 152, MAX_WORLD_SPAN);
        // Example: outlines spanning 300 by 200 blocks give size 300 + 152 = 452, which is at most
        // 800, so pixelScale is 2 and textureSize 904. A 1500-block span is capped at 1600 blocks
        // around the outline center and drawn at one pixel per block.
        pixelScale = size * 2 <= MAX_WORLD_SPAN ? 2 : 1;
        originX = (int) Math.floor((minX + maxX) / 2.0D - size / 2.0D);
        originZ = (int) Math.floor((minZ + maxZ) / 2.0D - size / 2.0D);
        gridSize = size;
        textureSize = size * pixelScale;

        blockColors = new int[size * size];
        surfaceY = new int[size * size];
        waterDepths = new int[size * size];
        shadedColors = new int[size * size];
        // Marks every cell as not yet scanned before any cached data is copied in.
        Arrays.fill(surfaceY, Integer.MIN_VALUE);
        buildDistanceField();

        pendingChunks.clear();
        queuedChunks.clear();
        int minChunkX = originX >> 4;
        int minChunkZ = originZ >> 4;
        int maxChunkX = (originX + size - 1) >> 4;
        int maxChunkZ = (originZ + size - 1) >> 4;
        List<Long> chunkKeys = new ArrayList<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // A chunk is kept when any of 16 cells, sampled every 4 blocks, has a signed
                // distance above -22. pixelColor shows terrain only where distance + 16 - 1.2 +
                // relief >= -1, and relief is at least -2.7, so visible cells need a distance of
                // at least -18.5. The -22 cutoff covers them with room for the coarse sampling.
                boolean inside = false;
                for (int localZ = 0; localZ < 16 && !inside; localZ += 4) {
                    for (int localX = 0; localX < 16 && !inside; localX += 4) {
                        int gridX = chunkX * 16 + localX - originX;
                        int gridZ = chunkZ * 16 + localZ - originZ;
                        if (gridX >= 0 && gridZ >= 0 && gridX < size && gridZ < size
                                && distanceField[gridZ * size + gridX] > -22F) {
                            inside = true;
                        }
                    }
                }
                if (inside) {
                    long key = RtsMinimap.packChunk(chunkX, chunkZ);
                    chunkKeys.add(key);
                    // Cached data goes in without refresh because shadedColors is shaded for the
                    // whole grid after the loop, and the full texture is marked dirty below.
                    RtsMinimap.ColumnData cached = isChunkInZone(chunkX, chunkZ)
                            ? ZONE_SCANS.get(key)
                            : RtsMinimap.columnCache.get(key);
                    if (cached != null) {
                        applyColumnData(chunkX, chunkZ, cached, false);
                    }
                }
            }
        }
        // Чанки ближе к игроку сканируются раньше.
        double playerX = minecraft.field_1724.method_23317();
        // The queue starts with the chunks nearest to the player's position at build time; moving
        // afterwards does not reorder it.
        double playerZ = minecraft.field_1724.method_23321();
        chunkKeys.sort((first, second) -> Double.compare(
                chunkDistanceSq(first, playerX, playerZ),
                chunkDistanceSq(second, playerX, playerZ)));
        sortedChunks = chunkKeys.stream().mapToLong(Long::longValue).toArray();
        for (long key : sortedChunks) {
            if (queuedChunks.add(key)) {
                pendingChunks.addLast(key);
            }
        }
        // Every cell is shaded once here, including cells that still hold the Integer.MIN_VALUE
        // height.
        sweepCursor = 0;
        for (int index = 0; index < shadedColors.length; index++) {
            shadedColors[index] = RtsMinimap.shadeColumn(blockColors, surfaceY, waterDepths, size, index % size, index / size);
        }
        gridImage = new class_1011(textureSize, textureSize, true);
        // The texture's sampler is set to FilterMode.LINEAR, so the map is smoothed when drawn
        // scaled and rotated.
        gridTexture = new class_1043(TEXTURE_ID::toString, gridImage) {
            {
                field_63613 = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
            }
        };
        minecraft.method_1531().method_4616(TEXTURE_ID, gridTexture);
        // The whole texture is marked dirty for paintDirtyRows; the rows painted next are painted
        // again later as part of that sweep.
        dirtyMinX = 0;
        dirtyMinZ = 0;
        dirtyMaxX = textureSize - 1;
        dirtyMaxZ = textureSize - 1;
        // Paints the band of rows within PANEL_SIZE blocks of the player's Z, clamped to the
        // texture. Example: playerZ - originZ = 300 at pixelScale 2 paints rows 408 to 792.
        paintRows(
                (int) Math.max(0, Math.min(textureSize - 1, (playerZ - originZ - PANEL_SIZE) * pixelScale)),
                (int) Math.max(0, Math.min(textureSize - 1, (playerZ - originZ + PANEL_SIZE) * pixelScale)));
    }

    private static double chunkDistanceSq(long key, double playerX, double playerZ) {
        // Distance is measured from the chunk's center block, at 16 * chunk + 8 on each axis.
        double dx = RtsMinimap.chunkX(key) * 16 + 8 - playerX;
        double dz = RtsMinimap.chunkZ(key) * 16 + 8 - playerZ;
        return dx * dx + dz * dz;
    }

    /**
     * Even-odd ray-crossing test for each ring. A point inside any ring counts, so rings never cut
     * holes into each other. The division only runs for edges that straddle z, so zj - zi is never
     * zero there.
     */
    private static boolean pointInPolygons(List<double[][]> rings, double x, double z) {
        for (double[][] ring : rings) {
            boolean inside = false;
            for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
                double xi = ring[i][0];
                double zi = ring[i][1];
                double xj = ring[j][0];
                double zj = ring[j][1];
                if ((zi > z) != (zj > z) && x < (xj - xi) * (z - zi) / (zj - zi) + xi) {
                    inside = !inside;
                }
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }

    /**
     * A point is locked when it lies in a zone's polygon, or inside that zone's box (bounds
     * included) and outside every exclusion ring of the same zone. With no locked zones the result
     * is false.
     */
    private static boolean isInsideLockedZone(double x, double z) {
        for (LockedZone zone : zones) {
            if (pointInPolygons(List.<double[][]>of(zone.polygon()), x, z)) {
                return true;
            }
            if (x >= zone.box()[0] && x <= zone.box()[2] && z >= zone.box()[1] && z <= zone.box()[3]
                    && !pointInPolygons(zone.exclusions(), x, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Samples each cell at its center (+0.5) and marks it when it lies inside a locked zone or an
     * outline. Inside cells get the distance to the nearest outside cell minus 0.5, and outside
     * cells get the negated distance to the nearest inside cell minus 0.5, so two neighbors across
     * the edge read +0.5 and -0.5. This costs one polygon test per cell, up to 2.56 million for a
     * 1600-block grid.
     */
    private static void buildDistanceField() {
        int size = gridSize * gridSize;
        boolean[] mask = new boolean[size];
        insideZone = new boolean[size];
        for (int z = 0; z < gridSize; z++) {
            for (int x = 0; x < gridSize; x++) {
                double worldX = originX + x + 0.5D;
                double worldZ = originZ + z + 0.5D;
                int index = z * gridSize + x;
                insideZone[index] = isInsideLockedZone(worldX, worldZ);
                mask[index] = insideZone[index] || pointInPolygons(polygons, worldX, worldZ);
            }
        }
        float[] distToOutside = chamferDistance(mask, false);
        float[] distToInside = chamferDistance(mask, true);
        distanceField = new float[size];
        for (int index = 0; index < size; index++) {
            distanceField[index] = mask[index]
                    ? distToOutside[index] - 0.5F
                    : -(distToInside[index] - 0.5F);
        }
    }

    /**
     * Chamfer distance transform with step 1 and diagonal step 1.4142. Cells whose mask equals
     * invert are sources at 0, so invert false measures distance to outside cells and invert true
     * to inside cells. The forward pass propagates from upper-left neighbors and the backward pass
     * from lower-right ones; both are needed for a full 8-neighbor result. Values never exceed the
     * start value 128, so farther cells read as 128.
     */
    private static float[] chamferDistance(boolean[] mask, boolean invert) {
        int size = gridSize * gridSize;
        float far = 128;
        float diagonal = 1.4142F;
        float[] dist = new float[size];
        for (int index = 0; index < size; index++) {
            dist[index] = mask[index] == invert ? 0 : far;
        }
        for (int z = 0; z < gridSize; z++) {
            for (int x = 0; x < gridSize; x++) {
                int i = z * gridSize + x;
                float best = dist[i];
                if (x > 0) best = Math.min(best, dist[i - 1] + 1);
                if (z > 0) {
                    best = Math.min(best, dist[i - gridSize] + 1);
                    if (x > 0) best = Math.min(best, dist[i - gridSize - 1] + diagonal);
                    if (x < gridSize - 1) best = Math.min(best, dist[i - gridSize + 1] + diagonal);
                }
                dist[i] = best;
            }
        }
        for (int z = gridSize - 1; z >= 0; z--) {
            for (int x = gridSize - 1; x >= 0; x--) {
                int i = z * gridSize + x;
                float best = dist[i];
                if (x < gridSize - 1) best = Math.min(best, dist[i + 1] + 1);
                if (z < gridSize - 1) {
                    best = Math.min(best, dist[i + gridSize] + 1);
                    if (x < gridSize - 1) best = Math.min(best, dist[i + gridSize + 1] + diagonal);
                    if (x > 0) best = Math.min(best, dist[i + gridSize - 1] + diagonal);
                }
                dist[i] = best;
            }
        }
        return dist;
    }

    private static void processPendingChunks(class_638 level) {
        // Ограничение по времени и числу чанков за тик.
        long deadline = System.nanoTime() + 700_000L;
        // At most 4 loaded chunks are scanned and 48 keys taken per tick. Unloaded chunks count
        // only as visited, so a grid of mostly unloaded chunks still ends the loop quickly.
        int processed = 0;
        int visited = 0;
        while (processed < 4 && visited < 48 && System.nanoTime() < deadline) {
            long key;
            // Queued chunks come first. The sweep over sortedChunks runs only when the queue is
            // empty, and the method returns early only when neither source has a chunk.
            if (!pendingChunks.isEmpty()) {
                key = pendingChunks.pollFirst();
                queuedChunks.remove(key);
            } else if (sortedChunks.length > 0) {
                key = sortedChunks[sweepCursor++ % sortedChunks.length];
            } else {
                return;
            }
            visited++;
            int chunkX = RtsMinimap.chunkX(key);
            int chunkZ = RtsMinimap.chunkZ(key);
            // Unloaded chunks are skipped. A chunk taken from the queue is not requeued, so it
            // waits for the sweep or a new load event.
            if (!level.method_2935().method_12123(chunkX, chunkZ)) {
                continue;
            }
            processed++;
            // Chunks touching a locked zone are scanned with remapping and stored in ZONE_SCANS;
            // others go to RtsMinimap.columnCache. A scan equal to the cached one is dropped, so
            // an unchanged chunk costs no repaint.
            if (isChunkInZone(chunkX, chunkZ)) {
                RtsMinimap.ColumnData zoneData = buildZoneColumn(level, level.method_8497(chunkX, chunkZ));
                if (zoneData.matches(ZONE_SCANS.get(key))) {
                    continue;
                }
                ZONE_SCANS.put(key, zoneData);
                applyColumnData(chunkX, chunkZ, zoneData, true);
                continue;
            }
            RtsMinimap.ColumnData data = RtsMinimap.buildColumnData(level, level.method_8497(chunkX, chunkZ));
            if (data.matches(RtsMinimap.columnCache.get(key))) {
                continue;
            }
            RtsMinimap.columnCache.put(key, data);
            applyColumnData(chunkX, chunkZ, data, true);
        }
    }

    /**
     * True when any of the chunk's 256 columns has its grid cell inside a locked zone; false when
     * there are no locked zones or no grid. Cells outside the grid are skipped.
     */
    private static boolean isChunkInZone(int chunkX, int chunkZ) {
        if (zones.isEmpty() || gridSize == 0) {
            return false;
        }
        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                int gridX = chunkX * 16 + localX - originX;
                int gridZ = chunkZ * 16 + localZ - originZ;
                if (gridX >= 0 && gridZ >= 0 && gridX < gridSize && gridZ < gridSize
                        && insideZone[gridZ * gridSize + gridX]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans each of the chunk's 256 columns downward from the height that method_12005 gives for
     * field_13202, for at most 48 blocks. The first block with a non-zero RtsMinimap.blockColor
     * wins. States for which method_26215 holds, states remapped to null, and states matching the
     * field_11455 and method_15769 test are passed over. A column without a hit gets color 0 and
     * height Integer.MIN_VALUE.
     */
    private static RtsMinimap.ColumnData buildZoneColumn(class_638 level, class_2818 chunk) {
        int[] colors = new int[256];
        int[] heights = new int[256];
        int[] columnWaterDepths = new int[256];
        int minY = level.method_31607();
        int baseX = chunk.method_12004().method_8326();
        int baseZ = chunk.method_12004().method_8328();
        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                int index = localZ * 16 + localX;
                int worldX = baseX + localX;
                int worldZ = baseZ + localZ;
                int gridX = worldX - originX;
                int gridZ = worldZ - originZ;
                boolean inZone = gridX >= 0 && gridZ >= 0 && gridX < gridSize && gridZ < gridSize
                        && insideZone[gridZ * gridSize + gridX];
                int y = chunk.method_12005(class_2902.class_2903.field_13202, localX, localZ);
                int color = 0;
                for (int depth = 0; depth < 48 && y >= minY; depth++, y--) {
                    class_2680 state = chunk.method_8320(SCAN_POS.method_10103(worldX, y, worldZ));
                    if (state.method_26215()) {
                        continue;
                    }
                    // Remapping applies only to cells inside a locked zone with y between 0 and
                    // 165; elsewhere the block is used as it is.
                    class_2680 mapped = inZone && y >= 0 && y <= 165 ? remapBlock(state) : state;
                    if (mapped == null || mapped.method_26215() || mapped.method_26217() == class_2464.field_11455
                            && mapped.method_26227().method_15769()) {
                        continue;
                    }
                    color = RtsMinimap.blockColor(level, mapped, SCAN_POS);
                    if (color != 0) {
                        // For a water hit, counts the consecutive water blocks directly below, up
                        // to 18, and stores the count plus one: a single water block gives 1, and
                        // water three blocks deep gives 3.
                        if (RtsMinimap.isWaterBlock(mapped)) {
                            int below = 0;
                            while (below < 18 && y - below - 1 >= minY
                                    && RtsMinimap.isWaterBlock(chunk.method_8320(SCAN_POS.method_10103(worldX, y - below - 1, worldZ)))) {
                                below++;
                            }
                            columnWaterDepths[index] = below + 1;
                        }
                        break;
                    }
                }
                colors[index] = color;
                // y holds the hit height because the loop breaks before its y-- step on a hit.
                heights[index] = color == 0 ? Integer.MIN_VALUE : y;
            }
        }
        return new RtsMinimap.ColumnData(colors, heights, columnWaterDepths);
    }

    /**
     * Maps a block in a locked zone to the state shown on the map, or to null so the scan looks
     * through it to the block below. The checks run in order and the first match decides: listed
     * blocks, lights, levers and glass are kept; four colored glass kinds and red concrete get
     * fixed substitutes; class_2488 blocks with 2 to 5 layers, and moss carpets, become
     * field_55056, while other layer counts vanish; mushrooms and fungi vanish; seagrass and kelp
     * are kept; wood becomes its pale oak form; ground becomes FOG_STATE; listed plants vanish;
     * everything else becomes field_55054.
     */
    private static class_2680 remapBlock(class_2680 state) {
        String name = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
        if (state.method_27852(class_2246.field_10499) || state.method_27852(class_2246.field_31037)
                || name.contains("lantern") || name.contains("torch") || name.equals("lever")) {
            return state;
        }
        if (state.method_27852(class_2246.field_10382) || state.method_27852(class_2246.field_55054)
                || state.method_26204() instanceof class_2428 || state.method_27852(class_2246.field_10030)) {
            return state;
        }
        switch (name) {
            case "red_stained_glass", "green_stained_glass", "lime_stained_glass", "yellow_stained_glass":
                return class_2246.field_10555.method_9564();
            case "red_stained_glass_pane", "green_stained_glass_pane", "lime_stained_glass_pane", "yellow_stained_glass_pane":
                return class_2246.field_10077.method_9564();
            case "red_concrete":
                return class_2246.field_10038.method_9564();
        }
        if (name.contains("glass")) {
            return state;
        }
        if (state.method_26204() instanceof class_2488) {
            int layers = state.method_11654(class_2488.field_11518);
            return layers > 1 && layers <= 5 ? class_2246.field_55056.method_9564() : null;
        }
        if (name.equals("moss_carpet") || name.equals("pale_moss_carpet")) {
            return class_2246.field_55056.method_9564();
        }
        if (name.equals("brown_mushroom") || name.equals("red_mushroom") || name.equals("crimson_fungus") || name.equals("warped_fungus")) {
            return null;
        }
        if (name.contains("seagrass") || name.equals("kelp") || name.equals("kelp_plant")) {
            return state;
        }
        // Names starting with pale_oak_ get null here and fall through to the checks below.
        class_2680 paleState = paleOakVariant(name);
        if (paleState != null) {
            return paleState;
        }
        if (GROUND_BLOCKS.contains(name)) {
            return FOG_STATE;
        }
        if (isNonSolidPlant(name)) {
            return null;
        }
        return class_2246.field_55054.method_9564();
    }

    /**
     * Returns the pale oak counterpart of a wood block, or null when there is none; remapBlock
     * then goes on to its next check. Example: spruce_stairs becomes pale_oak_stairs, and a
     * sapling returns null. Names that match no prefix, and mangrove_roots, use the fixed table
     * below. An id the registry lacks resolves to field_10124's state, which the method_26215
     * check turns into null.
     */
    private static class_2680 paleOakVariant(String name) {
        if (name.startsWith("pale_oak_")) {
            return null;
        }
        String variant = null;
        for (String prefix : WOOD_PREFIXES) {
            if (name.startsWith(prefix) && !name.equals("mangrove_roots")) {
                String suffix = name.substring(prefix.length());
                if (suffix.contains("sapling")) {
                    return null;
                }
                variant = "pale_oak_" + suffix;
                break;
            }
        }
        if (variant == null) {
            variant = switch (name) {
                case "crimson_stem", "warped_stem", "bamboo_block", "mangrove_roots", "muddy_mangrove_roots" -> "pale_oak_log";
                case "stripped_crimson_stem", "stripped_warped_stem", "stripped_bamboo_block" -> "stripped_pale_oak_log";
                case "crimson_hyphae", "warped_hyphae" -> "pale_oak_wood";
                case "stripped_crimson_hyphae", "stripped_warped_hyphae" -> "stripped_pale_oak_wood";
                case "bamboo_planks", "bamboo_mosaic" -> "pale_oak_planks";
                case "bamboo_mosaic_slab" -> "pale_oak_slab";
                case "bamboo_mosaic_stairs" -> "pale_oak_stairs";
                case "azalea_leaves", "flowering_azalea_leaves" -> "pale_oak_leaves";
                default -> null;
            };
        }
        if (variant == null) {
            return null;
        }
        class_2680 state = BLOCK_CACHE.computeIfAbsent(variant,
                id -> class_7923.field_41175.method_17966(class_2960.method_60656(id))
                        .map(block -> block.method_9564())
                        .orElse(class_2246.field_10124.method_9564()));
        return state.method_26215() ? null : state;
    }

    /**
     * True means remapBlock hides the block. Mushroom blocks and mushroom_stem are excluded first
     * because the later "mushroom" substring test would otherwise match them.
     */
    private static boolean isNonSolidPlant(String name) {
        if (name.endsWith("_mushroom_block") || name.equals("mushroom_stem")) {
            return false;
        }
        return Set.of("short_grass", "tall_grass", "fern", "large_fern", "dead_bush", "sugar_cane",
                "cactus", "bamboo", "lily_pad", "nether_wart", "cocoa", "spore_blossom",
                "glow_lichen", "bush").contains(name)
                || name.endsWith("_bush") || name.contains("flower") || name.contains("mushroom")
                || name.contains("fungus") || name.contains("sapling") || name.contains("seagrass")
                || name.contains("vine") || name.contains("dripleaf") || name.contains("kelp")
                || name.contains("roots") || name.contains("crop");
    }

    /**
     * Copies a 16-by-16 scan into the grid arrays, skipping cells outside the grid. With refresh,
     * it reshades the chunk's cells plus the next row and column, then marks the chunk plus one
     * block on every side dirty. Example: startX - originX = 32 at pixelScale 2 gives dirty X from
     * 62 to 97.
     */
    private static void applyColumnData(int chunkX, int chunkZ, RtsMinimap.ColumnData data, boolean refresh) {
        int startX = chunkX * 16;
        int startZ = chunkZ * 16;
        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                int gridX = startX + localX - originX;
                int gridZ = startZ + localZ - originZ;
                if (gridX < 0 || gridZ < 0 || gridX >= gridSize || gridZ >= gridSize) {
                    continue;
                }
                int index = gridZ * gridSize + gridX;
                int src = localZ * 16 + localX;
                blockColors[index] = data.colors()[src];
                surfaceY[index] = data.heights()[src];
                waterDepths[index] = data.waterDepths()[src];
            }
        }
        if (!refresh) {
            return;
        }
        int minGridX = Math.max(0, startX - originX);
        int minGridZ = Math.max(0, startZ - originZ);
        int maxGridX = Math.min(gridSize - 1, startX + 16 - originX);
        int maxGridZ = Math.min(gridSize - 1, startZ + 16 - originZ);
        for (int z = minGridZ; z <= maxGridZ; z++) {
            for (int x = minGridX; x <= maxGridX; x++) {
                shadedColors[z * gridSize + x] = RtsMinimap.shadeColumn(blockColors, surfaceY, waterDepths, gridSize, x, z);
            }
        }
        // Перерисовываем область чанка с запасом в блок с каждой стороны.
        markDirty(
                Math.max(0, startX - originX - 1) * pixelScale,
                Math.max(0, startZ - originZ - 1) * pixelScale,
                Math.min(gridSize, startX + 17 - originX) * pixelScale - 1,
                Math.min(gridSize, startZ + 17 - originZ) * pixelScale - 1);
    }

    /**
     * Grows the dirty rectangle to include the given one, clamped to the texture. Starting from
     * the empty MAX_VALUE / -1 pair, the first call sets the rectangle exactly. The call is
     * ignored when there is no texture.
     */
    private static void markDirty(int x0, int z0, int x1, int z1) {
        if (textureSize == 0) {
            return;
        }
        dirtyMinX = Math.max(0, Math.min(dirtyMinX, x0));
        dirtyMinZ = Math.max(0, Math.min(dirtyMinZ, z0));
        dirtyMaxX = Math.min(textureSize - 1, Math.max(dirtyMaxX, x1));
        dirtyMaxZ = Math.min(textureSize - 1, Math.max(dirtyMaxZ, z1));
    }

    /**
     * Deterministic integer hash of a lattice point, reduced to its low 16 bits and scaled to [0,
     * 1]; the same (x, z) always gives the same value.
     */
    private static double hashNoise(int x, int z) {
        long h = x * 374761393L + z * 668265263L;
        h = (h ^ (h >>> 13)) * 1274126177L;
        return ((h ^ (h >>> 16)) & 0xFFFFL) / 65535.0D;
    }

    /**
     * Value noise: hashes the four surrounding lattice points and blends them with smoothstep
     * weights 3f^2 - 2f^3. The result is therefore continuous in x and z and stays within [0, 1].
     */
    private static double valueNoise(double x, double z) {
        int ix = (int) Math.floor(x);
        int iz = (int) Math.floor(z);
        double fx = x - ix;
        double fz = z - iz;
        double sx = fx * fx * (3.0D - 2.0D * fx);
        double sz = fz * fz * (3.0D - 2.0D * fz);
        double n00 = hashNoise(ix, iz);
        double n10 = hashNoise(ix + 1, iz);
        double n01 = hashNoise(ix, iz + 1);
        double n11 = hashNoise(ix + 1, iz + 1);
        double top = n00 + (n10 - n00) * sx;
        return top + (n01 + (n11 - n01) * sx - top) * sz;
    }

    /**
     * Fog color at coordinates in half-block units, repeating every FOG_TILE_SIZE. The tile image
     * is used only when it is exactly 128 by 128, and its alpha is forced opaque. Otherwise two
     * noise octaves, at scales 9 and 3, blend between a dark and a light gray.
     */
    private static int fogColor(int x, int z) {
        if (!tileLoaded) {
            tileLoaded = true;
            tileImage = CognitionTextures.getImage("minimap/fog_tile.png");
        }
        int localX = Math.floorMod(x, FOG_TILE_SIZE);
        int localZ = Math.floorMod(z, FOG_TILE_SIZE);
        if (tileImage != null && tileImage.method_4307() == FOG_TILE_SIZE && tileImage.method_4323() == FOG_TILE_SIZE) {
            return 0xFF000000 | tileImage.method_61940(localX, localZ);
        }
        double base = valueNoise(localX / 9.0D, localZ / 9.0D) * 0.7D
                + valueNoise(localX / 3.0D, localZ / 3.0D) * 0.3D;
        return RtsMinimap.lerpColor(0xFF6A707A, 0xFFE4E8EE, base);
    }

    private static int pixelColor(int px, int py) {
        // Fog coordinates use two units per block at either pixel scale, matching the tile drawn
        // in renderHud: at pixelScale 2 px maps one to one, and at pixelScale 1 px 10 becomes 20.
        int fog = fogColor(originX * 2 + px * 2 / pixelScale, originZ * 2 + py * 2 / pixelScale);
        int gx = px / pixelScale;
        int gz = py / pixelScale;
        if (gx < 0 || gz < 0 || gx >= gridSize || gz >= gridSize) {
            return fog;
        }
        int index = gz * gridSize + gx;

        // Шум края зависит от мировых координат пикселя.
        double worldX = originX + (px + 0.5D) / pixelScale;
        // relief stays within ±2.7 (±2 from the coarse octave and ±0.7 from the fine one), so the
        // visible border sits about 14.8 blocks outside the mask with a ragged edge.
        double worldZ = originZ + (py + 0.5D) / pixelScale;
        double relief = (valueNoise(worldX / 6.0D, worldZ / 6.0D) - 0.5D) * 4.0D
                + (valueNoise(worldX / 2.2D, worldZ / 2.2D) - 0.5D) * 1.4D;
        double height = distanceField[index] + 16.0F - 1.2D + relief;
        // Example: a cell 15 blocks outside has distance -14.5. With relief 0, height is -14.5 +
        // 16 - 1.2 = 0.3, which falls in the fade band below at brightness 0.55 + 0.45 * 0.1 =
        // 0.595. Below -1, or where no block was found, fog shows through; between -1 and 0 the
        // fog is darkened to 0.72 and reads as an outline.
        if (height < -1.0D || blockColors[index] == 0) {
            return fog;
        }
        if (height < 0.0D) {
            return RtsMinimap.scaleBrightness(fog, 0.72D);
        }
        int shade = shadedColors[index];
        if (height < 3.0D) {
            shade = RtsMinimap.scaleBrightness(shade, 0.55D + 0.45D * height / 3.0D);
        }
        return shade;
    }

    /**
     * Repaints whole rows from startRow to endRow into gridImage, limited to the dirty X range, and
     * flags the image for upload. Rows are taken as given, so the caller must keep them within the
     * texture.
     */
    private static void paintRows(int startRow, int endRow) {
        if (gridImage == null) {
            return;
        }
        int minX = Math.max(0, dirtyMinX);
        int maxX = Math.min(textureSize - 1, dirtyMaxX);
        for (int y = startRow; y <= endRow; y++) {
            for (int x = minX; x <= maxX; x++) {
                gridImage.method_61941(x, y, pixelColor(x, y));
            }
        }
        gridDirty = true;
    }

    /**
     * Consumes the dirty rectangle from the top, 8 rows per step, until the deadline; dirtyMinZ
     * moves forward so the next tick resumes there. A step that has started always finishes, even
     * past the deadline. When everything is painted, the rectangle is reset to empty. Example: a
     * fresh 904-pixel texture takes 113 steps.
     */
    private static void paintDirtyRows(long deadline) {
        if (gridImage == null) {
            return;
        }
        while (dirtyMinZ <= dirtyMaxZ && System.nanoTime() < deadline) {
            int end = Math.min(dirtyMaxZ, dirtyMinZ + 7);
            paintRows(dirtyMinZ, end);
            dirtyMinZ = end + 1;
        }
        if (dirtyMinZ > dirtyMaxZ) {
            dirtyMinX = Integer.MAX_VALUE;
            dirtyMinZ = Integer.MAX_VALUE;
            dirtyMaxX = -1;
            dirtyMaxZ = -1;
        }
    }

    /** Масштаб GUI, не меньше 1. */
    private static double guiScale() {
        // Read from method_22683().method_4495() on every call, so the layout follows scale
        // changes without any cached state.
        return Math.max(1, class_310.method_1551().method_22683().method_4495());
    }

    /** Сторона мини-карты: 31% высоты экрана в пределах от 90 до 220. */
    private static double panelSide(int screenHeight) {
        // Example: a screen 480 units high gives 148.8. Below about 290 units the side stays at
        // 90, and above about 710 units it stays at 220.
        return Math.max(90D, Math.min(220D, screenHeight * 0.31D));
    }

    /** Отступ мини-карты от края экрана. */
    private static double marginFor(int screenHeight) {
        // At least 3 units; above about 214 units of height the margin is 1.4% of the height.
        return Math.max(3D, screenHeight * 0.014D);
    }

    /** Сдвиг вниз под иконки эффектов: 25, если есть только полезные, 50, если есть вредные. */
    private static double statusOffset(class_310 minecraft) {
        // Only effects for which method_5592 holds are counted. A single harmful effect selects
        // 50, even when beneficial ones are present.
        boolean beneficial = false;
        boolean harmful = false;
        for (class_1293 effect : minecraft.field_1724.method_6026()) {
            if (!effect.method_5592()) {
                continue;
            }
            if (effect.method_5579().comp_349().method_5573()) {
                beneficial = true;
            } else {
                harmful = true;
            }
        }
        return harmful ? 50.0D : beneficial ? 25.0D : 0.0D;
    }

    /** Левый край мини-карты, выровненный по физическим пикселям. */
    private static double panelLeft(int screenWidth, int screenHeight) {
        // Rounded down to a whole physical pixel: at gui 2, an edge at 123.3 becomes floor(246.6)
        // / 2 = 123.0, so the frame texture drawn at 1/gui scale lands on pixel boundaries.
        double gui = guiScale();
        return Math.floor((screenWidth - marginFor(screenHeight) - panelSide(screenHeight)) * gui) / gui;
    }

    /** Верхний край мини-карты, выровненный по физическим пикселям. */
    private static double panelTop(class_310 minecraft, int screenHeight) {
        // Margin plus the status-effect offset, rounded down to a whole physical pixel the same
        // way as panelLeft.
        double gui = guiScale();
        double fromTop = marginFor(screenHeight) + statusOffset(minecraft);
        return Math.floor(fromTop * gui) / gui;
    }

    /**
     * Shared by renderHud and markerAt, so hover tooltips follow the same rules as drawing.
     * It needs a built grid with its image, a computed yaw, field_1842 false, and either no screen
     * or a class_408 screen.
     */
    private static boolean canRender(class_310 minecraft) {
        return isActive(minecraft) && gridSize > 0 && gridImage != null && !Float.isNaN(lastYaw)
                && !minecraft.field_1690.field_1842 && (minecraft.field_1755 == null || minecraft.field_1755 instanceof class_408);
    }

    private static double scaleFactor(double size) {
        // Screen units per block. The panel's diagonal, PANEL_SIZE * sqrt(2) blocks, spans the
        // whole frame side, so the rotated square fills the diamond. Example: side 220 gives 220 /
        // 135.8 = 1.62.
        return size / (PANEL_SIZE * Math.sqrt(2.0D));
    }

    /** Горизонтальные координаты X/Z. */
    private static double[] planarPosition(class_243 pos) {
        return new double[] {pos.field_1352, pos.field_1350};
    }

    /**
     * Rotates a world offset from the player by the view yaw and scales it; screen Y grows
     * downward, hence the subtraction. At yaw 45 all four coefficients are ±0.707, so one block
     * east (dx 1) lands 0.707 * scaleFactor left of and below the center. This must agree with the
     * PI - viewRadians rotation that renderHud applies to the texture.
     */
    private static ShapeRenderer.Point toMapPoint(double worldX, double worldZ, double[] center,
                                                 double centerX, double centerY, double scaleFactor) {
        double dx = worldX - center[0];
        double dz = worldZ - center[1];
        return new ShapeRenderer.Point(
                centerX + scaleFactor * (dx * mapNegCos + dz * mapNegSin),
                centerY - scaleFactor * (dx * mapSinNeg + dz * mapCos));
    }

    private static boolean isWithinRange(double x, double z, double[] center, double radius) {
        // A square test along world axes: the point must lie within 48 blocks of the player on
        // each axis, minus radius. Example: radius 5 keeps points within 43 blocks.
        double limit = PANEL_SIZE / 2.0D - radius;
        return Math.abs(x - center[0]) <= limit && Math.abs(z - center[1]) <= limit;
    }

    /** Растеризует рамку заново только при смене размера; 4 сэмпла на пиксель. */
    private static void buildFrame(class_310 minecraft, double size, double gui) {
        // Rasterizes the diamond frame at physical resolution, capped at 1024 pixels, with 2-by-2
        // samples at quarter offsets per pixel. Colors are averaged weighted by sample alpha,
        // while alpha is a plain mean, so edge pixels keep the band color instead of darkening.
        // Example: two opaque white samples and two empty ones give alpha 127 with full white.
        int side = Math.min(1024, (int) Math.round(size * gui));
        if (side == frameSide && frameTexture != null) {
            return;
        }
        clearFrame();
        frameImage = new class_1011(side, side, true);
        frameSide = side;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int alphaSum = 0;
                int redSum = 0;
                int greenSum = 0;
                int blueSum = 0;
                for (int sample = 0; sample < 4; sample++) {
                    int color = ringColor(x + 0.25D + (sample & 1) * 0.5D, y + 0.25D + (sample >> 1) * 0.5D, gui);
                    int alpha = color >>> 24;
                    alphaSum += alpha;
                    redSum += (color >> 16 & 0xFF) * alpha;
                    greenSum += (color >> 8 & 0xFF) * alpha;
                    blueSum += (color & 0xFF) * alpha;
                }
                frameImage.method_61941(x, y, alphaSum == 0
                        ? 0
                        : alphaSum / 4 << 24 | redSum / alphaSum << 16 | greenSum / alphaSum << 8 | blueSum / alphaSum);
            }
        }
        frameTexture = new class_1043(FRAME_TEXTURE_ID::toString, frameImage);
        minecraft.method_1531().method_4616(FRAME_TEXTURE_ID, frameTexture);
        frameTexture.method_4524();
    }

    /** Цвет рамки в точке: полосы по расстоянию от края ромба внутрь. */
    private static int ringColor(double px, double py, double scale) {
        // half - |px - half| - |py - half| is the inward L1 distance from the diamond edge.
        // Dividing by sqrt(2) turns it into perpendicular distance in physical pixels, and
        // dividing by scale turns that into GUI units. Seven equal bands make a frame as thick as
        // RtsMinimap.frameWidthFor of the GUI side: one near-black, three of a diagonal gradient,
        // two of a horizontal gradient and one dark purple. The corners outside the diamond and the
        // interior stay transparent.
        double half = frameSide / 2.0D;
        double ringDist = (half - Math.abs(px - half) - Math.abs(py - half)) / Math.sqrt(2.0D) / scale;
        double band = RtsMinimap.frameWidthFor(frameSide / scale) / 7.0D;
        if (ringDist < 0) {
            return 0;
        }
        if (ringDist < band) {
            return 0xFF080808;
        }
        if (ringDist < band * 4) {
            return RtsMinimap.lerpColor(0xFFFFD0FF, 0xFF9C83FF, (px + py) / (2 * frameSide));
        }
        if (ringDist < band * 6) {
            return RtsMinimap.lerpColor(0xFFD753E7, 0xFF5306B1, px / frameSide);
        }
        if (ringDist < band * 7) {
            return 0xFF250025;
        }
        return 0;
    }

    /**
     * Draws the whole map each frame. Texture uploads and frame rasterization also happen here,
     * not in the tick.
     */
    private static void renderHud(class_332 context, class_9779 tickCounter) {
        class_310 minecraft = class_310.method_1551();
        if (!canRender(minecraft)) {
            return;
        }
        int screenWidth = context.method_51421();
        int screenHeight = context.method_51443();
        double gui = guiScale();
        double size = panelSide(screenHeight);
        long now = System.currentTimeMillis();

        // Uploads when repainting has finished, or at most every 250 ms while it is still running,
        // so a long repaint still shows progress.
        if (gridDirty && (dirtyMinZ > dirtyMaxZ || now - lastUploadMillis >= 250L)) {
            gridTexture.method_4524();
            gridDirty = false;
            lastUploadMillis = now;
        }
        buildFrame(minecraft, size, gui);

        double snapX = panelLeft(screenWidth, screenHeight);
        double snapY = panelTop(minecraft, screenHeight);
        double centerX = snapX + size / 2;
        double centerY = snapY + size / 2;
        double unitsPerBlock = scaleFactor(size);
        float partialTick = tickCounter.method_60637(false);
        class_243 playerPos = minecraft.field_1724.method_30950(partialTick);
        double[] center = planarPosition(playerPos);

        // The map is drawn in texture-pixel space. The stack rotates about the panel center,
        // scales so one block becomes unitsPerBlock screen units, and shifts so that a
        // PANEL_SIZE-block square is centered on the player.
        int frameSize = PANEL_SIZE * pixelScale;
        Matrix3x2fStack stack = context.method_51448();
        stack.pushMatrix();
        stack.translate((float) centerX, (float) centerY);
        stack.rotate((float) (Math.PI - viewRadians));
        stack.scale((float) (unitsPerBlock / pixelScale), (float) (unitsPerBlock / pixelScale));
        stack.translate(-frameSize / 2.0F, -frameSize / 2.0F);
        class_2960 fogTileId = CognitionTextures.getId("minimap/fog_tile.png");
        if (fogTileId != null) {
            // Фоновый тайл: два пикселя на блок, сдвиг по мировой позиции.
            stack.pushMatrix();
            // The 192-by-192 tile region at half pixel scale covers 96 * pixelScale pixels, the
            // full panel, at two tile pixels per block. U and V are the world offset of the panel
            // corner modulo the tile plus its fraction, so the tile scrolls smoothly with the
            // player and lines up with fogColor's coordinates.
            stack.scale(pixelScale / 2.0F, pixelScale / 2.0F);
            float tileU = Math.floorMod((long) Math.floor((center[0] - PANEL_SIZE / 2.0D) * 2.0D), FOG_TILE_SIZE);
            float tileV = Math.floorMod((long) Math.floor((center[1] - PANEL_SIZE / 2.0D) * 2.0D), FOG_TILE_SIZE);
            float fracU = (float) ((center[0] - PANEL_SIZE / 2.0D) * 2.0D - Math.floor((center[0] - PANEL_SIZE / 2.0D) * 2.0D));
            float fracV = (float) ((center[1] - PANEL_SIZE / 2.0D) * 2.0D - Math.floor((center[1] - PANEL_SIZE / 2.0D) * 2.0D));
            context.method_25302(class_10799.field_56883, fogTileId, 0, 0, tileU + fracU, tileV + fracV, 192, 192, 192, 192, FOG_TILE_SIZE, FOG_TILE_SIZE);
            stack.popMatrix();
        } else {
            // Flat fill when the fog tile texture is not available.
            context.method_25294(0, 0, frameSize, frameSize, 0xFF8A8F98);
        }
        // Рисуется только та часть карты, что лежит внутри текстуры.
        double offsetX = (center[0] - originX - PANEL_SIZE / 2.0D) * pixelScale;
        double offsetZ = (center[1] - originZ - PANEL_SIZE / 2.0D) * pixelScale;
        double clipX0 = Math.max(0.0D, offsetX);
        double clipZ0 = Math.max(0.0D, offsetZ);
        double clipX1 = Math.min(textureSize, offsetX + frameSize);
        double clipZ1 = Math.min(textureSize, offsetZ + frameSize);
        int clipW = (int) Math.floor(clipX1 - clipX0);
        int clipH = (int) Math.floor(clipZ1 - clipZ0);
        if (clipW > 0 && clipH > 0) {
            stack.translate((float) (clipX0 - offsetX), (float) (clipZ0 - offsetZ));
            context.method_25302(class_10799.field_56883, TEXTURE_ID, 0, 0,
                    (float) clipX0, (float) clipZ0, clipW, clipH, clipW, clipH, textureSize, textureSize);
        }
        stack.popMatrix();

        stack.pushMatrix();
        // The frame is drawn at 1/gui, so one image pixel covers one physical pixel; snapX and
        // snapY are already aligned to physical pixels.
        stack.translate((float) snapX, (float) snapY);
        stack.scale((float) (1.0D / gui), (float) (1.0D / gui));
        context.method_25290(class_10799.field_56883, FRAME_TEXTURE_ID, 0, 0, 0.0F, 0.0F, frameSide, frameSide, frameSide, frameSide);
        stack.popMatrix();

        // markerRadius is about the frame thickness plus one, converted to blocks, so markers and
        // units near the panel edge are hidden instead of overlapping the frame. iconScale grows
        // with the side and never drops below 0.6.
        double markerRadius = (RtsMinimap.frameWidthFor(size) + 1) / unitsPerBlock;
        double iconScale = Math.max(0.6D, size / 220.0D);
        drawMarkers(context, minecraft, center, centerX, centerY, unitsPerBlock, markerRadius, size, now, screenWidth, screenHeight);
        drawUnits(context, center, centerX, centerY, unitsPerBlock, markerRadius, iconScale, now);
        drawPlayerArrow(context, minecraft, playerPos, center, centerX, centerY, unitsPerBlock, iconScale, partialTick);
    }

    /** Левый верхний угол, размер и масштаб иконки; общий для отрисовки и наведения. */
    private static double[] markerLayout(Marker marker, double[] center, double centerX, double centerY,
                                         double unitsPerBlock, double size) {
        // Returns {left, top, width, height, scale}. The corner is rounded to whole physical
        // pixels, and +2 moves the icon down so its tip overlaps the marker point. drawMarkers and
        // markerAt both use this layout, so hit boxes match the drawn icons.
        ShapeRenderer.Point point = toMapPoint(marker.worldX(), marker.worldZ(), center, centerX, centerY, unitsPerBlock);
        double gui = guiScale();
        int scale = markerScale(size, gui);
        double iconWidth = ICON_WIDTH * scale / gui;
        double iconHeight = ICON_HEIGHT * scale / gui;
        // Низ иконки стоит на точке маркера.
        return new double[] {
                Math.round((point.x() - iconWidth / 2D) * gui) / gui,
                Math.round((point.y() - iconHeight + 2D) * gui) / gui,
                iconWidth,
                iconHeight,
                scale
        };
    }

    /**
     * Integer multiplier, at least 1, so atlas pixels map to whole physical pixels. Example: side
     * 220 at gui 2 gives 220 * 0.085 * 2 / 32 = 1.17, which rounds to 1; at gui 3 it gives 1.75,
     * which rounds to 2.
     */
    private static int markerScale(double size, double gui) {
        // Ширина иконки около 8,5% стороны мини-карты.
        return (int) Math.max(1, Math.round(size * 0.085D * gui / ICON_WIDTH));
    }

    /** Тинт иконки: белый для доступной точки, иначе серый, светлеющий по ходу кулдауна. */
    private static int markerTint(Marker marker, long now) {
        // Returns an opaque tint, not an alpha. An unlocked point past its expiry gets white;
        // otherwise the gray brightness runs from 0.28 to 0.70 with cooldown progress. A locked
        // point, or one without totalMillis, stays at level 71, and halfway through a cooldown
        // gives level 125.
        long remaining = marker.expiresAt() - now;
        if (!marker.locked() && remaining <= 0) {
            return 0xFFFFFFFF;
        }
        double progress = marker.locked() || marker.totalMillis() <= 0
                ? 0.0D
                : 1.0D - Math.min(1.0D, remaining / (double) marker.totalMillis());
        int level = (int) Math.round(255 * (0.28D + 0.42D * progress));
        return 0xFF000000 | level << 16 | level << 8 | level;
    }

    private static void drawMarkers(class_332 context, class_310 minecraft, double[] center,
                                    double centerX, double centerY, double unitsPerBlock, double markerRadius,
                                    double size, long now, int screenWidth, int screenHeight) {
        // Sorted by screen Y, so markers lower on the map are drawn later and cover those above
        // them.
        List<Marker> sorted = new ArrayList<>(markers);
        sorted.sort(Comparator.comparingDouble(marker -> toMapPoint(marker.worldX(), marker.worldZ(), center, centerX, centerY, unitsPerBlock).y()));
        for (Marker marker : sorted) {
            if (!isWithinRange(marker.worldX(), marker.worldZ(), center, markerRadius + 1)) {
                continue;
            }
            double[] layout = markerLayout(marker, center, centerX, centerY, unitsPerBlock, size);
            // The white tint also selects the available-point frame in atlas row 2; every other
            // state uses row 0.
            int tint = markerTint(marker, now);
            // Доступная точка берётся из третьей строки атласа иконки.
            int iconRow = tint == 0xFFFFFFFF ? 2 : 0;
            Matrix3x2fStack stack = context.method_51448();
            stack.pushMatrix();
            stack.translate((float) layout[0], (float) layout[1]);
            stack.scale((float) (1.0D / guiScale()), (float) (1.0D / guiScale()));
            int scale = (int) layout[4];
            boolean drawn = CognitionTextures.drawTextureRegion(context, "minimap/" + marker.icon() + ".png",
                    0, 0, ICON_WIDTH * scale, ICON_HEIGHT * scale,
                    0, iconRow * ICON_HEIGHT, ICON_WIDTH, ICON_HEIGHT, tint);
            stack.popMatrix();
            // When the icon texture cannot be drawn, a two-layer diamond dot in the available or
            // unavailable color marks the point instead.
            if (!drawn) {
                ShapeRenderer.Point dot = toMapPoint(marker.worldX(), marker.worldZ(), center, centerX, centerY, unitsPerBlock);
                int ringColor = iconRow == 2 ? 0xFF000000 | COLOR_OPEN : 0xFF6E6E7A;
                drawDot(context, dot, 4D, 0xFF0A0A10);
                drawDot(context, dot, 3D, ringColor);
            }
        }
    }

    private static void drawUnits(class_332 context, double[] center, double centerX, double centerY,
                                  double unitsPerBlock, double edgeMargin, double iconScale, long now) {
        // Сначала враждебные точки, потом дружественные поверх них.
        List<ShapeRenderer.Point> hostilePoints = new ArrayList<>();
        // Positions use the same progressOf interpolation as applyUnitsPacket, so the drawn
        // position stays continuous when a new target arrives. edgeMargin receives markerRadius and
        // only narrows the range check.
        List<ShapeRenderer.Point> friendlyPoints = new ArrayList<>();
        for (UnitState state : UNITS.values()) {
            double progress = progressOf(state, now);
            double x = state.curX + (state.targetX - state.curX) * progress;
            double z = state.curZ + (state.targetZ - state.curZ) * progress;
            if (!isWithinRange(x, z, center, edgeMargin)) {
                continue;
            }
            (state.friendly ? friendlyPoints : hostilePoints)
                    .add(toMapPoint(x, z, center, centerX, centerY, unitsPerBlock));
        }
        for (ShapeRenderer.Point point : hostilePoints) {
            drawDot(context, point, 3.5D * iconScale, 0xFF0B1A0C);
            drawDot(context, point, 2.5D * iconScale, 0xFF4BE15A);
        }
        for (ShapeRenderer.Point point : friendlyPoints) {
            drawDot(context, point, 3.5D * iconScale, 0xFF1A1404);
            drawDot(context, point, 2.5D * iconScale, 0xFFFFD43B);
        }
    }

    /**
     * Draws a diamond, not a circle: four vertices at radius along the screen axes, filled as a
     * fan by ShapeRenderer.fillFan.
     */
    private static void drawDot(class_332 context, ShapeRenderer.Point point, double radius, int color) {
        ShapeRenderer.fillFan(context, List.of(
                new ShapeRenderer.Point(point.x(), point.y() - radius),
                new ShapeRenderer.Point(point.x() + radius, point.y()),
                new ShapeRenderer.Point(point.x(), point.y() + radius),
                new ShapeRenderer.Point(point.x() - radius, point.y())), color);
    }

    /** Стрелка игрока, повёрнутая по его yaw в системе координат карты. */
    private static void drawPlayerArrow(class_332 context, class_310 minecraft, class_243 playerPos, double[] center,
                                        double centerX, double centerY, double unitsPerBlock, double iconScale,
                                        float partialTick) {
        // The arrow base is the player's position, which is also the map center, so it always sits
        // at centerX, centerY.
        ShapeRenderer.Point arrowBase = toMapPoint(playerPos.field_1352, playerPos.field_1350, center, centerX, centerY, unitsPerBlock);
        double yawRadians = Math.toRadians(minecraft.field_1724.method_5705(partialTick));
        // (-sin, cos) of the player's yaw is taken as the facing vector in world X/Z. It is
        // rotated with the same coefficients as toMapPoint, with Y negated for screen space, so
        // the arrow turns with the map.
        double sinA = -Math.sin(yawRadians);
        double cos = Math.cos(yawRadians);
        double dirX = sinA * mapNegCos + cos * mapNegSin;
        double dirY = -(sinA * mapSinNeg + cos * mapCos);
        double hypot = Math.hypot(dirX, dirY);
        if (hypot < 1.0E-6D) {
            return;
        }
        double nx = dirX / hypot;
        double ny = dirY / hypot;
        // (px, py) is the facing direction turned a quarter turn; it spreads the arrow's wings.
        double px = -ny;
        double py = nx;
        double reach = Math.max(4.5D, 6D * iconScale);
        // Белая подложка крупнее основной стрелки и рисуется первой.
        ShapeRenderer.Point outlineTip = new ShapeRenderer.Point(
                arrowBase.x() + nx * (reach + 1.5D),
                arrowBase.y() + ny * (reach + 1.5D));
        ShapeRenderer.Point outlineLeft = new ShapeRenderer.Point(
                arrowBase.x() - nx * (reach * 0.7D + 1.0D) + px * (reach * 0.8D + 1.2D),
                arrowBase.y() - ny * (reach * 0.7D + 1.0D) + py * (reach * 0.8D + 1.2D));
        ShapeRenderer.Point outlineNotch = new ShapeRenderer.Point(
                arrowBase.x() - nx * reach * 0.35D,
                arrowBase.y() - ny * reach * 0.35D);
        ShapeRenderer.Point outlineRight = new ShapeRenderer.Point(
                arrowBase.x() - nx * (reach * 0.7D + 1.0D) - px * (reach * 0.8D + 1.2D),
                arrowBase.y() - ny * (reach * 0.7D + 1.0D) - py * (reach * 0.8D + 1.2D));
        // Each arrow is two triangles sharing the tip and a notch behind the base, which gives the
        // concave tail. The outline's notch sits deeper, at 0.35 of reach against 0.2 for the
        // inner arrow.
        ShapeRenderer.fillFan(context, List.of(outlineTip, outlineLeft, outlineNotch), 0xFFFFFFFF);
        ShapeRenderer.fillFan(context, List.of(outlineTip, outlineNotch, outlineRight), 0xFFFFFFFF);
        ShapeRenderer.Point arrowTip = new ShapeRenderer.Point(arrowBase.x() + nx * reach, arrowBase.y() + ny * reach);
        ShapeRenderer.Point arrowLeft = new ShapeRenderer.Point(
                arrowBase.x() - nx * reach * 0.7D + px * reach * 0.8D,
                arrowBase.y() - ny * reach * 0.7D + py * reach * 0.8D);
        ShapeRenderer.Point arrowNotch = new ShapeRenderer.Point(arrowBase.x() - nx * reach * 0.2D, arrowBase.y() - ny * reach * 0.2D);
        ShapeRenderer.Point arrowRight = new ShapeRenderer.Point(
                arrowBase.x() - nx * reach * 0.7D - px * reach * 0.8D,
                arrowBase.y() - ny * reach * 0.7D - py * reach * 0.8D);
        ShapeRenderer.fillFan(context, List.of(arrowTip, arrowLeft, arrowNotch), 0xFFD201DA);
        ShapeRenderer.fillFan(context, List.of(arrowTip, arrowNotch, arrowRight), 0xFFD201DA);
    }

    private static String formatTime(long millis) {
        // Rounds up to whole seconds, so 1 ms shows 0:01 and 59999 ms shows 1:00. From one hour on
        // it shows hours and minutes: 3700000 ms is 3700 s, shown as 1 ч. 1 мин.
        long seconds = (millis + 999L) / 1000L;
        return seconds >= 3600
                ? seconds / 3600 + " ч. " + seconds % 3600 / 60 + " мин."
                : seconds / 60 + ":" + String.format("%02d", seconds % 60);
    }

    /** Подсказка о маркере под курсором. */
    private static void drawTooltip(class_332 context, int mouseX, int mouseY) {
        // The hover target comes from markerAt, which applies canRender, so no tooltip shows
        // while the map is hidden.
        class_310 minecraft = class_310.method_1551();
        Marker hovered = markerAt(minecraft, mouseX, mouseY, context.method_51421(), context.method_51443());
        if (hovered == null) {
            return;
        }
        long now = System.currentTimeMillis();
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(hovered.kind().equals("riddle") ? "Загадка" : "Мини-игра").method_54663(COLOR_TITLE));
        // The locked line takes priority over the cooldown line. The title uses the first label
        // only for kind riddle; every other kind gets the second label.
        if (hovered.locked()) {
            lines.add(class_2561.method_43470("Регион ещё не изучен").method_54663(COLOR_LOCKED));
        } else if (hovered.expiresAt() > now) {
            lines.add(class_2561.method_43470("Доступно через " + formatTime(hovered.expiresAt() - now)).method_54663(COLOR_COOLDOWN));
        } else {
            lines.add(class_2561.method_43470("Доступно").method_54663(COLOR_OPEN));
        }
        context.method_51434(minecraft.field_1772, lines, mouseX, mouseY);
    }

    /**
     * Repeats renderHud's layout to find the marker icon under the cursor. Each icon box is
     * widened by one unit on every side. Among overlapping boxes, the one whose center is nearest
     * the cursor wins, and on equal distance the earlier marker in the list. The center comes from
     * method_73189 here, not from the partial-tick position that renderHud uses.
     */
    private static Marker markerAt(class_310 minecraft, double mouseX, double mouseY,
                                   int screenWidth, int screenHeight) {
        if (!canRender(minecraft)) {
            return null;
        }
        double size = panelSide(screenHeight);
        double snapX = panelLeft(screenWidth, screenHeight);
        double snapY = panelTop(minecraft, screenHeight);
        double centerX = snapX + size / 2;
        double centerY = snapY + size / 2;
        double unitsPerBlock = scaleFactor(size);
        double markerRadius = (RtsMinimap.frameWidthFor(size) + 1) / unitsPerBlock;
        double[] center = planarPosition(minecraft.field_1724.method_73189());
        Marker found = null;
        double bestDist = Double.MAX_VALUE;
        for (Marker marker : markers) {
            if (!isWithinRange(marker.worldX(), marker.worldZ(), center, markerRadius + 1)) {
                continue;
            }
            double[] layout = markerLayout(marker, center, centerX, centerY, unitsPerBlock, size);
            if (mouseX < layout[0] - 1 || mouseX > layout[0] + layout[2] + 1
                    || mouseY < layout[1] - 1 || mouseY > layout[1] + layout[3] + 1) {
                continue;
            }
            double cx = layout[0] + layout[2] / 2;
            double cy = layout[1] + layout[3] / 2;
            double dist = (mouseX - cx) * (mouseX - cx) + (mouseY - cy) * (mouseY - cy);
            if (dist < bestDist) {
                bestDist = dist;
                found = marker;
            }
        }
        return found;
    }
}
