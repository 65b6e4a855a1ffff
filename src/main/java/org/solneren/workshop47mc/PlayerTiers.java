/*
 * Draws custom tiered player models in place of the normal player model. applyTiers fills a roster
 * of player ids to tiers, which are 0, 10, 20, 30 or 40. resolveTier merges that roster with
 * RemotePlayers and the render state, and loadModel turns a tier into a cached PlayerModel built
 * from a WorkshopModelClient appearance. renderPlayer draws that model only between beginRender
 * and endRender, while PlayerState keeps per-player animation timing and blends poses across
 * animation changes. Tier 40 draws only a mirrored leg over an armor-only model, and the local
 * player also gets a camera anchor, a vertical render offset and a first-person arm; all static
 * maps are shared without locking.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_10055;
import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_11785;
import net.minecraft.class_12249;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3887;
import net.minecraft.class_4050;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_5134;
import net.minecraft.class_5605;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_759;
import net.minecraft.class_7833;
import net.minecraft.class_7920;
import net.minecraft.class_811;
import net.minecraft.class_8685;
import net.minecraft.class_970;
import net.minecraft.class_976;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.solneren.workshop47mc.mixin.WorldPlayerArmorInvoker;
import org.solneren.workshop47mc.model.Animation;
import org.solneren.workshop47mc.model.BlockbenchModelLoader;
import org.solneren.workshop47mc.model.SkinUvLayout;
import org.slf4j.LoggerFactory;

/** Renders tiered Workshop47 player models. */
public final class PlayerTiers {
    /**
     * renderPlayer returns null when it drew nothing, EMPTY_RESULT after drawing a full tiered
     * model, and a result carrying the shared ArmorModel for tier 40.
     */
    public record RenderResult(class_591 model) {}
    /**
     * Built only by computeAnchor: x and z come from the placed position, y is derived from the
     * eye position, and scale is field_53453 divided by the player's class_5134.field_47760 value.
     */
    public record Anchor(class_243 position, float scale) {}

    /**
     * Pairs a geometry quad with its skin UV mapping; PlayerModel uses it for every skin-mapped
     * body quad, not only for items.
     */
    private record ItemQuad(BlockbenchModelLoader.Quad quad, SkinUvLayout.UvQuad uv) {}

    /**
     * bone indexes the pose array; offset is applied in that bone's space after its matrix.
     */
    private record ItemAnchor(int bone, Vector3f offset) {}

    /**
     * Shared result with no model, so drawing a full model allocates nothing.
     */
    private static final RenderResult EMPTY_RESULT = new RenderResult(null);
    /**
     * Roster written only by applyTiers; a present value is always 0, 10, 20, 30 or 40, and a
     * missing key means no custom model from this map.
     */
    private static final Map<UUID, Integer> playerTiers = new HashMap<>();
    /**
     * Animation state per player; an entry is dropped whenever that player's tier changes and
     * replaced when the model or entity object differs.
     */
    private static final Map<UUID, PlayerState> playerStates = new HashMap<>();
    /**
     * Keyed by appearance id; an entry is rebuilt when WorkshopModelClient returns a different
     * appearance object for that id.
     */
    private static final Map<String, PlayerModel> models = new HashMap<>();
    /**
     * Appearances that failed to build or draw; they are skipped from then on and logged once. The
     * weak keys let an entry vanish once nothing else refers to that appearance.
     */
    private static final Set<WorkshopModelClient.LoadedModel> unavailableAppearances =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Per-thread nesting count of beginRender calls; renderPlayer and tickForRender change nothing
     * while it is 0.
     */
    private static final ThreadLocal<Integer> renderDepth = ThreadLocal.withInitial(() -> 0);

    /**
     * Used by renderFirstPersonArm as grip = ITEM_HOLD_Y - length * ITEM_HOLD_SLOPE, e.g. a
     * hand-to-item length of 0.3 gives 0.955 - 0.39 = 0.565.
     */
    private static final float ITEM_HOLD_Y = 0.955F;
    private static final float ITEM_HOLD_SLOPE = 1.3F;

    private PlayerTiers() {}

    /**
     * Each call must be matched by one endRender; nesting is allowed and only the outermost
     * endRender clears the count.
     */
    public static void beginRender() {
        renderDepth.set(renderDepth.get() + 1);
    }

    public static void endRender() {
        int depth = renderDepth.get() - 1;

        // Removing the thread-local at zero makes the next get return the initial 0 again without
        // keeping a value on the thread.
        if (depth == 0) {
            renderDepth.remove();
        } else {
            renderDepth.set(depth);
        }
    }

    /**
     * Checks every entry before changing anything, so one bad entry throws and leaves the roster
     * as it was. Keys must parse as UUIDs and values must be -1 (remove) or 0 to 40 in steps of
     * 10; {"<uuid>": 20} sets tier 20, while 25 or 50 throws.
     */
    static void applyTiers(JsonObject message) {
        if (message == null || message.size() > 160) {
            throw new IllegalArgumentException("Player model tiers");
        }

        // Keyed by parsed UUID, so two key spellings of the same id collapse to the last one seen.
        Map<UUID, Integer> changes = new HashMap<>();

        for (Map.Entry<String, JsonElement> entry : message.entrySet()) {
            // getAsInt throws for values that are not numbers, and UUID.fromString throws for bad
            // keys; both abort before the roster changes.
            int tier = entry.getValue().getAsInt();

            if (tier != -1 && (tier < 0 || tier > 40 || tier % 10 != 0)) {
                throw new IllegalArgumentException("Player model tier");
            }
            changes.put(UUID.fromString(entry.getKey()), tier);
        }

        // Counts every change as new, even updates and removals of ids already present, so 8100
        // entries plus 100 changes throws at 8200 > 8192.
        if (playerTiers.size() + changes.size() > 8192) {
            throw new IllegalArgumentException("Player model roster");
        }

        changes.forEach((id, tier) -> {
            if (tier == -1) {
                playerTiers.remove(id);
            } else {
                playerTiers.put(id, tier);
            }
            // Dropping the state makes getState start a fresh animation state for the player's new
            // model.
            playerStates.remove(id);
        });
    }

    /**
     * Forgets only animation state; tiers, cached models and failures stay.
     */
    static void clearStates() {
        playerStates.clear();
    }

    /**
     * Also empties the failure set, so appearances that failed before are tried again on the next
     * loadModel.
     */
    static void clearAll() {
        clearStates();
        playerTiers.clear();
        models.clear();
        unavailableAppearances.clear();
    }

    /**
     * Returns -1 (no custom model) when the player is removed or any of the listed state flags is
     * set. A RemotePlayers tier wins unless it is -2, which falls back to the roster. Tiers below
     * 40 are also turned off for field_53411, field_53412, field_53413 or the
     * class_4050.field_18078 pose, while tier 40 keeps drawing its leg.
     */
    private static int resolveTier(class_10055 state, class_1657 player) {
        if (player.method_31481() || state.field_53542 || state.field_53333 || state.method_72997()) return -1;

        int cachedTier = RemotePlayers.getTier(player.method_5667());
        int tier = cachedTier != -2 ? cachedTier
                : playerTiers.getOrDefault(player.method_5667(), -1);

        if (tier < 40 && (state.field_53411 || state.field_53412 || state.field_53413
                || state.method_62613(class_4050.field_18078))) return -1;
        return tier;
    }

