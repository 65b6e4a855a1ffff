/*
 * Assembles block structures that arrive as numbered JSON parts, and draws a tinted preview of the
 * one selected in Workshop47Client.RTS at previewOrigin, together with flat squares marking
 * candidate placement spots. addPart collects parts in pendingParts until the last one arrives,
 * then stores an immutable Structure keyed by name and level. On each AFTER_ENTITIES frame the
 * renderer refreshes the spots through updatePlacements (throttled), draws them, and then draws
 * the rotated structure with faces culled against client.basis().forward() and against solid
 * neighbours. clearAll resets every piece of shared state.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_1059;
import net.minecraft.class_10889;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2259;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_776;
import net.minecraft.class_777;
import net.minecraft.class_7923;

public final class StructurePreview {
    /**
     * pos is the block's offset within the structure, not a world position.
     */
    private record BlockEntry(class_243 pos, class_2680 state) {
    }

    /**
     * center is subtracted when anchoring, blocks drives drawing, and statesByPos answers
     * neighbour lookups for face culling.
     */
    private record Structure(class_243 center, List<BlockEntry> blocks, Map<class_243, class_2680> statesByPos) {
    }

    private static final Map<String, Structure> structures = new HashMap<>();
    /**
     * Shared by all structures, so each state string is parsed once; a failed parse caches the
     * fallback state too and is never retried.
     */
    private static final Map<String, class_2680> stateCache = new HashMap<>();
    /**
     * Blocks gathered so far for each structure still being received; partCounts holds the next
     * part index that structure expects.
     */
    private static final Map<String, List<BlockEntry>> pendingParts = new HashMap<>();
    private static final Map<String, Integer> partCounts = new HashMap<>();
    public static final List<double[][]> polygons = new ArrayList<>();
    private static final List<class_243> placements = new ArrayList<>();
    private static long lastUpdateMillis;
    private static class_243 lastOrigin;
    /**
     * Level used for the selected structure when client.moving is set; otherwise level 1 is used.
     */
    public static int movingVariant = 1;
    /**
     * The renderer draws nothing while this is null.
     */
    public static class_243 previewOrigin;

    private StructurePreview() {
    }

    public static void clearAll() {
        structures.clear();
        stateCache.clear();
        pendingParts.clear();
        partCounts.clear();
        polygons.clear();
        placements.clear();
        lastOrigin = null;
        previewOrigin = null;
        movingVariant = 1;
    }

    /**
     * Parts must arrive in order starting at 0. Part 0 restarts collection and drops any earlier
     * progress for that id. Any other part is accepted only if it equals the expected index, so if
     * part 2 arrives before part 1 it is dropped and the structure cannot finish until part 0 is
     * sent again.
     */
    public static void addPart(JsonObject root) {
        String structureId = root.get("name").getAsString() + ":" + root.get("level").getAsInt();
        int part = root.get("part").getAsInt();
        int parts = root.get("parts").getAsInt();
        if (parts < 1 || parts > 256) {
            return;
        }
        if (part == 0) {
            // Checked even when part 0 restarts an id that is already pending, so once 64 are
            // pending no restart is accepted either.
            if (pendingParts.size() >= 64) {
                return;
            }
            pendingParts.put(structureId, new ArrayList<>());
            partCounts.put(structureId, 0);
        }
        List<BlockEntry> collected = pendingParts.get(structureId);
        // The default of -1 never matches a valid part index, so parts for ids that were never
        // started are dropped.
        if (collected == null || part != partCounts.getOrDefault(structureId, -1)) {
            return;
        }
        for (JsonElement element : root.getAsJsonArray("blocks")) {
            JsonArray block = element.getAsJsonArray();
            // Each block is an array of [x, y, z, state text].
            String stateText = block.get(3).getAsString();
            class_2680 state = stateCache.computeIfAbsent(stateText, text -> {
                try {
                    return class_2259.method_41957(class_7923.field_41175, text, false).comp_622();
                } catch (CommandSyntaxException e) {
                    return class_2246.field_10124.method_9564();
                }
            });
            // States for which method_26215 is true are not kept, and they do not count toward the
            // size limit.
            if (!state.method_26215()) {
                collected.add(new BlockEntry(new class_243(
                        block.get(0).getAsDouble(),
                        block.get(1).getAsDouble(),
                        block.get(2).getAsDouble()), state));
            }
            // More than 16384 kept blocks abandons the whole structure, including the parts
            // already received.
            if (collected.size() > 16_384) {
                pendingParts.remove(structureId);
                partCounts.remove(structureId);
                return;
            }
        }
        partCounts.put(structureId, part + 1);
        // The centre is read only from the final part, and the stored lists and maps are immutable
        // copies.
        if (part + 1 == parts) {
            JsonArray center = root.getAsJsonArray("center");
            Map<class_243, class_2680> statesByPos = new HashMap<>();
            for (BlockEntry entry : collected) {
                statesByPos.put(entry.pos(), entry.state());
            }
            structures.put(structureId, new Structure(new class_243(
                    center.get(0).getAsDouble(),
                    center.get(1).getAsDouble(),
                    center.get(2).getAsDouble()), List.copyOf(collected), Map.copyOf(statesByPos)));
            pendingParts.remove(structureId);
            partCounts.remove(structureId);
        }
    }

    /**
     * Quarter turns about Y. floorMod maps -1 to 3, and (1, 0, 0) becomes (0, 0, 1) for one turn
     * and (0, 0, -1) for three.
     */
    private static class_243 rotateOffset(class_243 offset, int times) {
        return switch (Math.floorMod(times, 4)) {
            case 1 -> new class_243(-offset.field_1350, offset.field_1351, offset.field_1352);
            case 2 -> new class_243(-offset.field_1352, offset.field_1351, -offset.field_1350);
            case 3 -> new class_243(offset.field_1350, offset.field_1351, -offset.field_1352);
            default -> offset;
        };
    }

    /**
     * Even-odd ray test, with each vertex given as an [x, z] pair; the point counts if it lies
     * inside any polygon. An empty list means false, so no spots are found. For the square
     * (0,0)-(4,4) and the point (2,2), only the edge at x = 4 is crossed, so the point is inside.
     * The division is never by zero, because the crossing test already excludes edges with equal
     * z.
     */
    private static boolean insidePolygons(double x, double z) {
        for (double[][] polygon : polygons) {
            boolean inside = false;
            for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
                double[] a = polygon[i];
                double[] b = polygon[j];
                if ((a[1] > z) != (b[1] > z)
                        && x < (b[0] - a[0]) * (z - a[1]) / (b[1] - a[1]) + a[0]) {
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
     * Skips the rescan while method_1025 between the old and new origin is under 4 and less than
     * 250 ms have passed. Otherwise it scans a 25×25 grid of columns around the origin. The casts
     * truncate toward zero, so an x of -3.7 becomes -3.
     */
    private static void updatePlacements(class_243 origin) {
        long now = System.currentTimeMillis();
        if (lastOrigin != null && lastOrigin.method_1025(origin) < 4.0 && now - lastUpdateMillis < 250L) {
            return;
        }
        lastUpdateMillis = now;
        lastOrigin = origin;
        // Cleared before the world check, so a missing world leaves no stale squares.
        placements.clear();
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) {
            return;
        }
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                int worldX = (int) origin.field_1352 + x;
                int worldZ = (int) origin.field_1350 + z;
                // The column centre must lie in a polygon and its chunk (coordinates shifted right
                // by 4) must pass method_8393.
                if (!insidePolygons(worldX + 0.5, worldZ + 0.5) || !world.method_8393(worldX >> 4, worldZ >> 4)) {
                    continue;
                }
                // Searches from 3 above to 6 below the origin and stops at the first qualifying
                // block. If that column lies in an RTS structure box, the search still stops and
                // no spot is added.
                for (int y = (int) origin.field_1351 + 3; y >= (int) origin.field_1351 - 6; y--) {
                    class_2338 block = new class_2338(worldX, y, worldZ);
                    if (!world.method_8320(block).method_26212(world, block)
                            || !world.method_8320(block.method_10084()).method_26215()
                                && !Workshop47Client.RTS.ignoredPlacementBlocks
                                .contains(class_7923.field_41175.method_10221(world.method_8320(block.method_10084()).method_26204()).toString())) {
                        continue;
                    }
                    boolean occupied = Workshop47Client.RTS.structures.values().stream().anyMatch(box -> worldX + 0.5 >= box.min().field_1352
                            && worldX + 0.5 <= box.max().field_1352
                            && worldZ + 0.5 >= box.min().field_1350
                            && worldZ + 0.5 <= box.max().field_1350);
                    if (!occupied) {
                        // The 1.012 puts the square just above the block's top face.
                        placements.add(new class_243(worldX, y + 1.012, worldZ));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Runs only while RTS is active, something is being placed, no placement is pending and
     * previewOrigin is set. It draws a 1×1 flat square per spot, then the selected structure.
     */
    public static void registerRenderer() {
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            Workshop47Client client = Workshop47Client.RTS;
            class_243 origin = previewOrigin;
            if (!client.active() || client.placing.isEmpty() || client.placementPending || origin == null) {
                return;
            }
            updatePlacements(origin);
            class_1921 lines = class_12249.method_76023();
            class_4588 buffer = context.consumers().method_73477(lines);
            class_4587.class_4665 last = context.matrices().method_23760();
            class_243 camera = context.worldState().field_63082.field_63078;
            for (class_243 placement : placements) {
                class_243 relative = placement.method_1020(camera);
                float x = (float) relative.field_1352;
                float y = (float) relative.field_1351;
                float z = (float) relative.field_1350;
                buffer.method_56824(last, x, y, z).method_39415(0x288F979D);
                buffer.method_56824(last, x, y, z + 1.0F).method_39415(0x288F979D);
                buffer.method_56824(last, x + 1.0F, y, z + 1.0F).method_39415(0x288F979D);
                buffer.method_56824(last, x + 1.0F, y, z).method_39415(0x288F979D);
            }
            // Flushes the spot layer immediately when the consumers are a class_4597.class_4598,
            // before the structure quads are queued.
            if (context.consumers() instanceof class_4597.class_4598 immediate) {
                immediate.method_22994(lines);
            }
            // The lookup key matches addPart's id format of name, a colon and the level.
            Structure selected = structures.get(client.placing + ":" + (client.moving ? movingVariant : 1));
            if (selected == null) {
                return;
            }
            int rotationQuarters = client.buildRotation;
            class_243 rotatedCenter = rotateOffset(selected.center(), rotationQuarters);
            // Puts the rotated centre one block above the origin. For the three listed ids, only
            // the y is then reset to origin + 1.
            class_243 anchor = origin.method_1031(0.0, 1.0, 0.0).method_1020(rotatedCenter);
            if (Set.of("VERSIFORM_SBOR", "EIDOS_SBOR", "EFIR_SBOR").contains(client.placing)) {
                anchor = new class_243(anchor.field_1352, origin.field_1351 + 1.0, anchor.field_1350);
            }
            // A verdict computed for a different origin key shows as not allowed. The flag swaps
            // the first two colour factors between 0.48/1.0 and 1.0/0.38.
            boolean allowed = client.previewAllowed && client.previewKey.equals(client.placementKey(origin));
            class_1921 structureLayer = class_12249.method_76000(class_1059.field_5275);
            class_4588 structureBuffer = context.consumers().method_73477(structureLayer);
            class_4587 poses = context.matrices();
            class_243 itemCamera = context.worldState().field_63082.field_63078;
            // Rotates each block state by the same quarter turns as the positions.
            class_2470 rotation = switch (Math.floorMod(rotationQuarters, 4)) {
                case 1 -> class_2470.field_11463;
                case 2 -> class_2470.field_11464;
                case 3 -> class_2470.field_11465;
                default -> class_2470.field_11467;
            };
            class_776 renderer = class_310.method_1551().method_1541();
            // The seed is reset to each block's position hash, so model variants stay the same
            // from frame to frame.
            class_5819 random = class_5819.method_43049(42L);
            for (BlockEntry entry : selected.blocks()) {
                class_243 position = anchor.method_1019(rotateOffset(entry.pos(), rotationQuarters)).method_1020(itemCamera);
                poses.method_22903();
                poses.method_22904(position.field_1352, position.field_1351, position.field_1350);
                random.method_43052(entry.pos().hashCode());
                for (class_10889 modelPart : renderer.method_3349(entry.state().method_26186(rotation)).method_68512(random)) {
                    // Quads with no face are drawn only when their direction has a negative dot
                    // product with basis forward.
                    for (class_777 quad : modelPart.method_68509(null)) {
                        if (quad.comp_3723().method_10148() * client.basis().forward().x()
                                + quad.comp_3723().method_10164() * client.basis().forward().y()
                                + quad.comp_3723().method_10165() * client.basis().forward().z() < 0.0) {
                            structureBuffer.method_22919(poses.method_23760(), quad,
                                    allowed ? 0.48F : 1.0F, allowed ? 1.0F : 0.38F, 0.42F, 0.62F,
                                    15728880, class_4608.field_21444);
                        }
                    }
                    for (class_2350 facing : class_2350.values()) {
                        if (facing.method_10148() * client.basis().forward().x()
                                + facing.method_10164() * client.basis().forward().y()
                                + facing.method_10165() * client.basis().forward().z() >= 0.0) {
                            continue;
                        }
                        // facing is in rotated space. Stepping horizontal directions (4 -
                        // quarters) mod 4 times with method_10170 gives the matching direction in
                        // stored coordinates, which is used to find the neighbour: one quarter
                        // turn takes three steps.
                        class_2350 stored = facing;
                        for (int i = 0; i < Math.floorMod(4 - rotationQuarters, 4); i++) {
                            if (stored.method_10166().method_10179()) {
                                stored = stored.method_10170();
                            }
                        }
                        class_2680 neighbor = selected.statesByPos().get(entry.pos().method_1031(
                                stored.method_10148(), stored.method_10164(), stored.method_10165()));
                        // A face is hidden only when a stored neighbour exists and passes
                        // method_26216 or method_26187; faces toward an empty position are always
                        // drawn.
                        if (neighbor != null && (neighbor.method_26216() || entry.state().method_26187(neighbor, stored))) {
                            continue;
                        }
                        for (class_777 quad : modelPart.method_68509(facing)) {
                            structureBuffer.method_22919(poses.method_23760(), quad,
                                    allowed ? 0.48F : 1.0F, allowed ? 1.0F : 0.38F, 0.42F, 0.62F,
                                    15728880, class_4608.field_21444);
                        }
                    }
                }
                // Pops the pose pushed at the start of this block's iteration, so every block is
                // translated from the same base pose.
                poses.method_22909();
            }
            // Flushes the structure layer when the consumers allow it, as was done for the spot
            // layer.
            if (context.consumers() instanceof class_4597.class_4598 immediate) {
                immediate.method_22994(structureLayer);
            }
        });
    }
}
