/*
 * Runs a grid-based rail movement session on the client. A JSON message given to startSession
 * defines a width×height grid of rail and dot cells, and steerPlayer then moves the controlled
 * entity along open rails one cell at a time, wrapping at the grid edges. Each cell it enters is
 * queued and sent in batches through WorkshopModelClient.sendPacMove; a visited dot is hidden,
 * then drawn again after a delay unless releaseCells clears it. Ghost poses from updateGhosts are
 * eased toward their targets each tick, and renderGrid draws dots and outlines of concrete
 * blocks inside the session bounds. All state is static and shared: the other entry points do
 * nothing until startSession succeeds, and stopSession clears everything.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_10185;
import net.minecraft.class_12075;
import net.minecraft.class_1297;
import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7923;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RailGhostManager {
    /**
     * How long a visited dot stays hidden. After this, pruneCellTimes drops its entry and the dot
     * is drawn again if its dotMask bit is still set.
     */
    private static final long LINGER_MILLIS = 1500L;
    /**
     * Length of the shrink-and-fade animation a dot plays after it is visited or released.
     */
    private static final long FADE_MILLIS = 160L;
    /**
     * steerPlayer flushes the queued cells once this many of its calls have passed since the last
     * flush.
     */
    private static final int flushTickCount = 2;
    /**
     * recordCell flushes at once when the queue reaches this size, so a long run of cells is never
     * held back.
     */
    private static final int batchLimit = 48;
    private static boolean active;
    private static boolean renderFailed;
    /**
     * World block coordinates of grid cell (0,0). posX/posZ are offsets from this origin, and 0.5
     * is added to reach the block center.
     */
    private static int originX;
    private static int originZ;
    private static int width;
    private static int height;
    private static double floorY;
    private static double moveSpeed;
    /**
     * Both masks are row-major with index row * width + col. releaseCells clears dotMask bits;
     * railMask never changes during a session.
     */
    private static boolean[] railMask;
    private static boolean[] dotMask;
    /**
     * Visited dot cells mapped to the time of the visit. fadeCellTimes holds the start time of
     * each dot's fade animation, and a visit writes both maps.
     */
    private static final Map<Integer, Long> visitedCellTimes = new HashMap<>();
    private static final Map<Integer, Long> fadeCellTimes = new HashMap<>();
    /**
     * moveDx/moveDz hold the current travel direction, a unit step along one axis or zero.
     * inputDx/inputDz hold the direction last requested by the keys.
     */
    private static int moveDx;
    private static int moveDz;
    private static int inputDx;
    private static int inputDz;
    /**
     * Key states from the previous steerPlayer call, compared against the current ones to detect
     * presses.
     */
    private static boolean prevKeyPosX;
    private static boolean prevKeyNegX;
    private static boolean prevKeyPosZ;
    private static boolean prevKeyNegZ;
    /**
     * Position in grid space. prevPosX/prevPosZ hold the value from before the last step and are
     * used for per-frame interpolation.
     */
    private static double posX;
    private static double posZ;
    private static double prevPosX;
    private static double prevPosZ;
    /**
     * Last cell queued, so that recordCell sends each cell once per entry rather than on every
     * call.
     */
    private static int lastCellIndex = -1;
    private static int pendingTicks;
    private static int entityId;
    private static double ghostSpeed = 0.25;
    /**
     * Latest x, z and yaw received for each ghost UUID.
     */
    private static final Map<UUID, double[]> ghostPoses = new HashMap<>();
    private static final JsonArray pendingCells = new JsonArray();
    /**
     * Inclusive box {minX, minY, minZ, maxX, maxY, maxZ}, or null outside a session. The array is
     * always replaced whole and never modified, so readers without a lock see a consistent box.
     */
    private static volatile int[] bounds;
    /**
     * Caches, per block, whether its registry path ends with "_concrete", so the string test runs
     * once per block type.
     */
    private static final Map<class_2248, Boolean> concreteBlockCache = new ConcurrentHashMap<>();
    private static final float markerHalfSize = 0.12F;
    /**
     * Flattened outline faces with five floats each: x, y, z, direction ordinal and rgb. The field
     * is null until buildOutlineFaces succeeds.
     */
    private static float[] outlineFaces;
    private static long nextOutlineRebuild;

    private RailGhostManager() {}

    /**
     * Call this once. renderGrid runs at the end of the main world render, and tickGhosts runs
     * at the end of every client tick.
     */
    public static void registerEvents() {
        WorldRenderEvents.END_MAIN.register(RailGhostManager::renderGrid);
        ClientTickEvents.END_CLIENT_TICK.register(client -> tickGhosts());
    }

    /**
     * True only during a session while both field_1724 and field_1687 of the client are set.
     */
    public static boolean isRunning() {
        class_310 client = class_310.method_1551();
        return active && client.field_1724 != null && client.field_1687 != null;
    }

    public static boolean isControlled(class_1297 entity) {
        return active && entity != null && entity == class_310.method_1551().field_1724;
    }

    /**
     * Every check runs before any field is written, so a rejected message returns early and leaves
     * the previous session untouched; a missing key throws. Row strings use '1' for set and treat
     * any other character as unset. For example, with w=3, rails ["101","011"] sets bits 0, 2, 4
     * and 5.
     */
    public static void startSession(JsonObject message) {
        int w = message.get("w").getAsInt();
        int h = message.get("h").getAsInt();
        double speed = message.get("speed").getAsDouble();
        double y = message.get("y").getAsDouble();
        if (w <= 0 || h <= 0 || w > 256 || h > 256 || !Double.isFinite(speed) || !Double.isFinite(y)) return;
        JsonArray rails = message.getAsJsonArray("rails");
        JsonArray dots = message.getAsJsonArray("dots");
        if (rails.size() != h || dots.size() != h) return;
        boolean[] railMaskBits = new boolean[w * h];
        boolean[] dotMaskBits = new boolean[w * h];
        for (int row = 0; row < h; row++) {
            String railRow = rails.get(row).getAsString();
            String dotRow = dots.get(row).getAsString();
            if (railRow.length() != w || dotRow.length() != w) return;
            for (int col = 0; col < w; col++) {
                railMaskBits[row * w + col] = railRow.charAt(col) == '1';
                dotMaskBits[row * w + col] = dotRow.charAt(col) == '1';
            }
        }
        // start is a flat cell index and must lie inside the grid.
        int start = message.get("start").getAsInt();
        if (start < 0 || start >= w * h) return;
        originX = message.get("x").getAsInt();
        originZ = message.get("z").getAsInt();
        width = w;
        height = h;
        floorY = y;
        // moveSpeed is measured in grid cells per steerPlayer call, after passing through
        // method_15350 with 0.05 and 0.6.
        moveSpeed = class_3532.method_15350(speed, 0.05, 0.6);
        ghostSpeed = message.has("ghostSpeed") ? class_3532.method_15350(message.get("ghostSpeed").getAsDouble(), 0.01, 1.0) : 0.25;
        // entityId defaults to 0 and is sent with every cell batch.
        entityId = message.has("e") ? message.get("e").getAsInt() : 0;
        ghostPoses.clear();
        railMask = railMaskBits;
        dotMask = dotMaskBits;
        visitedCellTimes.clear();
        fadeCellTimes.clear();
        resetPosition(start);
        renderFailed = false;
        active = true;
        // Clearing outlineFaces with a zero rebuild time makes the next frame rebuild the outlines
        // for the new bounds.
        outlineFaces = null;
        nextOutlineRebuild = 0L;
        // The box adds a one-block margin around the grid horizontally and spans from two below to
        // four above the floor. Example: originX=10, w=5, y=64.3 gives x 9..15 and y 62..68.
        setBounds(new int[] {originX - 1, (int) Math.floor(y) - 2, originZ - 1, originX + w, (int) Math.floor(y) + 4, originZ + h});
    }

    /**
     * Returns false when there is no session, and false for any position outside the box, without
     * looking at the block.
     */
    public static boolean isConcreteInBounds(class_2680 state, class_2338 pos) {
        int[] box = bounds;
        if (box == null) return false;
        int x = pos.method_10263();
        int y = pos.method_10264();
        int z = pos.method_10260();
        if (x < box[0] || x > box[3] || y < box[1] || y > box[4] || z < box[2] || z > box[5]) return false;
        return concreteBlockCache.computeIfAbsent(
                        state.method_26204(),
                        block -> class_7923.field_41175.method_10221(block).method_12832().endsWith("_concrete"))
                .booleanValue();
    }

    /**
     * Equal boxes return early, so repeated calls trigger no redundant re-render. If field_1769 is
     * null, the new box is still stored.
     */
    private static void setBounds(int[] next) {
        int[] previous = bounds;
        if (Arrays.equals(previous, next)) return;
        bounds = next;
        class_310 client = class_310.method_1551();
        if (client.field_1769 == null) return;
        // Re-render both the old and the new area so the highlight appears or disappears
        for (int[] box : new int[][] {previous, next}) {
            if (box != null) {
                client.field_1769
                        .method_18146(box[0] - 1, box[1] - 1, box[2] - 1, box[3] + 1, box[4] + 1, box[5] + 1);
            }
        }
    }

    /**
     * Only cells that still have a dot are changed. An already visited cell keeps its earlier fade
     * start, so its animation goes on; an unvisited one starts fading now. Indexes outside the
     * mask are ignored.
     */
    public static void releaseCells(JsonObject message) {
        if (!active) return;
        long now = class_156.method_658();
        for (JsonElement element : message.getAsJsonArray("cells")) {
            int cell = element.getAsInt();
            if (cell < 0 || cell >= dotMask.length || !dotMask[cell]) continue;
            dotMask[cell] = false;
            if (visitedCellTimes.remove(cell) == null) {
                fadeCellTimes.put(cell, now);
            }
        }
    }

    /**
     * Clearing visitedCellTimes lets hidden dots show again at once. The "e" key is optional here,
     * and the current entityId is kept when it is absent.
     */
    public static void teleportToCell(JsonObject message) {
        if (!active) return;
        int cell = message.get("cell").getAsInt();
        if (cell < 0 || cell >= width * height) return;
        entityId = message.has("e") ? message.get("e").getAsInt() : entityId;
        resetPosition(cell);
        visitedCellTimes.clear();
    }

    /**
     * Entries with non-finite values are skipped, but an "e" that is not a valid UUID string makes
     * UUID.fromString throw. Poses are only stored here; tickGhosts applies them.
     */
    public static void updateGhosts(JsonObject message) {
        if (!active) return;
        for (JsonElement element : message.getAsJsonArray("g")) {
            JsonObject entry = element.getAsJsonObject();
            double x = entry.get("x").getAsDouble();
            double z = entry.get("z").getAsDouble();
            double yaw = entry.get("yaw").getAsDouble();
            if (!Double.isFinite(x) || !Double.isFinite(z) || !Double.isFinite(yaw)) continue;
            ghostPoses.put(UUID.fromString(entry.get("e").getAsString()), new double[] {x, z, yaw});
        }
    }

    /**
     * Only bodies flagged free are driven. Each one moves at most ghostSpeed * 1.6 per tick toward
     * its target at floorY. Example with the default 0.25: maxStep is 0.4, so a target 2.0 away is
     * approached in 0.4 steps, while one 5.0 away (over 3.0) is snapped to. A snap also sets
     * lastPosition to the target, so nothing is interpolated across the jump.
     */
    private static void tickGhosts() {
        if (!active || ghostPoses.isEmpty()) return;
        long nanoTime = System.nanoTime();
        double maxStep = ghostSpeed * 1.6;
        for (Map.Entry<UUID, double[]> entry : ghostPoses.entrySet()) {
            WorkshopModelClient.ModelBody body = WorkshopModelClient.getBody(entry.getKey());
            if (body == null || !body.free) continue;
            body.pinned = true;
            body.dirty = true;
            double[] value = entry.getValue();
            class_243 target = new class_243(value[0], floorY, value[1]);
            class_243 current = body.position == null ? target : body.position;
            class_243 delta = target.method_1020(current);
            double length = delta.method_1033();
            // Snap when far away, otherwise move at most maxStep towards the target
            class_243 next = length > 3.0 ? target : length > maxStep ? current.method_1019(delta.method_1021(maxStep / length)) : target;
            body.lastPosition = length > 3.0 ? target : current;
            body.position = next;
            body.yaw.setTargetYaw((float) value[2], nanoTime);
        }
    }

    /**
     * Setting bounds to null re-renders the old area so its outlines disappear. The open
     * ExitConfirmScreen is closed because it belongs to the session.
     */
    public static void stopSession() {
        active = false;
        outlineFaces = null;
        setBounds(null);
        dotMask = null;
        railMask = null;
        ghostPoses.clear();
        class_310 client = class_310.method_1551();
        if (client.field_1755 instanceof ExitConfirmScreen) {
            client.method_1507(null);
        }
        visitedCellTimes.clear();
        fadeCellTimes.clear();
        while (!pendingCells.isEmpty()) {
            pendingCells.remove(0);
        }
    }

    /**
     * Converts the flat index back to grid coordinates, e.g. width 5 and cell 12 give x=2, z=2.
     * Setting prevPos equal to pos stops interpolation from sliding to the new cell. Direction,
     * key edges and queued cells are all discarded.
     */
    private static void resetPosition(int cell) {
        posX = prevPosX = cell % width;
        posZ = prevPosZ = cell / width;
        lastCellIndex = cell;
        inputDz = 0;
        inputDx = 0;
        moveDz = 0;
        moveDx = 0;
        prevKeyNegZ = prevKeyPosZ = false;
        prevKeyNegX = prevKeyPosX = false;
        while (!pendingCells.isEmpty()) {
            pendingCells.remove(0);
        }
        pendingTicks = 0;
    }

    /**
     * Runs once per movement update of the controlled player. A key that was just pressed wins,
     * checked in a fixed order. If no key was just pressed and no input is stored, any held key
     * sets the input. Key directions are converted to grid directions relative to the camera by
     * setInputDirection.
     */
    public static void steerPlayer(class_746 player, class_10185 movement) {
        boolean forward = movement.comp_3159();
        boolean back = movement.comp_3160();
        boolean left = movement.comp_3161();
        boolean right = movement.comp_3162();
        if (forward && !prevKeyPosX) {
            setInputDirection(1.0F, 0.0F);
        } else if (back && !prevKeyNegX) {
            setInputDirection(-1.0F, 0.0F);
        } else if (left && !prevKeyPosZ) {
            setInputDirection(0.0F, 1.0F);
        } else if (right && !prevKeyNegZ) {
            setInputDirection(0.0F, -1.0F);
        } else if (inputDx == 0 && inputDz == 0 && (forward || back || left || right)) {
            // Example: only left held gives (0, 1); only back gives (-1, 0).
            setInputDirection(forward ? 1.0F : back ? -1.0F : 0.0F, !forward && !back ? (left ? 1.0F : -1.0F) : 0.0F);
        }
        prevKeyPosX = forward;
        prevKeyNegX = back;
        prevKeyPosZ = left;
        prevKeyNegZ = right;
        if (player.method_31548().method_67532() != 0)
            player.method_31548().method_61496(0);
        prevPosX = posX;
        prevPosZ = posZ;
        // The nearest cell, limited to the grid so it is a valid index even while the position is
        // half a cell outside during a wrap.
        int clampedX = class_3532.method_15340((int) Math.round(posX), 0, width - 1);
        int clampedZ = class_3532.method_15340((int) Math.round(posZ), 0, height - 1);
        // From a stop, the entity snaps onto its cell and only starts if the rail toward the input
        // direction is open; otherwise it stays put.
        if (moveDx == 0 && moveDz == 0) {
            posX = clampedX;
            posZ = clampedZ;
            if (inputDx != 0 || inputDz != 0) {
                if (isRailOpen(clampedX, clampedZ, inputDx, inputDz)) {
                    moveDx = inputDx;
                    moveDz = inputDz;
                }
            }
        } else if (inputDx == -moveDx && inputDz == -moveDz) {
            moveDx = inputDx;
            moveDz = inputDz;
        }

        // Pins the entity to the line of its row or column so any drift on the other axis is
        // removed.
        if (moveDx != 0) {
            posZ = clampedZ;
        }
        if (moveDz != 0) {
            posX = clampedX;
        }

        // Spends moveSpeed in segments that each end at the next cell center or wrap point. At
        // most 8 segments run, and the loop ends when the speed is used up or movement stops.
        double remaining = moveSpeed;
        for (int step = 0; step < 8 && remaining > 1.0E-6 && (moveDx != 0 || moveDz != 0); step++) {
            boolean alongX = moveDx != 0;
            int dir = alongX ? moveDx : moveDz;
            int span = alongX ? width : height;
            double pos = alongX ? posX : posZ;
            double nearest = Math.rint(pos);
            boolean atCenter = Math.abs(pos - nearest) < 1.0E-4;
            int cellX = alongX ? (int) nearest : clampedX;
            int cellZ = alongX ? clampedZ : (int) nearest;

            // Turns and stops are only decided at cell centers
            if (atCenter && cellX >= 0 && cellX < width && cellZ >= 0 && cellZ < height) {
                if ((inputDx != moveDx || inputDz != moveDz) && (inputDx != 0 || inputDz != 0)) {
                    if (isRailOpen(cellX, cellZ, inputDx, inputDz)) {
                        moveDx = inputDx;
                        moveDz = inputDz;
                        posX = cellX;
                        posZ = cellZ;
                        clampedX = cellX;
                        clampedZ = cellZ;
                        continue;
                    }
                }
                if (!isRailOpen(cellX, cellZ, moveDx, moveDz)) {
                    moveDz = 0;
                    moveDx = 0;
                    break;
                }
            }

            // Target of this segment: the neighboring center when at a center, otherwise the
            // center ahead. Example: pos 2.3 moving +1 targets 3.
            double boundary = atCenter ? nearest + dir : dir > 0 ? Math.ceil(pos) : Math.floor(pos);
            boolean wrapped = false;
            // Leaving the grid wraps around to the opposite edge
            if (boundary < 0.0 || boundary > span - 1) {
                boundary = (dir > 0 ? span - 1 : 0) + dir * 0.5;
                wrapped = true;
            }
            double dist = Math.abs(boundary - pos);
            double newPos;
            // If the boundary is farther than the speed left, the entity stops partway and the
            // speed is used up.
            if (dist > remaining) {
                newPos = pos + dir * remaining;
                remaining = 0.0;
            } else {
                newPos = boundary;
                remaining -= dist;
                if (wrapped) {
                    newPos = (dir > 0 ? 0 : span - 1) - dir * 0.5;
                    if (alongX) prevPosX = newPos;
                    else prevPosZ = newPos;
                    if (alongX) prevPosZ = posZ;
                    else prevPosX = posX;
                }
            }
            if (alongX) {
                posX = newPos;
            } else {
                posZ = newPos;
            }
            // Recording inside the loop means a fast step that crosses several cells still reports
            // each of them.
            recordCell();
        }

        recordCell();
        // Horizontal components are set to zero and only a non-positive field_1351 is kept, so the
        // grid position alone moves the entity sideways.
        player.method_18800(0.0, Math.min(player.method_18798().field_1351, 0.0), 0.0);
        if (moveDx != 0 || moveDz != 0) {
            // Yaw follows the direction of travel: dz=+1 gives 0°, dx=+1 gives -90°, and dx=-1
            // gives 90°.
            float yaw = (float) Math.toDegrees(Math.atan2(-moveDx, moveDz));
            player.method_36456(yaw);
            player.method_5847(yaw);
            player.method_5636(yaw);
        }

        // Cells are sent at least every two calls while any are queued, and expired dot entries
        // are dropped every call.
        if (++pendingTicks >= flushTickCount && !pendingCells.isEmpty()) flushCells();
        pruneCellTimes();
    }

    /**
     * Rounding picks the cell under the entity. Positions off the grid, such as 4.5 in a width-5
     * grid during a wrap, are not recorded.
     */
    private static void recordCell() {
        int x = (int) Math.round(posX);
        int z = (int) Math.round(posZ);
        if (x < 0 || x >= width || z < 0 || z >= height) return;
        int cell = z * width + x;
        if (cell == lastCellIndex) return;
        lastCellIndex = cell;
        pendingCells.add(cell);
        // A newly visited dot writes both maps with the same time, so it starts fading out now and
        // counts as visited.
        if (dotMask[cell] && !visitedCellTimes.containsKey(cell)) {
            long now = class_156.method_658();
            visitedCellTimes.put(cell, now);
            fadeCellTimes.put(cell, now);
        }
        if (pendingCells.size() >= batchLimit) flushCells();
    }

    /**
     * The copy is sent because pendingCells is emptied and refilled afterwards. Resetting
     * pendingTicks restarts the two-call timer.
     */
    private static void flushCells() {
        JsonArray cells = pendingCells.deepCopy();
        while (!pendingCells.isEmpty()) {
            pendingCells.remove(0);
        }
        pendingTicks = 0;
        WorkshopModelClient.sendPacMove(cells, entityId);
    }

    /**
     * After LINGER_MILLIS a visit expires. The fade entry is dropped as well, so if the dot bit is
     * still set the dot returns at full size instead of replaying a fade.
     */
    private static void pruneCellTimes() {
        long now = class_156.method_658();
        var iterator = visitedCellTimes.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (now - entry.getValue() > LINGER_MILLIS) {
                iterator.remove();
                fadeCellTimes.remove(entry.getKey());
            }
        }
    }

    /**
     * The dominant component of the camera-relative direction picks the axis, and a tie goes to Z.
     * Example: if relativeYaw gives 90, sin becomes -1 and cos about 0, so the input is (-1, 0).
     */
    private static void setInputDirection(float dx, float dz) {
        double radians = Math.toRadians(CameraOverride.relativeYaw(dx, dz));
        double sin = -Math.sin(radians);
        double cos = Math.cos(radians);
        if (Math.abs(sin) > Math.abs(cos)) {
            inputDx = sin > 0.0 ? 1 : -1;
            inputDz = 0;
        } else {
            inputDx = 0;
            inputDz = cos > 0.0 ? 1 : -1;
        }
    }

    /**
     * Checks the neighboring cell, wrapping with floorMod so that x=4, dx=+1 in width 5 checks x=0
     * and x=0, dx=-1 checks x=4.
     */
    private static boolean isRailOpen(int x, int z, int dx, int dz) {
        int wrappedX = Math.floorMod(x + dx, width);
        int wrappedZ = Math.floorMod(z + dz, height);
        return railMask[wrappedZ * width + wrappedX];
    }

    /**
     * Blends between the last two grid positions by partialTick and maps the result to the block
     * center in world space. Entities that are not controlled use their own method_30950.
     */
    public static class_243 getInterpolatedPosition(class_1297 entity, float partialTick) {
        if (!isControlled(entity)) return entity.method_30950(partialTick);
        double x = prevPosX + (posX - prevPosX) * partialTick;
        double z = prevPosZ + (posZ - prevPosZ) * partialTick;
        return new class_243(originX + 0.5 + x, floorY, originZ + 0.5 + z);
    }

    /**
     * A move longer than one cell only comes from a wrap, so moveSpeed is reported in its place to
     * avoid a jump in walk distance.
     */
    public static float getWalkDistance(class_1297 entity, float amount) {
        if (!isControlled(entity)) return amount;
        double distance = Math.hypot(posX - prevPosX, posZ - prevPosZ);
        return distance > 1.0 ? (float) moveSpeed : (float) distance;
    }

    /**
     * Returns 1.5 for the entity whose method_5628 equals entityId on field_1724 during a session,
     * and 1.0 for all others.
     */
    public static float getHighlightScale(int entityId) {
        class_310 client = class_310.method_1551();
        return active && client.field_1724 != null && client.field_1724.method_5628() == entityId ? 1.5f : 1.0f;
    }

    public static double getRenderX(class_1297 entity) {
        return isControlled(entity) ? originX + 0.5 + posX : entity.method_23317();
    }

    public static double getRenderZ(class_1297 entity) {
        return isControlled(entity) ? originZ + 0.5 + posZ : entity.method_23321();
    }

    /**
     * Draws nothing without a session or its render state. Any RuntimeException sets renderFailed,
     * which stops all drawing until the next startSession.
     */
    private static void renderGrid(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (!active || renderFailed || client.field_1687 == null || client.field_1724 == null) return;
        class_4597 consumers = context.consumers();
        class_4587 matrices = context.matrices();
        class_12075 state = context.worldState().field_63082;
        if (consumers == null || matrices == null || state == null || state.field_63078 == null || state.field_63081 == null)
            return;
        class_1921 etherLayer = EtherEffects.getEtherLayer(true);
        if (etherLayer == null) return;

        class_243 cameraPos = state.field_63078;
        Quaternionf cameraRotation = state.field_63081;
        Vector3f right = cameraRotation.transform(new Vector3f(1.0F, 0.0F, 0.0F));
        Vector3f up = cameraRotation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        long now = class_156.method_658();
        // Brightness pulse between 0.7 and 1.0, with a period of about 1.6 seconds.
        float pulse = 0.85F + 0.15F * (float) Math.sin(now / 260.0);

        try {
            if (consumers instanceof class_4597.class_4598 immediate) immediate.method_22993();
            class_4587.class_4665 pose = matrices.method_23760();
            // Dots float 0.45 above the floor, and all coordinates are relative to the camera.
            float ringY = (float) (floorY + 0.45 - cameraPos.field_1351);
            float bob = 0.03F * (float) Math.sin(now / 420.0);
            class_1921 glowLayer = EtherEffects.getGlowLayer();
            if (glowLayer == null) return;
            // Rebuild the outline geometry at most once per second until the chunks are loaded
            if (outlineFaces == null && now >= nextOutlineRebuild) {
                nextOutlineRebuild = now + 1000L;
                outlineFaces = buildOutlineFaces(client);
            }
            class_4588 glowBuffer = consumers.method_73477(glowLayer);
            // Outlines are only drawn when IrisCompat.isShaderPackActive() returns true, though
            // the geometry is built either way.
            if (outlineFaces != null && IrisCompat.isShaderPackActive()) {
                drawOutlines(glowBuffer, matrices.method_23760(), cameraPos, pulse);
            }
            // A fade of zero means the cell was not drawn in this pass, and the spark pass below
            // skips it.
            float[] cellFades = new float[dotMask.length];
            for (int i = 0; i < dotMask.length; i++) {
                // An unvisited dot is drawn at full size. Any other cell is drawn only while its
                // fade runs, e.g. 80 ms in, progress is 0.5, so it is drawn at half size and half
                // alpha.
                boolean unvisitedDot = dotMask[i] && !visitedCellTimes.containsKey(i);
                Long fadeStart = fadeCellTimes.get(i);
                float fade = 1.0F;
                if (!unvisitedDot) {
                    if (fadeStart == null) continue;
                    float progress = (now - fadeStart) / (float) FADE_MILLIS;
                    if (progress >= 1.0F) continue;
                    fade = 1.0F - progress;
                }
                cellFades[i] = fade;
                drawMarkerCube(glowBuffer, pose, (float) (originX + i % width + 0.5 - cameraPos.field_1352),
                        ringY + bob, (float) (originZ + i / width + 0.5 - cameraPos.field_1350),
                        markerHalfSize * (unvisitedDot ? 1.0F : fade), fade);
            }
            if (consumers instanceof class_4597.class_4598 glowImmediate) glowImmediate.method_22994(glowLayer);

            class_4588 sparkBuffer = consumers.method_73477(etherLayer);
            for (int i = 0; i < dotMask.length; i++) {
                float fade = cellFades[i];
                if (fade <= 0.0F) continue;
                float ringX = (float) (originX + i % width + 0.5 - cameraPos.field_1352);
                float ringZ = (float) (originZ + i / width + 0.5 - cameraPos.field_1350);
                // The glow grows as it fades, e.g. a fade of 0.5 gives scale 1.4.
                float scale = 1.0F + (1.0F - fade) * 0.8F;
                EtherEffects.addQuad(sparkBuffer, pose, ringX, ringY + bob, ringZ, right, up,
                        0.5F * scale, 0.0F, 0.0F, 1.0F, 1.0F, withAlpha(0.3F * pulse * fade, 0xFFC21E));
                EtherEffects.addQuad(sparkBuffer, pose, ringX, ringY + bob, ringZ, right, up,
                        0.22F * scale, 0.0F, 0.0F, 1.0F, 1.0F, withAlpha(0.35F * pulse * fade, 0xFFF2A0));
            }
            if (consumers instanceof class_4597.class_4598 etherImmediate) etherImmediate.method_22994(etherLayer);

            // Finished fades are removed only for cells not currently visited. Visited ones are
            // left for pruneCellTimes to remove together with the visit.
            fadeCellTimes.entrySet().removeIf(entry ->
                    now - entry.getValue() > FADE_MILLIS && !visitedCellTimes.containsKey(entry.getKey()));
        } catch (RuntimeException e) {
            renderFailed = true;
        }
    }

    /**
     * Axis-aligned cube of half size half around (x, y, z). Each pair of faces gets its own shade
     * of one hue so the edges stay visible.
     */
    private static void drawMarkerCube(class_4588 buffer, class_4587.class_4665 pose, float x, float y, float z, float half, float alpha) {
        float minX = x - half;
        float maxX = x + half;
        float minY = y - half;
        float maxY = y + half;
        float minZ = z - half;
        float maxZ = z + half;
        int colorTop = withAlpha(alpha, 0xFFF08A);
        int colorEdge = withAlpha(alpha, 0xFFD42E);
        int colorShade = withAlpha(alpha, 0xE8A814);
        int colorDark = withAlpha(alpha, 0xB07A0C);

        addQuad(buffer, pose, colorTop, minX, maxY, minZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ);
        addQuad(buffer, pose, colorDark, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ);
        addQuad(buffer, pose, colorEdge, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ);
        addQuad(buffer, pose, colorEdge, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, maxX, minY, minZ);
        addQuad(buffer, pose, colorShade, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, maxX, minY, maxZ);
        addQuad(buffer, pose, colorShade, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ);
    }

    /**
     * Writes four vertices in the given order with the same color, texture coordinate and
     * method_60803 value.
     */
    private static void addQuad(class_4588 buffer, class_4587.class_4665 pose, int color,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3) {
        buffer.method_56824(pose, x0, y0, z0).method_22913(0.5F, 0.5F).method_39415(color).method_60803(0xF000F0);
        buffer.method_56824(pose, x1, y1, z1).method_22913(0.5F, 0.5F).method_39415(color).method_60803(0xF000F0);
        buffer.method_56824(pose, x2, y2, z2).method_22913(0.5F, 0.5F).method_39415(color).method_60803(0xF000F0);
        buffer.method_56824(pose, x3, y3, z3).method_22913(0.5F, 0.5F).method_39415(color).method_60803(0xF000F0);
    }

    /**
     * Returns null while any chunk sampled across the box is unloaded, and renderGrid retries at
     * most once a second. Otherwise it collects every exposed face of the concrete blocks inside
     * the box.
     */
    private static float[] buildOutlineFaces(class_310 client) {
        int[] box = bounds;
        class_638 level = client.field_1687;
        if (box == null || level == null) return null;
        for (int cx = box[0] >> 4; cx <= box[3] >> 4; cx++) {
            for (int cz = box[2] >> 4; cz <= box[5] >> 4; cz++) {
                if (!level.method_8393(cx, cz)) return null;
            }
        }
        ArrayList<float[]> faces = new ArrayList<>();
        class_2338.class_2339 cursor = new class_2338.class_2339();
        class_2338.class_2339 neighbor = new class_2338.class_2339();
        for (int x = box[0]; x <= box[3]; x++) {
            for (int y = box[1]; y <= box[4]; y++) {
                for (int z = box[2]; z <= box[5]; z++) {
                    cursor.method_10103(x, y, z);
                    class_2680 state = level.method_8320(cursor);
                    if (!isConcreteInBounds(state, cursor)) continue;
                    int rgb = state.method_26205(level, cursor).field_16011;
                    int r = rgb >> 16 & 0xFF;
                    int g = rgb >> 8 & 0xFF;
                    int b = rgb & 0xFF;
                    // Each channel moves a third of the way toward 255, e.g. r=90 becomes 90 + 55
                    // = 145.
                    int lighter = (Math.min(255, r + (255 - r) / 3) << 16)
                            | (Math.min(255, g + (255 - g) / 3) << 8)
                            | Math.min(255, b + (255 - b) / 3);
                    // Only faces not covered by an opaque neighbor get an outline
                    for (class_2350 dir : class_2350.values()) {
                        neighbor.method_10103(x + dir.method_10148(), y + dir.method_10164(), z + dir.method_10165());
                        if (level.method_8320(neighbor).method_26216()) continue;
                        // The face direction is stored as its ordinal and read back by the switch
                        // in drawOutlines.
                        faces.add(new float[] {x, y, z, dir.ordinal(), lighter});
                    }
                }
            }
        }
        float[] result = new float[faces.size() * 5];
        for (int i = 0; i < faces.size(); i++) {
            System.arraycopy(faces.get(i), 0, result, i * 5, 5);
        }
        return result;
    }

    /**
     * Alpha is fixed at 0.22 times the pulse for all faces. Each face quad is pushed outward by
     * outset so it sits just off the block surface.
     */
    private static void drawOutlines(class_4588 buffer, class_4587.class_4665 matrices, class_243 cameraPos, float pulse) {
        float outset = 0.004F;
        int alpha = Math.round(class_3532.method_15363(0.22F * pulse, 0.0F, 1.0F) * 255.0F) << 24;
        for (int index = 0; index + 4 < outlineFaces.length; index += 5) {
            float x = (float) (outlineFaces[index] - cameraPos.field_1352);
            float y = (float) (outlineFaces[index + 1] - cameraPos.field_1351);
            float z = (float) (outlineFaces[index + 2] - cameraPos.field_1350);
            float x1 = x + 1f;
            float y1 = y + 1f;
            float z1 = z + 1f;
            int color = alpha | ((int) outlineFaces[index + 4] & 0xFFFFFF);
            switch ((int) outlineFaces[index + 3]) {
                case 0 ->
                    addQuad(buffer, matrices, color, x, y - outset, z, x1, y - outset, z, x1, y - outset, z1, x, y - outset, z1);
                case 1 ->
                    addQuad(buffer, matrices, color, x, y1 + outset, z, x, y1 + outset, z1, x1, y1 + outset, z1, x1, y1 + outset, z);
                case 2 ->
                    addQuad(buffer, matrices, color, x, y, z - outset, x, y1, z - outset, x1, y1, z - outset, x1, y, z - outset);
                case 3 ->
                    addQuad(buffer, matrices, color, x, y, z1 + outset, x1, y, z1 + outset, x1, y1, z1 + outset, x, y1, z1 + outset);
                case 4 ->
                    addQuad(buffer, matrices, color, x - outset, y, z, x - outset, y, z1, x - outset, y1, z1, x - outset, y1, z);
                // The default branch handles the last ordinal, 5.
                default ->
                    addQuad(buffer, matrices, color, x1 + outset, y, z, x1 + outset, y1, z, x1 + outset, y1, z1, x1 + outset, y, z1);
            }
        }
    }

    /**
     * Scales alpha to a byte in the top bits and replaces any alpha already in color, e.g. 0.5
     * gives 128, 0x80 in the top byte.
     */
    private static int withAlpha(float alpha, int color) {
        return Math.round(class_3532.method_15363(alpha, 0.0F, 1.0F) * 255.0F) << 24 | (color & 0xFFFFFF);
    }
}