    /**
     * Returns null for negative tiers, missing appearances and appearances that failed before. The
     * appearance name is built from the tier, so tier 20 looks up "player_model_20_lvl", and tier
     * 40 builds the legs-only variant.
     */
    private static PlayerModel loadModel(int tier) {
        if (tier < 0) return null;
        WorkshopModelClient.LoadedModel appearance =
                WorkshopModelClient.getModel("player_model_" + tier + "_lvl");
        if (appearance == null || unavailableAppearances.contains(appearance)) return null;

        try {
            PlayerModel model = models.get(appearance.id);
            // Compares by identity, so a reloaded appearance with the same id replaces the cached
            // model instead of reusing stale geometry.
            if (model == null || model.appearance != appearance) {
                model = new PlayerModel(appearance, tier == 40);
                models.put(appearance.id, model);
            }
            return model;
        } catch (RuntimeException error) {
            reportFailure(appearance, error);
            return null;
        }
    }

    /**
     * Set.add is true only on first insertion, so each appearance logs one warning until clearAll
     * empties the set.
     */
    private static void reportFailure(WorkshopModelClient.LoadedModel appearance, RuntimeException error) {
        if (unavailableAppearances.add(appearance)) {
            LoggerFactory.getLogger("Workshop47MC")
                    .warn("Player appearance {} unavailable: {}", appearance.id, error.toString());
        }
    }

    /**
     * Divides value by the player's class_5134.field_47760 value, e.g. 0.9375 with a value of 1.5
     * gives 0.625; a zero, negative, NaN or infinite value leaves value unchanged.
     */
    private static float scaleBySpeed(class_1657 player, float value) {
        double speed = player.method_45326(class_5134.field_47760);
        return Double.isFinite(speed) && speed > 0.0 ? (float) (value / speed) : value;
    }

    /**
     * Applies the same speed scaling as tickForRender, then multiplies by the RailGhostManager
     * factor for the entity id in state.field_53528.
     */
    public static float getAdjustedTick(class_10055 state, float partialTick) {
        return tickForRender(state, partialTick) * RailGhostManager.getHighlightScale(state.field_53528);
    }

    private static float tickForRender(class_10055 state, float partialTick) {
        // Outside a render bracket, or with an empty roster, the partial tick passes through
        // unchanged.
        if (renderDepth.get() == 0 || playerTiers.isEmpty()) return partialTick;

        class_310 client = class_310.method_1551();
        if (client.field_1687 == null
                || !(client.field_1687.method_8469(state.field_53528) instanceof class_1657 player)) return partialTick;

        // Only players whose custom model loads get their partial tick divided by the speed
        // attribute.
        return loadModel(resolveTier(state, player)) == null
                ? partialTick : scaleBySpeed(player, partialTick);
    }

    /**
     * Vertical gap set by updateVerticalOffset and used by adjustPosition and getVerticalOffset;
     * it is kept at 0 unless the gap is finite and under 4 in magnitude.
     */
    private static double verticalDelta;
    /**
     * Gates only adjustPosition; getVerticalOffset ignores it.
     */
    private static boolean offsetEnabled;

    /**
     * Only the local player updates the gap; a null anchor resets it to 0. With desiredY 65.2 and
     * anchor y 64.5 the gap becomes 0.7, while a gap of 5 is dropped to 0.
     */
    public static void updateVerticalOffset(class_1297 entity, double desiredY, Anchor anchor) {
        if (entity != class_310.method_1551().field_1724) return;

        double desired = anchor == null ? 0.0 : desiredY - anchor.position().field_1351;
        verticalDelta = Double.isFinite(desired) && Math.abs(desired) < 4.0 ? desired : 0.0;
    }

    public static void setOffsetEnabled(boolean enabled) {
        offsetEnabled = enabled;
    }

    /**
     * Reports the gap only while the local player has a roster entry; RemotePlayers tiers are not
     * consulted.
     */
    static double getVerticalOffset() {
        class_746 localPlayer = class_310.method_1551().field_1724;
        return localPlayer != null && playerTiers.containsKey(localPlayer.method_5667())
                ? verticalDelta : 0.0;
    }

    /**
     * Lowers only y, and only for the local player with a roster entry while enabled and the gap
     * is nonzero, e.g. y 64.0 with a gap of 0.7 becomes 63.3.
     */
    public static class_243 adjustPosition(class_1297 entity, class_243 renderPosition) {
        return !offsetEnabled || verticalDelta == 0.0 || entity != class_310.method_1551().field_1724
                || !playerTiers.containsKey(entity.method_5667()) ? renderPosition
                : new class_243(
                renderPosition.field_1352,
                renderPosition.field_1351 - verticalDelta,
                renderPosition.field_1350);
    }
 
    /**
     * True only for the local player with a roster tier of 0, 10, 20 or 30, and only while
     * method_7325 and abilities field_7479 are both false.
     */
    public static boolean isTieredPlayer(class_1297 entity) {
        class_310 client = class_310.method_1551();
        if (entity != client.field_1724 || client.field_1724.method_7325()
                || client.field_1724.method_31549().field_7479) return false;

        Integer tier = playerTiers.get(entity.method_5667());
        return tier != null && tier < 40;
    }

    /**
     * Returns null unless this is the local player with a roster entry, not riding (method_5765)
     * or method_7325, outside RTS rendering, with a render state and a loadable model. Tier 40 and
     * tiers below it build the anchor height differently.
     */
    public static Anchor computeAnchor(class_1657 player, float partialTick, class_243 placedPosition) {
        class_310 client = class_310.method_1551();
        if (player != client.field_1724 || player.method_5765() || player.method_7325()
                || !playerTiers.containsKey(player.method_5667())
                || Workshop47Client.RTS.rendering()) {
            return null;
        }

        if (!(client.method_1561().method_72977(player, partialTick) instanceof class_10055 playerState)) return null;

        int tier = resolveTier(playerState, player);
        PlayerModel model = loadModel(tier);
        if (model == null) return null;

        class_243 eyePosition = player.method_30950(partialTick);
        float scale = scaleBySpeed(player, playerState.field_53453);

        if (tier == 40) {
            // Tier 40 scales only the rise from eye to placed position: placed y 65.0 and eye y
            // 64.6 with a speed attribute of 2 give 64.6 + 0.4 / 2 = 64.8.
            float rise = (float) (placedPosition.field_1351 - eyePosition.field_1351);
            return new Anchor(new class_243(
                    placedPosition.field_1352,
                    eyePosition.field_1351 + scaleBySpeed(player, rise),
                    placedPosition.field_1350), scale);
        }

        // Lower tiers place the anchor from the head bone, so a model without one gets no anchor.
        if (model.headBone < 0) return null;

        float eyeHeight = player.method_18381(class_4050.field_18076);
        // Fraction of the standing eye height that the placed position sits above the eye, limited
        // to 0.6 to 1.0, e.g. 0.81 over 1.62 is 0.5 and becomes 0.6; a nonpositive eye height uses
        // 1.0.
        float clearance = eyeHeight > 0.0F
                ? class_3532.method_15363(
                (float) (placedPosition.field_1351 - eyePosition.field_1351) / eyeHeight,
                0.6F, 1.0F)
                : 1.0F;
        Vector3f eyeOffset = model.appearance.definition.bones.get(model.headBone).origin();
        // Head pivot height plus the eyes offset, in model units, scaled by the model scale, 15/16
        // and the clearance. A pivot of 1.5 and an eye offset of 0.3 at scale 1 and clearance 1
        // give 1.8 * 0.9375 = 1.6875 above the eye.
        float offset = (eyeOffset.y + model.eyeOffset.y) * scale * (15.0F / 16.0F) * clearance;
        return new Anchor(new class_243(
                placedPosition.field_1352,
                eyePosition.field_1351 + offset,
                placedPosition.field_1350), scale);
    }

