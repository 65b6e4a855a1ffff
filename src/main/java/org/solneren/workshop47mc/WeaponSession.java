/*
 * Runs the client side of a server-driven weapon session. It receives JSON messages on a custom
 * payload channel, assembles chunked model assets, and builds or reuses a PreparedWeapon whose
 * textures it registers. All state is static and handled on the client thread. A message acts only
 * when its session matches sessionId and its seq exceeds lastSeq; an "activate" or a part-0
 * "asset" for another session first wipes state and adopts that session. A tick handler drops the
 * session on death or after eight silent seconds. Status and control ops go back to the server as
 * JSON carrying the session id and hash.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.solneren.workshop47mc.model.BlockbenchModelLoader;
import org.solneren.workshop47mc.model.ModelTransferCache;
import org.slf4j.LoggerFactory;

public final class WeaponSession {
    /**
     * Collects chunked "asset" parts; clearState calls cancelAll on it, so a transfer cut off by a
     * session change never completes.
     */
    private static final ModelTransferCache assetAssembler = new ModelTransferCache();
    private static final WeaponAnimation poseController = new WeaponAnimation();
    private static final CharmSwing charmSwing = new CharmSwing();
    private static final ScarfSimulator scarfSimulator = new ScarfSimulator();
    /**
     * Weapon in use, either taken from WeaponPrefetcher or built from received assets; null
     * whenever no weapon is loaded.
     */
    private static PreparedWeapon current;

    private static String sessionId = "";
    private static String weaponHash = "";
    private static String weaponModel = "";
    private static String weaponName = "";
    /**
     * Highest seq accepted in the current session; clearState sets it back to 0, so the first
     * message of a new session passes with any positive seq.
     */
    private static long lastSeq;
    /**
     * Refreshed by every accepted message, keepalives included; the tick handler clears the
     * session once it is more than 8 seconds old.
     */
    private static long lastMessageNanos;
    private static long lastAliveNanos;
    /**
     * Hotbar slot 0–8 set by an accepted pose or activate message; -1 means none.
     */
    private static int activeSlot = -1;
    private static boolean armed;

    private static boolean controlsEnabled;

    /**
     * Counter for outgoing control ops, pre-incremented in sendOp so the first op of a session
     * carries seq 1.
     */
    private static long sendSeq;

    /**
     * Replaced as a whole by an unmodifiable copy on each "ammo" message and read through the
     * getters below.
     */
    private static volatile List<AmmoOption> ammoOptions = List.of();
    private static volatile int ammoInMag;
    private static volatile int ammoMax;

    private WeaponSession() {}

    public static void register() {
        // Payload types are registered before the receiver for them. The receiver hands each
        // message to the client thread, so handleMessage and the tick handler never touch the
        // static state concurrently.
        PayloadTypeRegistry.playS2C().register(WorkshopPayloads.ClientBound.ID, WorkshopPayloads.ClientBound.CODEC);
        PayloadTypeRegistry.playC2S().register(WorkshopPayloads.ServerBound.ID, WorkshopPayloads.ServerBound.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(
            WorkshopPayloads.ClientBound.ID,
            (payload, context) -> context.client().execute(() -> handleMessage(payload.text()))
        );
        ClientConfigurationConnectionEvents.START.register(
            (handler, client) -> client.execute(WeaponSession::reset)
        );
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> reset());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // With no session there is nothing to time out or keep alive.
            if (sessionId.isEmpty()) return;
            long now = System.nanoTime();
            // A session whose field_1724 or field_1687 has gone null gets a full reset, which also
            // clears prefetched weapons.
            if (client.field_1724 == null || client.field_1687 == null) {
                reset();
                return;
            }
            // Drop the weapon when the player dies or the server stops sending messages
            if (client.field_1724.method_29504()
                || now - lastMessageNanos > 8_000_000_000L) {
                clearState();
                return;
            }
            // Sends "alive" at most every 2 seconds, and only once a weapon is loaded.
            if (current != null && now - lastAliveNanos > 2_000_000_000L) {
                lastAliveNanos = now;
                sendStatus("alive");
            }
        });
    }

    /**
     * Unlike clearState, also empties the prefetch cache and SwayController; used on connection
     * changes, while clearState alone ends one session and keeps prefetched weapons.
     */
    public static void reset() {
        clearState();
        WeaponPrefetcher.clear();
        SwayController.reset();
    }

    static void clearState() {
        controlsEnabled = false;
        armed = false;
        sendSeq = 0;
        ammoOptions = List.of();
        ammoInMag = ammoMax = 0;
        activeSlot = -1;
        lastSeq = 0;
        sessionId = "";
        weaponHash = "";
        weaponModel = "";
        weaponName = "";
        assetAssembler.cancelAll();
        poseController.reset();
        charmSwing.reset();
        scarfSimulator.reset();
        WeaponMotionHelper.setWeapon("", false);
        // current is detached before its textures are released.
        var previous = current;
        current = null;
        // Prefetched weapons keep their textures registered
        if (previous != null && !WeaponPrefetcher.isInUse(previous)) {
            // Releases every identifier that buildPrepared registered for this weapon.
            for (var id : previous.identifiers) {
                class_310.method_1551().method_1531().method_4615(id);
            }
        }
    }

    private static void sendStatus(String op) {
        // Does nothing without a session or when the channel cannot be sent. A "ready" status also
        // advertises controls and recoil support.
        if (sessionId.isEmpty() || !ClientPlayNetworking.canSend(WorkshopPayloads.ServerBound.ID)) return;
        var payload = new JsonObject();
        payload.addProperty("v", 1);
        payload.addProperty("session", sessionId);
        payload.addProperty("hash", weaponHash);
        payload.addProperty("op", op);
        if (op.equals("ready")) {
            payload.addProperty("controls", 1);
            payload.addProperty("recoil", 1);
        }
        ChannelRegistry.sendPayload(new WorkshopPayloads.ServerBound(payload.toString()));
    }

    private static void handleMessage(String text) {
        // Missing fields, wrong JSON types or bad values raise RuntimeExceptions that reach
        // onFailure, which reports "fail" and ends the session.
        try {
            var payload = JsonParser.parseString(text).getAsJsonObject();
            if (payload.get("v").getAsInt() != 1) return;
            // Prefetch messages skip the session and seq checks, and their errors are only logged;
            // they never end the active session.
            if (payload.get("type").getAsString().startsWith("prefetch_")) {
                try {
                    WeaponPrefetcher.handlePacket(payload);
                } catch (RuntimeException exception) {
                    LoggerFactory.getLogger("Workshop47MC")
                        .warn("Weapon prefetch rejected: {}", exception.toString());
                }
                return;
            }
            // Round-tripping through UUID rejects malformed ids and yields the lowercase canonical
            // form that sessionId is compared against.
            var messageSession = UUID.fromString(payload.get("session").getAsString()).toString();
            var messageType = payload.get("type").getAsString();
            if (!messageSession.equals(sessionId)) {
                if (messageType.equals("activate")) {
                    var model = payload.get("model").getAsString();
                    var hash = payload.get("hash").getAsString();
                    var prepared = WeaponPrefetcher.find(model, hash);
                    clearState();
                    sessionId = messageSession;
                    weaponHash = hash;
                    weaponModel = model;
                    // Session and hash are set before onFailure, so the "fail" status names the
                    // weapon that was requested.
                    if (prepared == null) {
                        onFailure(new IllegalArgumentException("Preloaded weapon missing"));
                        return;
                    }
                    current = prepared;
                    refreshPose();
                } else if (messageType.equals("asset") && payload.get("part").getAsInt() == 0) {
                    clearState();
                    sessionId = messageSession;
                    weaponHash = payload.get("hash").getAsString();
                    weaponModel = payload.get("model").getAsString();
                } else {
                    return;
                }
            }
            // Adopting messages also pass this check: after clearState lastSeq is 0, so an
            // activate with seq 1 is accepted, while one with seq 0 is dropped.
            var seq = payload.get("seq").getAsLong();
            if (seq <= lastSeq) return;
            lastSeq = seq;
            lastMessageNanos = System.nanoTime();
            switch (messageType) {
                case "clear" -> clearState();
                case "pose", "activate" -> {
                    // Ignored until a weapon is loaded and only for the loaded hash; "activate"
                    // reaches here after adopting a prefetched weapon.
                    if (current == null || !weaponHash.equals(payload.get("hash").getAsString())) return;
                    var slot = payload.get("slot").getAsInt();
                    if (slot < 0 || slot > 8) throw new IllegalArgumentException("Weapon slot");
                    weaponName = payload.has("weapon") ? payload.get("weapon").getAsString() : weaponModel;
                    // Animation time is in seconds from System.nanoTime, the same clock
                    // computeMatrices uses.
                    poseController.loadAnimations(current.model, payload, System.nanoTime() / 1.0e9);
                    activeSlot = slot;
                    armed = true;
                    controlsEnabled = payload.has("controls") && payload.get("controls").getAsBoolean();
                }
                case "asset" -> {
                    // A changed hash within one session counts as a failure, not as a new
                    // transfer.
                    if (!weaponHash.equals(payload.get("hash").getAsString())) {
                        throw new IllegalArgumentException("Weapon identity");
                    }
                    // Returns the joined bytes once all parts are in, otherwise null.
                    var modelBytes = assetAssembler.receiveChunk(
                        sessionId,
                        payload.get("part").getAsInt(),
                        payload.get("parts").getAsInt(),
                        weaponHash,
                        payload.get("data").getAsString()
                    );
                    // All parts received: parse off-thread, then finish on the client thread
                    if (modelBytes != null) {
                        final var expectedSession = sessionId;
                        CompletableFuture.supplyAsync(
                            () -> new BlockbenchModelLoader(
                                JsonParser.parseString(new String(modelBytes, StandardCharsets.UTF_8)).getAsJsonObject(),
                                true
                            )
                        ).whenComplete((loaded, throwable) -> class_310.method_1551().execute(() -> {
                            // If the session changed while parsing, the result is dropped without
                            // reporting failure.
                            if (!expectedSession.equals(sessionId)) return;
                            if (throwable != null) {
                                onFailure(throwable);
                                return;
                            }
                            try {
                                // "ready" is sent only after the weapon is loaded; texture or
                                // store errors go to onFailure instead.
                                loadWeapon(loaded);
                                sendStatus("ready");
                            } catch (Exception exception) {
                                onFailure(exception);
                            }
                        }));
                    }
                }
                case "ammo" -> {
                    var arr = payload.getAsJsonArray("options");
                    // A missing array or more than 8 options fails the whole message and ends the
                    // session.
                    if (arr == null || arr.size() > 8) throw new IllegalArgumentException("Weapon ammo");
                    var list = new ArrayList<AmmoOption>();
                    for (var element : arr) {
                        var ao = element.getAsJsonObject();
                        var hex = ao.get("color").getAsString();
                        // Only "#RRGGBB" is accepted; alpha is forced opaque, e.g. "#FF8000"
                        // becomes 0xFFFF8000.
                        if (!hex.matches("#[0-9A-Fa-f]{6}")) throw new IllegalArgumentException("Weapon ammo color");
                        list.add(new AmmoOption(
                                ao.get("cmd").getAsInt(),
                                ao.get("name").getAsString(),
                                0xFF000000 | Integer.parseInt(hex.substring(1), 16),
                                Math.max(0, ao.get("count").getAsInt()),
                                ao.get("loaded").getAsBoolean()));
                    }
                    ammoOptions = List.copyOf(list);
                    // Negative magazine counts are clamped to 0.
                    ammoInMag = Math.max(0, payload.get("in_mag").getAsInt());
                    ammoMax = Math.max(0, payload.get("max").getAsInt());
                }
                case "recoil" -> {
                    SwayController.update(
                        payload.get("yaw").getAsFloat(),
                        payload.get("pitch").getAsFloat()
                    );
                }
                // Needs no work: the common path above already refreshed lastSeq and
                // lastMessageNanos.
                case "keepalive" -> {}
                default -> {}
            }
        } catch (RuntimeException exception) {
            onFailure(exception);
        }
    }

    /**
     * Reads model and hash before clearState wipes them, and sends "fail" while sessionId is still
     * set because sendStatus needs it. The prefetch entry is then evicted so a failed weapon is
     * not reused.
     */
    public static void onFailure(Throwable exception) {
        LoggerFactory.getLogger("Workshop47MC")
            .warn("Native weapon disabled: {}", exception.toString());
        var model = weaponModel;
        var hash = weaponHash;
        sendStatus("fail");
        clearState();
        WeaponPrefetcher.evict(model, hash);
    }

    /**
     * Reuse order: an exact model-and-hash prefetch entry, then any entry with the same hash, else
     * a fresh build. Only the last two are stored; if storing throws, current is released, unless
     * the prefetcher holds it, and nulled before rethrowing.
     */
    private static void loadWeapon(BlockbenchModelLoader loaded) throws IOException {
        current = WeaponPrefetcher.find(weaponModel, weaponHash);
        if (current == null) {
            current = WeaponPrefetcher.findByHash(weaponHash);
            if (current == null) current = buildPrepared(loaded, weaponHash);
            try {
                WeaponPrefetcher.store(weaponModel, weaponHash, current);
            } catch (RuntimeException exception) {
                if (!WeaponPrefetcher.isInUse(current)) {
                    for (var id : current.identifiers) {
                        class_310.method_1551().method_1531().method_4615(id);
                    }
                }
                current = null;
                throw exception;
            }
        }
        refreshPose();
    }

    private static void refreshPose() {
        // Expects current to be non-null. setState's flag is true when "reload" or "in_arm"
        // exists, or when both "pick" and "use" exist.
        charmSwing.reset();
        scarfSimulator.reset();
        var model = current.model;
        var hasReload = model.animations.containsKey("reload");
        poseController.setState(
            hasReload || model.animations.containsKey("in_arm")
                || model.animations.containsKey("pick") && model.animations.containsKey("use"),
            System.nanoTime() / 1.0e9, weaponModel.startsWith("vector"));
        WeaponMotionHelper.setWeapon(weaponModel, hasReload);
    }

    /**
     * Works in two passes. Every texture header is checked and the pixel budget summed before any
     * image is decoded or registered, so an oversized model fails without registering anything.
     */
    static PreparedWeapon buildPrepared(BlockbenchModelLoader model, String hash) throws IOException {
        var identifiers = new ArrayList<class_2960>();
        var steveSlots = new HashSet<Integer>();
        long pixels = 0;
        // Validate the PNG signature and IHDR width/height before decoding any image
        for (var texture : model.textures) {
            byte[] png = decodePng(texture);
            // 24 bytes cover the 8-byte signature, the IHDR length and type, and the big-endian
            // width and height at offsets 16 and 20.
            if (png.length < 24) throw new IllegalArgumentException("Weapon PNG header");
            var header = ByteBuffer.wrap(png);
            if (header.getLong(0) != 0x89504E470D0A1A0AL) throw new IllegalArgumentException("Weapon PNG signature");
            int width = header.getInt(16), height = header.getInt(20);
            if (width < 1 || height < 1 || width > 2048 || height > 2048) {
                throw new IllegalArgumentException("Weapon PNG dimensions");
            }
            // Summed as long. The budget of 4,194,304 pixels is shared by all textures, so four
            // 1024×1024 textures fill it exactly.
            pixels += (long)width * height;
        }
        if (pixels > 4_194_304 || model.quads.size() > 16_000) {
            throw new IllegalArgumentException("Weapon rendering budget");
        }
        try {
            for (int i = 0; i < model.textures.size(); i++) {
                var texture = model.textures.get(i);
                // Records the indices of textures whose name contains "steve_template", compared
                // without regard to case.
                if (texture.has("name")
                    && texture.get("name").getAsString().toLowerCase(Locale.ROOT)
                        .contains("steve_template")) steveSlots.add(i);
                // Identifiers depend only on hash and index, so weapons with the same hash map to
                // the same ids.
                var id = class_2960.method_60655("workshop47mc", "weapons/" + hash + "/" + i);
                var image = new class_1043(
                    () -> id.toString(), class_1011.method_49277(decodePng(texture)));
                try {
                    // An id is added only after it is registered, so the rollback below releases
                    // nothing that was never registered; an image that failed to register is
                    // closed here instead.
                    class_310.method_1551().method_1531().method_4616(id, image);
                    identifiers.add(id);
                    image.method_4524();
                } catch (RuntimeException exception) {
                    image.close();
                    throw exception;
                }
            }
            if (model.animations.containsKey("reload")) {
                WeaponAnimation.addSecondaryClips(model);
            }
            return new PreparedWeapon(
                model,
                List.copyOf(identifiers),
                Set.copyOf(steveSlots),
                BoneFilter.partition(model, false),
                BoneFilter.partition(model, true)
            );
        } catch (Exception exception) {
            // Any failure after registration starts releases every texture registered so far, then
            // rethrows.
            for (var id : identifiers) {
                class_310.method_1551().method_1531().method_4615(id);
            }
            throw exception;
        }
    }

    /**
     * Requires the PNG data-URI prefix and caps the whole string at 4,194,304 characters. Invalid
     * Base64 throws IllegalArgumentException. buildPrepared decodes each texture twice, once for
     * the header and once for the image.
     */
    private static byte[] decodePng(JsonObject texture) {
        var source = texture.get("source").getAsString();
        if (!source.startsWith("data:image/png;base64,") || source.length() > 4_194_304) {
            throw new IllegalArgumentException("Weapon PNG");
        }
        return Base64.getDecoder().decode(source.substring("data:image/png;base64,".length()));
    }

    /**
     * Requires armed and a loaded weapon, a live player that fails method_7325, the field_1690
     * checks, RTS inactive, and the selected slot matching activeSlot.
     */
    public static boolean isWeaponReady() {
        var client = class_310.method_1551();
        return armed && current != null && client.field_1724 != null && client.field_1687 != null
            && !client.field_1724.method_29504() && !client.field_1724.method_7325()
            && client.field_1690.method_31044().method_31034()
            && !client.field_1690.field_1842
            && !Workshop47Client.RTS.active()
            && client.field_1724.method_31548().method_67532() == activeSlot;
    }

    /**
     * Unlike isWeaponReady, it needs controlsEnabled from the last pose, skips the field_1690
     * checks, and does not require a loaded weapon.
     */
    public static boolean isControlActive() {
        var c = class_310.method_1551();
        return armed && controlsEnabled && c.field_1724 != null && c.field_1687 != null
            && !c.field_1724.method_29504() && !c.field_1724.method_7325()
            && c.field_1724.method_31548().method_67532() == activeSlot
            && !Workshop47Client.RTS.active();
    }

    public static List<AmmoOption> getAmmoOptions() { return ammoOptions; }
    public static int getAmmoInMag() { return ammoInMag; }
    public static int getAmmoMax() { return ammoMax; }
    /**
     * Counts options with stock or loaded. For example, counts 5, 0 loaded and 0 unloaded give 2,
     * so the result is true.
     */
    public static boolean hasMultipleAmmo() {
        return ammoOptions.stream().filter(option -> option.count() > 0 || option.loaded()).count() >= 2;
    }

    public static void reloadAmmo(int cmd) { sendOp("reload_ammo", cmd); }

    public static void sendOpSimple(String op) { sendOp(op, -1); }

    /**
     * Sends nothing unless controls are active. Each op carries a fresh sendSeq, the slot and the
     * x, y, z of method_5828(1.0F).
     */
    private static void sendOp(String op, int ammoCmd) {
        var c = class_310.method_1551();
        if (!isControlActive() || !ClientPlayNetworking.canSend(WorkshopPayloads.ServerBound.ID)) return;
        var eye = c.field_1724.method_5828(1.0F);
        var p = new JsonObject();
        p.addProperty("v", 1);
        p.addProperty("session", sessionId);
        p.addProperty("hash", weaponHash);
        p.addProperty("op", op);
        p.addProperty("seq", ++sendSeq);
        p.addProperty("slot", activeSlot);
        p.addProperty("x", eye.field_1352);
        p.addProperty("y", eye.field_1351);
        p.addProperty("z", eye.field_1350);
        // sendOpSimple passes -1, so "ammo" is omitted; a cmd of 0 is omitted too.
        if (ammoCmd > 0) p.addProperty("ammo", ammoCmd);
        ChannelRegistry.sendPayload(new WorkshopPayloads.ServerBound(p.toString()));
    }

    public static String getWeaponName() {
        // "pistol" is reported as "stevepistol7"; every other name is returned unchanged.
        if (weaponName.equals("pistol")) return "stevepistol7";
        return weaponName;
    }

    public static PreparedWeapon getPrepared() {
        return current;
    }

    public static float getAdsWeight() {
        return poseController.getShot2Weight();
    }

    public static boolean isUseHeld() {
        return isControlActive() && poseController.isPrichel()
            && class_310.method_1551().field_1690.field_1904.method_1434();
    }

    public static float getSprintWeight() {
        return poseController.getShotWeight();
    }

    /**
     * Expects current to be non-null. The phase is set before the pose is computed. "vector"
     * models return the solver output directly; others feed it through scarfSimulator.simulate
     * with the same sample and itemRoot.
     */
    public static Matrix4f[] computeMatrices(Matrix4f itemRoot) {
        poseController.setPhase(WeaponMotionHelper.getPhase());
        var pose = poseController.computePose(current.model, System.nanoTime() / 1.0e9);
        return weaponModel.startsWith("vector")
            ? charmSwing.swingAlong(current.model, pose, WeaponMotionHelper.getLastSample())
            : scarfSimulator.simulate(current.model,
                charmSwing.swingWithCharm(current.model, pose, WeaponMotionHelper.getLastSample(), itemRoot),
                WeaponMotionHelper.getLastSample(), itemRoot);
    }

    /**
     * identifiers follow texture order; steveSlots hold texture indices; the two partitions come
     * from partition with false and true.
     */
    public record PreparedWeapon(
        BlockbenchModelLoader model,
        List<class_2960> identifiers,
        Set<Integer> steveSlots,
        BoneFilter.Split renderStandard,
        BoneFilter.Split renderAlternate
    ) {}

    /**
     * color is ARGB with alpha 0xFF; count is never negative.
     */
    public record AmmoOption(
        int command, String label, int color, int count, boolean loaded
    ) {}
}
