/*
 * Renders a server-described interface, a flat list of JSON nodes on a fixed 640×360 canvas, and
 * turns pointer and key input into outgoing action messages. Tree data arrives through
 * loadDocument and onPacket, and receiveChunk reassembles split payloads. Each frame, method_25394
 * clears and re-registers clickable Hotspot rectangles and scrollable Viewport regions while
 * drawing nodes, then draws open overlays, whose buttons go to a separate list. The input
 * overrides hit-test those lists from the latest frame. Field text stays in fieldEdits until
 * committed, and navigating actions pass through confirmOrRun so pending edits are saved or
 * dropped first.
 */
package org.solneren.workshop47mc;

import com.google.common.collect.ImmutableMultimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.class_1068;
import net.minecraft.class_10799;
import net.minecraft.class_1109;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2509;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_5348;
import net.minecraft.class_5481;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_8030;
import net.minecraft.class_8685;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * All layout below works in base units of the 640×360 canvas. method_25394 maps them to the window
 * through uiScale and offsetX/offsetY, and the input overrides map pointer positions back the same
 * way, so node coordinates never depend on the window size.
 */
final class WorkshopScreen extends class_437 {
    /**
     * Node geometry is accepted only within these bounds plus a 4-unit margin (see drawNode), and
     * popups are centred or clamped against them.
     */
    private static final int BASE_WIDTH = 640;
    private static final int BASE_HEIGHT = 360;

    /**
     * A clickable rectangle in base units, recorded during drawing. object is the node that owns
     * it, or null for card-menu and unsaved-dialog buttons, and key is the row, card or option
     * key. contains uses half-open bounds, so two rectangles that share an edge never both claim a
     * point on it.
     */
    private record Hotspot(JsonObject object, String key, int left, int top, int width, int height, Runnable action) {
        boolean contains(double x, double y) {
            return x >= left && x < left + width && y >= top && y < top + height;
        }
    }

    private record Viewport(String key, int left, int top, int width, int height, int contentHeight) {
        boolean contains(double x, double y) {
            return x >= left && x < left + width && y >= top && y < top + height;
        }
    }

    private final JsonNodeTree document = new JsonNodeTree();
    /**
     * Rebuilt from scratch each frame: hotspots by the node pass, overlayHotspots by the open
     * popups. While any overlay is open, clicks consult only overlayHotspots, so the base nodes
     * beneath cannot be triggered.
     */
    private final List<Hotspot> hotspots = new ArrayList<>();
    private final List<Hotspot> overlayHotspots = new ArrayList<>();
    /**
     * Cleared each frame and filled in drawing order, so later entries lie on top. The wheel and
     * press handlers walk it backwards to reach the topmost region first.
     */
    private final List<Viewport> viewports = new ArrayList<>();
    /**
     * Eased hover amounts in 0..1, keyed by node id, by "id:rowKey" for rows and cards, or by
     * "@"-prefixed names for dialog buttons. Entries persist across frames so the easing can
     * continue, and they are never pruned.
     */
    private final Map<String, Float> hoverLevels = new HashMap<>();
    /**
     * scrollTargets is what wheel steps and thumb drags change, and scrollPositions trails it each
     * frame in smoothScroll. Both are keyed by viewport key and survive tree rebuilds, so a list
     * keeps its scroll when the server resends it under the same id.
     */
    private final Map<String, Double> scrollPositions = new HashMap<>();
    private final Map<String, Double> scrollTargets = new HashMap<>();
    /**
     * One NodeGraph per graph node id. It is created lazily the first time the node is drawn and
     * kept afterwards, so graph view state survives tree rebuilds.
     */
    private final Map<String, NodeGraph> graphs = new HashMap<>();
    /**
     * Holds at most one partly assembled chunked payload, keyed by chunkId. Starting a new
     * assembly clears any other.
     */
    private final Map<Integer, StringBuilder> chunkBuffers = new HashMap<>();
    /**
     * Pending, unsent text per field id. storeEdit keeps an entry only while it differs from the
     * node's own "text", so the presence of a key is what marks a field as modified.
     */
    private final Map<String, String> fieldEdits = new HashMap<>();

    /**
     * Action deferred while the unsaved-changes dialog is shown. Non-null means that dialog is
     * open, and the dialog cannot then be dismissed by clicking outside it.
     */
    private Runnable pendingAction;
    private LeaderboardScreen.Theme theme = LeaderboardScreen.DEFAULT_THEME;
    /**
     * These three point to node objects of the current tree and are compared by identity, so
     * rebuildTree must reset them whenever it loads new objects. editingField is the focused
     * field, openPicker is the select whose popup is open, and confirmTarget is the button
     * awaiting confirmation.
     */
    private JsonObject editingField;
    private JsonObject openPicker;
    private JsonObject confirmTarget;
    /**
     * Working text of the focused field. caret is a UTF-16 index into it, which the key handlers
     * move by whole code points.
     */
    private String editText = "";
    private String toastText = "";
    private String toastKind = "";
    private String searchText = "";
    private String statusText = "";
    private String lastTip = "";
    /**
     * Key of the viewport whose scrollbar thumb is being dragged, or empty when none is. While it
     * is set, smoothScroll snaps to the target instead of easing, so the thumb tracks the pointer.
     */
    private String dragKey = "";
    private int caret;
    /**
     * Id of the chunked payload in progress; -1 means none has started.
     */
    private int chunkId = -1;
    /**
     * Start of the opening animation, reset by loadDocument. From this moment method_25394 eases
     * the canvas into place over 220 ms.
     */
    private long openTime = System.currentTimeMillis();
    private long toastTime;
    /**
     * Timestamp of the previous frame, used to derive the per-frame delta that drives hover
     * easing.
     */
    private long lastFrameNanos = System.nanoTime();
    private long tipSince;
    /**
     * Recomputed every frame. uiScale maps base units to window pixels, offsetX/offsetY centre the
     * canvas, and mouseX/mouseY hold the pointer in base units for the hit tests done during
     * drawing.
     */
    private double uiScale = 1.0;
    private double offsetX;
    private double offsetY;
    private double mouseX;
    private double mouseY;
    /**
     * Scroll offset of the open popup list. The wheel changes it directly, without easing, and the
     * popup clamps it when drawn.
     */
    private double listScroll;
    private double dragStartY;
    private double dragStartValue;
    private NodeGraph activeGraph;
    /**
     * Per preview key, holds {yaw, pitch, zoom}, which drawModel creates as {205, 8, 1}. Drags
     * change the first two, with pitch kept within ±70, and the wheel changes the third, kept
     * within 0.4..4.
     */
    private final Map<String, float[]> modelPoses = new HashMap<>();
    /**
     * Kept ordered because insertion order gives the numbers shown on chosen options and the order
     * of the "+"-joined value that is sent.
     */
    private final LinkedHashSet<String> multiSelected = new LinkedHashSet<>();
    /**
     * Fixed reference time passed to PanelModelPreview on every draw, so animations run from
     * screen construction instead of restarting each frame.
     */
    private final double startSeconds = System.nanoTime() / 1e9;
    private String activeModelKey = "";
    /**
     * Skin and hat caches, all cleared by loadDocument. skinSuppliers is keyed per player UUID,
     * skinTextures maps a UUID string to its received texture value, and hatCache maps a hat key
     * to its decoded item stack, with failed decodes cached too.
     */
    private final Map<UUID, Supplier<class_8685>> skinSuppliers = new HashMap<>();
    private final Map<String, String> skinTextures = new HashMap<>();
    private final Map<String, class_1799> hatCache = new HashMap<>();
    /**
     * Card menu state. cardMenuSource is non-null while the menu is open for that card,
     * cardMenuItems holds its entries, and cardMenuX/Y is its top-left corner in base units.
     */
    private JsonObject cardMenuSource;
    private JsonArray cardMenuItems = new JsonArray();
    private double cardMenuX;
    private double cardMenuY;

    WorkshopScreen() {
        super(class_2561.method_43473());
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 graphics, int pointerX, int pointerY, float delta) {
    }

    @Override
    protected void method_57734(class_332 graphics) {
    }

    /**
     * Replaces the whole screen state for a newly opened document. The theme is V1_THEME only for
     * the exact string "v1", the open animation restarts, and the toast, card menu, skin, hat and
     * PanelCache caches are cleared. The tree is rebuilt only when "root" is a JSON object;
     * otherwise the previously loaded nodes stay on screen.
     */
    void loadDocument(JsonObject object) {
        theme = JsonNodeTree.getString(object, "theme").equals("v1") ? LeaderboardScreen.V1_THEME : LeaderboardScreen.DEFAULT_THEME;
        openTime = System.currentTimeMillis();
        toastText = "";
        cardMenuSource = null;
        skinSuppliers.clear();
        skinTextures.clear();
        hatCache.clear();
        PanelCache.clearAll();
        if (object.get("root") instanceof JsonObject) {
            rebuildTree(object);
        }
    }

    /**
     * Dispatches one incoming message by its type, and ignores unknown types. p_chunk pieces are
     * reassembled and fed back through here, and p_asset data goes to PanelCache. A toast starts
     * its 2.8-second display at the current time.
     */
    void onPacket(String type, JsonObject object) {
        switch (type) {
            case "p_tree" -> rebuildTree(object);
            case "p_chunk" -> receiveChunk(object);
            case "p_patch" -> document.applyPatches(object.getAsJsonArray("changes"));
            case "p_asset" -> PanelCache.receivePart(object);
            case "p_toast" -> {
                toastText = JsonNodeTree.getString(object, "text");
                toastKind = JsonNodeTree.getString(object, "kind");
                toastTime = System.currentTimeMillis();
            }
            default -> {
            }
        }
    }

    /**
     * Reassembles a payload split into 1..64 numbered parts, dropping out-of-range counts or
     * indices. Part 0 always starts a fresh buffer for its id and discards any other assembly.
     * Pieces for a different id, or arriving before part 0, are ignored. Pieces are appended in
     * arrival order, and the index only detects the start and the end. Example: with parts=3, part
     * 0 creates the buffer and part 1 appends. Part 2 appends and, since 2+1 equals 3, triggers
     * parsing.
     */
    private void receiveChunk(JsonObject object) {
        int id = JsonNodeTree.getInt(object, "id");
        int part = JsonNodeTree.getInt(object, "part");
        int parts = JsonNodeTree.getInt(object, "parts");
        if (parts < 1 || parts > 64 || part < 0 || part >= parts) {
            return;
        }
        if (part == 0) {
            chunkBuffers.clear();
            chunkId = id;
            chunkBuffers.put(id, new StringBuilder());
        }
        StringBuilder builder = chunkBuffers.get(id);
        if (builder == null || id != chunkId) {
            return;
        }
        builder.append(JsonNodeTree.getString(object, "data"));
        // Abandons an assembly above 2,000,000 characters. Its later pieces find no buffer and are
        // ignored.
        if (builder.length() > 2_000_000) {
            chunkBuffers.clear();
            return;
        }
        if (part + 1 < parts) {
            return;
        }
        // The buffer is released before parsing. A malformed payload makes parseString or
        // getAsJsonObject throw out of this method and leaves no partial state behind.
        chunkBuffers.clear();
        JsonObject assembled = JsonParser.parseString(builder.toString()).getAsJsonObject();
        String type = JsonNodeTree.getString(assembled, "type");
        // Only "p_" types other than p_chunk are re-dispatched, so an assembled payload cannot
        // start another chunk round through onPacket.
        if (!type.equals("p_chunk") && type.startsWith("p_")) {
            onPacket(type, assembled);
        }
    }

    /**
     * Loads a new tree and keeps only the field edits whose id still belongs to a "field" node.
     * References to old node objects are cleared because identity checks would never match the new
     * ones. Editing resumes only when a node with the previous id has "keep" equal to "1", and if
     * several match, the last one in node order wins. editText and caret are left untouched, so
     * resumed editing continues with the typed text.
     */
    private void rebuildTree(JsonObject object) {
        String editingId = editingField == null ? "" : JsonNodeTree.getString(editingField, "id");
        document.load(object);
        Set<String> fieldIds = new HashSet<>();
        for (JsonObject node : document.getNodes()) {
            if (JsonNodeTree.getString(node, "t").equals("field")) {
                fieldIds.add(JsonNodeTree.getString(node, "id"));
            }
        }
        fieldEdits.keySet().retainAll(fieldIds);
        editingField = null;
        openPicker = null;
        confirmTarget = null;
        if (!editingId.isEmpty()) {
            for (JsonObject node : document.getNodes()) {
                if (editingId.equals(JsonNodeTree.getString(node, "id")) && JsonNodeTree.getString(node, "keep").equals("1")) {
                    editingField = node;
                }
            }
        }
    }