    /**
     * Reuses the stored state only for the same model instance and the same entity object;
     * otherwise timing starts over, e.g. after a rebuilt model or a new entity with the same UUID.
     */
    private static PlayerState getState(PlayerModel model, class_1657 player) {
        PlayerState existing = playerStates.get(player.method_5667());
        if (existing != null && existing.model == model && existing.player == player) return existing;

        PlayerState created = new PlayerState(model, player);
        playerStates.put(player.method_5667(), created);
        return created;
    }

    /**
     * Returns null, drawing nothing, when outside a render bracket, when there is no roster and no
     * remote players, when the entity is not a player, for the local player whose camera mode
     * reports method_31034 unless CameraOverride is active, or when no model loads. A runtime
     * failure while drawing marks the appearance unavailable and also returns null.
     */
    public static RenderResult renderPlayer(class_10055 state, class_591 hiddenModel,
            List<class_3887<?, ?>> hiddenLayers, class_4587 poseStack, class_11659 bufferSource,
            int packedLight, int packedOverlay, int tint) {
        // && binds tighter than ||, so this reads depth == 0 || (roster empty && no remote
        // players).
        if (renderDepth.get() == 0 || playerTiers.isEmpty() && !RemotePlayers.hasPlayers()) return null;

        class_310 client = class_310.method_1551();
        if (client.field_1687 == null
                || !(client.field_1687.method_8469(state.field_53528) instanceof class_1657 player)) return null;
        if (player == client.field_1724 && client.field_1690.method_31044().method_31034()
                && !CameraOverride.isActive()) return null;

        int tier = resolveTier(state, player);
        PlayerModel model = loadModel(tier);
        if (model == null) return null;

        try {
            if (tier == 40) {
                // Slim and wide ArmorModel instances are shared, so the state applied here
                // replaces whatever pose the previous player left on them.
                ArmorModel armor = ArmorModel.getInstance(state.field_53520.comp_1629() == class_7920.field_41122);
                armor.method_62110(state);
                poseStack.method_22903();
                try {
                    // Moves into the armor model's root and field_3392 part space before drawing
                    // the mirrored rest-pose leg; state is null there, so no skin quads are drawn.
                    armor.method_63512().method_22703(poseStack);
                    armor.field_3392.method_22703(poseStack);
                    renderQuads(model, model.restPose, null, null, poseStack, bufferSource,
                            packedLight, packedOverlay, tint);
                } finally {
                    poseStack.method_22909();
                }
                return new RenderResult(armor);
            }

            // The pose is computed before the push so that the animation clock advances once per
            // draw, independent of the stack.
            Matrix4f[] pose = getState(model, player).computePose(state, tier);
            poseStack.method_22903();
            try {
                // The raise happens before the (1, -1, -1) scale, which turns Y and Z around so
                // the bone matrices draw in the flipped space.
                poseStack.method_22904(0.0, 1.501, 0.0);
                if (state.field_53410) {
                    // The lowering equals (2/16) times the speed attribute, because field_53453
                    // cancels against its own speed-scaled value, e.g. 0.125 at an attribute of 1.
                    poseStack.method_46416(0.0F, -state.field_53453 * (2.0F / 16.0F) / scaleBySpeed(player, state.field_53453), 0.0F);
                }
                poseStack.method_22905(1.0F, -1.0F, -1.0F);
                renderQuads(model, pose, state, null, poseStack, bufferSource, packedLight, packedOverlay, tint);
                renderItems(model, pose, state, hiddenModel, hiddenLayers, poseStack, bufferSource, packedLight);

                class_10444 vanillaStack = state.method_65578();
                // Which of field_55307 and field_55305 counts as the offhand depends on
                // field_55303; the main-arm stack is used unless it is empty.
                class_10444 offhandStack = state.field_55303 == class_1306.field_6183
                        ? state.field_55307 : state.field_55305;
                class_10444 visibleStack = vanillaStack.method_65606() ? offhandStack : vanillaStack;
                // Tier 0 carries a single item at the mouth, taken from the main hand or else the
                // offhand and resolved here with class_811.field_4315. Tier 10 draws one visible
                // stack in the right hand, and tiers 20 and 30 draw both hand stacks.
                if (tier == 0) {
                    class_1799 mainItem = player.method_6047();
                    if (mainItem.method_7960()) mainItem = player.method_6079();
                    if (!mainItem.method_7960()) {
                        class_10444 stack = new class_10444();
                        client.method_65386().method_65597(stack, mainItem, class_811.field_4315, player);
                        renderHeldItem(stack, model.mouthItem, pose, true, poseStack, bufferSource, packedLight, packedOverlay);
                    }
                } else if (tier == 10) {
                    renderHeldItem(visibleStack, model.rightItem, pose, false, poseStack, bufferSource,
                            packedLight, packedOverlay);
                } else {
                    renderHeldItem(state.field_55305, model.rightItem, pose, false, poseStack,
                            bufferSource, packedLight, packedOverlay);
                    renderHeldItem(state.field_55307, model.leftItem, pose, false, poseStack,
                            bufferSource, packedLight, packedOverlay);
                }
            } finally {
                poseStack.method_22909();
            }
        } catch (RuntimeException error) {
            // Any runtime error inside the draw disables this appearance from then on through the
            // unavailable set.
            reportFailure(model.appearance, error);
            return null;
        }

        return EMPTY_RESULT;
    }

    /**
     * class_591 built from the method_32028 mesh with class_5605.field_27715 at a 64x64 texture
     * size; method_62110 hides its field_3392 and field_3479 parts after the normal setup.
     */
    private static final class ArmorModel extends class_591 {
        private static ArmorModel wideInstance;
        private static ArmorModel slimInstance;

        private ArmorModel(boolean slim) {
            super(class_591.method_32028(class_5605.field_27715, slim)
                    .method_32111().method_32112(64, 64), slim);
        }

        /**
         * Creates at most one instance per slim flag, on first request.
         */
        static ArmorModel getInstance(boolean slim) {
            if (slim) {
                if (slimInstance == null) slimInstance = new ArmorModel(true);
                return slimInstance;
            }
            if (wideInstance == null) wideInstance = new ArmorModel(false);
            return wideInstance;
        }

