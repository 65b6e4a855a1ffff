/*
 * Receives 3D model assets over a JSON payload protocol, binds them to entities, and keeps each
 * body's position, yaw, health and animation layers in static maps that the renderer reads.
 * Inbound payloads are moved onto the client thread and dispatched by handlePacket, which ignores
 * everything until a models_hello supplies a challenge string. Every outbound message goes through
 * send and carries that challenge, so nothing is sent while it is empty. Each client tick checks
 * for a world change, sends keep-alive, bound and eye messages at throttled rates, and moves free
 * bodies. reset tears the whole session down and must run on the client thread, which it enforces
 * by rescheduling itself.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.solneren.workshop47mc.model.BlockbenchModelLoader;
import org.solneren.workshop47mc.model.ModelTransferCache;
import org.solneren.workshop47mc.model.YawInterpolator;
import org.slf4j.LoggerFactory;

public final class WorkshopModelClient {
    /**
     * Loaded models keyed by asset id. model_asset admits at most 64 distinct ids, and a replaced
     * entry's textures are unloaded.
     */
    private static final Map<String, LoadedModel> models = new HashMap<>();
    /**
     * Bodies keyed by bound entity UUID, capped at 256 in bindBody. Insertion order decides which
     * bodies sendBound tries first in each interval.
     */
    private static final Map<UUID, ModelBody> bodies = new LinkedHashMap<>();
    /**
     * Reassembles chunked model_asset payloads. cancelAll drops every partial transfer on any
     * asset error and on reset.
     */
    private static final ModelTransferCache transfer = new ModelTransferCache();
    /**
     * Session token from models_hello. Empty means no session, so send refuses and tick returns
     * early.
     */
    private static String challenge = "";
    private static final int MAX_BOUND_PER_TICK = 3;
    /**
     * 50 ms between bound batches and 5 s between alive messages, both measured as System.nanoTime
     * differences.
     */
    private static final long BOUND_INTERVAL_NANOS = 50_000_000L, ALIVE_INTERVAL_NANOS = 5_000_000_000L;
    private static long lastAliveNanos, lastBoundNanos;
    /**
     * Last seen field_1687, compared by reference in syncWorld to detect a world change.
     */
    private static Object lastWorld;
    private static double lastEyeDrop;
    private static long lastEyeNanos;
    private static boolean minigameEsc;
    /**
     * Maps each source texture to its brightened copy, or to itself when brightening failed, so a
     * failed texture is not retried on every request.
     */
    private static final Map<class_2960, class_2960> brightCache = new HashMap<>();
    /**
     * Textures whose image has enough partly transparent pixels, as judged by hasTranslucency.
     * Brightened copies inherit membership.
     */
    static final Set<class_2960> translucentTextures = ConcurrentHashMap.newKeySet();
    /**
     * Per entity: the clamped hp, the max, and an alive flag of 1 or 0, all filled by model_hp.
     */
    static final Map<UUID, float[]> health = new ConcurrentHashMap<>();

    private WorkshopModelClient() {
    }

    /**
     * Returns an immutable snapshot, so callers can iterate it while bodies keeps changing.
     */
    public static Collection<ModelBody> getBodies() {
        return List.copyOf(bodies.values());
    }

    static LoadedModel getModel(String id) {
        return models.get(id);
    }

    /**
     * Identity check, so a model object that was replaced under the same id, or disabled, no
     * longer counts as current.
     */
    public static boolean isCurrent(LoadedModel candidate) {
        return models.get(candidate.id) == candidate;
    }

    /**
     * Inbound JSON reaches handlePacket through execute, so all state here is touched on the
     * client thread. Configuration start, join and disconnect each reset the session.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(PayloadTypes.InboundPayload.ID, PayloadTypes.InboundPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(PayloadTypes.OutboundPayload.ID, PayloadTypes.OutboundPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(PayloadTypes.InboundPayload.ID, (payload, context) ->
                context.client().execute(() -> handlePacket(payload.json())));
        ClientConfigurationConnectionEvents.START.register((handler, client) -> reset());
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> reset());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        ClientTickEvents.END_CLIENT_TICK.register(WorkshopModelClient::tick);
        WorldRenderEvents.END_EXTRACTION.register(UnitRenderer::collectUnits);
        WorldRenderEvents.AFTER_ENTITIES.register(UnitRenderer::render);
    }

    // Сброс состояния при смене клиентского мира.
    private static void syncWorld(class_310 client) {
        // Compared by reference. A null world after disconnect also counts as a change; that
        // clears bodies and health but leaves loaded models and the challenge in place.
        if (client.field_1687 != lastWorld) {
            CameraOverride.reset();
            PlayerTiers.clearStates();
            bodies.clear();
            health.clear();
            UnitRenderer.reset();
            lastWorld = client.field_1687;
            if (client.field_1687 != null) {
                // Only leaves the client when a session exists, because send refuses without a
                // challenge. It asks the server to rebind bodies for the new world.
                send("reset_bindings", object -> {});
            }
        }
    }

    private static void tick(class_310 client) {
        // The world change is checked even without a session, so stale bodies never survive a
        // world switch.
        syncWorld(client);
        if (challenge.isEmpty()) {
            return;
        }
        // reset clears the challenge, so later ticks stop at the check above until a new
        // models_hello arrives.
        if (!Workshop47Client.RTS.acceptsWorldModels()) {
            reset();
            return;
        }
        long now = System.nanoTime();
        // Keep-alive at most once every 5 s. lastAliveNanos also restarts when a hello is
        // accepted.
        if (now - lastAliveNanos > ALIVE_INTERVAL_NANOS) {
            lastAliveNanos = now;
            send("alive", object -> {
            });
        }
        sendBound(client, now);
        sendEyeDrop(now);
        moveFreeBodies(client, now);
    }

    /**
     * Free bodies walk toward method_73189 of field_1724 in the horizontal plane only, then
     * separately drain any server correction held in velocity. Example: with freeSpeed 0.3 and a
     * target 5 away the step is 0.3; with a target 0.2 away the step is 0.2, so the body does not
     * overshoot; within 0.1 it stops and keeps its yaw.
     */
    private static void moveFreeBodies(class_310 client, long now) {
        if (client.field_1724 == null) {
            return;
        }
        class_243 target = client.field_1724.method_73189();
        for (ModelBody body : bodies.values()) {
            if (!body.free || body.position == null || body.pinned) {
                continue;
            }
            class_243 position = body.position;
            // lastPosition keeps the position from before this tick's movement.
            body.lastPosition = position;
            double dx = target.field_1352 - position.field_1352;
            double dz = target.field_1350 - position.field_1350;
            double length = Math.sqrt(dx * dx + dz * dz);
            if (length > 0.1 && body.freeSpeed > 0) {
                double step = Math.min(body.freeSpeed, length);
                position = position.method_1031(dx / length * step, 0, dz / length * step);
                // Yaw faces the direction of travel as atan2(-dx, dz) in degrees. A target
                // straight along +z gives 0, and one along -x gives 90.
                body.yaw.setTargetYaw((float) Math.toDegrees(Math.atan2(-dx, dz)), now);
            }
            if (body.velocity != null) {
                // Плавно догоняем серверную позицию: четверть остатка за тик.
                class_243 step = body.velocity.method_1021(0.25D);
                position = position.method_1019(step);
                body.velocity = body.velocity.method_1020(step);
                // Example: a remaining correction of 4 along x moves 1, then 0.75, then 0.5625,
                // and so on, until method_1027 of the remainder falls below 1.0E-4 and velocity is
                // cleared.
                if (body.velocity.method_1027() < 1.0E-4D) {
                    body.velocity = null;
                }
            }
            body.position = position;
        }
    }

    // Отправляет серверу смещение высоты глаз, когда оно меняется (и периодически, пока не ноль).
    private static void sendEyeDrop(long now) {
        // Rounded to hundredths; for example, an offset of 0.4567 becomes 0.46.
        double drop = Math.round(PlayerTiers.getVerticalOffset() * 100.0D) / 100.0D;
        boolean changed = Math.abs(drop - lastEyeDrop) >= 0.02D;
        // A change of 0.02 or more may be sent 100 ms after the last send. An unchanged nonzero
        // value is resent every 3 s, and an unchanged zero is never repeated. Example: a last
        // value of 0.44 and a current value of 0.46 count as changed.
        if (now - lastEyeNanos < (changed ? 100_000_000L : 3_000_000_000L) || (!changed && drop == 0.0D)) {
            return;
        }
        // State only advances when the message actually went out, so a refused send is retried on
        // a later tick.
        if (send("eye", object -> object.addProperty("drop", drop))) {
            lastEyeDrop = drop;
            lastEyeNanos = now;
        }
    }

    /**
     * Tells the server which bodies currently have their entity present in the loaded world.
     */
    private static void sendBound(class_310 client, long now) {
        // The interval gate uses lastBoundNanos, which only moves when a bound message was sent.
        // After an idle period the next match therefore goes out at once.
        if (now - lastBoundNanos < BOUND_INTERVAL_NANOS) {
            return;
        }
        int sent = 0;
        for (ModelBody body : bodies.values()) {
            // Skips parked bodies, bodies announced less than 5 s ago (&& binds tighter than ||),
            // and bodies whose entity id does not resolve to a class_1309 with the anchor UUID.
            if (body.parked || body.bound && now - body.boundNanos < 5_000_000_000L
                    || !isEntityMatching(client, body)) {
                continue;
            }
            if (!send("bound", object -> {
                object.addProperty("entity", body.entity.toString());
                object.addProperty("hash", body.model.hash);
            })) {
                // A refused send means the session or channel is unavailable, so the remaining
                // sends would fail too.
                break;
            }
            body.bound = true;
            body.boundNanos = now;
            lastBoundNanos = now;
            // At most three announcements per interval. The remaining bodies wait for the next 50
            // ms window.
            if (++sent == MAX_BOUND_PER_TICK) {
                break;
            }
        }
    }

    /**
     * Both the numeric entityId and the anchor UUID must agree, and a null world yields false.
     */
    private static boolean isEntityMatching(class_310 client, ModelBody body) {
        return client.field_1687 != null
                && client.field_1687.method_8469(body.entityId) instanceof class_1309 living
                && living.method_5667().equals(body.anchor);
    }

    /**
     * Builds the version-1 envelope with op and challenge, lets configure add fields, and returns
     * whether it was handed to ChannelRegistry. It returns false when there is no challenge,
     * method_1562 gives null, or the outbound channel cannot be sent.
     */
    private static boolean send(String op, Consumer<JsonObject> configure) {
        if (challenge.isEmpty() || class_310.method_1551().method_1562() == null
                || !ClientPlayNetworking.canSend(PayloadTypes.OutboundPayload.ID)) {
            return false;
        }
        JsonObject object = new JsonObject();
        object.addProperty("v", 1);
        object.addProperty("op", op);
        object.addProperty("challenge", challenge);
        configure.accept(object);
        ChannelRegistry.sendPayload(new PayloadTypes.OutboundPayload(object.toString()));
        return true;
    }

    /**
     * Sends the cells array and the numeric entity id as e. The message is silently dropped
     * without a session.
     */
    static void sendPacMove(JsonArray cells, int eid) {
        send("pac_move", object -> {
            object.add("cells", cells);
            object.addProperty("e", eid);
        });
    }

    static ModelBody getBody(UUID entity) {
        return bodies.get(entity);
    }

    static void sendPacQuit() {
        send("pac_quit", object -> {
        });
    }

    static void sendMgQuit() {
        send("mg_quit", object -> {
        });
    }

    // Включён ли сервером перехват Esc в мини-игре (при наличии игрока).
    public static boolean isMinigameEsc() {
        // The flag comes from mg_esc packets and is cleared by reset.
        return minigameEsc && class_310.method_1551().field_1724 != null;
    }

    /**
     * Only acts on the model currently registered under its id, so a repeated failure for an
     * already replaced or removed model does nothing. Otherwise it drops every body using the
     * model, frees its textures and reports fail with the id and hash.
     */
    public static void disableModel(LoadedModel model, Throwable error) {
        if (models.get(model.id) != model) {
            return;
        }
        LoggerFactory.getLogger("Workshop47MC").warn("Client model {} disabled: {}", model.id, error.toString());
        bodies.values().removeIf(body -> body.model == model);
        models.remove(model.id);
        unloadModel(model);
        send("fail", object -> {
            object.addProperty("model", model.id);
            object.addProperty("hash", model.hash);
        });
    }

    /**
     * Dispatches one inbound JSON message on the client thread. Any runtime error from missing
     * fields or bad values lands in the outer catch, which disables the model named by a top-level
     * model field if one is present.
     */
    private static void handlePacket(String text) {
        JsonObject object = null;
        try {
            // Checked here as well as in tick, so a packet arriving right after a world switch
            // sees cleared state.
            syncWorld(class_310.method_1551());
            object = JsonParser.parseString(text).getAsJsonObject();
            // Messages with another version, or that arrive while the RTS side rejects world
            // models, are ignored without a reset.
            if (object.get("v").getAsInt() != 1 || !Workshop47Client.RTS.acceptsWorldModels()) {
                return;
            }
            String receivedChallenge = object.get("challenge").getAsString();
            String type = object.get("type").getAsString();
            if (type.equals("models_hello")) {
                // Accepts only canonical UUID text: UUID.fromString must parse it and toString
                // must reproduce it exactly, so uppercase hex, for example, is rejected.
                if (!UUID.fromString(receivedChallenge).toString().equals(receivedChallenge)) {
                    return;
                }
                // A new token ends the old session first. reset sends release_models under the old
                // challenge and unloads all models.
                if (!receivedChallenge.equals(challenge)) {
                    reset();
                }
                challenge = receivedChallenge;
                // The timers restart, so alive waits a full 5 s and any nonzero eye offset counts
                // as changed and is sent on the next tick.
                lastAliveNanos = System.nanoTime();
                lastEyeDrop = 0.0D;
                lastEyeNanos = 0L;
                // The capability list is sent only after challenge is set, because send needs it.
                send("hello", hello -> {
                    hello.addProperty("version", BuildInfo.version);
                    hello.addProperty("playerModels", true);
                    hello.addProperty("stationaryBodies", true);
                    hello.addProperty("freeModels", true);
                    hello.addProperty("rtsBodies", true);
                    hello.addProperty("topCamera", true);
                    hello.addProperty("unitFx", true);
                    hello.addProperty("pacman", true);
                    hello.addProperty("minigameEsc", true);
                });
                return;
            }
            // All other message types require the current challenge.
            if (challenge.isEmpty() || !challenge.equals(receivedChallenge)) {
                return;
            }
            switch (type) {
                case "player_models" -> PlayerTiers.applyTiers(object.getAsJsonObject("tiers"));
                case "rts_body" -> RemotePlayers.spawn(object);
                case "rts_body_remove" -> RemotePlayers.despawn(object);
                case "top_camera" -> CameraOverride.applyConfig(object);
                // A missing on field counts as off.
                case "mg_esc" -> minigameEsc = object.has("on") && object.get("on").getAsBoolean();
                case "pac_start" -> RailGhostManager.startSession(object);
                case "pac_eat" -> RailGhostManager.releaseCells(object);
                case "pac_stop" -> RailGhostManager.stopSession();
                case "pac_pos" -> RailGhostManager.teleportToCell(object);
                case "pac_ghosts" -> RailGhostManager.updateGhosts(object);
                case "unit_fx" -> SpitHealEffects.handleEffect(object);
                // Only parked bodies accept a park position. Non-finite coordinates are dropped
                // silently.
                case "model_park" -> {
                    ModelBody body = bodies.get(UUID.fromString(object.get("entity").getAsString()));
                    if (body != null && body.parked) {
                        class_243 position = new class_243(object.get("x").getAsDouble(),
                                object.get("y").getAsDouble(), object.get("z").getAsDouble());
                        if (Double.isFinite(position.field_1352) && Double.isFinite(position.field_1351)
                                && Double.isFinite(position.field_1350)) {
                            body.position = position;
                        }
                    }
                }
                case "free_sync" -> {
                    ModelBody body = bodies.get(UUID.fromString(object.get("entity").getAsString()));
                    // Applies only to free bodies that already have a position.
                    if (body != null && body.free && body.position != null) {
                        class_243 target = new class_243(object.get("x").getAsDouble(),
                                object.get("y").getAsDouble(), object.get("z").getAsDouble());
                        if (Double.isFinite(target.field_1352) && Double.isFinite(target.field_1351)
                                && Double.isFinite(target.field_1350)) {
                            // A jump beyond 4.0 by method_1025 snaps both positions and drops any
                            // pending correction. A smaller gap becomes a velocity that
                            // moveFreeBodies drains by a quarter per tick.
                            if (target.method_1025(body.position) > 4.0D) {
                                body.position = target;
                                body.lastPosition = target;
                                body.velocity = null;
                            } else {
                                body.velocity = target.method_1020(body.position);
                            }
                        }
                    }
                }
                case "model_yaw" -> {
                    ModelBody body = bodies.get(UUID.fromString(object.get("entity").getAsString()));
                    if (body != null) {
                        body.yaw.setTargetYaw(object.get("yaw").getAsFloat(), System.nanoTime());
                    }
                }
                case "model_activate" -> {
                    ModelBody body = bodies.get(UUID.fromString(object.get("entity").getAsString()));
                    // Only bodies already announced via bound become parked. Position is cleared
                    // until a model_park supplies one, and sendBound skips parked bodies.
                    if (body != null && body.bound) {
                        body.parked = true;
                        body.position = null;
                    }
                }
                case "models_disabled" -> reset();
                case "model_unbind" -> {
                    UUID entity = UUID.fromString(object.get("entity").getAsString());
                    // An unknown entity is fine; both removals are then no-ops.
                    bodies.remove(entity);
                    health.remove(entity);
                }
                case "model_hp" -> {
                    // Each row is [uuid, hp, max, alive]. Rows are skipped when a value is
                    // non-finite, max is not above 0 or is above 100000, or hp is negative. hp is
                    // capped to max, so [id, 30, 20, 1] stores {20, 20, 1}.
                    for (JsonElement element : object.getAsJsonArray("h")) {
                        JsonArray row = element.getAsJsonArray();
                        UUID entity = UUID.fromString(row.get(0).getAsString());
                        float hp = row.get(1).getAsFloat(), max = row.get(2).getAsFloat();
                        boolean alive = row.get(3).getAsInt() != 0;
                        if (!Float.isFinite(hp) || !Float.isFinite(max) || max <= 0 || hp < 0 || max > 100_000) {
                            continue;
                        }
                        health.put(entity, new float[]{Math.min(hp, max), max, alive ? 1f : 0f});
                    }
                }
                // Assets arrive in chunks. Once complete, each is a JSON document whose kind is
                // either model, meaning geometry plus textures, or something else, which is
                // treated as an animation clip for an already loaded model with the same hash.
                case "model_asset" -> {
                    String hash = object.get("hash").getAsString();
                    String key = object.get("key").getAsString();
                    try {
                        byte[] assetBytes = transfer.receiveChunk(key, object.get("part").getAsInt(),
                                object.get("parts").getAsInt(), object.get("digest").getAsString(),
                                object.get("data").getAsString());
                        // Null means more parts are still outstanding.
                        if (assetBytes == null) {
                            return;
                        }
                        JsonObject asset = JsonParser.parseString(new String(assetBytes, StandardCharsets.UTF_8)).getAsJsonObject();
                        String id = asset.get("id").getAsString();
                        // id must be 1 to 96 lowercase letters, digits or underscores. hash must
                        // be 64 lowercase hex characters and must equal the asset's own hash
                        // field.
                        if (!id.matches("[a-z0-9_]{1,96}") || !hash.matches("[a-f0-9]{64}")
                                || !hash.equals(asset.get("hash").getAsString())) {
                            throw new IllegalArgumentException("Model identity");
                        }
                        if (asset.get("kind").getAsString().equals("model")) {
                            // Replacing an existing id is always allowed, but a 65th new id is
                            // rejected.
                            if (models.size() >= 64 && !models.containsKey(id)) {
                                throw new IllegalArgumentException("Model catalog size");
                            }
                            LoadedModel current = models.get(id);
                            // The same content is already loaded, so it is acknowledged without
                            // reloading.
                            if (current != null && current.hash.equals(hash)) {
                                send("ready", ready -> {
                                    ready.addProperty("model", id);
                                    ready.addProperty("hash", hash);
                                });
                                return;
                            }
                            BlockbenchModelLoader definition = prepareModel(id, asset.getAsJsonObject("model"));
                            long pixels = 0L;
                            // This first pass only checks sizes from the PNG header, reading width
                            // and height as big-endian ints at byte offsets 16 and 20, before
                            // anything is decoded or uploaded.
                            for (JsonObject texture : definition.textures) {
                                String source = texture.get("source").getAsString();
                                // 22 is the length of the data URL prefix, and the text is capped
                                // at 4194304 characters.
                                if (!source.startsWith("data:image/png;base64,") || source.length() > 4_194_304) {
                                    throw new IllegalArgumentException("PNG source");
                                }
                                byte[] png = Base64.getDecoder().decode(source.substring(22));
                                if (png.length < 24) {
                                    throw new IllegalArgumentException("PNG header");
                                }
                                ByteBuffer header = ByteBuffer.wrap(png);
                                int width = header.getInt(16), height = header.getInt(20);
                                if (width < 1 || height < 1 || width > 2048 || height > 2048) {
                                    throw new IllegalArgumentException("PNG dimensions");
                                }
                                pixels += (long) width * height;
                            }
                            // The per-model cap is 4194304 pixels: one 2048x2048 texture fits, but
                            // two do not.
                            if (pixels > 4_194_304L) {
                                throw new IllegalArgumentException("Model pixel budget");
                            }
                            // Across the catalog the cap is 16777216 pixels, not counting the
                            // model this asset replaces.
                            long total = pixels;
                            for (LoadedModel alreadyLoaded : models.values()) {
                                if (!alreadyLoaded.id.equals(id)) {
                                    total += alreadyLoaded.pixelCount;
                                }
                            }
                            if (total > 16_777_216L) throw new IllegalArgumentException("Client model texture budget");
                            java.util.List<class_2960> identifiers = new java.util.ArrayList<>();
                            // If any upload fails, textures already registered for this asset are
                            // released with method_4615 before the error propagates.
                            try {
                                for (int index = 0; index < definition.textures.size(); index++) {
                                    identifiers.add(uploadTexture(definition.textures.get(index), hash, index));
                                }
                            } catch (Exception error) {
                                for (class_2960 identifier : identifiers) {
                                    class_310.method_1551().method_1531().method_4615(identifier);
                                }
                                throw new IllegalArgumentException("Model textures", error);
                            }
                            LoadedModel loaded = new LoadedModel(id, hash, definition, identifiers, pixels);
                            // Old and new differ in hash at this point, so their texture
                            // identifiers differ, and unloading the previous model leaves the new
                            // textures registered.
                            LoadedModel previous = models.put(id, loaded);
                            if (previous != null) {
                                unloadModel(previous);
                            }
                            send("ready", ready -> {
                                ready.addProperty("model", id);
                                ready.addProperty("hash", hash);
                            });
                        } else {
                            // A clip whose model is missing or has another hash is dropped without
                            // acknowledgement.
                            LoadedModel current = models.get(id);
                            if (current == null || !current.hash.equals(hash)) {
                                return;
                            }
                            JsonObject clip = asset.getAsJsonObject("clip");
                            current.definition.addAnimation(clip);
                            send("clip_ready", ready -> {
                                ready.addProperty("model", id);
                                ready.addProperty("hash", hash);
                                ready.addProperty("name", clip.get("name").getAsString());
                            });
                        }
                    } catch (RuntimeException error) {
                        // Any failure abandons every partial transfer, not just this key.
                        transfer.cancelAll();
                        // The reported id is the packet's key up to the first slash.
                        String id = key.split("/")[0];
                        LoadedModel current = models.get(id);
                        // A loaded model with that id is disabled, which itself sends fail with
                        // the loaded hash. Otherwise fail carries the hash from this packet.
                        if (current != null) {
                            disableModel(current, error);
                        } else {
                            send("fail", fail -> {
                                fail.addProperty("model", id);
                                fail.addProperty("hash", hash);
                            });
                        }
                        LoggerFactory.getLogger("Workshop47MC").warn("Model transfer {} failed: {}", id, error.toString());
                    }
                }
                case "model_bind" -> bindBody(object);
                default -> {
                }
            }
        } catch (RuntimeException error) {
            // object is still null if parsing itself failed.
            if (object != null && object.has("model")) {
                LoadedModel current = models.get(object.get("model").getAsString());
                if (current != null) {
                    disableModel(current, error);
                }
            }
            LoggerFactory.getLogger("Workshop47MC").warn("Invalid client model packet: {}", error.toString());
        }
    }

    /**
     * For player_model_30_lvl only, cubes named Torso0 and Torso1 get export set to true in the
     * document before it is parsed. Other ids pass through unchanged.
     */
    static BlockbenchModelLoader prepareModel(String id, JsonObject document) {
        if ("player_model_30_lvl".equals(id)) {
            for (JsonElement element : document.getAsJsonArray("elements")) {
                JsonObject cube = element.getAsJsonObject();
                String name = cube.get("name").getAsString();
                if ("Torso0".equals(name) || "Torso1".equals(name)) {
                    cube.addProperty("export", true);
                }
            }
        }
        return new BlockbenchModelLoader(document);
    }

    /**
     * Validates and decodes one data-URL PNG, registers it as
     * workshop47mc:remote_models/<hash>/<index>, and records whether it is translucent. It repeats
     * the size checks of the first pass in handlePacket and adds the signature test.
     */
    private static class_2960 uploadTexture(JsonObject texture, String statedHash, int index) throws IOException {
        String source = texture.get("source").getAsString();
        if (!source.startsWith("data:image/png;base64,") || source.length() > 4_194_304) {
            throw new IllegalArgumentException("PNG source");
        }
        byte[] png = Base64.getDecoder().decode(source.substring(22));
        // первые 8 байт — сигнатура PNG
        if (png.length < 24 || ByteBuffer.wrap(png).getLong() != -8552249625308161526L) {
            throw new IllegalArgumentException("PNG header");
        }
        ByteBuffer header = ByteBuffer.wrap(png);
        int width = header.getInt(16), height = header.getInt(20);
        if (width < 1 || height < 1 || width > 2048 || height > 2048) {
            throw new IllegalArgumentException("PNG dimensions");
        }
        class_1011 image = class_1011.method_49277(png);
        class_2960 identifier = class_2960.method_60655("workshop47mc", "remote_models/" + statedHash + "/" + index);
        // The identifier depends only on hash and index, so membership is set in both directions
        // to overwrite whatever an earlier upload under the same id recorded.
        if (hasTranslucency(image)) {
            translucentTextures.add(identifier);
        } else {
            translucentTextures.remove(identifier);
        }
        class_1043 texture2D = new class_1043(identifier::toString, image);
        // If registration or method_4524 throws, the texture object is closed here and the error
        // is rethrown.
        try {
            class_310.method_1551().method_1531().method_4616(identifier, texture2D);
            texture2D.method_4524();
        } catch (RuntimeException error) {
            texture2D.close();
            throw error;
        }
        return identifier;
    }

    /**
     * Binds an entity to a loaded model with scale, animation layers and visible bones. A
     * mismatched model hash, a full table of 256 bodies for a new entity, or an unknown layer name
     * ends the call silently without binding. Malformed values throw to handlePacket's catch,
     * which disables the model named in the packet.
     */
    private static void bindBody(JsonObject object) {
        String modelId = object.get("model").getAsString();
        LoadedModel model = models.get(modelId);
        if (model == null || !model.hash.equals(object.get("hash").getAsString())) {
            return;
        }
        UUID entity = UUID.fromString(object.get("entity").getAsString());
        int eid = object.get("eid").getAsInt();
        if (bodies.size() >= 256 && !bodies.containsKey(entity)) {
            return;
        }
        JsonArray scaleValues = object.getAsJsonArray("scale");
        if (scaleValues.size() != 3) throw new IllegalArgumentException("Model scale");
        float[] scale = new float[3];
        for (int index = 0; index < 3; index++) {
            scale[index] = scaleValues.get(index).getAsFloat();
            // Each axis must be finite and within plus or minus 32; negative values are allowed.
            if (!Float.isFinite(scale[index]) || Math.abs(scale[index]) > 32.0F) {
                throw new IllegalArgumentException("Model scale bounds");
            }
        }
        java.util.List<BlockbenchModelLoader.Channel> clips = new java.util.ArrayList<>();
        JsonArray animations = object.getAsJsonArray("layers");
        if (animations.size() > 32) throw new IllegalArgumentException("Model layers");
        // Seconds from System.nanoTime, used as the common reference instant for every layer of
        // this bind.
        double nowSeconds = System.nanoTime() / 1_000_000_000.0D;
        for (JsonElement element : animations) {
            JsonObject animation = element.getAsJsonObject();
            String name = animation.get("name").getAsString();
            // An unknown clip name leaves any existing binding for this entity untouched.
            if (!model.definition.animations.containsKey(name)) return;
            double time = animation.get("time").getAsDouble(), speed = animation.get("speed").getAsDouble();
            if (!Double.isFinite(time + speed) || Math.abs(time) > 1_000_000_000.0D || Math.abs(speed) > 100.0D) {
                throw new IllegalArgumentException("Animation clock");
            }
            boolean override = animation.has("override") && animation.get("override").getAsBoolean();
            boolean zeroEmpty = animation.has("emptyZero") && animation.get("emptyZero").getAsBoolean();
            String blueprintLoop = animation.has("loop") ? animation.get("loop").getAsString() : "";
            int blueprintPhase = animation.has("phase") ? animation.get("phase").getAsInt() : 0;
            double blueprintCycle = animation.has("cycle") ? animation.get("cycle").getAsDouble() : 0, blueprintFade = animation.has("fadeDuration") ? animation.get("fadeDuration").getAsDouble() : 0, blueprintWeight = animation.has("fadeWeight") ? animation.get("fadeWeight").getAsDouble() : 1;
            // loop must be empty, LOOP, HOLD or ONCE; phase 0 to 2; cycle 0 to 125; fade 0 to 120;
            // weight 0 to 1. Absent fields default to empty, 0, 0, 0 and 1.
            if (!Set.of("", "LOOP", "HOLD", "ONCE").contains(blueprintLoop) || blueprintPhase < 0 || blueprintPhase > 2 || !Double.isFinite(blueprintCycle + blueprintFade + blueprintWeight) || blueprintCycle < 0 || blueprintCycle > 125 || blueprintFade < 0 || blueprintFade > 120 || blueprintWeight < 0 || blueprintWeight > 1) {
                throw new IllegalArgumentException("Animation phase");
            }
            clips.add(new BlockbenchModelLoader.Channel(name, time, speed, nowSeconds, override, zeroEmpty, blueprintLoop, blueprintCycle, blueprintPhase, blueprintFade, blueprintWeight, animation.has("mergeLerp") && animation.get("mergeLerp").getAsBoolean()));
        }
        Set<String> bones = new java.util.HashSet<>();
        JsonArray boneNames = object.getAsJsonArray("bones");
        // A missing bones array is rejected, and so is one with more than 512 names.
        if (boneNames == null || boneNames.size() > 512) {
            throw new IllegalArgumentException("Model render bones");
        }
        for (JsonElement element : boneNames) {
            // Names are stored in UUID.toString form, and non-UUID text throws.
            bones.add(UUID.fromString(element.getAsString()).toString());
        }
        // If the set is empty, or no quad's bone uuid is in it, the model is disabled as a whole
        // rather than only this bind.
        if (bones.isEmpty() || model.definition.quads.stream().noneMatch(q -> bones.contains(model.definition.bones.get(q.bone()).uuid()))) {
            disableModel(model, new IllegalArgumentException("ModelEngine/source bone mismatch"));
            return;
        }
        // Without an anchor the body anchors to its own entity UUID, and isEntityMatching compares
        // against the anchor.
        UUID anchor = object.has("anchor") ? UUID.fromString(object.get("anchor").getAsString()) : entity;
        ModelBody created = new ModelBody(entity, anchor, eid, model, scale, clips, bones, object.get("tint").getAsInt());
        float networkYaw = YawInterpolator.normalizeYaw(object.get("yaw").getAsFloat());
        created.yaw = new YawInterpolator(networkYaw, System.nanoTime());
        // Free bodies are checked as follows: eid must be -1, the start position finite, speed
        // between 0 and 2, and billboard size between 0 and 8. They replace any previous body for
        // the UUID without inheriting its state.
        if (object.has("free") && object.get("free").getAsBoolean()) {
            class_243 freePosition = new class_243(object.get("x").getAsDouble(), object.get("y").getAsDouble(), object.get("z").getAsDouble());
            double speed = object.get("speed").getAsDouble();
            if (eid != -1 || !Double.isFinite(freePosition.field_1352) || !Double.isFinite(freePosition.field_1351) || !Double.isFinite(freePosition.field_1350) || !Double.isFinite(speed) || speed < 0 || speed > 2) {
                throw new IllegalArgumentException("Free model");
            }
            created.free = true;
            created.freeSpeed = speed;
            created.position = freePosition;
            created.lastPosition = freePosition;
            if (object.has("billboard")) {
                double size = object.get("billboard").getAsDouble();
                if (!Double.isFinite(size) || size < 0 || size > 8) {
                    throw new IllegalArgumentException("Billboard");
                }
                created.billboard = true;
                created.billboardSize = (float) size;
            }
            bodies.put(entity, created);
            return;
        }
        // Rebinding with the same model keeps the position and the yaw interpolator, so the body
        // turns smoothly to the new yaw instead of snapping.
        ModelBody previous = bodies.put(entity, created);
        if (previous != null && previous.model == model) {
            created.position = previous.position;
            // Parked and bound state carries over only when the entity id and anchor are
            // unchanged. Otherwise the body must be announced again through sendBound.
            if (previous.entityId == eid && previous.anchor.equals(anchor)) {
                created.parked = previous.parked;
                created.bound = previous.bound;
                created.boundNanos = previous.boundNanos;
            }
            created.yaw = previous.yaw;
            created.yaw.setTargetYaw(networkYaw, System.nanoTime());
            // Если набор слоёв по сути не изменился, сохраняем прежнее смешивание клипов.
            boolean sameMixer = previous.clips.size() == created.clips.size();
            for (int index = 0; sameMixer && index < previous.clips.size(); index++) {
                BlockbenchModelLoader.Channel left = previous.clips.get(index), right = created.clips.get(index);
                // The mixer counts as unchanged only if every layer matches in order on name,
                // speed, flags, phase, mergeLerp, loop and cycle, and clockDistance is under 0.02.
                // Weight and fade are not compared.
                sameMixer = left.animation().equals(right.animation()) && left.speed() == right.speed() && left.blend() == right.blend() && left.defaultBlend() == right.defaultBlend() && left.fadeMode() == right.fadeMode() && left.preserveLoopTime() == right.preserveLoopTime() && left.loopMode().equals(right.loopMode()) && left.loopLength() == right.loopLength() && left.sampleDifference(right, model.definition.animations.get(left.animation()), nowSeconds) < .02D;
            }
            // When unchanged, the earlier previousClips and clipStart carry over. Otherwise the
            // old layers become previousClips and clipStart restarts now.
            created.previousClips = sameMixer ? previous.previousClips : previous.clips;
            created.clipStart = sameMixer ? previous.clipStart : System.nanoTime();
        }
    }

    /**
     * Releases each texture via method_4615 and drops it from translucentTextures. It does the
     * same for the cached bright copy, unless that copy is the texture itself after a failed
     * brighten.
     */
    private static void unloadModel(LoadedModel model) {
        for (class_2960 texture : model.textures) {
            translucentTextures.remove(texture);
            class_310.method_1551().method_1531().method_4615(texture);
            class_2960 bright = brightCache.remove(texture);
            if (bright != null && !bright.equals(texture)) {
                translucentTextures.remove(bright);
                class_310.method_1551().method_1531().method_4615(bright);
            }
        }
    }

    // Осветлённая копия текстуры: каждый RGB-канал сдвигается к белому (170 + c/3).
    // Результат кешируется по исходной текстуре.
    static class_2960 brightVariant(class_2960 texture) {
        class_2960 cached = brightCache.get(texture);
        if (cached != null) {
            return cached;
        }
        class_2960 result = texture;
        try {
            // Only textures registered as class_1043 with a non-null method_4525 are brightened.
            // Anything else maps to itself.
            if (class_310.method_1551().method_1531().method_4619(texture) instanceof class_1043 texture2D
                    && texture2D.method_4525() != null) {
                class_1011 source = texture2D.method_4525();
                class_1011 bright = new class_1011(source.method_4307(), source.method_4323(), false);
                for (int y = 0; y < source.method_4323(); y++) {
                    for (int x = 0; x < source.method_4307(); x++) {
                        int argb = source.method_61940(x, y);
                        // Example: a channel of 0 becomes 170 and 255 stays 255, while alpha is
                        // kept unchanged.
                        bright.method_61941(x, y, (argb & 0xFF000000) | (170 + ((argb >> 16) & 0xFF) / 3) << 16
                                | (170 + ((argb >> 8) & 0xFF) / 3) << 8 | (170 + (argb & 0xFF) / 3));
                    }
                }
                // The copy is registered as <path>_bright in the same namespace and inherits
                // translucency membership.
                class_2960 id = class_2960.method_60655(texture.method_12836(), texture.method_12832() + "_bright");
                if (translucentTextures.contains(texture)) {
                    translucentTextures.add(id);
                }
                class_1043 variant = new class_1043(id::toString, bright);
                class_310.method_1551().method_1531().method_4616(id, variant);
                variant.method_4524();
                result = id;
            }
        } catch (RuntimeException ignored) {
            // при ошибке остаётся исходная текстура
        }
        // Cached even on failure, so the work is attempted once per texture until unloadModel
        // removes the entry.
        brightCache.put(texture, result);
        return result;
    }

    /**
     * True only when the string parses as a UUID and the entity has both a body and a health
     * entry. Null, empty or malformed input gives false.
     */
    public static boolean isBodyReady(String entity) {
        if (entity == null || entity.isEmpty()) {
            return false;
        }
        try {
            UUID uuid = UUID.fromString(entity);
            return health.containsKey(uuid) && bodies.containsKey(uuid);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Returns membership in translucentTextures, the same set that uploadTexture fills from
     * hasTranslucency.
     */
    static boolean isTranslucent(class_2960 texture) {
        return translucentTextures.contains(texture);
    }

    /**
     * Counts pixels whose alpha is strictly between 8 and 247 and answers true at the fourth.
     * Fully opaque or cut-out images with up to three such pixels count as not translucent.
     */
    private static boolean hasTranslucency(class_1011 image) {
        int samples = 0;
        for (int y = 0; y < image.method_4323(); y++) {
            for (int x = 0; x < image.method_4307(); x++) {
                int alpha = image.method_61940(x, y) >>> 24;
                if (alpha > 8 && alpha < 247 && ++samples >= 4) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void reset() {
        // Cleared before the thread check, so even a call off the client thread turns it off at
        // once. The rest is rescheduled via execute.
        minigameEsc = false;
        class_310 client = class_310.method_1551();
        if (!client.method_18854()) {
            client.execute(WorkshopModelClient::reset);
            return;
        }
        // release_models must go out while the old challenge is still set, since send refuses once
        // it is empty.
        if (!challenge.isEmpty()) {
            send("release_models", object -> {
            });
        }
        challenge = "";
        health.clear();
        CameraOverride.reset();
        PlayerTiers.clearAll();
        RemotePlayers.clearAll();
        bodies.clear();
        transfer.cancelAll();
        for (LoadedModel model : models.values()) unloadModel(model);
        models.clear();
        // Recording the current world stops the next syncWorld from treating it as a change and
        // sending reset_bindings.
        lastWorld = class_310.method_1551().field_1687;
        UnitRenderer.reset();
    }

    /**
     * Holds one accepted asset: its id, content hash, parsed definition, registered texture ids,
     * and the pixel total used for the catalog budget.
     */
    public static final class LoadedModel {
        public final String id, hash;
        public final BlockbenchModelLoader definition;
        public final java.util.List<class_2960> textures;
        public final long pixelCount;
        final java.util.List<ModelBones.BoneLink> boneLinks;

        LoadedModel(String id, String hash, BlockbenchModelLoader definition,
                    java.util.List<class_2960> textures, long pixelCount) {
            this.id = id;
            this.hash = hash;
            this.definition = definition;
            this.textures = java.util.List.copyOf(textures);
            this.pixelCount = pixelCount;
            // Bone links are computed once, from the id and definition, at load time.
            this.boneLinks = ModelBones.collectLinks(id, definition);
        }
    }

    /**
     * Per-entity render state, mutated by the tick, by handlePacket and by bindBody. position is
     * null for parked bodies until a park position arrives.
     */
    public static final class ModelBody {
        public final UUID entity, anchor;
        public final int entityId;
        public final LoadedModel model;
        public final float[] scale;
        public class_243 position, lastPosition; public class_243 velocity; public float tilt; public boolean free, billboard, pinned, dirty; public double freeSpeed; public float billboardSize;
        public final java.util.List<BlockbenchModelLoader.Channel> clips;
        public final Set<String> bones; public final int tint;
        public java.util.List<BlockbenchModelLoader.Channel> previousClips = java.util.List.of();
        public long clipStart;
        public YawInterpolator yaw;
        public boolean parked, bound;
        /**
         * boundNanos is when the last bound announcement went out, and bindBody copies it when
         * state carries over.
         */
        public final long spawnedNanos = System.nanoTime(); private long boundNanos;
        public final boolean[] boneActive; public Matrix4f[] boneMatrices; public double accumulated;

        ModelBody(UUID entity, UUID anchor, int entityId, LoadedModel model, float[] scale,
                  java.util.List<BlockbenchModelLoader.Channel> clips, Set<String> bones, int tint) {
            this.entity = entity;
            this.anchor = anchor;
            this.entityId = entityId;
            this.model = model;
            this.scale = scale;
            this.clips = java.util.List.copyOf(clips);
            this.bones = Set.copyOf(bones); this.tint = tint;
            boneActive = new boolean[model.definition.bones.size()];
            // boneActive follows the definition's bone order and is true where that bone's uuid is
            // in the bind's bone set.
            for (int index = 0; index < boneActive.length; index++) boneActive[index] = this.bones.contains(model.definition.bones.get(index).uuid());
        }
    }
}
