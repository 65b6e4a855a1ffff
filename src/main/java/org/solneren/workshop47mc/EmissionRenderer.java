/*
 * Decides per sprite whether an emissive mask exists, either a separate mask image or the sprite's
 * own atlas pixels, and turns the mask's opaque pixels into a summed-area table. Each quad's UV
 * rectangle is tested against that table, and quads that touch a masked pixel are drawn again with
 * the mask texture and a fixed lightmap value. emit is the entry point: with no active Batch it
 * draws at once, otherwise it queues parts until end paints them grouped by mask id. Masks, hits
 * and log-once sets are static WeakHashMaps keyed by sprite or quad, and activeBatch is shared
 * static state, so begin and end must pair in nested order.
 */
package org.solneren.workshop47mc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5611;
import net.minecraft.class_777;

import org.solneren.workshop47mc.mixin.CognitionSpriteContentsAccessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws an extra full-bright pass over item model quads whose sprite has a known emissive mask,
 * using the mask texture (or the sprite's own atlas) with the quad's UVs.
 */
public final class EmissionRenderer {
    private static final String MERGED_MASK_PATH = "mod/simulator_emissive/merged.png";
    private static final String SKY_EYE_MASK_PATH = "mod/sky_eye_emissive.png";
    /**
     * Sentinel stored for sprites classified "plain", so loadMask is not rerun for them; it has no
     * sums, so emit skips it before it can reach covers.
     */
    private static final Mask EMPTY_MASK = new Mask(null, false, 0, null);
    /**
     * An empty Optional records "no mask", so loadMask and its pixel hashing run at most once per
     * sprite while the sprite stays reachable.
     */
    private static final Map<class_1058, Optional<Mask>> maskCache = new WeakHashMap<>();
    /**
     * Holds the buildHit result per quad, computed against whatever mask the quad's sprite had the
     * first time; an empty Optional means the quad's UVs touch no masked pixel.
     */
    private static final Map<class_777, Optional<Hit>> hitCache = new WeakHashMap<>();
    /**
     * These three sets make each log message appear once per sprite: add returns true only on the
     * first insertion.
     */
    private static final Set<class_1058> loggedUvMatch = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<class_1058> loggedNoMasked = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<class_1058> loggedGlowDraw = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Logger LOGGER = LoggerFactory.getLogger("Workshop47MC");
    /**
     * Innermost open batch; null means emit draws immediately instead of queuing.
     */
    private static Batch activeBatch;
    /**
     * Coordinates on a 16-unit grid that matchesEmissiveShape scales by size/16; in a 256 px image
     * {13, 10} samples pixel (208, 160).
     */
    private static final int[][] SAMPLE_POINTS = {
        {1, 1},
        {3, 2},
        {5, 2},
        {7, 3},
        {11, 3},
        {2, 5},
        {5, 6},
        {8, 8},
        {13, 10},
        {5, 12},
        {9, 13},
        {14, 14}
    };

    /**
     * atlas true means the quad's raw atlas UVs are used against id; otherwise UVs are
     * sprite-local in 0..1. sums is the (size+1) by (size+1) table built by summedArea.
     */
    private record Mask(class_2960 id, boolean atlas, int size, int[] sums) {
        boolean covers(float minU, float minV, float maxU, float maxV) {
            // Converts the normalized UV bounds to a pixel rectangle at least one pixel wide and
            // high, inside the image. For example, size 16 with minU 0.25 and maxU 0.5 gives
            // columns 4 to 8, and a degenerate maxU equal to minU of 1.0 still yields column 15 to
            // 16. The four table lookups then count the opaque pixels in that rectangle by
            // inclusion-exclusion.
            var x0 = Math.clamp((int) Math.floor(minU * size), 0, size - 1);
            var y0 = Math.clamp((int) Math.floor(minV * size), 0, size - 1);
            var x1 = Math.clamp((int) Math.ceil(maxU * size), x0 + 1, size);
            var y1 = Math.clamp((int) Math.ceil(maxV * size), y0 + 1, size);
            var stride = size + 1;
            return sums[y1 * stride + x1]
                    - sums[y0 * stride + x1]
                    - sums[y1 * stride + x0]
                    + sums[y0 * stride + x0] > 0;
        }
    }

    /**
     * uvs holds u, v for each of the four corners, already in the space the mask texture expects.
     */
    private record Hit(class_2960 id, float[] uvs) {}

    private record Part(class_777 quad, float[] uvs) {}

    /**
     * The pose is the value pose.method_56822 gave when the quad was queued, so later changes to
     * the pose stack do not move queued glow.
     */
    private record Queued(class_4587.class_4665 pose, Part part, int light) {}

    /**
     * Collects emissive quads queued while this batch is active and paints them, grouped by mask,
     * when it is ended.
     */
    public static final class Batch {
        private final Batch parent;
        private final class_4597.class_4598 buffer;
        /**
         * Base layers recorded by emit; end closes them all before any glow is drawn.
         */
        private final Set<class_1921> layers = new LinkedHashSet<>();
        /**
         * LinkedHashMap keeps masks in first-queued order, which is the order end paints them.
         */
        private final Map<class_2960, List<Queued>> queued = new LinkedHashMap<>();

        private Batch(Batch parent, class_4597.class_4598 buffer) {
            this.parent = parent;
            this.buffer = buffer;
        }
    }

    private EmissionRenderer() {}

    /**
     * Starts a batch that queues emissive quads until {@link #end} is called; batches nest, the
     * previous one becomes active again on end.
     */
    public static Batch begin(class_4597.class_4598 buffer) {
        // Pushes a new batch whose parent is the currently active one; the caller must pass the
        // returned batch to end.
        return activeBatch = new Batch(activeBatch, buffer);
    }

    /** Ends a batch; with {@code flush} it paints every queued quad using the batch's buffer. */
    public static void end(Batch batch, boolean flush) {
        // The pop happens before the flush check, so a discarded batch still restores its parent.
        // end does not check that batch is the active one, so batches must be ended innermost
        // first.
        activeBatch = batch.parent;
        if (!flush || batch.queued.isEmpty()) {
            return;
        }
        // Closes every base layer first so the glow lands on top of the finished base geometry.
        batch.layers.forEach(batch.buffer::method_22994);
        batch.queued.forEach((maskId, list) -> {
            // Each mask id gets its own layer from class_12249.method_76014; after all of that
            // mask's quads are written, the layer is ended before the next mask starts.
            var layer = class_12249.method_76014(maskId);
            var consumer = batch.buffer.method_73477(layer);
            for (var q : list) {
                emitQuad(consumer, q.pose(), q.part(), q.light(), false);
                // Same rule as the immediate path: only the merged mask also gets the mirrored
                // back face.
                if (maskId.equals(CognitionTextures.getId(MERGED_MASK_PATH))) {
                    emitQuad(consumer, q.pose(), q.part(), q.light(), true);
                }
                var sprite = q.part().quad().comp_3724();
                if (loggedGlowDraw.add(sprite)) {
                    LOGGER.info(
                            "Model glow draw: sprite={}, mask={}, consumer={}, layer={}, faces in batch={}",
                            sprite.method_45851().method_45816(),
                            maskId,
                            batch.buffer.getClass().getName(),
                            layer,
                            list.size());
                }
            }
            batch.buffer.method_22994(layer);
        });
    }

    /**
     * Adds a full-bright mask pass for every quad whose sprite has a matching emissive mask and whose
     * UV area covers at least one masked pixel. With an active batch the quads are queued, otherwise
     * they are drawn right away.
     */
    public static void emit(
            class_4587 poseStack, class_4597 bufferSource, class_1921 layer, List<class_777> quads, int light) {
        // Created lazily, so calls where no quad hits a mask allocate nothing.
        Map<class_2960, List<Part>> byMask = null;
        // Remembers the last sprite that had a real mask, only for the "no masked faces" log.
        class_1058 lastSprite = null;
        for (var quad : quads) {
            var sprite = quad.comp_3724();
            var contents = sprite.method_45851();
            var size = contents.method_45807();
            // only square sprites of the tracked sizes
            if ((size != 16 && size != 32 && size != 64 && size != 256 && size != 512)
                    || contents.method_45815() != size) {
                continue;
            }
            // loadMask never returns null, so computeIfAbsent always stores an entry and a sprite
            // without a mask is not reloaded.
            var mask = maskCache.computeIfAbsent(sprite, EmissionRenderer::loadMask).orElse(null);
            if (mask == null || mask == EMPTY_MASK) {
                continue;
            }
            lastSprite = sprite;
            var hit = hitCache.computeIfAbsent(quad, q -> buildHit(q, mask)).orElse(null);
            if (hit == null) {
                continue;
            }
            if (byMask == null) {
                byMask = new LinkedHashMap<>();
            }
            // Groups parts by mask id in first-seen order; one consumer per group is opened below.
            byMask.computeIfAbsent(hit.id(), id -> new ArrayList<>()).add(new Part(quad, hit.uvs()));
        }
        // Masks existed but no quad's UVs hit a masked pixel: log once for that sprite and draw
        // nothing.
        if (byMask == null) {
            if (lastSprite != null && loggedNoMasked.add(lastSprite)) {
                LOGGER.info(
                        "Model glow: one item part using {} has no masked faces ({} quads)",
                        lastSprite.method_45851().method_45816(),
                        quads.size());
            }
            return;
        }
        var pose = poseStack.method_23760();
        for (var entry : byMask.entrySet()) {
            // The log uses the first part's sprite as representative of the whole group.
            var sprite = entry.getValue().getFirst().quad().comp_3724();
            if (loggedUvMatch.add(sprite)) {
                LOGGER.info(
                        "Model glow UV match: sprite={}, mask={}, masked faces={}, item quads={}, base layer={}, batch={}",
                        sprite.method_45851().method_45816(),
                        entry.getKey(),
                        entry.getValue().size(),
                        quads.size(),
                        layer,
                        activeBatch != null);
            }
        }
        // Batch path: the base layer is recorded so end can close it, and every part is queued
        // with this call's light; nothing is drawn here.
        if (activeBatch != null) {
            var batchPose = pose.method_56822();
            activeBatch.layers.add(layer);
            byMask.forEach((id, parts) -> {
                var list = activeBatch.queued.computeIfAbsent(id, key -> new ArrayList<>());
                for (var part : parts) {
                    list.add(new Queued(batchPose, part, light));
                }
            });
            return;
        }
        // The base layer can only be ended when the source is a class_4597.class_4598; with any
        // other source the glow is written without ending it first.
        if (bufferSource instanceof class_4597.class_4598 buffer) {
            // end the base layer's open batch so the glow paints on top of it
            buffer.method_22994(layer);
        }
        byMask.forEach((id, parts) -> {
            var consumer = bufferSource.method_73477(class_12249.method_76014(id));
            for (var part : parts) {
                emitQuad(consumer, pose, part, light, false);
                // merged.png only: also draw the mirrored back face
                if (id.equals(CognitionTextures.getId(MERGED_MASK_PATH))) {
                    emitQuad(consumer, pose, part, light, true);
                }
            }
        });
    }

    /** Whether any of these quads uses a 512 px sprite whose mask is the sky eye emissive mask. */
    public static boolean hasSkyEyeMask(List<class_777> quads) {
        // Shares maskCache with emit, so this call may trigger loadMask for a 512 px square
        // sprite; other sizes are skipped without loading.
        for (var quad : quads) {
            var sprite = quad.comp_3724();
            var contents = sprite.method_45851();
            if (contents.method_45807() != 512 || contents.method_45815() != 512) {
                continue;
            }
            var mask = maskCache.computeIfAbsent(sprite, EmissionRenderer::loadMask).orElse(null);
            // The null id check excludes EMPTY_MASK; only the id CognitionTextures gives for the sky
            // eye path counts.
            if (mask != null && mask.id() != null && mask.id().equals(CognitionTextures.getId(SKY_EYE_MASK_PATH))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the four corners with white color, the hit's UVs, the given light, a fixed lightmap
     * value and the quad's normal. When mirrored, corners go in order 3, 2, 1, 0 and the normal is
     * negated, which flips the winding and facing; UVs follow the vertex index, so the texture
     * does not shift.
     */
    private static void emitQuad(
            class_4588 consumer, class_4587.class_4665 pose, Part part, int light, boolean mirrored) {
        var quad = part.quad();
        var uvs = part.uvs();
        var normal = quad.comp_3723().method_23955();
        var sign = mirrored ? -1f : 1f;
        for (var corner = 0; corner < 4; corner++) {
            var index = mirrored ? 3 - corner : corner;
            var pos = quad.method_76648(index);
            consumer.method_56824(pose, pos.x(), pos.y(), pos.z())
                    .method_39415(0xFFFFFFFF)
                    .method_22913(uvs[index * 2], uvs[index * 2 + 1])
                    .method_22922(light)
                    // full-bright lightmap coordinates
                    .method_60803(15728880)
                    .method_60831(pose, sign * normal.x(), sign * normal.y(), sign * normal.z());
        }
    }

    private static Optional<Hit> buildHit(class_777 quad, Mask mask) {
        var sprite = quad.comp_3724();
        // Sprite extent in raw UV space, the divisor that maps atlas UVs to 0..1 within this
        // sprite.
        var width = sprite.method_4577() - sprite.method_4594();
        var height = sprite.method_4575() - sprite.method_4593();
        // Min starts at 1 and max at 0, so the first vertex sets both bounds; values outside 0..1
        // are clamped later by covers.
        var minU = 1f;
        var minV = 1f;
        var maxU = 0f;
        var maxV = 0f;
        var uvs = new float[8];
        for (var i = 0; i < 4; i++) {
            var vertex = quad.method_76649(i);
            var rawU = class_5611.method_76641(vertex);
            var rawV = class_5611.method_76642(vertex);
            // If method_4594 is 0.5 and method_4577 is 0.625, a raw u of 0.5625 becomes 0.5, the
            // middle of the sprite.
            var u = (rawU - sprite.method_4594()) / width;
            var v = (rawV - sprite.method_4593()) / height;
            minU = Math.min(minU, u);
            minV = Math.min(minV, v);
            maxU = Math.max(maxU, u);
            maxV = Math.max(maxV, v);
            // Atlas masks sample the sprite's own texture, so raw UVs are kept; separate mask
            // images cover only this sprite, so local UVs are used.
            uvs[i * 2] = mask.atlas() ? rawU : u;
            uvs[i * 2 + 1] = mask.atlas() ? rawV : v;
        }
        return mask.covers(minU, minV, maxU, maxV) ? Optional.of(new Hit(mask.id(), uvs)) : Optional.empty();
    }

    /**
     * Tries, in order, exact ids with a size condition, namespace-and-path tables, a pixel probe
     * followed by a full hash, and finally the pen ids at 64 px. The resulting kind maps to no
     * mask (empty), EMPTY_MASK ("plain"), the sprite's own pixels ("atlas"), or a mask file
     * mod/<kind>.png.
     */
    private static Optional<Mask> loadMask(class_1058 sprite) {
        var contents = sprite.method_45851();
        if (contents.method_73020()) {
            return Optional.empty();
        }
        // The pixel data is read through the mixin accessor and must match the sprite's square
        // size exactly, since the summed-area table assumes it.
        var image = ((CognitionSpriteContentsAccessor) contents).workshop47mc$image();
        var size = contents.method_45807();
        if (image.method_4307() != size || image.method_4323() != size) {
            return Optional.empty();
        }
        // A listed id with the wrong size yields "", so the later checks still get a chance.
        var kind =
                switch (contents.method_45816().toString()) {
                    case "_modelengine:entity/models/simulator__combined" ->
                        size == 256 ? "simulator_emissive/merged" : "";
                    case "_modelengine:entity/models/simulator" -> size == 256 ? "simulator_emissive/active" : "";
                    case "_modelengine:entity/models/22fa1915-4f29-3b4d-876f-138d8f176fd8" ->
                        size == 256 ? "simulator_emissive/combined" : "";
                    case "_modelengine:entity/models/sky_eye__combined" -> size == 512 ? "sky_eye_emissive" : "";
                    case "_modelengine:entity/models/simulator_emissive", "_modelengine:entity/models/sky_eye_emmisive" ->
                        "atlas";
                    default -> "";
                };
        if (kind.isEmpty()
                && (contents.method_45816().method_12836().equals("workshop47")
                        || contents.method_45816().method_12836().equals("_workshop47")
                        || contents.method_45816().method_12836().equals("_b_workshop47"))) {
            kind = switch (contents.method_45816().method_12832()) {
                case "models/blue_stone_1" -> size == 16 ? "atlas" : "";
                case "models/blue_stone_2", "models/grass" -> size == 32 ? "atlas" : "";
                case "models/blue_stone", "models/red_mushroom" -> size == 64 ? "atlas" : "";
                case "models/deco/flower_blue", "models/deco/flower_yellow" -> size == 16 || size == 32 ? "atlas" : "";
                default -> "";
            };
        }
        // The 12-pixel probe is cheap and gates the full-image SHA-256, which is the only hash
        // used for lookup.
        if (kind.isEmpty() && matchesEmissiveShape(image, size)) {
            kind = switch (imageHash(image)) {
                case "dd35968dc95acca1b0db166adbbaf3fb77ffd29010a46816f5b2361ce7634904" ->
                    "simulator_emissive/active";
                case "c7b2e145a3f277d94106ca9d29123ef2470c736a77b62ec0b3cc8f16a1397e45" ->
                    "simulator_emissive/combined";
                case "266d3f75970eb2a86e209255f8912078b69e422ac99ab6f6e9386f16c7b68b80" ->
                    "simulator_emissive/merged";
                case "4a17a76a129035f474dee2c7c9f394ae4d24aaf392fdde9f6942dbbbe2a8fffb" -> "sky_eye_emissive";
                case "21a9f33f9113807fcb63eb9728b2d13960257f94cbbd7d36d4603b297a1c7835" -> "pen_emissive";
                case "262b142d2aa2c0345aafd1b051d601fc25e8f49387e30f0b02a607ffa2f8a856" -> "pen_server_emissive";
                case "3bb37b33672c782de47b18e1c201b3edf11851a199468e62e7cec2e430aac962",
                        "db0a25915e35c39b975afbe8ae7b65a29cfb9b70040e7e4dd17f12c2883ad576",
                        "e422c1d4f2aab1906e5c12833e5bdf76d2d3ca9826629e18bca59ce60f162166",
                        "1d12ff2b3388facc53599eabdca06f4432f9b1d623fd0cf41f1cc288435129cf",
                        "4dff46ec7d42ba02aee3fc8dd3463bf51acd715cc8333f65aa57c37e83f97bf4",
                        "678a443509d964503bc051524cbe0c340797d208a4607eeecff6cc50f359c169",
                        "6d2ab690160166a1798d4a6fb515d7b06a665d586d9094ae7f7ca05500e0fce4",
                        "0f08c0bad63166be975e408164a4a628a29587440f64b53307689b36ad8be53f",
                        "582f0945f39dd55b6b185c498dcd73c1b50df9bb660c1a0f75f1c4e75f41a3f7",
                        "21767a54b66f68a8442ea79697df28eaef52f7359a01955ac6c482e8c18fb979",
                        "d8edc42265fdcc771eedfb60a93a09836f4ed78eff7bec4ec23815e82da98665" ->
                    "atlas";
                case "5f904ed4db46e19529122914a1dd149ad528575c8e4ce1fb16d1a0fc3de8821b",
                        "e205a8ff66789622b1b3787d987e12601d5f6960488d6eba6b477a7d63006479" ->
                    "plain";
                default -> "";
            };
        }
        // Last fallback, reached only when nothing above matched and the sprite is 64 px.
        if (kind.isEmpty() && size == 64) {
            kind = switch (contents.method_45816().toString()) {
                case "_b_workshop47:models/deco/pen" -> "pen_server_emissive";
                case "workshop47:models/deco/pen" -> "pen_emissive";
                case "_workshop47:models/deco/pen" -> "pen_emissive";
                default -> "";
            };
        }
        if (kind.isEmpty()) {
            return Optional.empty();
        }
        if (kind.equals("plain")) {
            return Optional.of(EMPTY_MASK);
        }
        LOGGER.info(
                "Emissive model sprite {} uses {} ({} px, atlas {})",
                contents.method_45816(),
                kind,
                size,
                sprite.method_45852());
        if (kind.equals("atlas")) {
            // The sprite's own texture id is drawn, with coverage taken from the sprite's own
            // alpha.
            return Optional.of(new Mask(sprite.method_45852(), true, size, summedArea(image)));
        }
        // For example, kind "simulator_emissive/merged" becomes
        // "mod/simulator_emissive/merged.png", the same path as MERGED_MASK_PATH, so that mask
        // gets the mirrored pass.
        var path = "mod/" + kind + ".png";
        var maskImage = CognitionTextures.getImage(path);
        var id = CognitionTextures.getId(path);
        if (maskImage == null || id == null) {
            LOGGER.warn("Missing ModelEngine emissive mask {}", path);
            return Optional.empty();
        }
        // The mask must match the sprite size, because covers uses one size for both images.
        if (maskImage.method_4307() != size || maskImage.method_4323() != size) {
            return Optional.empty();
        }
        return Optional.of(new Mask(id, false, size, summedArea(maskImage)));
    }

    /**
     * Folds the 12 sampled ARGB values with 31 * hash + value; each accepted result also requires
     * a specific image size.
     */
    private static boolean matchesEmissiveShape(class_1011 image, int size) {
        var hash = 1;
        for (var point : SAMPLE_POINTS) {
            hash = 31 * hash
                    + image.method_61940(
                            point[0] * size / 16, point[1] * size / 16);
        }
        return switch (hash) {
            case -698571624, 1347316385, 1504216983, 1530998922 -> size == 256;
            case -938705175, 1282161673, 1927463841 -> size == 512;
            case -1974048389, -301029837, 371886350, 1024684316 -> size == 64;
            case 594350056, 1074978227, 1863281753 -> size == 16;
            case -431088091, -6357433, 395274599, 834797248 -> size == 32;
            default -> false;
        };
    }

    /**
     * sums[y * stride + x] counts pixels with nonzero alpha in rows below y and columns below x.
     * Row 0 and column 0 stay zero, so covers needs no bounds checks. Only the width is read, so
     * callers must pass square images. For a 2x2 image with only pixel (1, 1) opaque, sums[8] is 1
     * and sums[5] is 0.
     */
    private static int[] summedArea(class_1011 image) {
        var size = image.method_4307();
        var stride = size + 1;
        var sums = new int[stride * stride];
        for (var y = 1; y <= size; y++) {
            var run = 0;
            for (var x = 1; x <= size; x++) {
                if (image.method_61940(x - 1, y - 1) >>> 24 != 0) {
                    run++;
                }
                // Adds the running count of this row to the cell directly above.
                sums[y * stride + x] = run + sums[(y - 1) * stride + x];
            }
        }
        return sums;
    }

    /**
     * Hashes pixels row by row as red, green, blue, alpha bytes taken from each ARGB int; the hex
     * digest is matched against fixed strings in loadMask, so the byte order must stay as it is.
     */
    private static String imageHash(class_1011 image) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            for (var y = 0; y < image.method_4323(); y++) {
                for (var x = 0; x < image.method_4307(); x++) {
                    var argb = image.method_61940(x, y);
                    digest.update((byte) (argb >>> 16));
                    digest.update((byte) (argb >>> 8));
                    digest.update((byte) argb);
                    digest.update((byte) (argb >>> 24));
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must support SHA-256, so this is not expected in practice.
            throw new IllegalStateException(exception);
        }
    }
}