        @Override
        public void method_62110(class_10055 state) {
            super.method_62110(state);
            // Runs after super.method_62110 on every call, so the standard setup cannot turn the
            // parts visible again.
            this.field_3392.field_3665 = false;
            this.field_3479.field_3665 = false;
        }
    }

    /**
     * Per-appearance data computed once: bone indices found by case-insensitive name, subtree
     * masks, item anchors, quads split by skin mapping, and the animations that PlayerState plays.
     */
    private static final class PlayerModel {
        final WorkshopModelClient.LoadedModel appearance;
        final Map<String, Animation> animations = new HashMap<>();
        /**
         * One list per appearance texture, index-aligned with appearance.textures, holding quads
         * drawn with the appearance's own textures; in legs-only mode it keeps only the RightLeg
         * subtree.
         */
        final List<List<BlockbenchModelLoader.Quad>> textureQuads;
        /**
         * wideSkinQuads and slimSkinQuads hold the same quads in the same order, with skin UVs for
         * wide and slim skins respectively.
         */
        final List<ItemQuad> wideSkinQuads;
        final List<ItemQuad> slimSkinQuads;
        /**
         * Bone transforms with no animation channels; also used for the first-person arm.
         */
        final Matrix4f[] restPose;
        final int headBone;
        final int bodyBone;
        final int rightArmBone;
        final int leftArmBone;
        final ItemAnchor rightItem;
        final ItemAnchor leftItem;
        final ItemAnchor mouthItem;
        final boolean[] headParts;
        final boolean[] rightArmParts;
        final boolean[] leftArmParts;
        final Vector3f eyeOffset;
        /**
         * Lowest corner y among Head-group quads of the head bone that map to skin UVs; positions
         * hold four vertices as xyz, so indices 1, 4, 7 and 10 are the y values. It is 0 when
         * there is no head bone or no such quad.
         */
        final float headTopY;

        /**
         * legsOnly is true only for tier 40 and skips animations and skin-mapped quads entirely.
         */
        PlayerModel(WorkshopModelClient.LoadedModel appearance, boolean legsOnly) {
            this.appearance = appearance;
            BlockbenchModelLoader geometry = appearance.definition;
            headBone = findBone("Head");
            bodyBone = findBone("model");
            rightArmBone = findBone("RightArm");
            leftArmBone = findBone("LeftArm");
            rightArmParts = subtreeOf(rightArmBone);
            leftArmParts = subtreeOf(leftArmBone);
            headParts = subtreeOf(headBone);
            int eyesBone = findBone("Eyes");
            // Eyes pivot y minus Head pivot y plus 0.04, or 0.3 when either bone is missing.
            eyeOffset = headBone < 0 || eyesBone < 0 ? new Vector3f(0, 0.3F, 0)
                    : new Vector3f(0, geometry.bones.get(eyesBone).origin().y
                    - geometry.bones.get(headBone).origin().y + 0.04F, 0);
            headTopY = headBone < 0 ? 0 : (float) geometry.quads.stream()
                    .filter(quad -> quad.bone() == headBone && !quad.overlay() && "Head".equals(quad.element()))
                    .filter(quad -> SkinUvLayout.createQuad("Head", quad, false) != null)
                    .mapToDouble(quad -> Math.min(Math.min(quad.vertices()[1], quad.vertices()[4]),
                            Math.min(quad.vertices()[7], quad.vertices()[10]))).min().orElse(0.0);

            // With a RightForearm bone, item anchors hang from the forearms with one offset set,
            // and otherwise from the whole arms with another; the values are in sixteenths and are
            // converted by makeItem.
            boolean separated = findBone("RightForearm") >= 0;
            rightItem = makeItem("ItemRight", separated ? findBone("RightForearm") : rightArmBone,
                    separated ? 6.0F : 10.15F, separated ? 9.75F : 6.88F, separated ? -0.1F : -4.72F);
            leftItem = makeItem("ItemLeft", separated ? findBone("LeftForearm") : leftArmBone,
                    separated ? -6.0F : -10.15F, separated ? 9.75F : 6.88F, separated ? -0.1F : -4.72F);
            mouthItem = makeItem("ItemMouth", headBone,
                    0F, headBone < 0 ? 0F : (geometry.bones.get(headBone).origin().y + headTopY) * 16F + 0.68F, -4.6F);

            if (legsOnly) {
                int leg = findBone("RightLeg");
                // subtreeOf(-1) returns all false, so a missing leg leaves every list empty and
                // the check below throws.
                boolean[] legParts = subtreeOf(leg);
                textureQuads = geometry.quadsByTexture.stream()
                        .map(quads -> quads.stream().filter(quad -> legParts[quad.bone()]).toList())
                        .toList();
                if (leg < 0 || textureQuads.stream().allMatch(List::isEmpty)) {
                    throw new IllegalArgumentException("Missing RightLeg geometry");
                }
                Vector3f pivot = geometry.bones.get(leg).origin();
                // Applied after each bone transform by mulLocal: moves the leg pivot to the origin
                // and then negates all three axes, so a point one unit +x from the pivot ends at x
                // = -1.
                Matrix4f mirror = new Matrix4f().scaling(-1.0F).translate(-pivot.x, -pivot.y, -pivot.z);
                restPose = geometry.computeTransforms(List.of(), 0.0);
                for (Matrix4f matrix : restPose) matrix.mulLocal(mirror);
                // With no skin quads, renderQuads draws only the appearance-textured leg quads.
                wideSkinQuads = slimSkinQuads = List.of();
                return;
            }

            // Quads under the Face or googles bones, or in groups named glasses or googles, are
            // dropped and never drawn.
            boolean[] faceParts = subtreeOf(findBone("Face"));
            boolean[] glassesParts = subtreeOf(findBone("googles"));
            List<List<BlockbenchModelLoader.Quad>> unmappedByTexture = new ArrayList<>();
            List<ItemQuad> wide = new ArrayList<>();
            List<ItemQuad> slim = new ArrayList<>();
            for (List<BlockbenchModelLoader.Quad> quads : geometry.quadsByTexture) {
                List<BlockbenchModelLoader.Quad> unmapped = new ArrayList<>();
                for (BlockbenchModelLoader.Quad quad : quads) {
                    if (faceParts[quad.bone()] || glassesParts[quad.bone()]
                            || quad.element().equalsIgnoreCase("glasses")
                            || quad.element().equalsIgnoreCase("googles")) continue;
                    String bone = geometry.bones.get(quad.bone()).name();
                    SkinUvLayout.UvQuad primary = SkinUvLayout.createQuad(bone, quad, false);
                    // Quads with no skin mapping for their bone name are drawn with the appearance
                    // texture instead.
                    if (primary == null) {
                        unmapped.add(quad);
                        continue;
                    }
                    wide.add(new ItemQuad(quad, primary));
                    slim.add(new ItemQuad(quad, SkinUvLayout.createQuad(bone, quad, true)));
                }
                // Added for every texture, even when empty, so the list indices keep matching
                // appearance.textures.
                unmappedByTexture.add(List.copyOf(unmapped));
            }
            textureQuads = List.copyOf(unmappedByTexture);
            wideSkinQuads = List.copyOf(wide);
            slimSkinQuads = List.copyOf(slim);
            restPose = geometry.computeTransforms(List.of(), 0.0);
            // Each animation name is looked up plainly and then with the "spider_head_lololoshka_"
            // prefix; zero-length animations are ignored.
            for (String name : List.of("idle", "walk", "shift", "jump", "land", "attack")) {
                Animation animation = geometry.animations.get(name);
                if (animation == null) animation = geometry.animations.get("spider_head_lololoshka_" + name);
                if (animation != null && animation.length > 0.0) animations.put(name, animation);
            }
            // idle and walk are required because computePose can always fall back to them; jump,
            // land, attack and shift are optional.
            if (!animations.containsKey("walk") || !animations.containsKey("idle")) {
                throw new IllegalArgumentException("Missing idle/walk animation");
            }
        }