    /**
     * Plays the workshop47:menu_button_1 sound through field_22787, and does nothing while
     * field_22787 is null.
     */
    private void playClick() {
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(class_1109.method_4757(
                    class_3414.method_47908(class_2960.method_60655("workshop47", "menu_button_1")), 1.0F, 0.5F
            ));
        }
    }

    /**
     * Eases toward 1 when hovered and toward 0 otherwise at a rate of 14 per second, independent
     * of frame rate. Example at 60 fps (delta ≈ 0.0167 s): the step factor is 1 − e^(−0.233) ≈
     * 0.208, so a fresh hover reads 0.208, then about 0.373 on the next frame.
     */
    private float smoothHover(String key, boolean hovered, double delta) {
        float current = hoverLevels.getOrDefault(key, 0.0F);
        float next = current + (float) (((hovered ? 1 : 0) - current) * (1.0 - Math.exp(-14.0 * delta)));
        hoverLevels.put(key, next);
        return next;
    }

    /**
     * Multiplies the alpha byte by the factor clamped to 0..1 and keeps the RGB bits. Example:
     * alpha 0xF5 (245) at factor 0.5 gives round(122.5) = 123, that is 0x7B.
     */
    private static int scaleAlpha(int color, double factor) {
        return (int) Math.round((color >>> 24 & 0xff) * Math.clamp(factor, 0.0, 1.0)) << 24 | (color & 0x00ffffff);
    }

    /**
     * Interpolates alpha linearly with t clamped to 0..1 and takes the RGB bits from
     * LayoutMath.blendColor, so both parts follow the same t. Example: alpha 0x00 to 0xFF at t =
     * 0.5 gives round(127.5) = 128.
     */
    private static int lerpColor(int from, int to, double t) {
        return (int) Math.round((from >>> 24 & 0xff) + ((to >>> 24 & 0xff) - (from >>> 24 & 0xff)) * Math.clamp(t, 0.0, 1.0)) << 24
                | (LayoutMath.blendColor(from, to, t) & 0x00ffffff);
    }

    /**
     * Reads a numeric JSON color. Values up to 0xFFFFFF are treated as RGB and made fully opaque,
     * and larger values are treated as ARGB and truncated to int. Example: 0x73E6B1 becomes
     * 0xFF73E6B1, while 0x80FFFFFF keeps alpha 0x80. An explicit 0 therefore becomes opaque black
     * rather than 0, and negative numbers are also forced opaque. Missing or non-numeric values
     * return the fallback.
     */
    private static int readColor(JsonObject object, String key, int fallback) {
        return object.get(key) instanceof JsonPrimitive primitive && primitive.isNumber()
                ? (int) primitive.getAsLong() | (primitive.getAsLong() > 0xffffffL ? 0 : 0xff000000)
                : fallback;
    }

    /**
     * True only for a JSON boolean true; strings such as "true" and numbers read as false.
     */
    private static boolean readFlag(JsonObject object, String key) {
        return object.get(key) instanceof JsonPrimitive primitive && primitive.isBoolean() && primitive.getAsBoolean();
    }

    /**
     * Draws one line, truncated with an ellipsis when wider than maxWidth. It aligns left when
     * align < 0, centred when align is 0, and right when align > 0. Nothing is drawn below a width
     * of 4. Example: with maxWidth 50 the text is cut to fit 50 minus the ellipsis width, and a
     * result 40 wide is centred starting at x + 5.
     */
    private void drawClipped(class_332 graphics, String text, int x, int y, int maxWidth, int color, int align) {
        if (maxWidth < 4) {
            return;
        }
        String shown = text;
        if (field_22793.method_1727(shown) > maxWidth) {
            shown = field_22793.method_27523(shown, Math.max(0, maxWidth - field_22793.method_1727("\u2026"))) + "\u2026";
        }
        int width = field_22793.method_1727(shown);
        int drawX = align < 0 ? x : align == 0 ? x + (maxWidth - width) / 2 : x + maxWidth - width;
        graphics.method_27535(field_22793, class_2561.method_43470(shown), drawX, y, color);
    }

    /**
     * Both wrappers clamp the width to at least 10, so zero or negative widths from tight layouts
     * still wrap. They differ only in the call used to turn the string into the value passed to
     * method_1728.
     */
    private List<class_5481> wrapText(String text, int width) {
        return field_22793.method_1728(class_5348.method_29430(text), Math.max(10, width));
    }

    private List<class_5481> wrapPlainText(String text, int width) {
        return field_22793.method_1728(class_2561.method_43470(text), Math.max(10, width));
    }

    /**
     * Draws one frame. dt is capped at 0.1 s so hover easing does not jump after a stall. uiScale
     * fits the canvas inside the window at its aspect ratio, and the offsets centre it. Example: a
     * 1280×800 window gives uiScale = min(2, 2.22) = 2, offsetX = 0 and offsetY = (800 − 720)/2 =
     * 40. All later drawing runs under a translate-then-scale matrix, so nodes draw in base units.
     */
    @Override
    public void method_25394(class_332 graphics, int pointerX, int pointerY, float delta) {
        long nanos = System.nanoTime();
        double dt = Math.min(0.1, (nanos - lastFrameNanos) / 1e9);
        lastFrameNanos = nanos;
        long now = System.currentTimeMillis();
        LeaderboardScreen.drawBackground(graphics, theme, field_22789, field_22790, now);
        uiScale = Math.min(field_22789 / (double) BASE_WIDTH, field_22790 / (double) BASE_HEIGHT);
        // Cubic ease-out over 220 ms: the canvas starts 10 base units lower and slides up.
        // Example: at 110 ms, 1 − 0.5³ = 0.875, which leaves 1.25 units of offset.
        double openEase = 1.0 - Math.pow(1.0 - Math.min(1.0, (now - openTime) / 220.0), 3.0);
        offsetX = (field_22789 - BASE_WIDTH * uiScale) / 2.0;
        offsetY = (field_22790 - BASE_HEIGHT * uiScale) / 2.0 + (1.0 - openEase) * 10.0 * uiScale;
        mouseX = (pointerX - offsetX) / uiScale;
        mouseY = (pointerY - offsetY) / uiScale;
        // While any overlay is open, nodes are drawn with a pointer of (−1, −1), so nothing
        // underneath shows hover, tooltips or row highlights.
        boolean modalOpen = openPicker != null || confirmTarget != null || pendingAction != null || cardMenuSource != null;
        double hoverX = modalOpen ? -1 : mouseX;
        double hoverY = modalOpen ? -1 : mouseY;
        // Cleared before the node pass so both lists describe only this frame's layout; the input
        // handlers rely on the lists from the latest frame.
        hotspots.clear();
        viewports.clear();
        String tip = "";
        Matrix3x2fStack stack = graphics.method_51448();
        stack.pushMatrix();
        stack.translate((float) offsetX, (float) offsetY);
        stack.scale((float) uiScale, (float) uiScale);
        // Nodes draw in document order, so later nodes paint over earlier ones. When several
        // hovered nodes report a tip, the last one wins.
        for (JsonObject node : document.getNodes()) {
            String nodeTip = drawNode(graphics, node, hoverX, hoverY, dt, now);
            if (!nodeTip.isEmpty()) {
                tip = nodeTip;
            }
        }
        // The tip box appears only after the same tip has been hovered for 350 ms, and any change
        // of tip restarts the timer.
        if (!tip.equals(lastTip)) {
            lastTip = tip;
            tipSince = now;
        }
        if (!modalOpen && !tip.isEmpty() && now - tipSince > 350) {
            drawTipBox(graphics, tip);
        }
        // Toasts show for 2800 ms and fade out during the last 300 ms. Example: 2650 ms after the
        // toast, fade = 150/300 = 0.5, which halves every alpha.
        if (now - toastTime < 2800 && !toastText.isEmpty()) {
            double fade = Math.min(1.0, (2800 - (now - toastTime)) / 300.0);
            int color = switch (toastKind) {
                case "error" -> 0xFFFF6B8A;
                case "warn" -> 0xFFFFCF73;
                default -> 0xFF73E6B1;
            };
            int width = field_22793.method_1727(toastText) + 20;
            graphics.method_71048();
            LeaderboardScreen.drawFrame(graphics, BASE_WIDTH / 2 - width / 2, 334, width, 18, scaleAlpha(0xF5100D1E, fade), scaleAlpha(color, fade));
            graphics.method_27535(field_22793, class_2561.method_43470(toastText), BASE_WIDTH / 2 - width / 2 + 10, 339, scaleAlpha(0xFFFFFFFF, fade));
        }
        // Overlays draw after the nodes in this fixed order, so each later one sits on top. All
        // their buttons go to overlayHotspots, which the press handler consults exclusively while
        // any overlay is open.
        overlayHotspots.clear();
        if (cardMenuSource != null) {
            drawCardMenu(graphics, dt);
        }
        if (openPicker != null) {
            drawSelectPopup(graphics, dt);
        }
        if (confirmTarget != null) {
            drawConfirm(graphics, dt);
        }
        if (pendingAction != null) {
            drawUnsavedDialog(graphics, dt);
        }
        stack.popMatrix();
    }

    /**
     * Draws one node according to its "t" type and registers its hotspots and viewports. It
     * returns the node's "tip" text only when hovered, and empty text otherwise. Nodes with
     * non-positive size, or reaching more than 4 units outside the canvas, are skipped entirely,
     * so they get no hotspot and no tip. Example: x = 600 with w = 50 ends at 650, beyond 644, so
     * the node is not drawn.
     */
    private String drawNode(class_332 graphics, JsonObject object, double mouseX, double mouseY, double dt, long now) {
        int x = JsonNodeTree.getInt(object, "x");
        int y = JsonNodeTree.getInt(object, "y");
        int w = JsonNodeTree.getInt(object, "w");
        int h = JsonNodeTree.getInt(object, "h");
        if (w < 1 || h < 1 || x < -4 || y < -4 || x + w > BASE_WIDTH + 4 || y + h > BASE_HEIGHT + 4) {
            return "";
        }
        String id = JsonNodeTree.getString(object, "id");
        String type = JsonNodeTree.getString(object, "t");
        String text = JsonNodeTree.getString(object, "text");
        // Uses the pointer passed in, which is (−1, −1) while an overlay is open, so hovered is
        // then always false.
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        switch (type) {
            case "panel" -> {
                LeaderboardScreen.drawFrame(graphics, x, y, w, h, readColor(object, "fill", theme.panelTop()), readColor(object, "border", theme.border()));
                if (readFlag(object, "corners")) {
                    LeaderboardScreen.drawCorners(graphics, x, y, w, h, theme.accent(), 8);
                }
            }
            case "sep" -> graphics.method_25294(x, y, x + w, y + Math.max(1, h), readColor(object, "color", theme.border()));
            case "label" -> {
                int color = readColor(object, "color", readFlag(object, "dim") ? theme.mutedText() : theme.text());
                // Labels default to left alignment, whereas buttons default to centred.
                int align = object.has("align") ? JsonNodeTree.getInt(object, "align") : -1;
                if (readFlag(object, "wrap")) {
                    List<class_5481> lines = wrapPlainText(text, w);
                    // Wrapped labels use 10-unit lines and show as many as the height holds, with
                    // a minimum of one. Example: h = 35 allows 3 lines, and any further lines are
                    // dropped.
                    int maxLines = Math.max(1, h / 10);
                    for (int index = 0; index < Math.min(maxLines, lines.size()); index++) {
                        graphics.method_35720(field_22793, lines.get(index), x, y + index * 10, color);
                    }
                } else {
                    drawClipped(graphics, text, x, y + Math.max(0, (h - 8) / 2), w, color, align);
                }
            }
            case "chip" -> {
                int accent = readColor(object, "color", theme.accent());
                LeaderboardScreen.drawFrame(graphics, x, y, w, h, scaleAlpha(accent, 0.18), scaleAlpha(accent, 0.8));
                drawClipped(graphics, text, x + 3, y + (h - 8) / 2, w - 6, LayoutMath.blendColor(accent, 0xFFFFFFFF, 0.5), 0);
            }
            case "button" -> drawButton(graphics, object, x, y, w, h, hovered, dt, now);
            case "toggle" -> {
                boolean on = readFlag(object, "on");
                float hover = smoothHover(id, hovered, dt);
                LeaderboardScreen.drawFrame(graphics, x, y, w, h, lerpColor(theme.inputFill(), theme.hoverFill(), hover),
                        LayoutMath.blendColor(theme.border(), theme.accent(), hover));
                // The switch track sits 30 units from the right edge, and its 7-unit knob moves to
                // the right half when the toggle is on.
                int knobX = x + w - 30;
                int knobY = y + (h - 10) / 2;
                LeaderboardScreen.drawFrame(graphics, knobX, knobY, 24, 10, on ? scaleAlpha(theme.highlight(), 0.6) : theme.buttonFill(), on ? theme.highlight() : theme.border());
                graphics.method_25294(on ? knobX + 15 : knobX + 2, knobY + 2, on ? knobX + 22 : knobX + 9, knobY + 8, on ? 0xFFFFFFFF : theme.mutedText());
                drawClipped(graphics, text, x + 6, y + (h - 8) / 2, w - 42, theme.text(), -1);
                // Toggles send their action directly, without confirmOrRun, so they never raise
                // the unsaved-changes dialog.
                hotspots.add(new Hotspot(object, "", x, y, w, h, () -> {
                    playClick();
                    ActionSender.send("p_act", id);
                }));
            }
            case "field" -> drawField(graphics, object, x, y, w, h, hovered, dt, now);
            case "select" -> {
                float hover = smoothHover(id, hovered, dt);
                boolean off = readFlag(object, "off");
                LeaderboardScreen.drawFrame(graphics, x, y, w, h, off ? scaleAlpha(theme.buttonFill(), 0.6) : lerpColor(theme.inputFill(), theme.hoverFill(), hover),
                        openPicker == object ? theme.highlight() : LayoutMath.blendColor(theme.border(), theme.accent(), hover));
                drawClipped(graphics, text.isEmpty() ? JsonNodeTree.getString(object, "ph") : text, x + 6, y + (h - 8) / 2, w - 20,
                        text.isEmpty() ? theme.mutedText() : theme.text(), -1);
                drawClipped(graphics, "\u25BE", x + w - 12, y + (h - 8) / 2, 8, LayoutMath.blendColor(theme.mutedText(), theme.highlight(), hover), -1);
                if (!off) {
                    // Opening a select resets the search text, list scroll and multi-selection.
                    // For multi selects it then preloads the current "+"-separated value. Example:
                    // "wave + nod" yields wave and nod in that order, while an empty value or
                    // "null" selects nothing.
                    hotspots.add(new Hotspot(object, "", x, y, w, h, () -> {
                        playClick();
                        openPicker = object;
                        searchText = "";
                        listScroll = 0;
                        multiSelected.clear();
                        String selected = JsonNodeTree.getString(object, "v");
                        if (readFlag(object, "multi") && !selected.isEmpty() && !selected.equals("null")) {
                            for (String part : selected.split("\\+")) {
                                if (!part.isBlank()) {
                                    multiSelected.add(part.trim());
                                }
                            }
                        }
                    }));
                }
            }
            case "list" -> drawList(graphics, object, x, y, w, h, mouseX, mouseY, dt);
            case "people" -> drawPeople(graphics, object, x, y, w, h, mouseX, mouseY, dt);
            case "chat" -> drawChat(graphics, object, x, y, w, h, mouseX, mouseY, dt);
            case "model" -> {
                LeaderboardScreen.drawFrame(graphics, x, y, w, h, 0xFF07060F, theme.border());
                List<String> animations = new ArrayList<>();
                String animationKey = JsonNodeTree.getString(object, "anim");
                if (!animationKey.isEmpty() && !animationKey.equals("null")) {
                    Collections.addAll(animations, animationKey.split("\\+"));
                }
                drawModel(graphics, id, JsonNodeTree.getString(object, "model"), animations, x + 1, y + 1, w - 2, h - 14);
                // The caption falls back to the "+"-joined animation list, or to a fixed text when
                // there are none. The model area leaves 14 units at the bottom for this caption.
                String caption = text.isEmpty() ? (animations.isEmpty() ? "\u0431\u0435\u0437 \u0430\u043d\u0438\u043c\u0430\u0446\u0438\u0438" : String.join(" + ", animations)) : text;
                drawClipped(graphics, caption, x + 3, y + h - 11, w - 6, theme.secondary(), 0);
            }
            case "image" -> {
                if (readFlag(object, "dialog")) {
                    drawDialogPreview(graphics, JsonNodeTree.getString(object, "img"), text, x, y, w);
                } else {
                    drawImageFit(graphics, JsonNodeTree.getString(object, "img"), x, y, w, h);
                }
            }
            // The graph object for this id is created on first draw and is rendered with the
            // pointer that may be masked.
            case "graph" -> graphs.computeIfAbsent(id, key -> new NodeGraph()).render(graphics, field_22793, object, theme, mouseX, mouseY, dt, now);
            default -> {
            }
        }
        String nodeTip = JsonNodeTree.getString(object, "tip");
        return hovered && !nodeTip.isEmpty() ? nodeTip : "";
    }

    /**
     * Draws a button in the primary, danger, tab or ghost style, or in a default style, with
     * colors eased by smoothHover. Disabled buttons (flag "off") draw muted and return before
     * registering a hotspot, so they cannot be clicked. A click runs through confirmOrRun, which
     * may first show the unsaved-changes dialog. After that, the confirmation dialog opens when
     * "confirm" has text; otherwise a p_act with the node id is sent at once.
     */
    private void drawButton(
            class_332 graphics, JsonObject object, int x, int y, int w, int h, boolean hovered, double dt, long now
    ) {
        String id = JsonNodeTree.getString(object, "id");
        String style = JsonNodeTree.getString(object, "style");
        boolean selected = readFlag(object, "sel");
        boolean disabled = readFlag(object, "off");
        // Disabled buttons ease their hover toward 0, so the highlight fades if a button is
        // disabled while hovered.
        float hover = smoothHover(id, hovered && !disabled, dt);
        int textColor = theme.text();
        if (disabled) {
            LeaderboardScreen.drawFrame(graphics, x, y, w, h, scaleAlpha(theme.buttonFill(), 0.6), scaleAlpha(theme.border(), 0.6));
            drawClipped(graphics, JsonNodeTree.getString(object, "text"), x + 4, y + (h - 8) / 2, w - 8, scaleAlpha(theme.mutedText(), 0.9), 0);
            return;
        }
        switch (style) {
            case "primary" -> {
                LeaderboardScreen.drawFrame(graphics, x, y, w, h,
                        lerpColor(scaleAlpha(theme.highlight(), 0.45), scaleAlpha(theme.highlight(), 0.7), hover), LayoutMath.blendColor(theme.highlight(), 0xFFFFFFFF, 0.3 * hover));
                graphics.method_25296(x + 1, y + 1, x + w - 1, y + h / 2, 0x26FFFFFF, 0x00FFFFFF);
                textColor = 0xFFFFFFFF;
            }
            case "danger" -> {
                LeaderboardScreen.drawFrame(graphics, x, y, w, h, lerpColor(0xFF2A1020, 0xFF4A1830, hover),
                        LayoutMath.blendColor(0xFF8A3050, 0xFFFF6B8A, hover));
                textColor = LayoutMath.blendColor(0xFFFF9DB0, 0xFFFFFFFF, hover);
            }
            case "tab" -> {
                LeaderboardScreen.drawFrame(graphics, x, y, w, h,
                        selected ? theme.buttonActive() : lerpColor(theme.buttonFill(), theme.buttonActive(), hover), selected ? theme.accent() : LayoutMath.blendColor(theme.border(), theme.mutedText(), hover));
                if (selected) {
                    graphics.method_25294(x, y + h - 2, x + w, y + h, theme.highlight());
                }
                textColor = selected ? 0xFFFFFFFF : LayoutMath.blendColor(theme.text(), 0xFFFFFFFF, hover);
            }
            case "ghost" -> {
                if (hover > 0.01) {
                    LeaderboardScreen.drawFrame(graphics, x, y, w, h, scaleAlpha(theme.hoverFill(), hover), scaleAlpha(theme.border(), hover));
                }
                textColor = LayoutMath.blendColor(theme.mutedText(), 0xFFFFFFFF, hover);
            }
            default -> {
                LeaderboardScreen.drawFrame(graphics, x, y, w, h, selected ? theme.buttonActive() : lerpColor(theme.buttonFill(), theme.buttonActive(), hover),
                        selected ? theme.highlight() : LayoutMath.blendColor(theme.border(), theme.accent(), hover));
                textColor = LayoutMath.blendColor(theme.text(), 0xFFFFFFFF, selected ? 1.0 : hover);
            }
        }
        // Button text is centred unless "align" says otherwise, with 6 units of padding on each
        // side.
        int align = object.has("align") ? JsonNodeTree.getInt(object, "align") : 0;
        drawClipped(graphics, JsonNodeTree.getString(object, "text"), x + 6, y + (h - 8) / 2, w - 12, textColor, align);
        // The confirmation text is read at draw time and captured by the click action.
        String confirm = JsonNodeTree.getString(object, "confirm");
        hotspots.add(new Hotspot(object, "", x, y, w, h, () -> {
            playClick();
            confirmOrRun(() -> {
                if (!confirm.isEmpty()) {
                    confirmTarget = object;
                } else {
                    ActionSender.send("p_act", JsonNodeTree.getString(object, "id"));
                }
            });
        }));
    }

    /**
     * Draws a text field and registers its click targets. The shown text is editText when focused,
     * otherwise a pending edit, otherwise the node's "text". The placeholder "ph" appears only for
     * empty text while the field is unfocused. A field with a pending edit reserves 38 units on
     * the right for commit and revert buttons and draws a fixed border color. The caret blinks
     * with a one-second period and is visible for the first 500 ms of each period.
     */
    private void drawField(
            class_332 graphics, JsonObject object, int x, int y, int w, int h, boolean hovered, double dt, long now
    ) {
        String id = JsonNodeTree.getString(object, "id");
        boolean focused = editingField == object;
        boolean multiline = readFlag(object, "multi");
        float hover = smoothHover(id, hovered || focused, dt);
        boolean modified = fieldEdits.containsKey(id);
        LeaderboardScreen.drawFrame(graphics, x, y, w, h,
                focused ? 0xFF0B0918 : lerpColor(theme.inputFill(), theme.hoverFill(), hover * 0.6), modified ? 0xFFFFCF73 : focused
                        ? theme.highlight() : LayoutMath.blendColor(theme.border(), theme.accent(), hover));
        int allowance = modified ? 38 : 0;
        int textRight = x + w - allowance;
        String stored = focused ? editText : fieldEdits.getOrDefault(id, JsonNodeTree.getString(object, "text"));
        boolean empty = stored.isEmpty();
        int color = empty ? scaleAlpha(theme.mutedText(), 0.8) : theme.text();
        String shown = empty && !focused ? JsonNodeTree.getString(object, "ph") : stored;
        boolean caretVisible = focused && (now / 500) % 2 == 0;
        if (multiline) {
            String render = shown;
            if (focused) {
                int idx = Math.min(caret, shown.length());
                render = shown.substring(0, idx) + (caretVisible ? "|" : "\u200B") + shown.substring(idx);
            }
            List<class_5481> lines = focused ? wrapText(render, textRight - x - 10) : wrapPlainText(shown, textRight - x - 10);
            int visible = Math.max(1, (h - 6) / 10);
            int firstLine = focused ? Math.max(0, findCaretLine(lines, render) - visible + 1) : 0;
            for (int index = firstLine; index < Math.min(lines.size(), firstLine + visible); index++) {
                graphics.method_35720(field_22793, lines.get(index), x + 5, y + 4 + (index - firstLine) * 10, color);
            }
        } else {
            // Single-line fields scroll horizontally only as far as needed to keep the caret 6
            // units inside the right edge. Example: innerWidth 100 with the caret at 130 gives
            // scroll 36, so the caret is drawn at x + 99.
            int innerWidth = textRight - x - 10;
            if (focused) {
                String before = shown.substring(0, Math.min(caret, shown.length()));
                int caretX = field_22793.method_1727(before);
                int scroll = Math.max(0, caretX - innerWidth + 6);
                graphics.method_44379(x + 2, y + 1, textRight - 2, y + h - 1);
                graphics.method_27535(field_22793, class_2561.method_43470(shown), x + 5 - scroll, y + (h - 8) / 2, color);
                if (caretVisible) {
                    int mark = x + 5 - scroll + caretX;
                    graphics.method_25294(mark, y + (h - 10) / 2, mark + 1, y + (h - 10) / 2 + 10, 0xFFFFFFFF);
                }
                graphics.method_44380();
            } else {
                drawClipped(graphics, shown, x + 5, y + (h - 8) / 2, innerWidth, color, -1);
            }
        }
        // The suffix is right-aligned against the text area and is drawn only for single-line
        // fields.
        String suffix = JsonNodeTree.getString(object, "suffix");
        if (!suffix.isEmpty() && !multiline) {
            drawClipped(graphics, suffix, textRight - 5 - field_22793.method_1727(suffix), y + (h - 8) / 2,
                    field_22793.method_1727(suffix), theme.mutedText(), -1);
        }
        // The whole-field hotspot is registered before the commit and revert buttons. Since the
        // press handler searches hotspots from the end, the smaller buttons win where they overlap
        // it.
        hotspots.add(new Hotspot(object, "", x, y, w, h, () -> {
            if (editingField != object) {
                openEditor(object);
            }
        }));
        if (modified) {
            // Button hover uses the unmasked pointer fields rather than the masked values that
            // drawNode receives.
            int buttonX = x + w - 36;
            int buttonY = y + (multiline ? 2 : (h - 14) / 2);
            boolean onCommit = mouseX >= buttonX && mouseX < buttonX + 16 && mouseY >= buttonY && mouseY < buttonY + 14;
            boolean onRevert = mouseX >= buttonX + 18 && mouseX < buttonX + 34 && mouseY >= buttonY && mouseY < buttonY + 14;
            LeaderboardScreen.drawFrame(graphics, buttonX, buttonY, 16, 14,
                    onCommit ? 0xFF2E7A55 : 0xFF1C4A36, 0xFF73E6B1);
            graphics.method_27535(field_22793, class_2561.method_43470("\u2714"), buttonX + 5, buttonY + 3, 0xFFFFFFFF);
            LeaderboardScreen.drawFrame(graphics, buttonX + 18, buttonY, 16, 14,
                    onRevert ? theme.buttonActive() : theme.buttonFill(), theme.border());
            graphics.method_27535(field_22793, class_2561.method_43470("\u21BA"), buttonX + 23, buttonY + 3, theme.mutedText());
            hotspots.add(new Hotspot(object, "", buttonX, buttonY, 16, 14, () -> {
                playClick();
                commitField(object);
            }));
            // Revert drops the pending edit and clears focus directly instead of through
            // closeEditor, so the typed text is neither stored again nor committed.
            hotspots.add(new Hotspot(object, "", buttonX + 18, buttonY, 16, 14, () -> {
                playClick();
                fieldEdits.remove(id);
                if (editingField == object) {
                    editingField = null;
                }
            }));
        }
    }

    /**
     * Finds which wrapped line holds the caret mark inserted by drawField by rebuilding each
     * line's text from its code points. It returns the first line containing "|" or a zero-width
     * space, or the last line when none does. An empty list gives −1, which drawField clamps to 0.
     */
    private int findCaretLine(List<class_5481> lines, String render) {
        StringBuilder buffer = new StringBuilder();
        for (int index = 0; index < lines.size(); index++) {
            buffer.setLength(0);
            lines.get(index).accept((charIndex, style, codePoint) -> {
                buffer.appendCodePoint(codePoint);
                return true;
            });
            if (buffer.indexOf("|") >= 0 || buffer.indexOf("\u200B") >= 0) {
                return index;
            }
        }
        return lines.size() - 1;
    }

    /**
     * Draws a scrollable list of rows from "rows". Each row takes "rowH" units (default 26,
     * minimum 14) plus a 3-unit gap, so contentHeight = rows × (rowH + 3). Example: 10 default
     * rows give 290. Rows are drawn from the first visible one down to the first that starts below
     * the box. Each visible row gets a hotspot, clipped to the box, that sends p_act "id|key"
     * through confirmOrRun.
     */
    private void drawList(
            class_332 graphics, JsonObject object, int x, int y, int w, int h, double mouseX, double mouseY, double dt
    ) {
        String id = JsonNodeTree.getString(object, "id");
        JsonArray rows = object.get("rows") instanceof JsonArray array ? array : new JsonArray();
        int rowHeight = Math.max(14, object.has("rowH") ? JsonNodeTree.getInt(object, "rowH") : 26);
        int gap = 3;
        int contentHeight = rows.size() * (rowHeight + gap);
        double scroll = smoothScroll(id, contentHeight, h);
        viewports.add(new Viewport(id, x, y, w, h, contentHeight));
        LeaderboardScreen.drawFrame(graphics, x, y, w, h, scaleAlpha(theme.panelTop(), 0.6), scaleAlpha(theme.border(), 0.7));
        if (rows.isEmpty()) {
            drawClipped(graphics, JsonNodeTree.getString(object, "empty"), x + 6, y + h / 2 - 4, w - 12, theme.mutedText(), 0);
        }
        graphics.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        // Index of the first row that can be visible. Example: scroll 100 with a 29-unit pitch
        // starts at row 3. Non-object rows still occupy their slot.
        int first = Math.max(0, (int) (scroll / (rowHeight + gap)));
        for (int index = first; index < rows.size(); index++) {
            int rowY = (int) Math.round(y + 3 + index * (rowHeight + gap) - scroll);
            if (rowY > y + h) {
                break;
            }
            if (!(rows.get(index) instanceof JsonObject row)) {
                continue;
            }
            String key = JsonNodeTree.getString(row, "k");
            boolean selected = readFlag(row, "sel");
            // Hover requires the pointer to be inside both the row and the list box, and excludes
            // the right-hand strip kept for the scrollbar.
            boolean rowHovered = mouseX >= x + 3 && mouseX < x + w - 7 && mouseY >= Math.max(y, rowY) && mouseY < Math.min(y + h, rowY + rowHeight);
            float hover = smoothHover(id + ":" + key, rowHovered, dt);
            int left = x + 3;
            int width = w - 10;
            // With the fallback of 0 no stripe is drawn, but an explicit stripe value of 0 reads
            // as opaque black and is drawn.
            int stripe = readColor(row, "stripe", 0);
            LeaderboardScreen.drawFrame(graphics, left, rowY, width, rowHeight,
                    selected ? theme.buttonActive() : lerpColor(theme.inputFill(), theme.hoverFill(), hover),
                    selected ? theme.highlight() : LayoutMath.blendColor(scaleAlpha(theme.border(), 0.6), theme.accent(), hover));
            if (stripe != 0) {
                graphics.method_25294(left + 1, rowY + 1, left + 3, rowY + rowHeight - 1, stripe);
            }
            String badge = JsonNodeTree.getString(row, "badge");
            int badgeWidth = badge.isEmpty() ? 0 : field_22793.method_1727(badge) + 8;
            if (badgeWidth > 0) {
                int badgeColor = readColor(row, "bc", theme.secondary());
                LeaderboardScreen.drawFrame(graphics, left + width - badgeWidth - 4, rowY + 4, badgeWidth, 11,
                        scaleAlpha(badgeColor, 0.2), scaleAlpha(badgeColor, 0.85));
                drawClipped(graphics, badge, left + width - badgeWidth, rowY + 6, badgeWidth - 8,
                        LayoutMath.blendColor(badgeColor, 0xFFFFFFFF, 0.45), -1);
            }
            String title = JsonNodeTree.getString(row, "title");
            String subtitle = JsonNodeTree.getString(row, "sub");
            int textX = left + (stripe != 0 ? 8 : 6);
            int textWidth = width - (textX - left) - badgeWidth - 10;
            // A subtitle needs at least 22 units of row height; otherwise only the title is drawn,
            // vertically centred.
            if (!subtitle.isEmpty() && rowHeight >= 22) {
                drawClipped(graphics, title, textX, rowY + 4, textWidth, selected ? 0xFFFFFFFF : theme.text(), -1);
                drawClipped(graphics, subtitle, textX, rowY + 15, width - (textX - left) - 6, theme.mutedText(), -1);
            } else {
                drawClipped(graphics, title, textX, rowY + (rowHeight - 8) / 2, textWidth, selected ? 0xFFFFFFFF : theme.text(), -1);
            }
            // Clipping the hotspot to the box stops a partly scrolled-out row from being clickable
            // outside the list.
            int clipTop = Math.max(y, rowY);
            int clipBottom = Math.min(y + h, rowY + rowHeight);
            if (clipBottom > clipTop) {
                hotspots.add(new Hotspot(object, key, left, clipTop, width, clipBottom - clipTop, () -> {
                    playClick();
                    confirmOrRun(() -> ActionSender.send("p_act", id + "|" + key));
                }));
            }
        }
        graphics.method_44380();
        drawScrollbar(graphics, id, x, y, w, h, contentHeight, scroll);
    }

    /**
     * Draws a scrollable chat log. A first pass wraps each row's "text" to the bubble width minus
     * 12 and keeps at most 8 lines. Each row's height is 16 plus 10 per line, plus 14 when the row
     * has chips. Content starts at 6 and adds each height plus a 6-unit gap. Example: a 1-line row
     * and a 3-line row with chips measure 26 and 60, giving 6 + 32 + 66 = 104.
     */
    private void drawChat(
            class_332 graphics, JsonObject object, int x, int y, int w, int h, double mouseX, double mouseY, double dt
    ) {
        String id = JsonNodeTree.getString(object, "id");
        JsonArray rows = object.get("rows") instanceof JsonArray array ? array : new JsonArray();
        // Bubbles are at most 300 units wide and leave 40 units for the avatar and margins.
        int bubbleWidth = Math.min(w - 40, 300);
        List<List<class_5481>> lineLists = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();
        int contentHeight = 6;
        for (JsonElement element : rows) {
            JsonObject row = element instanceof JsonObject parsed ? parsed : new JsonObject();
            List<class_5481> lines = wrapPlainText(JsonNodeTree.getString(row, "text"), bubbleWidth - 12);
            if (lines.size() > 8) {
                lines = lines.subList(0, 8);
            }
            lineLists.add(lines);
            int height = 16 + lines.size() * 10
                    + (row.get("chips") instanceof JsonArray chips && !chips.isEmpty() ? 14 : 0);
            heights.add(height);
            contentHeight += height + 6;
        }
        double scroll = smoothScroll(id, contentHeight, h);
        viewports.add(new Viewport(id, x, y, w, h, contentHeight));
        LeaderboardScreen.drawFrame(graphics, x, y, w, h, scaleAlpha(0xFF07060F, 0.7), scaleAlpha(theme.border(), 0.7));
        if (rows.isEmpty()) {
            drawClipped(graphics, JsonNodeTree.getString(object, "empty"), x + 6, y + h / 2 - 4, w - 12, theme.mutedText(), 0);
        }
        graphics.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        int rowY = (int) Math.round(y + 6 - scroll);
        for (int index = 0; index < rows.size(); index++) {
            int height = heights.get(index);
            if (rowY > y + h) {
                break;
            }
            // Rows entirely above the box are skipped but still advance rowY, so later rows keep
            // the positions measured in the first pass.
            if (rowY + height < y || !(rows.get(index) instanceof JsonObject row)) {
                rowY += height + 6;
                continue;
            }
            String key = JsonNodeTree.getString(row, "k");
            // Rows with side "r" align right, with their avatar on the right; every other value
            // aligns left.
            boolean right = JsonNodeTree.getString(row, "side").equals("r");
            boolean selected = readFlag(row, "sel");
            int bubbleX = right ? x + w - 10 - bubbleWidth : x + 26;
            boolean rowHovered = mouseX >= bubbleX && mouseX < bubbleX + bubbleWidth && mouseY >= Math.max(y, rowY) && mouseY < Math.min(y + h, rowY + height);
            float hover = smoothHover(id + ":" + key, rowHovered, dt);
            int accent = readColor(row, "c", right ? theme.accent() : theme.secondary());
            int avatarX = right ? x + w - 8 : x + 6;
            LeaderboardScreen.drawFrame(graphics, right ? avatarX - 14 : avatarX, rowY, 14, 14, scaleAlpha(accent, 0.25), accent);
            drawClipped(graphics, JsonNodeTree.getString(row, "av"), right ? avatarX - 14 : avatarX, rowY + 3, 14, 0xFFFFFFFF, 0);
            LeaderboardScreen.drawFrame(graphics, bubbleX, rowY, bubbleWidth, height,
                    selected ? theme.buttonActive() : lerpColor(right ? 0xFF161226 : theme.inputFill(), theme.hoverFill(), hover),
                    selected ? theme.highlight() : LayoutMath.blendColor(scaleAlpha(accent, 0.45), accent, hover));
            drawClipped(graphics, JsonNodeTree.getString(row, "name"), bubbleX + 6, rowY + 4, bubbleWidth - 60, accent, -1);
            String meta = JsonNodeTree.getString(row, "meta");
            if (!meta.isEmpty()) {
                drawClipped(graphics, meta, bubbleX + bubbleWidth - 6 - Math.min(80, field_22793.method_1727(meta)), rowY + 4, 80, theme.mutedText(), -1);
            }
            List<class_5481> lines = lineLists.get(index);
            for (int line = 0; line < lines.size(); line++) {
                graphics.method_35720(field_22793, lines.get(line), bubbleX + 6, rowY + 15 + line * 10, theme.text());
            }
            if (row.get("chips") instanceof JsonArray chips && !chips.isEmpty()) {
                int chipX = bubbleX + 6;
                int chipY = rowY + 15 + lines.size() * 10 + 1;
                for (JsonElement chipElement : chips) {
                    if (!(chipElement instanceof JsonObject chip)) {
                        continue;
                    }
                    String label = JsonNodeTree.getString(chip, "t");
                    int chipWidth = field_22793.method_1727(label) + 8;
                    int chipColor = readColor(chip, "c", theme.accent());
                    // Chips are laid out left to right, stopping at the first one that would cross
                    // the bubble's right padding.
                    if (chipX + chipWidth > bubbleX + bubbleWidth - 4) {
                        break;
                    }
                    LeaderboardScreen.drawFrame(graphics, chipX, chipY, chipWidth, 11, scaleAlpha(chipColor, 0.16), scaleAlpha(chipColor, 0.7));
                    graphics.method_27535(field_22793, class_2561.method_43470(label), chipX + 4, chipY + 2,
                            LayoutMath.blendColor(chipColor, 0xFFFFFFFF, 0.5));
                    chipX += chipWidth + 3;
                }
            }
            int clipTop = Math.max(y, rowY);
            int clipBottom = Math.min(y + h, rowY + height);
            if (clipBottom > clipTop) {
                hotspots.add(new Hotspot(object, key, bubbleX, clipTop, bubbleWidth, clipBottom - clipTop, () -> {
                    playClick();
                    confirmOrRun(() -> ActionSender.send("p_act", id + "|" + key));
                }));
            }
            rowY += height + 6;
        }
        graphics.method_44380();
        drawScrollbar(graphics, id, x, y, w, h, contentHeight, scroll);
    }

    /**
     * Draws a scrollable grid of player cards, each with an avatar, name, two info lines, an
     * optional badge and a click menu. The number of columns is however many cards fit in the
     * width minus 12. Example: w = 400 with 76-wide cards and a 6-unit gap gives (388 + 6)/82 = 4
     * columns, 322 units wide, starting 36 units in. Content height is ceil(cards / columns) rows
     * of cardH + 6, plus 8. With the default 112 height, 10 cards in 4 columns give 3 × 118 + 8 =
     * 362.
     */
    private void drawPeople(
            class_332 graphics, JsonObject object, int x, int y, int w, int h, double mouseX, double mouseY, double dt
    ) {
        String id = JsonNodeTree.getString(object, "id");
        JsonArray rows = object.get("rows") instanceof JsonArray array ? array : new JsonArray();
        // Hat payloads are decoded once per key and cached until loadDocument clears hatCache, so
        // a new payload sent under a known key is not decoded again.
        if (object.get("hats") instanceof JsonObject hatPayloads) {
            for (Map.Entry<String, JsonElement> entry : hatPayloads.entrySet()) {
                if (!hatCache.containsKey(entry.getKey())) {
                    hatCache.put(entry.getKey(), parseHat(entry.getValue().getAsString()));
                }
            }
        }
        int cardWidth = object.has("cardW") ? JsonNodeTree.getInt(object, "cardW") : 76;
        int cardHeight = object.has("cardH") ? JsonNodeTree.getInt(object, "cardH") : 112;
        int gap = 6;
        int columns = Math.max(1, (w - 12 + gap) / (cardWidth + gap));
        int totalWidth = columns * cardWidth + (columns - 1) * gap;
        int startX = x + (w - 6 - totalWidth) / 2;
        int contentHeight = 8 + ((rows.size() + columns - 1) / columns) * (cardHeight + gap);
        double scroll = smoothScroll(id, contentHeight, h);
        viewports.add(new Viewport(id, x, y, w, h, contentHeight));
        LeaderboardScreen.drawFrame(graphics, x, y, w, h, scaleAlpha(theme.panelTop(), 0.6), scaleAlpha(theme.border(), 0.8));
        LeaderboardScreen.drawCorners(graphics, x, y, w, h, theme.accent(), 10);
        if (rows.isEmpty()) {
            drawClipped(graphics, JsonNodeTree.getString(object, "empty"), x + 6, y + h / 2 - 4, w - 12, theme.mutedText(), 0);
        }
        graphics.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        JsonObject hoveredCard = null;
        // First card index that can be visible, rounded down to the start of its grid row.
        int first = Math.max(0, (int) ((scroll - 4) / (cardHeight + gap))) * columns;
        for (int index = first; index < rows.size(); index++) {
            int cardRow = index / columns;
            double cardY = y + 4 + cardRow * (cardHeight + gap) - scroll + 3;
            if (cardY > y + h) {
                break;
            }
            if (!(rows.get(index) instanceof JsonObject card)) {
                continue;
            }
            String key = JsonNodeTree.getString(card, "k");
            String skin = JsonNodeTree.getString(card, "s");
            if (!skin.isEmpty()) {
                // The first texture value seen for a UUID string is kept, and later values for it
                // are ignored until the cache is cleared.
                skinTextures.putIfAbsent(JsonNodeTree.getString(card, "u"), skin);
            }
            int cardX = startX + (index % columns) * (cardWidth + gap);
            // Hover also requires the pointer to be inside the grid box and left of its 6-unit
            // scrollbar strip.
            boolean hovered = mouseX >= cardX && mouseX < cardX + cardWidth && mouseY >= cardY && mouseY < cardY + cardHeight
                    && mouseY >= y && mouseY < y + h && mouseX < x + w - 6;
            float hover = smoothHover(id + ":" + key, hovered, dt);
            if (hovered) {
                hoveredCard = card;
            }
            // A hovered card lifts by up to 2 units.
            int cardTop = (int) Math.round(cardY - 2.0F * hover);
            boolean on = readFlag(card, "on");
            LeaderboardScreen.drawFrame(graphics, cardX, cardTop, cardWidth, cardHeight,
                    lerpColor(theme.inputFill(), theme.hoverFill(), hover),
                    on ? scaleAlpha(0xFF73E6B1, 0.7 + 0.3 * hover) : scaleAlpha(hover > 0 ? theme.highlight() : theme.border(), 0.7 + 0.3 * hover));
            graphics.method_25296(cardX + 1, cardTop + 1, cardX + cardWidth - 1, cardTop + cardHeight - 42,
                    scaleAlpha(theme.secondary(), 0.1 + 0.12 * hover), 0);
            class_1799 hat = hatCache.getOrDefault(JsonNodeTree.getString(card, "hat"), class_1799.field_8037);
            // While the card is hovered, the avatar turns toward the pointer, by up to 40 of yaw
            // and 20 of pitch in either direction.
            float viewYaw = hovered ? (float) Math.clamp((this.mouseX - (cardX + cardWidth / 2.0)) * 0.9, -40.0, 40.0) : 0.0F;
            float viewPitch = hovered ? (float) Math.clamp((this.mouseY - (cardTop + 22)) * 0.4, -20.0, 20.0) : 0.0F;
            // AvatarRenderer receives window-pixel bounds computed from the offsets and uiScale
            // rather than base units. Its scale is 32 base units expressed in pixels.
            AvatarRenderer.renderItemStack(
                    graphics, resolveSkin(card), hat,
                    (int) Math.floor(offsetX + (cardX + 2) * uiScale),
                    (int) Math.floor(offsetY + (cardTop + 3) * uiScale),
                    (int) Math.ceil(offsetX + (cardX + cardWidth - 2) * uiScale),
                    (int) Math.ceil(offsetY + (cardTop + cardHeight - 36) * uiScale),
                    (float) (32 * uiScale), viewYaw, viewPitch
            );
            drawClipped(graphics, JsonNodeTree.getString(card, "n"), cardX + 3, cardTop + cardHeight - 33, cardWidth - 6, 0xFFFFFFFF, 0);
            drawClipped(graphics, JsonNodeTree.getString(card, "l1"), cardX + 3, cardTop + cardHeight - 22, cardWidth - 6, readColor(card, "c1", theme.accent()), 0);
            drawClipped(graphics, JsonNodeTree.getString(card, "l2"), cardX + 3, cardTop + cardHeight - 11, cardWidth - 6, readColor(card, "c2", theme.secondary()), 0);
            if (on) {
                graphics.method_25294(cardX + cardWidth - 6, cardTop + 3, cardX + cardWidth - 3, cardTop + 6, 0xFF73E6B1);
            }
            String badge = JsonNodeTree.getString(card, "badge");
            if (!badge.isEmpty()) {
                int badgeColor = readColor(card, "bc", theme.mutedText());
                LeaderboardScreen.drawFrame(graphics, cardX + 3, cardTop + 3, field_22793.method_1727(badge) + 6, 12, 0xC0080714, scaleAlpha(badgeColor, 0.8));
                graphics.method_27535(field_22793, class_2561.method_43470(badge), cardX + 6, cardTop + 5, badgeColor);
            }
            int clipTop = (int) Math.max(y, cardY);
            int clipBottom = (int) Math.min(y + h, cardY + cardHeight);
            // All cards share the node's "menu" entries. With no entries, a click sends p_act
            // "id|key" at once. Otherwise it opens the card menu at the card's right edge, kept at
            // x ≤ 500 with its bottom no lower than 340. Example: 5 items give menuY ≤ 340 − 90 =
            // 250.
            JsonArray menu = object.get("menu") instanceof JsonArray menuArray ? menuArray : new JsonArray();
            double menuX = cardX + cardWidth - 4;
            double menuY = cardTop + 20;
            if (clipBottom > clipTop) {
                hotspots.add(new Hotspot(object, key, cardX, clipTop, cardWidth, clipBottom - clipTop, () -> {
                    playClick();
                    if (menu.isEmpty()) {
                        ActionSender.send("p_act", id + "|" + key);
                    } else {
                        cardMenuSource = card;
                        cardMenuItems = menu;
                        cardMenuX = Math.min(menuX, 500);
                        cardMenuY = Math.min(menuY, 340 - menu.size() * 18);
                    }
                }));
            }
        }
        graphics.method_44380();
        drawScrollbar(graphics, id, x, y, w, h, contentHeight, scroll);
        // Card tooltips draw after the grid so the list area does not cut them off, and are
        // suppressed while the card menu is open.
        if (hoveredCard != null && hoveredCard.get("tip") instanceof JsonArray tipLines && cardMenuSource == null) {
            drawTooltip(graphics, tipLines);
        }
    }

    /**
     * Draws a multi-line tooltip whose entries are arrays of [text, optional color]. Width is the
     * widest first element plus 10. Height is 11 per entry plus 6, and non-array entries count
     * too, leaving blank lines. The box sits to the right of the pointer; if it would cross the
     * right margin it flips to the left. Its top is clamped to stay inside the canvas.
     */
    private void drawTooltip(class_332 graphics, JsonArray lines) {
        int width = 0;
        for (JsonElement element : lines) {
            if (element instanceof JsonArray line && !line.isEmpty()) {
                width = Math.max(width, field_22793.method_1727(line.get(0).getAsString()));
            }
        }
        width += 10;
        int height = lines.size() * 11 + 6;
        int tipX = (int) (mouseX + 10 + width > BASE_WIDTH - 4 ? mouseX - 10 - width : mouseX + 10);
        int tipY = (int) Math.max(4, Math.min(mouseY + 10, BASE_HEIGHT - height - 4));
        graphics.method_71048();
        LeaderboardScreen.drawFrame(graphics, tipX, tipY, width, height, 0xF0100820, theme.highlight());
        for (int index = 0; index < lines.size(); index++) {
            if (!(lines.get(index) instanceof JsonArray line) || line.isEmpty()) {
                continue;
            }
            // A numeric second element is used as a color, forced fully opaque; otherwise the
            // theme text color is used.
            int color = line.size() > 1 && line.get(1) instanceof JsonPrimitive tint && tint.isNumber()
                    ? (int) line.get(1).getAsLong() | 0xFF000000 : theme.text();
            graphics.method_27535(field_22793, class_2561.method_43470(line.get(0).getAsString()), tipX + 5, tipY + 4 + index * 11, color);
        }
    }

    /**
     * Draws the card menu: a 132-wide box with the card's name as a header and one 18-unit row per
     * item, so its height is items × 18 + 20. Each object item adds an overlay hotspot that calls
     * runPlayerAction with the item and the card name. Non-object items leave an empty row.
     */
    private void drawCardMenu(class_332 graphics, double dt) {
        graphics.method_71048();
        String name = JsonNodeTree.getString(cardMenuSource, "n");
        int menuX = (int) cardMenuX;
        int menuY = (int) cardMenuY;
        int width = 132;
        int rowHeight = 18;
        LeaderboardScreen.drawFrame(graphics, menuX, menuY, width, cardMenuItems.size() * rowHeight + 20, 0xF5100820, theme.highlight());
        drawClipped(graphics, name, menuX + 4, menuY + 5, width - 8, theme.text(), 0);
        for (int index = 0; index < cardMenuItems.size(); index++) {
            if (!(cardMenuItems.get(index) instanceof JsonObject item)) {
                continue;
            }
            int rowY = menuY + 18 + index * rowHeight;
            boolean hovered = mouseX >= menuX && mouseX < menuX + width && mouseY >= rowY && mouseY < rowY + rowHeight;
            float hover = smoothHover("@person" + index, hovered, dt);
            if (hover > 0) {
                graphics.method_25294(menuX + 1, rowY, menuX + width - 1, rowY + rowHeight, scaleAlpha(theme.hoverFill(), hover));
            }
            drawClipped(graphics, JsonNodeTree.getString(item, "l"), menuX + 8, rowY + 5, width - 16,
                    hovered ? 0xFFFFFFFF : theme.text(), -1);
            overlayHotspots.add(new Hotspot(null, "", menuX, rowY, width, rowHeight, () -> {
                playClick();
                runPlayerAction(item, name);
            }));
        }
    }

    /**
     * Runs one card-menu entry, always closing the menu first. Nothing happens unless the name is
     * 1–16 letters, digits or underscores; that name then replaces every "{n}" in the templates.
     * Only the first non-empty of "cmd", "chat" and "copy" is used. For a command, the connection
     * is fetched before method_1507(null) is called, and then it receives the command. Chat text
     * is passed to method_1507 inside a new class_408. Copy text goes to field_1774.method_1455
     * and raises a toast of kind "ok".
     */
    private void runPlayerAction(JsonObject item, String name) {
        cardMenuSource = null;
        if (field_22787 == null || !name.matches("[A-Za-z0-9_]{1,16}")) {
            return;
        }
        String command = JsonNodeTree.getString(item, "cmd").replace("{n}", name);
        String chat = JsonNodeTree.getString(item, "chat").replace("{n}", name);
        String copy = JsonNodeTree.getString(item, "copy").replace("{n}", name);
        if (!command.isEmpty() && field_22787.method_1562() != null) {
            class_634 connection = field_22787.method_1562();
            field_22787.method_1507(null);
            connection.method_45730(command);
        } else if (!chat.isEmpty()) {
            field_22787.method_1507(new class_408(chat, false));
        } else if (!copy.isEmpty()) {
            field_22787.field_1774.method_1455(copy);
            toastText = "\u0421\u043A\u043E\u043F\u0438\u0440\u043E\u0432\u0430\u043D\u043E: " + copy;
            toastKind = "ok";
            toastTime = System.currentTimeMillis();
        }
    }

    /**
     * Picks the skin for a card's "u" UUID. An unparsable UUID falls back to
     * class_1068.method_4648 with a fixed UUID. Otherwise, a matching entry from method_2871 on
     * the current connection is used first. Failing that, if a texture value was received for this
     * UUID, a supplier from method_73544 is built once from a GameProfile carrying it and then
     * cached. If building throws, a supplier returning null is cached in its place. A null or
     * throwing result falls back to method_4648 with the card's UUID.
     */
    private class_8685 resolveSkin(JsonObject card) {
        UUID uuid;
        try {
            uuid = UUID.fromString(JsonNodeTree.getString(card, "u"));
        } catch (IllegalArgumentException error) {
            return class_1068.method_4648(new UUID(0L, 0L));
        }
        if (field_22787 != null && field_22787.method_1562() != null) {
            class_640 entry = field_22787.method_1562().method_2871(uuid);
            if (entry != null) {
                return entry.method_52810();
            }
        }
        String texture = skinTextures.get(uuid.toString());
        if (texture != null && field_22787 != null) {
            String name = JsonNodeTree.getString(card, "n");
            Supplier<class_8685> supplier = skinSuppliers.computeIfAbsent(uuid, guid -> {
                try {
                    GameProfile profile = new GameProfile(
                            guid, name.matches("[A-Za-z0-9_]{1,16}") ? name : "player",
                            new PropertyMap(ImmutableMultimap.of(
                                    "textures", new Property("textures", texture, null)
                            ))
                    );
                    return field_22787.method_1582().method_73544(profile, false);
                } catch (RuntimeException error) {
                    return () -> null;
                }
            });
            try {
                class_8685 skin = supplier.get();
                if (skin != null) {
                    return skin;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return class_1068.method_4648(uuid);
    }

    /**
     * Decodes a Base64 hat payload into an item stack. It returns field_8037 for empty input,
     * while field_22787 or its field_1687 is null, for payloads over 8192 bytes, when the codec
     * parse fails, or on any exception such as invalid Base64. The bytes are read by
     * class_2507.method_10629 and parsed with field_24671 using registry ops from field_1687.
     * drawPeople caches every result, including field_8037 returned before field_1687 exists.
     */
    private class_1799 parseHat(String encoded) {
        if (encoded.isEmpty() || field_22787 == null || field_22787.field_1687 == null) {
            return class_1799.field_8037;
        }
        try {
            byte[] raw = Base64.getDecoder().decode(encoded);
            if (raw.length > 8192) {
                return class_1799.field_8037;
            }
            class_2487 compound = class_2507.method_10629(
                    new ByteArrayInputStream(raw), class_2505.method_53899(1048576L)
            );
            return class_1799.field_24671.parse(
                    field_22787.field_1687.method_30349().method_57093(class_2509.field_11560), compound
            ).result().orElse(class_1799.field_8037);
        } catch (Exception error) {
            return class_1799.field_8037;
        }
    }

    /**
     * Returns this frame's eased scroll offset. The range is 0 to contentHeight − height + 4. The
     * target is clamped and written back, so wheel steps past either end do not pile up. The
     * position moves 35% of the remaining distance per frame, a per-frame rate that ignores dt,
     * and snaps to the target while its thumb is dragged. Example: content 290 in a 100-unit box
     * gives a maximum of 194; moving there from 0 reads 67.9, then 112.0.
     */
    private double smoothScroll(String key, int contentHeight, int height) {
        double maximum = Math.max(0, contentHeight - height + 4);
        double target = Math.clamp(scrollTargets.getOrDefault(key, 0.0), 0.0, maximum);
        scrollTargets.put(key, target);
        double current = scrollPositions.getOrDefault(key, 0.0);
        double next = dragKey.equals(key) ? target : current + (target - current) * 0.35;
        next = Math.clamp(next, 0.0, maximum);
        scrollPositions.put(key, next);
        return next;
    }

    /**
     * Draws a 2-unit scrollbar 2–4 units inside the right edge, only when the content overflows.
     * The thumb is proportional to the visible fraction, with a minimum of 14. Example: h 100 with
     * content 290 gives a 96-unit track and a 33-unit thumb; at scroll 97 of 194, the thumb starts
     * round(63 × 0.5) = 32 units below the top of the track. The thumb uses the highlight color
     * while it is dragged.
     */
    private void drawScrollbar(
            class_332 graphics, String key, int x, int y, int w, int h, int contentHeight, double scroll
    ) {
        if (contentHeight <= h) {
            return;
        }
        int trackHeight = h - 4;
        int thumbHeight = Math.max(14, (int) ((double) trackHeight * h / contentHeight));
        int maximum = Math.max(1, contentHeight - h + 4);
        int thumbY = y + 2 + (int) Math.round((trackHeight - thumbHeight) * scroll / maximum);
        graphics.method_25294(x + w - 4, y + 2, x + w - 2, y + h - 2, scaleAlpha(theme.border(), 0.5));
        graphics.method_25294(x + w - 4, thumbY, x + w - 2, thumbY + thumbHeight,
                dragKey.equals(key) ? theme.highlight() : theme.accent());
    }

    /**
     * Draws the hover tip wrapped at 220 units, placed below and to the right of the pointer, and
     * pushed left or up when it would cross the canvas's right or bottom margin.
     */
    private void drawTipBox(class_332 graphics, String tip) {
        List<class_5481> lines = wrapText(tip, 220);
        int width = 0;
        for (class_5481 line : lines) {
            width = Math.max(width, field_22793.method_30880(line));
        }
        width += 12;
        int height = lines.size() * 10 + 8;
        int tipX = (int) Math.min(mouseX + 10, BASE_WIDTH - width - 4);
        int tipY = (int) Math.min(mouseY + 12, BASE_HEIGHT - height - 4);
        graphics.method_71048();
        LeaderboardScreen.drawFrame(graphics, tipX, tipY, width, height,
                0xF8141026, theme.accent());
        for (int index = 0; index < lines.size(); index++) {
            graphics.method_35720(field_22793, lines.get(index), tipX + 6, tipY + 4 + index * 10, theme.text());
        }
    }

    /**
     * Returns the open picker's object options whose label and section, joined with a space,
     * contain the search text case-insensitively under Locale.ROOT. An empty search returns all of
     * them. Example: "iron" matches a label "Iron Sword" or a section "Iron tools". With no
     * picker, or a non-array "opts", the list is empty.
     */
    private List<JsonObject> filteredOptions() {
        List<JsonObject> result = new ArrayList<>();
        if (openPicker == null || !(openPicker.get("opts") instanceof JsonArray options)) {
            return result;
        }
        String query = searchText.toLowerCase(Locale.ROOT);
        for (JsonElement element : options) {
            if (!(element instanceof JsonObject option)) {
                continue;
            }
            if (query.isEmpty() || (JsonNodeTree.getString(option, "l") + " " + JsonNodeTree.getString(option, "s"))
                    .toLowerCase(Locale.ROOT).contains(query)) {
                result.add(option);
            }
        }
        return result;
    }

    /**
     * Draws the dropdown for the open select. If any option's "img" starts with "x", drawing is
     * delegated to drawItemPicker. Otherwise the popup becomes a centred dual-pane popup when the
     * select has a "model" or any option has an image, and a list anchored under the select in all
     * other cases. The list shows up to 9 rows, or 10 in dual-pane mode, where it is always full
     * height. A search bar appears when flagged or when there are more than 8 options. Example: 5
     * single-choice options without search give a 100-unit list and a 136-unit popup.
     */
    private void drawSelectPopup(class_332 graphics, double dt) {
        graphics.method_71048();
        // The dim layer extends past the canvas on every side, so it also covers part of the
        // window margins around the canvas.
        graphics.method_25294(-60, -60, BASE_WIDTH + 60, BASE_HEIGHT + 60, 0x90060512);
        List<JsonObject> options = filteredOptions();
        boolean visualPicker = openPicker.get("opts") instanceof JsonArray opts
                && opts.asList().stream().anyMatch(element -> element instanceof JsonObject option
                && JsonNodeTree.getString(option, "img").startsWith("x"));
        if (visualPicker) {
            drawItemPicker(graphics, dt, options);
            return;
        }
        boolean multi = readFlag(openPicker, "multi");
        String sampleModel = JsonNodeTree.getString(openPicker, "model");
        boolean isFaces = openPicker.get("opts") instanceof JsonArray opts
                && opts.asList().stream().anyMatch(element -> element instanceof JsonObject option
                && !JsonNodeTree.getString(option, "img").isEmpty());
        boolean dualPane = !sampleModel.isEmpty() || isFaces;
        boolean searchBar = readFlag(openPicker, "search") || (openPicker.get("opts") instanceof JsonArray opts && opts.size() > 8);
        // Popup width follows the select's width plus 40, kept within 220..320.
        int popupWidth = Math.max(220, Math.min(320, JsonNodeTree.getInt(openPicker, "w") + 40));
        int sideWidth = dualPane ? 200 : 0;
        int totalWidth = popupWidth + sideWidth;
        int rowHeight = isFaces ? 22 : 20;
        int visibleRows = dualPane ? 10 : 9;
        int listHeight = Math.min(visibleRows, Math.max(1, options.size())) * rowHeight;
        if (dualPane) {
            listHeight = Math.max(listHeight, visibleRows * rowHeight);
        }
        int popupHeight = 30 + (searchBar ? 22 : 0) + listHeight + 6 + (multi ? 26 : 0);
        // Non-centred popups open 2 units below the select and are clamped to stay 6 units inside
        // the canvas.
        int popupX = Math.clamp(JsonNodeTree.getInt(openPicker, "x"), 6, BASE_WIDTH - totalWidth - 6);
        int popupY = Math.clamp(JsonNodeTree.getInt(openPicker, "y") + JsonNodeTree.getInt(openPicker, "h") + 2,
                6, BASE_HEIGHT - popupHeight - 6);
        if (dualPane) {
            popupX = (BASE_WIDTH - totalWidth) / 2;
            popupY = (BASE_HEIGHT - popupHeight) / 2;
        }
        LeaderboardScreen.drawFrame(graphics, popupX, popupY, totalWidth, popupHeight, 0xFA100D1E, theme.accent());
        LeaderboardScreen.drawCorners(graphics, popupX, popupY, totalWidth, popupHeight, theme.highlight(), 8);
        drawClipped(graphics, JsonNodeTree.getString(openPicker, "title").isEmpty() ? "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0432\u0430\u0440\u0438\u0430\u043d\u0442"
                : JsonNodeTree.getString(openPicker, "title"), popupX + 8, popupY + 8, popupWidth - 16, theme.accent(), -1);
        int listY = popupY + 22;
        if (searchBar) {
            LeaderboardScreen.drawFrame(graphics, popupX + 6, listY, popupWidth - 12, 18, 0xFF0B0918, theme.highlight());
            drawClipped(
                    graphics, searchText.isEmpty() ? "\u041d\u0430\u0447\u043D\u0438\u0442\u0435 \u0432\u0432\u043E\u0434\u0438\u0442\u044C \u0434\u043B\u044F \u043F\u043E\u0438\u0441\u043A\u0430\u2026"
                            : searchText + (System.currentTimeMillis() / 500 % 2 == 0 ? "|" : ""),
                    popupX + 11, listY + 5, popupWidth - 22, searchText.isEmpty() ? theme.mutedText() : theme.text(), -1
            );
            listY += 22;
        }
        int contentHeight = options.size() * rowHeight;
        // The wheel changes listScroll freely, and typing resets it to 0; clamping here every
        // frame keeps it within the list.
        listScroll = Math.clamp(listScroll, 0.0, Math.max(0, contentHeight - listHeight));
        graphics.method_44379(popupX + 2, listY, popupX + popupWidth - 2, listY + listHeight);
        String current = JsonNodeTree.getString(openPicker, "v");
        String preview = "";
        if (options.isEmpty()) {
            drawClipped(graphics, "\u041D\u0438\u0447\u0435\u0433\u043E \u043D\u0435 \u043D\u0430\u0439\u0434\u0435\u043D\u043E", popupX + 8, listY + 7, popupWidth - 16, theme.mutedText(), 0);
        }
        for (int index = 0; index < options.size(); index++) {
            int rowY = (int) (listY + index * rowHeight - listScroll);
            if (rowY + rowHeight < listY || rowY > listY + listHeight) {
                continue;
            }
            JsonObject option = options.get(index);
            String value = JsonNodeTree.getString(option, "v");
            boolean empty = value.isEmpty() || value.equals("null");
            boolean hovered = mouseX >= popupX + 4 && mouseX < popupX + popupWidth - 4 && mouseY >= Math.max(listY, rowY) && mouseY < Math.min(listY + listHeight, rowY + rowHeight);
            if (hovered) {
                preview = value;
            }
            float hover = smoothHover("opt:" + value, hovered, dt);
            // In multi mode, an empty or "null" option counts as chosen exactly when nothing is
            // selected. In single mode, the option equal to the select's "v" is chosen.
            boolean chosen = multi ? (empty ? multiSelected.isEmpty() : multiSelected.contains(value)) : value.equals(current);
            if (chosen || hover > 0.01) {
                graphics.method_25294(popupX + 4, rowY + 1, popupX + popupWidth - 6, rowY + rowHeight - 1,
                        chosen ? scaleAlpha(theme.highlight(), 0.22 + 0.15 * hover) : scaleAlpha(theme.hoverFill(), hover));
            }
            int textX = popupX + 10;
            if (multi && !empty) {
                LeaderboardScreen.drawFrame(graphics, textX, rowY + (rowHeight - 10) / 2, 10, 10,
                        chosen ? scaleAlpha(theme.highlight(), 0.6) : theme.buttonFill(), chosen ? theme.highlight() : theme.border());
                if (chosen) {
                    // Chosen options show their 1-based position in selection order.
                    drawClipped(graphics, String.valueOf(new ArrayList<>(multiSelected).indexOf(value) + 1), textX,
                            rowY + (rowHeight - 8) / 2, 10, 0xFFFFFFFF, 0);
                }
                textX += 14;
            }
            String img = JsonNodeTree.getString(option, "img");
            // Missing images are requested from PanelCache and shown as a placeholder square until
            // they arrive.
            if (!img.isEmpty()) {
                PanelCache.ImageEntry image = PanelCache.getImage(img);
                if (image == null) {
                    PanelCache.request(img);
                    graphics.method_25294(textX, rowY + 3, textX + 16, rowY + 19, 0x30FFFFFF);
                } else {
                    graphics.method_25302(class_10799.field_56883, image.texture(),
                            textX, rowY + 3, 0.0F, 0.0F, 16, 16, image.width(), image.height(),
                            image.width(), image.height());
                }
                textX += 20;
            }
            int swatch = readColor(option, "c", 0);
            // A color swatch is drawn only for options without an image, and only in single-choice
            // mode.
            if (swatch != 0 && img.isEmpty() && !multi) {
                graphics.method_25294(textX, rowY + rowHeight / 2 - 3, textX + 6, rowY + rowHeight / 2 + 3, swatch);
                textX += 10;
            }
            String label = JsonNodeTree.getString(option, "l");
            String detail = JsonNodeTree.getString(option, "s");
            int detailWidth = detail.isEmpty() ? 0 : Math.min(110, field_22793.method_1727(detail));
            drawClipped(graphics, label, textX, rowY + (rowHeight - 8) / 2,
                    popupWidth - (textX - popupX) - detailWidth - 18, chosen ? 0xFFFFFFFF : theme.text(), -1);
            if (detailWidth > 0) {
                drawClipped(graphics, detail, popupX + popupWidth - 10 - detailWidth, rowY + (rowHeight - 8) / 2,
                        detailWidth, theme.mutedText(), -1);
            }
            int clipTop = Math.max(listY, rowY);
            int clipBottom = Math.min(listY + listHeight, rowY + rowHeight);
            JsonObject owner = openPicker;
            if (clipBottom > clipTop) {
                // In multi mode a click toggles the value, with the empty option clearing
                // everything, and the popup stays open. In single mode a click sends p_set
                // "id|value", writes "v" and "text" into the select node so the select shows the
                // choice before the server sends a new tree, and closes the popup.
                overlayHotspots.add(new Hotspot(owner, value, popupX + 4, clipTop, popupWidth - 8, clipBottom - clipTop, () -> {
                    playClick();
                    if (multi) {
                        if (empty) multiSelected.clear();
                        else if (!multiSelected.remove(value)) multiSelected.add(value);
                    } else {
                        ActionSender.send("p_set", JsonNodeTree.getString(owner, "id") + "|" + value);
                        owner.addProperty("v", value);
                        owner.addProperty("text", label);
                        openPicker = null;
                    }
                }));
            }
        }
        graphics.method_44380();
        if (contentHeight > listHeight) {
            int thumbHeight = Math.max(12, listHeight * listHeight / contentHeight);
            int thumbY = listY + (int) ((listHeight - thumbHeight) * listScroll / (contentHeight - listHeight));
            graphics.method_25294(popupX + popupWidth - 5, listY, popupX + popupWidth - 3, listY + listHeight, scaleAlpha(theme.border(), 0.5));
            graphics.method_25294(popupX + popupWidth - 5, thumbY, popupX + popupWidth - 3, thumbY + thumbHeight, theme.accent());
        }
        // Registered after drawing under the fixed key "@select", which the wheel handler maps to
        // listScroll rather than to the eased scroll maps.
        viewports.add(new Viewport("@select", popupX, listY, popupWidth, listHeight, contentHeight));
        if (multi) {
            int footerY = listY + listHeight + 6;
            String summary = String.join("+", multiSelected);
            drawClipped(graphics, multiSelected.isEmpty() ? "\u041D\u0438\u0447\u0435\u0433\u043E \u043D\u0435 \u0432\u044B\u0431\u0440\u0430\u043D\u043E" : summary,
                    popupX + 8, footerY + 5, popupWidth - 130,
                    multiSelected.isEmpty() ? theme.mutedText() : theme.secondary(), -1);
            JsonObject owner = openPicker;
            boolean applyOver = mouseX >= popupX + popupWidth - 118 && mouseX < popupX + popupWidth - 50 && mouseY >= footerY && mouseY < footerY + 18;
            boolean resetOver = mouseX >= popupX + popupWidth - 46 && mouseX < popupX + popupWidth - 6 && mouseY >= footerY && mouseY < footerY + 18;
            LeaderboardScreen.drawFrame(graphics, popupX + popupWidth - 118, footerY, 68, 18,
                    applyOver ? scaleAlpha(theme.highlight(), 0.75) : scaleAlpha(theme.highlight(), 0.5), theme.highlight());
            drawClipped(graphics, "\u041F\u0440\u0438\u043C\u0435\u043D\u0438\u0442\u044C", popupX + popupWidth - 118, footerY + 5, 68, 0xFFFFFFFF, 0);
            LeaderboardScreen.drawFrame(graphics, popupX + popupWidth - 46, footerY, 40, 18,
                    resetOver ? theme.buttonActive() : theme.buttonFill(), theme.border());
            drawClipped(graphics, "\u0421\u0431\u0440\u043E\u0441", popupX + popupWidth - 46, footerY + 5, 40, theme.text(), 0);
            // Apply sends the "+"-joined selection, or the select's "none" value when nothing is
            // chosen. Unlike a single-choice click, it leaves the node's own "v" and "text"
            // unchanged.
            overlayHotspots.add(new Hotspot(owner, "", popupX + popupWidth - 118, footerY, 68, 18, () -> {
                playClick();
                String value = multiSelected.isEmpty() ? JsonNodeTree.getString(owner, "none") : String.join("+", multiSelected);
                ActionSender.send("p_set", JsonNodeTree.getString(owner, "id") + "|" + value);
                openPicker = null;
            }));
            overlayHotspots.add(new Hotspot(owner, "", popupX + popupWidth - 46, footerY, 40, 18, () -> {
                playClick();
                multiSelected.clear();
            }));
        }
        if (dualPane) {
            int previewX = popupX + popupWidth;
            int previewY = popupY + 8;
            int previewWidth = sideWidth - 8;
            int previewHeight = popupHeight - 16;
            LeaderboardScreen.drawFrame(graphics, previewX, previewY, previewWidth, previewHeight, 0xFF07060F, theme.border());
            // The preview shows the hovered option, or the current value when nothing is hovered.
            // In multi mode it shows the selection plus the hovered option, if that option is not
            // already selected.
            String previewValue = preview.isEmpty() ? (multi ? "" : current) : preview;
            if (!sampleModel.isEmpty()) {
                List<String> animations = new ArrayList<>();
                if (multi) {
                    animations.addAll(multiSelected);
                    if (!preview.isEmpty() && !preview.equals("null") && !multiSelected.contains(preview)) {
                        animations.add(preview);
                    }
                } else if (!previewValue.isEmpty() && !previewValue.equals("null")) {
                    Collections.addAll(animations, previewValue.split("\\+"));
                }
                // The popup preview uses the fixed key "@select", so its rotation and zoom persist
                // across popups.
                drawModel(graphics, "@select", sampleModel, animations, previewX + 2, previewY + 2, previewWidth - 4, previewHeight - 30);
                drawClipped(graphics, animations.isEmpty() ? "\u0431\u0435\u0437 \u0430\u043D\u0438\u043C\u0430\u0446\u0438\u0438" : String.join(" + ", animations),
                        previewX + 4, previewY + previewHeight - 24, previewWidth - 8, theme.secondary(), 0);
                drawClipped(graphics, "\u041B\u041A\u041C — повернуть · колёсико — зум", previewX + 4, previewY + previewHeight - 12,
                        previewWidth - 8, theme.mutedText(), 0);
            } else {
                // The portrait image is looked up first among the filtered options and then among
                // all options, so a value hidden by the search still previews. The last matching
                // option wins.
                String selectedImage = "";
                for (JsonObject option : options) {
                    if (JsonNodeTree.getString(option, "v").equals(previewValue)) {
                        selectedImage = JsonNodeTree.getString(option, "img");
                    }
                }
                if (selectedImage.isEmpty() && openPicker.get("opts") instanceof JsonArray opts2) {
                    for (JsonElement element : opts2) {
                        if (element instanceof JsonObject option && JsonNodeTree.getString(option, "v").equals(previewValue)) {
                            selectedImage = JsonNodeTree.getString(option, "img");
                        }
                    }
                }
                drawDialogPreview(graphics, selectedImage, JsonNodeTree.getString(openPicker, "sample"), previewX + 6, previewY + 6, previewWidth - 12);
                if (!selectedImage.isEmpty()) {
                    drawImageFit(graphics, selectedImage, previewX + (previewWidth - 96) / 2, previewY + 64, 96, 96);
                }
                drawClipped(graphics, "\u0422\u0430\u043A \u043F\u043E\u0440\u0442\u0440\u0435\u0442 \u0432\u044B\u0433\u043B\u044F\u0434\u0438\u0442 \u0432 \u0434\u0438\u0430\u043B\u043E\u0433\u0435", previewX + 4,
                        previewY + previewHeight - 12, previewWidth - 8, theme.mutedText(), 0);
            }
        }
    }

    /**
     * Draws the grid picker: a fixed 352-wide grid pane next to a 150-wide preview, centred on the
     * canvas. Options are laid out in 32-unit cells, (352 − 16)/32 = 10 per row. A 13-unit section
     * header is inserted whenever "s" differs from the previous option's, and any partial row is
     * closed first. Example: 12 options in one section put the header at 0, ten cells at y 13 and
     * two at y 45, for a content height of 77. A cell click sends p_set, updates the node's "v"
     * and "text", and closes the picker.
     */
    private void drawItemPicker(class_332 graphics, double dt, List<JsonObject> options) {
        int cell = 32;
        int popupWidth = 352;
        int previewWidth = 150;
        int totalWidth = popupWidth + previewWidth;
        int popupHeight = 290;
        int popupX = (BASE_WIDTH - totalWidth) / 2;
        int popupY = (BASE_HEIGHT - popupHeight) / 2;
        LeaderboardScreen.drawFrame(graphics, popupX, popupY, totalWidth, popupHeight, 0xFA100D1E, theme.accent());
        LeaderboardScreen.drawCorners(graphics, popupX, popupY, totalWidth, popupHeight, theme.highlight(), 8);
        drawClipped(graphics, JsonNodeTree.getString(openPicker, "title").isEmpty() ? "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043F\u0440\u0435\u0434\u043C\u0435\u0442"
                : JsonNodeTree.getString(openPicker, "title"), popupX + 8, popupY + 8, popupWidth - 16, theme.accent(), -1);
        int listY = popupY + 22;
        LeaderboardScreen.drawFrame(graphics, popupX + 6, listY, popupWidth - 12, 18, 0xFF0B0918, theme.highlight());
        drawClipped(graphics, searchText.isEmpty() ? "\u041F\u043E\u0438\u0441\u043A \u043F\u043E \u043D\u0430\u0437\u0432\u0430\u043D\u0438\u044E \u0438\u043B\u0438 \u0440\u0430\u0437\u0434\u0435\u043B\u0443\u2026"
                        : searchText + (System.currentTimeMillis() / 500 % 2 == 0 ? "|" : ""),
                popupX + 11, listY + 5, popupWidth - 22, searchText.isEmpty() ? theme.mutedText() : theme.text(), -1);
        listY += 24;
        // With these fixed sizes the list is 290 − 46 − 8 = 236 units tall.
        int listHeight = popupHeight - (listY - popupY) - 8;
        int columns = (popupWidth - 16) / cell;
        List<int[]> positions = new ArrayList<>();
        List<Object[]> sections = new ArrayList<>();
        int y = 0;
        int column = 0;
        String lastSection = null;
        for (int index = 0; index < options.size(); index++) {
            String section = JsonNodeTree.getString(options.get(index), "s");
            // Sections are detected only between consecutive options, so a section name that
            // appears again after a different one gets a second header.
            if (!section.equals(lastSection)) {
                if (column != 0) {
                    y += cell;
                    column = 0;
                }
                sections.add(new Object[]{section, y});
                y += 13;
                lastSection = section;
            }
            positions.add(new int[]{column * cell, y});
            column++;
            if (column == columns) {
                column = 0;
                y += cell;
            }
        }
        int contentHeight = y + (column != 0 ? cell : 0);
        listScroll = Math.clamp(listScroll, 0.0, Math.max(0, contentHeight - listHeight));
        int gridX = popupX + 8;
        graphics.method_44379(popupX + 2, listY, popupX + popupWidth - 2, listY + listHeight);
        for (Object[] section : sections) {
            int sectionY = (int) (listY + (int) section[1] - listScroll);
            if (sectionY + 12 < listY || sectionY > listY + listHeight) {
                continue;
            }
            drawClipped(graphics, (String) section[0], gridX, sectionY + 2, popupWidth - 20, theme.secondary(), -1);
            graphics.method_25294(gridX, sectionY + 11, popupX + popupWidth - 10, sectionY + 12, scaleAlpha(theme.border(), 0.6));
        }
        String current = JsonNodeTree.getString(openPicker, "v");
        String preview = "";
        // ItemOutlineRenderer works in window pixels, so the list's clip rectangle and every icon
        // position are converted from base units using the offsets and uiScale.
        int scissorX = (int) Math.round(offsetX + (popupX + 2) * uiScale);
        int scissorY = (int) Math.round(offsetY + listY * uiScale);
        class_8030 scissor = new class_8030(
                scissorX, scissorY, (int) Math.round((popupWidth - 4) * uiScale), (int) Math.round(listHeight * uiScale)
        );
        JsonObject owner = openPicker;
        for (int index = 0; index < options.size(); index++) {
            JsonObject option = options.get(index);
            int cellX = gridX + positions.get(index)[0];
            int cellY = (int) (listY + positions.get(index)[1] - listScroll);
            // Cells entirely outside the list area are skipped, which leaves them without a
            // hotspot.
            if (cellY + cell < listY || cellY > listY + listHeight) {
                continue;
            }
            String value = JsonNodeTree.getString(option, "v");
            boolean hovered = mouseX >= cellX && mouseX < cellX + cell - 2 && mouseY >= Math.max(listY, cellY) && mouseY < Math.min(listY + listHeight, cellY + cell - 2);
            if (hovered) {
                preview = value;
            }
            float hover = smoothHover("opt:" + value, hovered, dt);
            boolean chosen = value.equals(current);
            LeaderboardScreen.drawFrame(graphics, cellX, cellY, cell - 2, cell - 2,
                    chosen ? scaleAlpha(theme.highlight(), 0.25 + 0.15 * hover) : lerpColor(0xFF0B0918, theme.hoverFill(), hover),
                    chosen ? theme.highlight() : LayoutMath.blendColor(theme.border(), theme.accent(), hover));
            String img = JsonNodeTree.getString(option, "img");
            // Missing stacks are requested. Meanwhile the cell shows an ellipsis, or "?" once
            // loading has failed.
            PanelCache.StackEntry stack = PanelCache.getStack(img);
            if (stack == null) {
                PanelCache.request(img);
                drawClipped(graphics, PanelCache.isFailed(img) ? "?" : "\u2026", cellX, cellY + 11, cell - 2, theme.mutedText(), 0);
            } else {
                // Hovered icons grow by up to 12% and stay centred in their cell.
                double iconSize = (cell - 6) * (1.0 + 0.12 * hover);
                ItemOutlineRenderer.drawItem(graphics, stack.stack(), offsetX + (cellX + (cell - 2 - iconSize) / 2.0) * uiScale,
                        offsetY + (cellY + (cell - 2 - iconSize) / 2.0) * uiScale, iconSize * uiScale, scissor);
            }
            int clipTop = Math.max(listY, cellY);
            int clipBottom = Math.min(listY + listHeight, cellY + cell - 2);
            String label = JsonNodeTree.getString(option, "l");
            if (clipBottom > clipTop) {
                overlayHotspots.add(new Hotspot(owner, value, cellX, clipTop, cell - 2, clipBottom - clipTop, () -> {
                    playClick();
                    ActionSender.send("p_set", JsonNodeTree.getString(owner, "id") + "|" + value);
                    owner.addProperty("v", value);
                    owner.addProperty("text", label);
                    openPicker = null;
                }));
            }
        }
        graphics.method_44380();
        if (options.isEmpty()) {
            drawClipped(graphics, "\u041D\u0438\u0447\u0435\u0433\u043E \u043D\u0435 \u043D\u0430\u0439\u0434\u0435\u043D\u043E", popupX + 8, listY + 10, popupWidth - 16, theme.mutedText(), 0);
        }
        if (contentHeight > listHeight) {
            int thumbHeight = Math.max(12, listHeight * listHeight / contentHeight);
            int thumbY = listY + (int) ((listHeight - thumbHeight) * listScroll / (contentHeight - listHeight));
            graphics.method_25294(popupX + popupWidth - 5, listY, popupX + popupWidth - 3, listY + listHeight, scaleAlpha(theme.border(), 0.5));
            graphics.method_25294(popupX + popupWidth - 5, thumbY, popupX + popupWidth - 3, thumbY + thumbHeight, theme.accent());
        }
        viewports.add(new Viewport("@select", popupX, listY, popupWidth, listHeight, contentHeight));
        int previewXLeft = popupX + popupWidth;
        int previewYTop = popupY + 8;
        int previewInnerWidth = previewWidth - 8;
        int previewInnerHeight = popupHeight - 16;
        LeaderboardScreen.drawFrame(graphics, previewXLeft, previewYTop, previewInnerWidth, previewInnerHeight, 0xFF07060F, theme.border());
        // The preview shows the hovered option, or the current value when nothing is hovered. It
        // searches all options, so a current value filtered out by the search still previews.
        String shownValue = preview.isEmpty() ? current : preview;
        JsonObject selected = null;
        if (openPicker.get("opts") instanceof JsonArray opts) {
            for (JsonElement element : opts) {
                if (element instanceof JsonObject option && JsonNodeTree.getString(option, "v").equals(shownValue)) {
                    selected = option;
                }
            }
        }
        if (selected == null) {
            drawClipped(graphics, "\u041D\u0430\u0432\u0435\u0434\u0438\u0442\u0435 \u043D\u0430 \u043F\u0440\u0435\u0434\u043C\u0435\u0442", previewXLeft, previewYTop + previewInnerHeight / 2 - 4, previewInnerWidth, theme.mutedText(), 0);
            return;
        }
        PanelCache.StackEntry selectedStack = PanelCache.getStack(JsonNodeTree.getString(selected, "img"));
        if (selectedStack != null) {
            class_8030 previewScissor = new class_8030(
                    (int) Math.round(offsetX + previewXLeft * uiScale), (int) Math.round(offsetY + previewYTop * uiScale),
                    (int) Math.round(previewInnerWidth * uiScale), (int) Math.round(previewInnerHeight * uiScale)
            );
            // The preview makes one full turn every 12 seconds. Example: 3000 ms into the cycle
            // gives 90.
            float spin = (float) (System.currentTimeMillis() % 12000 / 12000.0 * 360.0);
            ItemOutlineRenderer.drawItem(graphics, selectedStack.stack(),
                    offsetX + (previewXLeft + (previewInnerWidth - 96) / 2.0) * uiScale,
                    offsetY + (previewYTop + 14) * uiScale, 96 * uiScale, previewScissor, spin, 0);
        }
        List<class_5481> lines = wrapText(JsonNodeTree.getString(selected, "l"), previewInnerWidth - 12);
        for (int index = 0; index < Math.min(3, lines.size()); index++) {
            graphics.method_35720(field_22793, lines.get(index), previewXLeft + (previewInnerWidth - field_22793.method_30880(lines.get(index))) / 2,
                    previewYTop + 124 + index * 11, 0xFFFFFFFF);
        }
        drawClipped(graphics, JsonNodeTree.getString(selected, "s"), previewXLeft + 4, previewYTop + 160, previewInnerWidth - 8, theme.secondary(), 0);
        drawClipped(graphics, shownValue.equals(current) && preview.isEmpty() ? "\u0432\u044B\u0431\u0440\u0430\u043D\u043E \u0441\u0435\u0439\u0447\u0430\u0441" : "\u043A\u043B\u0438\u043A — выбрать",
                previewXLeft + 4, previewYTop + previewInnerHeight - 14, previewInnerWidth - 8, theme.mutedText(), 0);
    }

    /**
     * Draws a sample dialog line: a 32-unit bar (6 units of padding above and below a 20-unit
     * line), with an optional 18-unit image vertically centred at the left. It then shows at most
     * two wrapped text lines, plus a caption 3 units below the bar. An empty markdown uses a fixed
     * sample that begins with a § formatting code.
     */
    private void drawDialogPreview(class_332 graphics, String imageKey, String markdown, int x, int y, int w) {
        int imageSize = 18;
        int padding = 6;
        int totalHeight = padding * 2 + Math.max(imageSize, 20);
        graphics.method_25294(x, y, x + w, y + totalHeight, 0x8C000000);
        int textX = x + padding;
        if (!imageKey.isEmpty()) {
            drawImageFit(graphics, imageKey, x + padding, y + (totalHeight - imageSize) / 2, imageSize, imageSize);
            textX += imageSize + 6;
        }
        List<class_5481> lines = wrapPlainText(markdown.isEmpty() ? "§fТак выглядит реплика в игре." : markdown, x + w - padding - textX);
        for (int index = 0; index < Math.min(2, lines.size()); index++) {
            graphics.method_35720(field_22793, lines.get(index), textX, y + padding + 1 + index * 10, 0xFFFFFFFF);
        }
        drawClipped(graphics, "Предпросмотр диалога", x, y + totalHeight + 3, w, theme.mutedText(), 0);
    }

    /**
     * Draws a cached image scaled uniformly to fit the box, and centres it. Example: a 64×32 image
     * in a 96×96 box scales by min(1.5, 3) = 1.5 to 96×48 and is offset 24 units down. A missing
     * image is requested and shown as a translucent box. Boxes at least 40 wide are also labelled:
     * an ellipsis while loading, and a different word once loading has failed.
     */
    private void drawImageFit(class_332 graphics, String imageKey, int x, int y, int width, int height) {
        PanelCache.ImageEntry image = PanelCache.getImage(imageKey);
        if (image == null) {
            PanelCache.request(imageKey);
            graphics.method_25294(x, y, x + width, y + height, 0x20FFFFFF);
            if (width >= 40) {
                drawClipped(graphics, PanelCache.isFailed(imageKey) ? "нет" : "\u2026", x, y + height / 2 - 4,
                        width, theme.mutedText(), 0);
            }
            return;
        }
        float scale = Math.min(width / (float) image.width(), height / (float) image.height());
        int drawWidth = Math.max(1, Math.round(image.width() * scale));
        int drawHeight = Math.max(1, Math.round(image.height() * scale));
        graphics.method_25302(class_10799.field_56883, image.texture(),
                x + (width - drawWidth) / 2, y + (height - drawHeight) / 2, 0.0F, 0.0F,
                drawWidth, drawHeight, image.width(), image.height(), image.width(), image.height());
    }

    private void drawModel(
            class_332 graphics, String key, String model, List<String> animations, int left, int top, int width, int height
    ) {
        viewports.add(new Viewport("@view:" + key, left, top, width, height, 0));
        PanelCache.PanelEntry entry = PanelCache.getPanel(model);
        float[] pose = modelPoses.computeIfAbsent(key, ignored -> new float[]{205.0F, 8.0F, 1.0F});
        if (entry == null) {
            PanelCache.request(model);
            drawClipped(graphics, PanelCache.isFailed(model) ? "Модель не удалось загрузить"
                    : "Загрузка модели… " + PanelCache.getProgress(model) + "%", left, top + height / 2 - 4,
                    width, theme.mutedText(), 0);
            return;
        }
        int scissorX = (int) Math.round(offsetX + left * uiScale);
        int scissorY = (int) Math.round(offsetY + top * uiScale);
        int scissorWidth = (int) Math.round(width * uiScale);
        int scissorHeight = (int) Math.round(height * uiScale);
        class_8030 scissor = new class_8030(scissorX, scissorY, scissorWidth, scissorHeight);
        PanelModelPreview.drawPanelModel(
                graphics, entry, animations, startSeconds, pose[0], pose[1], pose[2],
                scissorX, scissorY, scissorWidth, scissorHeight, scissor
        );
    }

    /**
     * Draws the confirmation dialog for confirmTarget: its "confirm" text wrapped at 260 and
     * centred, followed by a confirm and a cancel button. Height is 50 + 10 per line + 26.
     * Example: 2 lines give 96, with the buttons 30 units above the bottom. Confirm sends p_act
     * with the target's id directly, because confirmOrRun already ran when the button was first
     * clicked. Both buttons clear confirmTarget.
     */
    private void drawConfirm(class_332 graphics, double dt) {
        graphics.method_71048();
        graphics.method_25294(-60, -60, BASE_WIDTH + 60, BASE_HEIGHT + 60, 0xB0060512);
        List<class_5481> lines = wrapText(JsonNodeTree.getString(confirmTarget, "confirm"), 260);
        int width = 290;
        int height = 50 + lines.size() * 10 + 26;
        int popupX = (BASE_WIDTH - width) / 2;
        int popupY = (BASE_HEIGHT - height) / 2;
        LeaderboardScreen.drawFrame(graphics, popupX, popupY, width, height, 0xFA100D1E, theme.accent());
        LeaderboardScreen.drawCorners(graphics, popupX, popupY, width, height, theme.highlight(), 10);
        drawClipped(graphics, "\u041F\u043E\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435", popupX + 10, popupY + 10, width - 20, 0xFFFFCF73, 0);
        for (int index = 0; index < lines.size(); index++) {
            graphics.method_35720(field_22793, lines.get(index),
                    popupX + (width - field_22793.method_30880(lines.get(index))) / 2, popupY + 28 + index * 10, theme.text());
        }
        int buttonY = popupY + height - 30;
        int buttonWidth = (width - 30) / 2;
        JsonObject target = confirmTarget;
        boolean yesOver = mouseX >= popupX + 10 && mouseX < popupX + 10 + buttonWidth && mouseY >= buttonY && mouseY < buttonY + 20;
        boolean noOver = mouseX >= popupX + 20 + buttonWidth && mouseX < popupX + 20 + 2 * buttonWidth && mouseY >= buttonY && mouseY < buttonY + 20;
        float yesHover = smoothHover("@yes", yesOver, dt);
        float noHover = smoothHover("@no", noOver, dt);
        LeaderboardScreen.drawFrame(graphics, popupX + 10, buttonY, buttonWidth, 20,
                lerpColor(0xFF2A1020, 0xFF4A1830, yesHover), LayoutMath.blendColor(0xFF8A3050, 0xFFFF6B8A, yesHover));
        drawClipped(graphics, JsonNodeTree.getString(target, "yes").isEmpty() ? "\u0414\u0430" : JsonNodeTree.getString(target, "yes"),
                popupX + 10, buttonY + 6, buttonWidth, 0xFFFFFFFF, 0);
        LeaderboardScreen.drawFrame(graphics, popupX + 20 + buttonWidth, buttonY, buttonWidth, 20,
                lerpColor(theme.buttonFill(), theme.buttonActive(), noHover), LayoutMath.blendColor(theme.border(), theme.accent(), noHover));
        drawClipped(graphics, "\u041E\u0442\u043C\u0435\u043D\u0430", popupX + 20 + buttonWidth, buttonY + 6, buttonWidth, theme.text(), 0);
        overlayHotspots.add(new Hotspot(target, "", popupX + 10, buttonY, buttonWidth, 20, () -> {
            playClick();
            confirmTarget = null;
            ActionSender.send("p_act", JsonNodeTree.getString(target, "id"));
        }));
        overlayHotspots.add(new Hotspot(target, "", popupX + 20 + buttonWidth, buttonY, buttonWidth, 20, () -> {
            playClick();
            confirmTarget = null;
        }));
    }

    /**
     * Focuses a field, starting from its pending edit if it has one, with the caret at the end. It
     * does not store the previous editor's text, so callers close that editor first where needed.
     */
    private void openEditor(JsonObject field) {
        editingField = field;
        editText = fieldEdits.getOrDefault(JsonNodeTree.getString(field, "id"), JsonNodeTree.getString(field, "text"));
        caret = editText.length();
    }

    /**
     * Records the focused field's text as a pending edit, or removes the edit when the text again
     * equals the node's "text", which also clears the modified marker. This keeps fieldEdits
     * holding only real differences.
     */
    private void storeEdit() {
        if (editingField == null) {
            return;
        }
        String id = JsonNodeTree.getString(editingField, "id");
        if (editText.equals(JsonNodeTree.getString(editingField, "text"))) {
            fieldEdits.remove(id);
        } else {
            fieldEdits.put(id, editText);
        }
    }

    /**
     * Unfocuses the field after storing its text. Fields flagged "live" are committed at once;
     * other fields keep their pending edit for the commit button or Ctrl+S.
     */
    private void closeEditor() {
        if (editingField == null) {
            return;
        }
        JsonObject closed = editingField;
        storeEdit();
        editingField = null;
        if (readFlag(closed, "live")) {
            commitField(closed);
        }
    }

    /**
     * Sends a field's pending edit. If the field is focused, its text is stored first and focus is
     * cleared. Without a pending edit, nothing is sent. Otherwise the edit is removed, written
     * into the node's "text" so the field shows it until the server answers, and sent through
     * sendValue.
     */
    private void commitField(JsonObject field) {
        String id = JsonNodeTree.getString(field, "id");
        if (editingField == field) {
            storeEdit();
            editingField = null;
        }
        String value = fieldEdits.remove(id);
        if (value == null) {
            return;
        }
        field.addProperty("text", value);
        sendValue(id, value);
    }

    /**
     * Counts nodes in the current tree that have a pending edit and are not "live". Live fields
     * commit when they close, so they never block navigation.
     */
    private int countUnsaved() {
        int count = 0;
        for (JsonObject node : document.getNodes()) {
            String id = JsonNodeTree.getString(node, "id");
            if (fieldEdits.containsKey(id) && !readFlag(node, "live")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Stores and unfocuses the open editor, then commits every node with a pending edit, live or
     * not, iterating over a copy of the node list.
     */
    private void commitAll() {
        storeEdit();
        editingField = null;
        for (JsonObject node : new ArrayList<>(document.getNodes())) {
            if (fieldEdits.containsKey(JsonNodeTree.getString(node, "id"))) {
                commitField(node);
            }
        }
    }

    /**
     * Runs an action that leaves the current state, unless non-live edits are pending. In that
     * case the editor is unfocused without committing, and the action waits in pendingAction for
     * the unsaved-changes dialog. storeEdit runs first so that text typed in the open editor
     * counts.
     */
    private void confirmOrRun(Runnable action) {
        storeEdit();
        if (countUnsaved() > 0) {
            editingField = null;
            pendingAction = action;
        } else {
            action.run();
        }
    }

    /**
     * Draws the unsaved-changes dialog with three 86-wide buttons. The first commits every pending
     * edit and then runs the deferred action. The second discards all edits, live ones included,
     * and then runs the action. The third only closes the dialog. The action is captured at draw
     * time, and pendingAction is cleared before the action runs, so the dialog is gone even if the
     * action itself calls confirmOrRun.
     */
    private void drawUnsavedDialog(class_332 graphics, double dt) {
        graphics.method_71048();
        graphics.method_25294(-60, -60, BASE_WIDTH + 60, BASE_HEIGHT + 60, 0xB0060512);
        int width = 300;
        int height = 104;
        int popupX = (BASE_WIDTH - width) / 2;
        int popupY = (BASE_HEIGHT - height) / 2;
        LeaderboardScreen.drawFrame(graphics, popupX, popupY, width, height, 0xFA100D1E, 0xFFFFCF73);
        LeaderboardScreen.drawCorners(graphics, popupX, popupY, width, height, theme.highlight(), 10);
        drawClipped(graphics, "\u0415\u0441\u0442\u044C \u043D\u0435\u0441\u043E\u0445\u0440\u0430\u043D\u0451\u043D\u043D\u044B\u0435 \u0438\u0437\u043C\u0435\u043D\u0435\u043D\u0438\u044F", popupX + 10, popupY + 10, width - 20, 0xFFFFCF73, 0);
        drawClipped(graphics, "\u041F\u043E\u043B\u0435\u0439 \u043D\u0435 \u0441\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u043E: " + countUnsaved()
                + ". \u0421\u043E\u0445\u0440\u0430\u043D\u0438\u0442\u0435 \u0438\u0445 \u0438\u043B\u0438 \u043E\u0442\u043C\u0435\u043D\u0438\u0442\u0435,", popupX + 10, popupY + 28, width - 20, theme.text(), 0);
        drawClipped(graphics, "\u0438\u043D\u0430\u0447\u0435 \u0443\u0439\u0442\u0438 \u043E\u0442\u0441\u044E\u0434\u0430 \u043D\u0435\u043B\u044C\u0437\u044F.", popupX + 10, popupY + 39, width - 20, theme.text(), 0);
        int buttonY = popupY + 58;
        int buttonWidth = (width - 40) / 3;
        String[] labels = {"\u0421\u043E\u0445\u0440\u0430\u043D\u0438\u0442\u044C", "\u041D\u0435 \u0441\u043E\u0445\u0440\u0430\u043D\u044F\u0442\u044C", "\u041E\u0441\u0442\u0430\u0442\u044C\u0441\u044F"};
        int[] colors = {scaleAlpha(theme.highlight(), 0.5), 0xFF2A1020, theme.buttonFill()};
        Runnable pending = pendingAction;
        Runnable[] actions = {
                () -> {
                    pendingAction = null;
                    commitAll();
                    pending.run();
                },
                () -> {
                    pendingAction = null;
                    fieldEdits.clear();
                    editingField = null;
                    pending.run();
                },
                () -> pendingAction = null
        };
        for (int index = 0; index < 3; index++) {
            int buttonX = popupX + 10 + index * (buttonWidth + 10);
            boolean hovered = mouseX >= buttonX && mouseX < buttonX + buttonWidth && mouseY >= buttonY && mouseY < buttonY + 20;
            float hover = smoothHover("@guard" + index, hovered, dt);
            LeaderboardScreen.drawFrame(graphics, buttonX, buttonY, buttonWidth, 20,
                    lerpColor(colors[index], LayoutMath.blendColor(colors[index], 0xFFFFFFFF, 0.15), hover),
                    index == 0 ? theme.highlight() : index == 1 ? 0xFFFF6B8A : theme.border());
            drawClipped(graphics, labels[index], buttonX, buttonY + 6, buttonWidth, 0xFFFFFFFF, 0);
            Runnable action = actions[index];
            overlayHotspots.add(new Hotspot(null, "", buttonX, buttonY, buttonWidth, 20, () -> {
                playClick();
                action.run();
            }));
        }
        drawClipped(graphics, "Ctrl+S — \u0441\u043E\u0445\u0440\u0430\u043D\u0438\u0442\u044C \u0432\u0441\u0435 \u043F\u043E\u043B\u044F",
                popupX + 10, popupY + height - 14, width - 20, theme.mutedText(), 0);
    }

    /**
     * Sends a field value as one p_set "id|value" when that string is at most 700 UTF-8 bytes.
     * Longer values are sent as p_text pieces of up to 300 chars, each made of "id|" plus "+" for
     * a continuation or "!" for the last piece. A piece never ends on a high surrogate, so
     * surrogate pairs stay whole. Example: a 750-char value too long for p_set goes out as 300
     * with "+", 300 with "+" and 150 with "!".
     */
    private void sendValue(String id, String value) {
        if ((id + "|" + value).getBytes(StandardCharsets.UTF_8).length <= 700) {
            ActionSender.send("p_set", id + "|" + value);
            return;
        }
        int offset = 0;
        while (offset < value.length()) {
            int end = Math.min(value.length(), offset + 300);
            if (end < value.length() && Character.isHighSurrogate(value.charAt(end - 1))) {
                end--;
            }
            ActionSender.send("p_text", id + "|" + (end >= value.length() ? "!" : "+") + value.substring(offset, end));
            offset = end;
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        // Works on the press position converted to base units; every path returns true. The order
        // of checks is: a left press on a model preview starts rotating it; with an overlay open,
        // only overlay buttons respond; then come a scrollbar thumb grab, a graph drag, and
        // finally node hotspots.
        double localX = (click.comp_4798() - offsetX) / uiScale;
        double localY = (click.comp_4799() - offsetY) / uiScale;
        // Model views are tested topmost first, and only while neither the unsaved nor the confirm
        // dialog is open. With the picker open, only its own "@select" preview can be grabbed.
        if (click.method_74245() == 0 && pendingAction == null && confirmTarget == null) {
            for (int index = viewports.size() - 1; index >= 0; index--) {
                Viewport viewport = viewports.get(index);
                if (viewport.key.startsWith("@view:") && viewport.contains(localX, localY)
                        && (openPicker == null || viewport.key.equals("@view:@select"))) {
                    activeModelKey = viewport.key.substring(6);
                    return true;
                }
            }
        }
        // With an overlay open, non-left presses are swallowed, and a press on an overlay button
        // runs it. Any other press closes the picker, the confirmation and the card menu, but not
        // the unsaved dialog, which closes only through its buttons or Escape.
        if (openPicker != null || confirmTarget != null || pendingAction != null || cardMenuSource != null) {
            if (click.method_74245() != 0) {
                return true;
            }
            for (Hotspot hotspot : overlayHotspots) {
                if (hotspot.contains(localX, localY)) {
                    hotspot.action().run();
                    return true;
                }
            }
            if (pendingAction == null) {
                openPicker = null;
                confirmTarget = null;
                cardMenuSource = null;
            }
            return true;
        }
        // A left press in the right 6 units of a viewport whose content overflows starts a thumb
        // drag, remembering the start point and the current target.
        for (Viewport viewport : viewports) {
            if (viewport.contentHeight > viewport.height && localX >= viewport.left + viewport.width - 6
                    && localX < viewport.left + viewport.width && localY >= viewport.top && localY < viewport.top + viewport.height
                    && click.method_74245() == 0) {
                dragKey = viewport.key;
                dragStartY = localY;
                dragStartValue = scrollTargets.getOrDefault(viewport.key, 0.0);
                return true;
            }
        }
        // Graphs accept presses of any button. The editor is closed first, and committed if it is
        // live.
        for (JsonObject node : document.getNodes()) {
            if (!JsonNodeTree.getString(node, "t").equals("graph")) {
                continue;
            }
            NodeGraph graph = graphs.get(JsonNodeTree.getString(node, "id"));
            if (graph != null && graph.contains(localX, localY)) {
                closeEditor();
                graph.startDrag(localX, localY, click.method_74245());
                activeGraph = graph;
                return true;
            }
        }
        if (click.method_74245() != 0) {
            return true;
        }
        // Hotspots are searched from the end, so the last-drawn one wins. Clicking the field
        // already being edited keeps it focused; any other hotspot first closes the editor,
        // committing it if it is live.
        for (int index = hotspots.size() - 1; index >= 0; index--) {
            Hotspot hotspot = hotspots.get(index);
            if (hotspot.contains(localX, localY)) {
                if (!(hotspot.object() != null && JsonNodeTree.getString(hotspot.object(), "t").equals("field") && hotspot.object() == editingField)) {
                    closeEditor();
                }
                hotspot.action().run();
                return true;
            }
        }
        // A press that hits nothing unfocuses the editor.
        closeEditor();
        return true;
    }

    @Override
    public boolean method_25403(class_11909 click, double dragX, double dragY) {
        // Handles drags in priority order: rotating a grabbed model, then dragging a scrollbar
        // thumb, then panning the active graph, with deltas converted to base units.
        double localY = (click.comp_4799() - offsetY) / uiScale;
        if (!activeModelKey.isEmpty()) {
            float[] pose = modelPoses.get(activeModelKey);
            if (pose != null) {
                // Horizontal movement changes yaw by 2 per base unit; vertical movement changes
                // pitch one-to-one, within ±70.
                pose[0] += (float) (dragX / uiScale * 2.0);
                pose[1] = (float) Math.clamp(pose[1] + dragY / uiScale, -70.0, 70.0);
            }
            return true;
        }
        if (!dragKey.isEmpty()) {
            for (Viewport viewport : viewports) {
                if (viewport.key.equals(dragKey)) {
                    // Maps pointer travel to scroll using the ratio of scroll range to thumb
                    // travel. Example: h 100 with content 290 gives a 96-unit track, a 33.1 thumb
                    // and 62.9 of travel against a range of 194, so 10 units of drag scroll about
                    // 30.8.
                    double trackHeight = viewport.height - 4;
                    double thumb = Math.max(14.0, trackHeight * viewport.height / viewport.contentHeight);
                    double maximum = Math.max(1.0, trackHeight - thumb);
                    double range = Math.max(1, viewport.contentHeight - viewport.height + 4);
                    double target = Math.clamp(dragStartValue + (localY - dragStartY) * range / maximum, 0.0, range);
                    scrollTargets.put(viewport.key, target);
                }
            }
            return true;
        }
        if (activeGraph != null) {
            activeGraph.drag(dragX / uiScale, dragY / uiScale);
        }
        return true;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Ends model, thumb and graph drags. The graph's endDrag result is treated as an action.
        // One starting with "move:" sends its remainder as p_move immediately. Any other non-empty
        // result plays the click and is sent as p_act through confirmOrRun.
        dragKey = "";
        activeModelKey = "";
        if (activeGraph != null) {
            String action = activeGraph.endDrag((click.comp_4798() - offsetX) / uiScale, (click.comp_4799() - offsetY) / uiScale);
            activeGraph = null;
            if (!action.isEmpty()) {
                if (action.startsWith("move:")) {
                    ActionSender.send("p_move", action.substring(5));
                } else {
                    playClick();
                    confirmOrRun(() -> ActionSender.send("p_act", action));
                }
            }
        }
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Routes the wheel to the topmost viewport under the pointer, even beneath an open
        // overlay. The popup list moves listScroll by 22 units per notch. A model preview zooms by
        // a factor of 1.12 per notch within 0.4..4, so two notches from 1 give 1.2544. Any other
        // viewport moves its target by 30 units per notch, and smoothScroll clamps it later.
        // Outside viewports, an open overlay swallows the wheel; otherwise a graph under the
        // pointer zooms.
        double localX = (mouseX - offsetX) / uiScale;
        double localY = (mouseY - offsetY) / uiScale;
        for (int index = viewports.size() - 1; index >= 0; index--) {
            Viewport viewport = viewports.get(index);
            if (!viewport.contains(localX, localY)) {
                continue;
            }
            if (viewport.key.equals("@select")) {
                listScroll -= vertical * 22;
                return true;
            }
            if (viewport.key.startsWith("@view:")) {
                float[] pose = modelPoses.get(viewport.key.substring(6));
                if (pose != null) {
                    pose[2] = (float) Math.clamp(pose[2] * Math.pow(1.12, vertical), 0.4, 4.0);
                }
                return true;
            }
            scrollTargets.put(viewport.key, scrollTargets.getOrDefault(viewport.key, 0.0) - vertical * 30);
            return true;
        }
        if (openPicker != null || confirmTarget != null || pendingAction != null || cardMenuSource != null) {
            return true;
        }
        for (JsonObject node : document.getNodes()) {
            if (!JsonNodeTree.getString(node, "t").equals("graph")) {
                continue;
            }
            NodeGraph graph = graphs.get(JsonNodeTree.getString(node, "id"));
            if (graph != null && graph.contains(localX, localY)) {
                graph.zoomAt(localX, localY, vertical);
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean method_25400(class_11905 charEvent) {
        // Takes typed text and ignores any that contains a control character. With the picker
        // open, the text extends the search (refused once the search is already 40 chars long) and
        // the list scroll resets. Otherwise the text goes to the focused field, if there is one.
        String typed = charEvent.method_74226();
        if (typed.codePoints().anyMatch(Character::isISOControl)) {
            return true;
        }
        if (openPicker != null) {
            if (searchText.length() < 40) {
                searchText = searchText + typed;
            }
            listScroll = 0;
            return true;
        }
        if (editingField == null) {
            return true;
        }
        insertText(typed);
        return true;
    }

    private void insertText(String typed) {
        // Inserts text at the caret under the field's rules: at most "max" characters (default
        // 300), with control characters removed. Newlines become spaces in multiline fields and
        // are dropped elsewhere. Kind "int" keeps digits and '-'. Kind "num" keeps digits, '.',
        // ',' and '-', and turns commas into dots. Example: "1,5 kg" in a num field becomes "1.5".
        // Input beyond the room left is cut, so nothing is inserted once the text has reached max.
        int maximum = editingField.has("max") ? JsonNodeTree.getInt(editingField, "max") : 300;
        String kind = JsonNodeTree.getString(editingField, "kind");
        StringBuilder filtered = new StringBuilder();
        typed.codePoints().filter(codePoint -> !Character.isISOControl(codePoint)
                || (codePoint == '\n' && readFlag(editingField, "multi"))).forEach(filtered::appendCodePoint);
        String clean = filtered.toString().replace("\n", readFlag(editingField, "multi") ? " " : "");
        if (kind.equals("int")) clean = clean.replaceAll("[^0-9-]", "");
        if (kind.equals("num")) clean = clean.replaceAll("[^0-9.,-]", "").replace(',', '.');
        if (editText.length() + clean.length() > maximum) {
            clean = clean.substring(0, Math.max(0, maximum - editText.length()));
        }
        editText = editText.substring(0, caret) + clean + editText.substring(caret);
        caret += clean.length();
        storeEdit();
    }

    // Key codes and modifier bits are GLFW values.
    @Override
    public boolean method_25404(class_11908 keyEvent) {
        // Keys are handled in strict priority. The picker, the unsaved dialog, the card menu and
        // the confirmation each swallow every key while open. Then come Ctrl+S, then the focused
        // editor, then screen shortcuts. Modifier bit 2 is Control and bit 1 is Shift.
        int key = keyEvent.comp_4795();
        boolean ctrl = (keyEvent.comp_4797() & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (keyEvent.comp_4797() & GLFW.GLFW_MOD_SHIFT) != 0;
        if (openPicker != null) {
            // In the picker, Escape closes it and Backspace trims the search. Enter picks the only
            // remaining option when exactly one matches, sending p_set without updating the node's
            // "v" and "text" as a click does.
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                openPicker = null;
                return true;
            }
            if (key == GLFW.GLFW_KEY_BACKSPACE && !searchText.isEmpty()) {
                searchText = searchText.substring(0, searchText.length() - 1);
            }
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                List<JsonObject> filtered = filteredOptions();
                if (filtered.size() == 1) {
                    JsonObject owner = openPicker;
                    String value = JsonNodeTree.getString(filtered.getFirst(), "v");
                    ActionSender.send("p_set", JsonNodeTree.getString(owner, "id") + "|" + value);
                    openPicker = null;
                }
            }
            return true;
        }
        if (pendingAction != null) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                pendingAction = null;
            }
            return true;
        }
        if (cardMenuSource != null) {
            // Besides Escape, the card menu also closes on E.
            if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_E) {
                cardMenuSource = null;
            }
            return true;
        }
        if (confirmTarget != null) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                confirmTarget = null;
            }
            return true;
        }
        // Ctrl+S commits all pending edits. Its toast shows the number of non-live edits, counted
        // before committing.
        if (ctrl && key == GLFW.GLFW_KEY_S) {
            int unsaved = countUnsaved();
            commitAll();
            if (unsaved > 0) {
                toastText = "\u0421\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u043E \u043F\u043E\u043B\u0435\u0439: " + unsaved;
                toastKind = "ok";
                toastTime = System.currentTimeMillis();
            }
            return true;
        }
        // Editor keys: Ctrl+A only moves the caret to the end, since there is no selection. Ctrl+C
        // copies the whole text, and Ctrl+V goes through insertText's filters. Escape closes the
        // editor; Enter closes it and warns while non-live edits remain. Tab moves to the next
        // field, or the previous one with Shift. Backspace, Delete and the arrow keys step by code
        // point, while Ctrl+Backspace and Ctrl+Left use findWordStart. Home, End and, in multiline
        // fields, Up and Down jump to the ends.
        if (editingField != null) {
            boolean multiline = readFlag(editingField, "multi");
            switch (key) {
                case GLFW.GLFW_KEY_A -> {
                    if (ctrl) {
                        caret = editText.length();
                    }
                }
                case GLFW.GLFW_KEY_C -> {
                    if (ctrl && field_22787 != null) {
                        field_22787.field_1774.method_1455(editText);
                    }
                }
                case GLFW.GLFW_KEY_V -> {
                    if (ctrl && field_22787 != null) {
                        insertText(field_22787.field_1774.method_1460());
                    }
                }
                case GLFW.GLFW_KEY_ESCAPE -> closeEditor();
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    boolean live = readFlag(editingField, "live");
                    closeEditor();
                    if (!live && countUnsaved() > 0) {
                        toastText = "Нажмите ✔ справа от поля, чтобы сохранить";
                        toastKind = "warn";
                        toastTime = System.currentTimeMillis();
                    }
                }
                case GLFW.GLFW_KEY_TAB -> {
                    JsonObject previous = editingField;
                    closeEditor();
                    cycleField(previous, shift);
                }
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    if (ctrl) {
                        int start = findWordStart();
                        editText = editText.substring(0, start) + editText.substring(caret);
                        caret = start;
                    } else if (caret > 0) {
                        int start = editText.offsetByCodePoints(caret, -1);
                        editText = editText.substring(0, start) + editText.substring(caret);
                        caret = start;
                    }
                }
                case GLFW.GLFW_KEY_DELETE -> {
                    if (caret < editText.length()) {
                        int end = editText.offsetByCodePoints(caret, 1);
                        editText = editText.substring(0, caret) + editText.substring(end);
                    }
                }
                case GLFW.GLFW_KEY_RIGHT -> {
                    if (caret < editText.length()) {
                        caret = editText.offsetByCodePoints(caret, 1);
                    }
                }
                case GLFW.GLFW_KEY_LEFT -> {
                    if (caret > 0) {
                        caret = ctrl ? findWordStart() : editText.offsetByCodePoints(caret, -1);
                    }
                }
                case GLFW.GLFW_KEY_HOME -> caret = 0;
                case GLFW.GLFW_KEY_END -> caret = editText.length();
                default -> {
                }
            }
            if (multiline && key == GLFW.GLFW_KEY_UP) caret = 0;
            if (multiline && key == GLFW.GLFW_KEY_DOWN) caret = editText.length();
            // Every key ends with storeEdit, so fieldEdits always reflects editText. After a
            // closing key editingField is null, and storeEdit returns at once.
            storeEdit();
            return true;
        }
        // Undo, and redo through Ctrl+Shift+Z or Ctrl+Y, are sent with empty payloads through
        // confirmOrRun.
        if (ctrl && key == GLFW.GLFW_KEY_Z) {
            confirmOrRun(() -> ActionSender.send(shift ? "p_redo" : "p_undo", ""));
            return true;
        }
        if (ctrl && key == GLFW.GLFW_KEY_Y) {
            confirmOrRun(() -> ActionSender.send("p_redo", ""));
            return true;
        }
        // Ctrl+F focuses the first node flagged "search", while a plain F fits every graph to its
        // view.
        if (ctrl && key == GLFW.GLFW_KEY_F) {
            for (JsonObject node : document.getNodes()) {
                if (readFlag(node, "search")) {
                    openEditor(node);
                    break;
                }
            }
            return true;
        }
        if (key == GLFW.GLFW_KEY_F) {
            graphs.values().forEach(NodeGraph::fitToView);
            return true;
        }
        // E or Escape activates the first node flagged "back"; if there is none, method_25419 is
        // called. Both paths go through confirmOrRun.
        if (key == GLFW.GLFW_KEY_E || key == GLFW.GLFW_KEY_ESCAPE) {
            for (JsonObject node : document.getNodes()) {
                if (readFlag(node, "back")) {
                    playClick();
                    confirmOrRun(() -> ActionSender.send("p_act", JsonNodeTree.getString(node, "id")));
                    return true;
                }
            }
            confirmOrRun(this::method_25419);
            return true;
        }
        return super.method_25404(keyEvent);
    }

    /**
     * Moves back over spaces and then over non-spaces to the start of the word before the caret;
     * only spaces separate words. Example: in "foo bar  " with the caret at the end, it returns 4,
     * the start of "bar".
     */
    private int findWordStart() {
        int position = caret;
        while (position > 0 && editText.charAt(position - 1) == ' ') {
            position--;
        }
        while (position > 0 && editText.charAt(position - 1) != ' ') {
            position--;
        }
        return position;
    }

    /**
     * Focuses the next or previous field node in document order, wrapping around. Example: with
     * three fields and the current one last, forward goes to the first. A current field that is
     * not found counts as index −1, so forward opens the first field.
     */
    private void cycleField(JsonObject current, boolean backwards) {
        List<JsonObject> fields = document.getNodes().stream()
                .filter(node -> JsonNodeTree.getString(node, "t").equals("field")).toList();
        if (fields.isEmpty()) {
            return;
        }
        int index = -1;
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i) == current) {
                index = i;
            }
        }
        openEditor(fields.get(Math.floorMod(index + (backwards ? -1 : 1), fields.size())));
    }

    @Override
    public void method_25432() {
        // Sends a "close" message with an empty payload whenever this override runs.
        ActionSender.send("close", "");
    }
}
