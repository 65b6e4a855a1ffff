/*
 * Draws the player avatar into a rectangle of a class_332 through method_70856, building a fresh
 * class_10055 render state on every call. renderPlayer and renderEntityState funnel into
 * renderItemStack, which records its state in renderedStates. renderAvatarProgression instead
 * pairs its state with a BlockbenchPlayerModel and a ProgressionTextures texture in renderStates,
 * which getPlayerModel and getTexture read. Both collections hold keys weakly, and reset empties
 * them along with the progression textures.
 */
package org.solneren.workshop47mc;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_10055;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_742;
import net.minecraft.class_7920;
import net.minecraft.class_811;
import net.minecraft.class_8685;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the player avatar inside inventory screens.
 */
public final class AvatarRenderer {
    private record RenderEntry(BlockbenchPlayerModel playerModel, class_2960 texture) {}

    /**
     * Weak keys: an entry lives only as long as its render state object, so states built on every
     * draw do not accumulate.
     */
    private static final Map<class_10055, RenderEntry> renderStates = new WeakHashMap<>();
    /**
     * States created by renderItemStack, held weakly like renderStates and queried through
     * isTracked.
     */
    private static final Set<class_10055> renderedStates = Collections.newSetFromMap(new WeakHashMap<>());

    public static boolean isTracked(class_10055 state) {
        return renderedStates.contains(state);
    }

    private AvatarRenderer() {}

    public static void reset() {
        renderedStates.clear();
        renderStates.clear();
        ProgressionTextures.clearTextures();
    }

    /**
     * Returns null for states not produced by renderAvatarProgression or already collected.
     */
    public static BlockbenchPlayerModel getPlayerModel(class_10055 renderState) {
        RenderEntry entry = renderStates.get(renderState);
        return entry == null ? null : entry.playerModel();
    }

    public static class_2960 getTexture(class_10055 renderState) {
        RenderEntry entry = renderStates.get(renderState);
        return entry == null ? null : entry.texture();
    }

    public static void renderPlayer(
        class_332 drawContext,
        class_742 player,
        int leftX,
        int leftY,
        int rightX,
        int rightY,
        float scale,
        float headYaw,
        float headPitch
    ) {
        // Passes the player's method_52814 state with no item stack.
        renderEntityState(
            drawContext,
            player.method_52814(),
            leftX,
            leftY,
            rightX,
            rightY,
            scale,
            headYaw,
            headPitch
        );
    }

    public static void renderEntityState(
        class_332 drawContext,
        class_8685 entityRenderState,
        int leftX,
        int leftY,
        int rightX,
        int rightY,
        float scale,
        float headYaw,
        float headPitch
    ) {
        renderItemStack(
            drawContext,
            entityRenderState,
            class_1799.field_8037,
            leftX,
            leftY,
            rightX,
            rightY,
            scale,
            headYaw,
            headPitch
        );
    }

    public static void renderItemStack(
        class_332 drawContext,
        class_8685 entityRenderState,
        class_1799 itemStack,
        int leftX,
        int leftY,
        int rightX,
        int rightY,
        float scale,
        float headYaw,
        float headPitch
    ) {
        // A new state on every call, so the weak collections never receive the same key twice.
        class_10055 renderState = new class_10055();
        renderState.field_53520 = entityRenderState;
        // field_55309 is always left empty here; the itemStack argument reaches only method_65597,
        // and only when it is non-empty and client.field_1724 is present.
        renderState.field_55309 = class_1799.field_8037;

        class_310 client = class_310.method_1551();
        if (!itemStack.method_7960() && client.field_1724 != null) {
            client.method_65386().method_65597(
                renderState.field_53467,
                itemStack,
                class_811.field_4316,
                client.field_1724
            );
        }
        renderState.field_55305.method_65605();
        renderState.field_55307.method_65605();
        renderState.field_55317.method_65605();

        renderState.field_63601 = class_1799.field_8037;
        renderState.field_63602 = class_1799.field_8037;

        renderState.field_61820 = 15_728_880;

        renderState.field_61823.clear();
        renderState.field_61821 = 0;

        renderState.field_53446 = 167.5F;
        renderState.field_53447 = headYaw;
        renderState.field_53448 = headPitch;

        renderState.field_53453 = 1.0F;
        // Taken from the wall clock: seconds modulo 10,000, times 20. At 12.5 s it is 250, and it
        // wraps back to 0 every 10,000 s.
        renderState.field_53328 = (float) ((System.nanoTime() / 1_000_000_000D) % 10_000D) * 20F;

        renderState.field_53330 = 1.8F;
        renderState.field_53329 = 0.6F;
        renderState.field_53454 = 1.0F;

        renderState.field_53457 = false;
        renderState.field_53532 = false;

        renderState.field_53526 = null;
        renderState.field_53527 = null;

        // Registered before drawing, so isTracked already recognises the state while method_70856
        // runs.
        renderedStates.add(renderState);
        // The model is rotated by π around Z; renderAvatarProgression uses the same offset and
        // rotation.
        drawContext.method_70856(
            renderState,
            scale,
            new Vector3f(0.0F, 0.9625F, 0.0F),
            new Quaternionf().rotateZ(3.1415927F),
            new Quaternionf(),
            leftX, leftY, rightX, rightY
        );
    }

    /**
     * Unlike renderItemStack, the view angles are fixed (180, 0, 0) instead of following the
     * mouse, and the state carries a copy of the player's class_1304.field_6169 stack.
     */
    public static void renderAvatarProgression(
        class_332 drawContext,
        class_742 player,
        BlockbenchPlayerModel playerModel,
        int leftX,
        int leftY,
        int rightX,
        int rightY,
        int scale
    ) {
        class_10055 renderState = new class_10055();
        renderState.field_53520 = player.method_52814();
        renderState.field_55309 = player.method_6118(class_1304.field_6169).method_7972();

        renderState.field_55305.method_65605();
        renderState.field_55307.method_65605();
        renderState.field_55317.method_65605();

        renderState.field_63601 = class_1799.field_8037;
        renderState.field_63602 = class_1799.field_8037;
        renderState.field_61820 = 15_728_880;
        renderState.field_61823.clear();
        renderState.field_61821 = 0;

        renderState.field_53446 = 180F;
        renderState.field_53447 = 0F;
        renderState.field_53448 = 0F;
        renderState.field_53453 = 1F;
        renderState.field_53330 = 1.8F;
        renderState.field_53329 = 0.6F;
        renderState.field_53454 = 1F;
        renderState.field_53457 = false;
        renderState.field_53532 = false;
        renderState.field_53526 = null;
        renderState.field_53527 = null;

        class_2960 original = renderState.field_53520.comp_1626().comp_3627();
        // prepareTexture returns the original id when it could not build a progression texture, so
        // the second option is true only when a separate texture is in use.
        class_2960 texture = ProgressionTextures.prepareTexture(original);
        playerModel.setOptions(
            WorkshopState.level,
            !texture.equals(original),
            renderState.field_53520.comp_1629() == class_7920.field_41122
        );
        // Recorded before drawing so getPlayerModel and getTexture can resolve this state during
        // method_70856.
        renderStates.put(renderState, new RenderEntry(playerModel, texture));

        drawContext.method_70856(
            renderState,
            scale,
            new Vector3f(0.0F, 0.9625F, 0.0F),
            new Quaternionf().rotateZ(3.1415927F),
            new Quaternionf(),
            leftX,
            leftY,
            rightX,
            rightY
        );
    }

}