        /**
         * Returns the first case-insensitive match, or -1 when the name is absent.
         */
        private int findBone(String name) {
            for (int index = 0; index < appearance.definition.bones.size(); index++) {
                if (appearance.definition.bones.get(index).name().equalsIgnoreCase(name)) return index;
            }
            return -1;
        }

        /**
         * A bone with the requested name wins, with zero offset. Otherwise the sixteenth offsets
         * become model units with x and z negated, relative to the parent pivot, e.g. (10.15,
         * 6.88, -4.72) gives (-0.634, 0.43, 0.295) minus the pivot; the result is null when the
         * parent is missing too.
         */
        private ItemAnchor makeItem(String namedBone, int parent, float x, float y, float z) {
            int named = findBone(namedBone);
            if (named >= 0) return new ItemAnchor(named, new Vector3f());
            return parent < 0 ? null : new ItemAnchor(parent, new Vector3f(-x / 16F, y / 16F, -z / 16F)
                    .sub(appearance.definition.bones.get(parent).origin()));
        }

        private boolean[] subtreeOf(int root) {
            boolean[] parts = new boolean[appearance.definition.bones.size()];
            if (root < 0) return parts;
            for (int index = 0; index < parts.length; index++) {
                int parent = appearance.definition.bones.get(index).parent();
                // One forward pass marks a bone only if its parent was already marked, so it
                // relies on parents coming before their children in the bone list.
                parts[index] = index == root || parent >= 0 && parts[parent];
            }
            return parts;
        }
    }

    /**
     * Animation clock for one player and one model, fed by computePose each frame and by
     * updateState once per entity tick (field_6012).
     */
    private static final class PlayerState {
        final PlayerModel model;
        final class_1657 player;
        /**
         * Integer.MIN_VALUE marks a state that has never been updated, which updateState treats as
         * a discontinuity.
         */
        int lastTick = Integer.MIN_VALUE;
        int lastAttackTick = -1;
        /**
         * Holds the value computed as onGround in the previous updateState call.
         */
        boolean grounded;
        double lastX;
        double lastZ;
        float speed;
        double walkDistance;
        double lastTime;
        double attackEnd;
        double landStart;
        double landEnd;
        double jumpStart;
        /**
         * Starts empty so the first frame always counts as an animation change.
         */
        String currentAnim = "";
        boolean sneaking;
        double animStart;
        double shiftStart;
        /**
         * fromPose is the pose being blended away from; toPose is the last blended pose, taken as
         * the next fromPose on a switch.
         */
        Matrix4f[] fromPose;
        Matrix4f[] toPose;

        PlayerState(PlayerModel model, class_1657 player) {
            this.model = model;
            this.player = player;
        }

        Matrix4f[] computePose(class_10055 state, int tier) {
            // Time in seconds, with 20 ticks per second.
            double now = state.field_53328 / 20.0;
            // Movement and landing state update once per entity tick, not once per frame.
            if (lastTick != player.field_6012) {
                updateState(now, state.field_53451);
            }

            // walkDistance only advances for forward steps under 0.2 s, so pauses and time jumps
            // do not skip the walk cycle. The pace is speed * 6 + 0.28 limited to 0.4 to 1.5, e.g.
            // 0.88 at a speed of 0.1, and at least 1.3 while method_5624 is true.
            if (now >= lastTime && now - lastTime < 0.2) {
                float walkPace = class_3532.method_15363(speed * 6.0F + 0.28F, 0.4F, 1.5F);
                if (player.method_5624()) walkPace = Math.max(walkPace, 1.3F);
                walkDistance += (now - lastTime) * walkPace;
            }
            lastTime = now;

            // Priority runs jump, then land (during its window while slower than 0.036 or in its
            // first 0.24 s), then attack, then walk above a speed of 0.012, and finally idle.
            String animation = !grounded && model.animations.containsKey("jump") ? "jump"
                    : now < landEnd && (speed < 0.036F || now - landStart < 0.24) ? "land"
                    : now < attackEnd ? "attack"
                    : speed > 0.012F ? "walk" : "idle";
            // Sneaking layers the shift channel on top; toggling it records shiftStart so that the
            // test below restarts the blend on the same frame.
            boolean shiftActive = grounded && state.field_53410 && model.animations.containsKey("shift");
            if (shiftActive != sneaking) {
                sneaking = shiftActive;
                shiftStart = now;
            }
            // On a switch the previous frame's blended pose becomes the blend source.
            if (!animation.equals(currentAnim) || shiftStart == now) {
                fromPose = toPose;
                currentAnim = animation;
                animStart = now;
            }

            Animation active = model.animations.get(currentAnim);
            // walk plays by distance walked, so the cycle follows movement; attack measures from
            // attackEnd minus its length, which is when the swing began.
            double clock = switch (currentAnim) {
                case "walk" -> walkDistance;
                case "land" -> now - landStart;
                case "jump" -> Math.max(0.0, now - jumpStart);
                case "attack" -> now - (attackEnd - active.length);
                case "idle" -> now;
                default -> now - animStart;
            };
            BlockbenchModelLoader.Channel main =
                    new BlockbenchModelLoader.Channel(active.name, clock, 0.0, now);
            Matrix4f[] pose = model.appearance.definition.computeTransforms(shiftActive
                    ? List.of(main, new BlockbenchModelLoader.Channel(
                    model.animations.get("shift").name, now - shiftStart, 0.0, now))
                    : List.of(main), now);

            // Tier 30 jumps cannot raise the body more than 0.025 above its pivot: a body
            // translation y of 1.2 over a pivot of 1.0 gives a lift of 0.175, and every bone drops
            // by that much.
            if (tier == 30 && currentAnim.equals("jump") && model.bodyBone >= 0) {
                float lift = pose[model.bodyBone].m31()
                        - model.appearance.definition.bones.get(model.bodyBone).origin().y - 0.025F;
                if (lift > 0.0F) for (Matrix4f bone : pose) bone.m31(bone.m31() - lift);
            }

            // Blend runs over 0.045 s for attack and 0.085 s otherwise, e.g. 0.0425 s into a walk
            // gives 0.5; lerpPose writes the mix into pose itself.
            float blend = (float) ((now - animStart) / (currentAnim.equals("attack") ? 0.045 : 0.085));
            blend = class_3532.method_15363(blend, 0.0F, 1.0F);
            if (fromPose != null && blend < 1.0F) lerpPose(fromPose, pose, blend);
            else fromPose = null;
            // Saved before the head turn, so the turn never feeds back into the next blend.
            toPose = pose;
            return applyHeadTurn(pose, state);
        }

        /**
         * limbAmplitude is state.field_53451, used only to seed speed after a discontinuity.
         */
        private void updateState(double now, float limbAmplitude) {
            // A first update, a tick counter going backwards or a gap over 8 ticks resets speed
            // and the jump/land timers instead of measuring movement across the gap.
            boolean discontinuity = lastTick == Integer.MIN_VALUE || player.field_6012 < lastTick
                    || player.field_6012 - lastTick > 8;
            boolean onGround = player.method_24828() || RailGhostManager.isControlled(player);
            float horizontalSpeed = discontinuity ? 0.0F
                    : (float) Math.hypot(RailGhostManager.getRenderX(player) - lastX,
                    RailGhostManager.getRenderZ(player) - lastZ) / (player.field_6012 - lastTick);
            // Horizontal movement per tick from RailGhostManager positions; more than 1 per tick
            // is treated as a jump and ignored.
            if (horizontalSpeed > 1.0F) horizontalSpeed = 0.0F;
            speed = discontinuity ? limbAmplitude * 0.22F : class_3532.method_16439(0.46F, speed, horizontalSpeed);

            // The land window opens only when onGround becomes true after being false, more than
            // 0.07 s after jumpStart and only if a land animation exists. In the steady opposite
            // state jumpStart follows the clock, so the jump clock counts from the moment that
            // state ended.
            if (!discontinuity && (onGround || !grounded)) {
                if (onGround && !grounded && model.animations.containsKey("land") && now - jumpStart > 0.07) {
                    landStart = now;
                    landEnd = now + model.animations.get("land").length;
                }
            } else {
                jumpStart = now;
                landEnd = 0.0;
            }

            // A new attack window starts when field_6252 is set and field_6279 is lower than the
            // last seen value, or no swing was tracked, so one swing starts only one window.
            if (player.field_6252 && (lastAttackTick < 0 || player.field_6279 < lastAttackTick)
                    && model.animations.containsKey("attack")) {
                attackEnd = now + model.animations.get("attack").length;
            }
            // -1 whenever field_6252 is false, so the next swing always counts as new.
            lastAttackTick = player.field_6252 ? player.field_6279 : -1;
            grounded = onGround;
            lastTick = player.field_6012;
            lastX = RailGhostManager.getRenderX(player);
            lastZ = RailGhostManager.getRenderZ(player);
        }

        /**
         * Rotates every bone in the head subtree about the head bone's animated position by the
         * yaw (limited to ±65°, negated) and pitch (limited to ±45°) from the render state.
         */
        private Matrix4f[] applyHeadTurn(Matrix4f[] pose, class_10055 state) {
            if (model.headBone < 0) return pose;
            // The clone shares matrices with pose, but head bones get new matrices, so toPose
            // stays unturned.
            Matrix4f[] adjusted = pose.clone();
            Vector3f pivot = pose[model.headBone].getTranslation(new Vector3f());
            float yaw = class_3532.method_15363(state.field_53447, -65.0F, 65.0F);
            float pitch = class_3532.method_15363(state.field_53448, -45.0F, 45.0F);
            Matrix4f turn = new Matrix4f().translation(pivot)
                    .rotateY((float) Math.toRadians(-yaw))
                    .rotateX((float) Math.toRadians(pitch))
                    .translate(-pivot.x, -pivot.y, -pivot.z);
            for (int index = 0; index < pose.length; index++) {
                if (model.headParts[index]) adjusted[index] = new Matrix4f(turn).mul(pose[index]);
            }
            return adjusted;
        }
    }

    /**
     * Decomposes each bone into translation, scale and rotation, interpolates them, and overwrites
     * to with the result; from is only read. It iterates over to, so from must be at least as
     * long.
     */
    private static void lerpPose(Matrix4f[] from, Matrix4f[] to, float amount) {
        Vector3f fromPosition = new Vector3f();
        Vector3f toPosition = new Vector3f();
        Vector3f fromScale = new Vector3f();
        Vector3f toScale = new Vector3f();
        Quaternionf fromRotation = new Quaternionf();
        Quaternionf toRotation = new Quaternionf();
        for (int bone = 0; bone < to.length; bone++) {
            from[bone].getTranslation(fromPosition).lerp(to[bone].getTranslation(toPosition), amount);
            from[bone].getScale(fromScale).lerp(to[bone].getScale(toScale), amount);
            // Rotations are normalized because the matrices may be scaled and
            // getUnnormalizedRotation does not remove the scale.
            from[bone].getUnnormalizedRotation(fromRotation).normalize()
                    .slerp(to[bone].getUnnormalizedRotation(toRotation).normalize(), amount);
            to[bone].translationRotateScale(fromPosition, fromRotation, fromScale);
        }
    }

    /**
     * Draws in two stages: appearance-textured quads per texture, then, when state is given,
     * skin-mapped quads with the player's skin. mask limits both stages to marked bones, as
     * renderFirstPersonArm does for one arm, and a null mask draws everything.
     */
    private static void renderQuads(PlayerModel model, Matrix4f[] pose,
            class_10055 state, boolean[] mask, class_4587 poseStack,
            class_11659 bufferSource, int packedLight, int packedOverlay, int tint) {
        class_11785 renderer = bufferSource.method_73529(-1);
        Matrix3f[] normals = new Matrix3f[pose.length];
        boolean[] mirrored = new boolean[pose.length];
        // Normal matrices and a handedness flag are computed once per bone and shared by all quads
        // of that bone.
        for (int bone = 0; bone < pose.length; bone++) {
            normals[bone] = pose[bone].normal(new Matrix3f());
            mirrored[bone] = pose[bone].determinant3x3() < 0.0F;
        }

        for (int textureIndex = 0; textureIndex < model.textureQuads.size(); textureIndex++) {
            List<BlockbenchModelLoader.Quad> quads = model.textureQuads.get(textureIndex);
            if (quads.isEmpty()) continue;
            renderer.method_73483(poseStack, class_12249.method_76000(model.appearance.textures.get(textureIndex)),
                    (pose2, consumer) -> {
                        Vector3f position = new Vector3f();
                        Vector3f normal = new Vector3f();
                        for (BlockbenchModelLoader.Quad quad : quads) {
                            if (mask != null && !mask[quad.bone()]) continue;
                            emitQuad(quad, quad.uv(), pose, normals, mirrored, pose2, consumer, position,
                                    normal, packedLight, packedOverlay, tint);
                        }
                    });
        }

        if (state == null) return;
        class_8685 skin = state.field_53520;
        List<ItemQuad> skinQuads = skin.comp_1629() == class_7920.field_41122
                ? model.slimSkinQuads : model.wideSkinQuads;
        if (skinQuads.isEmpty()) return;

        // Skin layers are bit flags by enum ordinal; overlay bits are set only for the parts the
        // render state shows.
        int baseLayer = 1 << SkinUvLayout.SkinLayer.BASE.ordinal();
        int overlayLayers = 0;
        if (state.field_53543) {
            overlayLayers |= 1 << SkinUvLayout.SkinLayer.HAT.ordinal();
        }
        if (state.field_53544) {
            overlayLayers |= 1 << SkinUvLayout.SkinLayer.JACKET.ordinal();
        }
        if (state.field_53531) {
            overlayLayers |= 1 << SkinUvLayout.SkinLayer.RIGHT_SLEEVE.ordinal();
        }
        if (state.field_53530) {
            overlayLayers |= 1 << SkinUvLayout.SkinLayer.LEFT_SLEEVE.ordinal();
        }

        class_2960 texture = skin.comp_1626().comp_3627();
        // The base layer uses method_75990 and the overlays use method_76000 on the same skin
        // texture; an overlay mask of 0 skips the second pass.
        for (int visibleLayers : new int[] { baseLayer, overlayLayers }) {
            if (visibleLayers == 0) continue;
            renderer.method_73483(poseStack,
                    visibleLayers == baseLayer ? class_12249.method_75990(texture)
                            : class_12249.method_76000(texture),
                    (pose2, consumer) -> {
                        Vector3f position = new Vector3f();
                        Vector3f normal = new Vector3f();
                        for (ItemQuad entry : skinQuads) {
                            SkinUvLayout.UvQuad quad = entry.uv();
                            if ((mask == null || mask[entry.quad().bone()])
                                    && (visibleLayers & 1 << quad.layer().ordinal()) != 0) {
                                emitQuad(entry.quad(), quad.uvs(), pose, normals, mirrored, pose2, consumer,
                                        position, normal, packedLight, packedOverlay, tint);
                            }
                        }
                    });
        }
    }

    /**
     * positions holds xyz per vertex and uvs holds uv per vertex; adjustRotation gets the bone's
     * mirror flag, so the vertex order can differ for bones with a negative determinant.
     */
    private static void emitQuad(BlockbenchModelLoader.Quad quad, float[] uvs,
            Matrix4f[] pose, Matrix3f[] normals, boolean[] mirrored,
            class_4587.class_4665 entry, class_4588 vertices, Vector3f position, Vector3f normal,
            int packedLight, int packedOverlay, int tint) {
        int bone = quad.bone();
        normals[bone].transform(quad.normal(), normal).normalize();
        // A bone scaled to zero makes the normalized normal non-finite, and then the whole quad is
        // skipped.
        if (!normal.isFinite()) return;
        float[] source = quad.vertices();
        for (int vertex = 0; vertex < 4; vertex++) {
            int sourceVertex = quad.adjustRotation(vertex, mirrored[bone]);
            int cursor = sourceVertex * 3;
            pose[bone].transformPosition(source[cursor], source[cursor + 1], source[cursor + 2], position);
            vertices.method_56824(entry, position.x, position.y, position.z)
                    .method_39415(tint)
                    .method_22913(uvs[sourceVertex * 2], uvs[sourceVertex * 2 + 1])
                    .method_22922(packedOverlay)
                    .method_60803(packedLight)
                    .method_61959(entry, normal);
        }
    }

    /**
     * Draws head equipment and the hand-item layer attached to the animated head bone instead of
     * the hidden vanilla model. Nothing is drawn without a head bone or when neither a head item
     * nor a hand item is present.
     */
    private static void renderItems(PlayerModel model, Matrix4f[] pose,
            class_10055 state, class_591 hiddenModel, List<class_3887<?, ?>> layers,
            class_4587 poseStack, class_11659 bufferSource, int packedLight) {
        if (model.headBone < 0) return;
        boolean headItem = class_970.method_64081(state.field_55309, class_1304.field_6169);
        // Counts as a hand item when field_53467 is not empty or field_55315 is set.
        boolean handItem = !state.field_53467.method_65606() || state.field_55315 != null;
        if (!headItem && !handItem) return;

        poseStack.method_22903();
        try {
            Matrix4f headPose = pose[model.headBone];
            poseStack.method_34425(headPose);
            // The normal matrix must follow the head matrix too, or lighting on the attached items
            // would not turn with the head.
            poseStack.method_23760().method_23762().mul(headPose.normal(new Matrix3f()));
            // Lifts to the top of the head quads and flips Y and Z, like the body transform in
            // renderPlayer.
            poseStack.method_46416(0.0F, model.headTopY, 0.0F);
            poseStack.method_22905(1.0F, -1.0F, -1.0F);
            for (class_3887 layer : layers) {
                // Armor layers draw only the head slot, through WorldPlayerArmorInvoker; class_976
                // layers draw with hiddenModel posed from the same state.
                if (headItem && layer instanceof WorldPlayerArmorInvoker accessor) {
                    class_572 armorModel = accessor.workshop47mc$equipmentModel(state,
                            class_1304.field_6169);
                    armorModel.method_17087(state);
                    poseStack.method_22903();
                    try {
                        copyHeadTransform(poseStack, armorModel);
                        accessor.workshop47mc$renderArmor(poseStack, bufferSource, state.field_55309,
                                class_1304.field_6169, packedLight, state);
                    } finally {
                        poseStack.method_22909();
                    }
                } else if (handItem && layer instanceof class_976) {
                    hiddenModel.method_62110(state);
                    poseStack.method_22903();
                    try {
                        copyHeadTransform(poseStack, hiddenModel);
                        layer.method_4199(poseStack, bufferSource, packedLight, state,
                                state.field_53447, state.field_53448);
                    } finally {
                        poseStack.method_22909();
                    }
                }
            }
        } finally {
            poseStack.method_22909();
        }
    }

    /**
     * Pre-multiplies the inverse of source's root and field_3398 transforms, pose and normal, so a
     * layer that applies those same transforms lands at the current position.
     */
    private static void copyHeadTransform(class_4587 poseStack, class_572<?> source) {
        class_4587 head = new class_4587();
        source.method_63512().method_22703(head);
        source.field_3398.method_22703(head);
        poseStack.method_34425(head.method_23760().method_23761().invert());
        poseStack.method_23760().method_23762()
                .mul(head.method_23760().method_23762().invert());
    }

    /**
     * True only for the local player in the method_31034 camera mode without CameraOverride, with
     * a roster tier of 0, 10 or 20, all listed entity flags false, outside RTS rendering, and with
     * a loadable model.
     */
    public static boolean shouldRenderArm(class_742 player) {
        class_310 client = class_310.method_1551();
        int tier = playerTiers.getOrDefault(player.method_5667(), -1);
        return player == client.field_1724 && client.field_1690.method_31044().method_31034()
                && !CameraOverride.isActive() && tier >= 0 && tier < 30
                && !player.method_7325() && !player.method_5767() && !player.method_5681()
                && !player.method_6128() && !player.method_5765()
                && !Workshop47Client.RTS.rendering() && loadModel(tier) != null;
    }

    /** Renders the model's own arm in first person instead of the vanilla arm. */
    public static boolean renderFirstPersonArm(class_759 renderer, class_742 player,
            class_1268 hand, class_1799 stack, float interpolatedPitch, float swingProgress,
            float equipProgress, class_4587 poseStack, class_11659 bufferSource, int packedLight) {
        // Returns false to leave the hand to the normal renderer, and true when this method took
        // the hand over, even if it drew nothing.
        if (!shouldRenderArm(player)) return false;
        class_310 client = class_310.method_1551();
        // Cannot be null here, because shouldRenderArm required a tier of at least 0, which only a
        // roster entry gives.
        int tier = playerTiers.get(player.method_5667());
        PlayerModel model = loadModel(tier);

        // Tiers 10 and 20 leave any non-empty stack to the normal renderer and draw nothing for
        // the field_5810 hand or while the offhand holds something. Tier 0 suppresses the
        // field_5810 hand when the main hand holds an item and the field_5808 hand when it is
        // empty but the offhand is not.
        if (tier > 0) {
            if (!stack.method_7960()) return false;
            if (hand == class_1268.field_5810 || !player.method_6079().method_7960()) return true;
        } else if (hand == class_1268.field_5810 && !player.method_6047().method_7960()) {
            return true;
        } else if (hand == class_1268.field_5808 && stack.method_7960()
                && !player.method_6079().method_7960()) {
            return true;
        }

        poseStack.method_22903();
        try {
            // Sine of π times the square root of swingProgress, used only for tier 0's push
            // forward.
            float attackSwing = class_3532.method_15374(class_3532.method_15355(
                    Math.max(0.0F, swingProgress)) * (float) Math.PI);
            // Tier 0 draws only the held stack, scaled 0.56 and tilted 68°, and draws nothing for
            // an empty stack.
            if (tier == 0) {
                if (!stack.method_7960()) {
                    poseStack.method_46416(0.0F, -0.26F - equipProgress * 0.18F,
                            -0.43F - attackSwing * 0.09F);
                    poseStack.method_22907(class_7833.field_40718.rotationDegrees(68.0F));
                    poseStack.method_22905(0.56F, 0.56F, 0.56F);
                    renderer.method_3233(player, stack, class_811.field_4322, poseStack,
                            bufferSource, packedLight);
                }
                return true;
            }

            // Tier 10 always uses the right arm; other tiers use the side given by method_6068.
            // side = ±1 mirrors every offset and angle for the left arm.
            boolean rightArm = tier == 10 || player.method_6068() == class_1306.field_6183;
            int bone = rightArm ? model.rightArmBone : model.leftArmBone;
            if (bone < 0) return false;
            float side = rightArm ? 1.0F : -1.0F;
            float swing = class_3532.method_15355(Math.max(0.0F, swingProgress));
            // Swing and equip motion in screen space, applied before the fixed rotations that
            // place the model arm.
            poseStack.method_46416(
                    side * (-0.3F * class_3532.method_15374(swing * (float) Math.PI) + 0.64000005F),
                    0.4F * class_3532.method_15374(swing * ((float) Math.PI * 2.0F)) - 0.6F
                            - equipProgress * 0.6F,
                    -0.4F * class_3532.method_15374(swingProgress * (float) Math.PI) - 0.71999997F);
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(side * 45.0F));
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(
                    side * class_3532.method_15374(swing * (float) Math.PI) * 70.0F));
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(
                    side * class_3532.method_15374(swingProgress * swingProgress * (float) Math.PI) * -20.0F));

            poseStack.method_46416(side * -1.0F, 3.6F, 3.5F);
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(side * 120.0F));
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(200.0F));
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(side * -135.0F));
            poseStack.method_46416(side * 5.6F, 0.0F, 0.0F);
            ItemAnchor item = rightArm ? model.rightItem : model.leftItem;
            // The arm's rest pivot and its item point, or a fallback point beside the pivot,
            // define the forearm direction; Y and Z are flipped to match the scale below.
            Vector3f handRest = new Vector3f(model.appearance.definition.bones.get(bone).origin());
            Vector3f target = item == null ? new Vector3f(handRest).add(side * -0.35F, 0.1F, 0.1F)
                    : new Vector3f(model.appearance.definition.bones.get(item.bone()).origin()).add(item.offset());
            Vector3f direction = new Vector3f(target).sub(handRest).mul(1.0F, -1.0F, -1.0F);
            // Longer forearms sit lower: a direction length of 0.4 gives 0.955 - 0.52 = 0.435, and
            // the 0.05 minimum keeps the grip at or below 0.89.
            float grip = ITEM_HOLD_Y - Math.max(direction.length(), 0.05F) * ITEM_HOLD_SLOPE;
            poseStack.method_46416(side * -0.38F, grip, -0.03F);
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(13.0F));
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(side * -23.0F));
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(side * -5.0F));
            // Turns the forearm direction onto +Y so every model's arm points the same way before
            // scaling.
            poseStack.method_22907(new Quaternionf().rotationTo(direction.normalize(),
                    new Vector3f(0.0F, 1.0F, 0.0F)));
            poseStack.method_22905(1.3F, -1.3F, -1.3F);
            // Moves the arm pivot to the origin so rotations above act about it.
            poseStack.method_46416(-handRest.x, -handRest.y, -handRest.z);
            class_10055 playerState = (class_10055) client.method_1561()
                    .method_72977(player, interpolatedPitch);
            // Uses the rest pose with only the chosen arm's subtree drawn, so animation and the
            // other bones never show in first person.
            renderQuads(model, model.restPose, playerState,
                    rightArm ? model.rightArmParts : model.leftArmParts,
                    poseStack, bufferSource, packedLight, class_4608.field_21444, -1);
        } finally {
            poseStack.method_22909();
        }
        return true;
    }

    /**
     * Does nothing for a null anchor or an empty stack. Head items are scaled to 0.25, while hand
     * items are rotated 90° about field_40714 and 180° about field_40716 at the anchor.
     */
    private static void renderHeldItem(class_10444 stack, ItemAnchor anchor, Matrix4f[] pose,
            boolean head, class_4587 poseStack, class_11659 bufferSource, int packedLight,
            int packedOverlay) {
        if (anchor == null || stack.method_65606()) return;
        poseStack.method_22903();
        try {
            Matrix4f boneMatrix = pose[anchor.bone()];
            poseStack.method_34425(boneMatrix);
            // Keeps the item's normals turning with the bone, like the head attachment in
            // renderItems.
            poseStack.method_23760().method_23762().mul(boneMatrix.normal(new Matrix3f()));
            Vector3f offset = anchor.offset();
            poseStack.method_46416(offset.x, offset.y, offset.z);
            if (head) {
                poseStack.method_22905(0.25F, 0.25F, 0.25F);
            } else {
                poseStack.method_22907(class_7833.field_40714.rotationDegrees(90.0F));
                poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
            }
            stack.method_65604(poseStack, bufferSource, packedLight, packedOverlay, 0);
        } finally {
            poseStack.method_22909();
        }
    }
}
