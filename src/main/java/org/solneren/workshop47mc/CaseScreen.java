/*
 * Shows a case-opening menu: a column of case tabs, a detail card for the active case with open
 * and buy buttons, and a scrollable nine-column grid of that case's possible items with rarity
 * tooltips. Data arrives in separate pushes. load replaces the case list and clears any items
 * held. loadItemsPart then fills each case's item list in numbered parts, and setCoins fills the
 * balance. Each frame redraws everything in a fixed 640×360 layout scaled to the window and
 * rebuilds the list of clickable areas, which the mouse handler then checks. Button presses send
 * an action and the case key through ActionSender.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2509;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_7923;
import net.minecraft.class_8030;
import net.minecraft.class_8824;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * Every drawing and hit-test coordinate is in a 640×360 base space; the render method maps it to
 * the window with scale and originX/originY.
 */
public final class CaseScreen extends class_437 {
    private static final int BASE_WIDTH = 640;
    private static final int BASE_HEIGHT = 360;
    private static final int LEFT_MARGIN = 20;
    private static final int TAB_Y = 56;
    private static final int TAB_WIDTH = 170;
    private static final int TAB_HEIGHT = 36;
    private static final int TAB_GAP = 4;
    private static final int PREVIEW_Y = 140;
    private static final int PREVIEW_HEIGHT = 190;
    private static final int GRID_X = 202;
    private static final int GRID_Y = 56;
    private static final int GRID_WIDTH = 418;
    private static final int GRID_HEIGHT = 274;
    private static final int CELL_SIZE = 38;
    /**
     * CELL_STEP is CELL_SIZE plus a 4-unit gap, so nine columns starting at 218 end at 218 + 8 ×
     * 42 + 38 = 592, the right edge of the grid hover test.
     */
    private static final int CELL_STEP = 42;
    private static final int GRID_COLUMNS = 9;
    private static final int FOOTER_Y = 374;
    private static final int CELL_START_X = 218;
    private static final int CELL_START_Y = 102;
    /**
     * Height of the visible item window, from y 102 to 322.
     */
    private static final int GRID_VIEW_HEIGHT = 220;
    private static final int SCROLLBAR_X = 611;
    private static final String RARITY_PREFIX = "\uE1EE";
    private static final List<String> RARITY_NAMES = List.of("Легендарный", "Исключительный", "Редкий", "Особый", "Необычный", "Обычный");
    private LeaderboardScreen.Theme theme = LeaderboardScreen.DEFAULT_THEME;
    private final List<CaseEntry> cases = new ArrayList<>();
    /**
     * Per case key, the item parts received so far, keyed by part index; the TreeMap keeps the
     * parts in index order whatever order they arrive in.
     */
    private final Map<String, TreeMap<Integer, List<CaseItem>>> itemsByKey = new HashMap<>();
    /**
     * Expected part total per case key; a case's list counts as complete only once it holds this
     * many distinct parts.
     */
    private final Map<String, Integer> partCounts = new HashMap<>();
    /**
     * Rebuilt on every frame by the draw calls, so a click always acts on the layout of the last
     * drawn frame.
     */
    private final List<ClickArea> hitAreas = new ArrayList<>();
    /**
     * Smoothed 0..1 hover levels, keyed by strings such as "btn:open", "tab:<key>" or
     * "cell:<key>:<index>".
     */
    private final Map<String, Float> hoverAnims = new HashMap<>();
    /**
     * activeKey is the case being shown. selectedKey is the case named by the last load, and the
     * open buttons are enabled only while the two match.
     */
    private String activeKey = "";
    private String selectedKey = "";
    private boolean admin;
    private boolean editor;
    private boolean draggingScroll;
    private boolean balanceKnown;
    private int coins;
    private CaseItem hoveredItem;
    /**
     * scrollPos is the drawn offset and scrollTarget the value it eases toward; wheel and keys
     * move only the target, while dragging the thumb sets both.
     */
    private double scrollPos;
    private double scrollTarget;
    private double scale = 1.0;
    private double originX;
    private double originY;
    /**
     * Vertical offset of the opening slide-in in base units; drawItemInRect needs it because item
     * icons are drawn in window pixels, outside the scaled pose.
     */
    private double slideOffset;
    /**
     * Distance from the thumb top to the grab point, kept while dragging so the thumb does not
     * jump under the cursor.
     */
    private double dragOffset;
    private double hoverX;
    private double hoverY;
    /**
     * Used to measure the time between frames for the hover and scroll easing.
     */
    private long lastFrameNanos = System.nanoTime();
    /**
     * Start of the 220 ms intro animation; load resets it, so each new load replays the slide-in.
     */
    private long openedMillis = System.currentTimeMillis();

    public CaseScreen() {
        super(class_2561.method_43470("Кейсы"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void method_57734(class_332 graphics) {
    }

    /**
     * A missing key gives "", so callers never see null; a present but non-primitive value still
     * throws from getAsString.
     */
    private static String getString(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    private static int getInt(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsInt() : 0;
    }

    /**
     * Fully replaces the screen state: the theme, the flags and the case list are reset, and all
     * item parts are dropped, so items must be sent again after each load. Theme "v1" picks
     * V1_THEME and any other value the default. The active case is the one named by "selected" if
     * it exists, otherwise the first case, or "" when there are none. A missing "cases" array
     * makes the loop throw.
     */
    public void load(JsonObject data) {
        this.theme = getString(data, "theme").equals("v1") ? LeaderboardScreen.V1_THEME : LeaderboardScreen.DEFAULT_THEME;
        this.admin = data.has("admin") && data.get("admin").getAsBoolean();
        this.editor = data.has("editor") && data.get("editor").getAsBoolean();
        this.cases.clear();
        this.itemsByKey.clear();
        this.partCounts.clear();
        this.hoveredItem = null;
        this.draggingScroll = false;
        // The balance shows "…" until setCoins is called again after this load.
        this.balanceKnown = false;
        for (JsonElement element : data.getAsJsonArray("cases")) {
            JsonObject object = element.getAsJsonObject();
            this.cases.add(new CaseEntry(getString(object, "key"), getString(object, "title"), RadioScreen.iconFor(getInt(object, "cmd")), getInt(object, "keys"), object.has("bulk") && object.get("bulk").getAsBoolean(), getInt(object, "price"), getInt(object, "amount"), getString(object, "note")));
        }
        String selectedCaseKey = getString(data, "selected");
        this.selectedKey = selectedCaseKey;
        this.activeKey = findCase(selectedCaseKey) != null ? selectedCaseKey : (this.cases.isEmpty() ? "" : this.cases.getFirst().key);
        this.scrollTarget = 0.0;
        this.scrollPos = 0.0;
        this.openedMillis = System.currentTimeMillis();
    }

    /**
     * Marks the balance as known, even when "coins" is absent and the value falls back to 0.
     */
    public void setCoins(JsonObject data) {
        this.coins = getInt(data, "coins");
        this.balanceKnown = true;
    }

    /**
     * Takes one numbered part of a case's item list. It is ignored when the case key is not in the
     * list from the last load, or when the header is out of range. For example, part 2 of 3 is
     * accepted, while part 3 of 3 or a total of 65 is dropped. Items that fail to parse are
     * skipped one by one, so a part can hold fewer entries than were sent.
     */
    public void loadItemsPart(JsonObject data) {
        String caseKey = getString(data, "key");
        if (this.findCase(caseKey) == null) {
            return;
        }
        int partIndex = getInt(data, "part");
        int total = getInt(data, "parts");
        if (total < 1 || total > 64 || partIndex < 0 || partIndex >= total) {
            return;
        }
        List<CaseItem> partItems = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("items")) {
            try {
                partItems.add(this.parseItem(element.getAsJsonObject()));
            } catch (RuntimeException runtimeException) {
            }
        }
        // A different part count means a new transfer: drop the parts collected so far
        if (!Objects.equals(this.partCounts.get(caseKey), total)) {
            this.itemsByKey.remove(caseKey);
            this.partCounts.put(caseKey, total);
        }
        // When the total matches the earlier one, existing parts are kept, and a part with the
        // same index replaces its slot.
        this.itemsByKey.computeIfAbsent(caseKey, unused -> new TreeMap<>()).put(partIndex, partItems);
    }

    /**
     * Builds one grid entry from compact JSON keys. "m" is the item id, and an id that is unknown
     * or malformed falls back to a fixed default item. "cmd" becomes a single float model value,
     * and "s" is a Base64 serialized stack. "c" is the count, "l" the lore lines, "n" the name,
     * "r" the rarity and "rc" its colour. "t" is the type, "cp" the compensation text, and "ch",
     * "rch" and "dr" the chance figures.
     */
    private CaseItem parseItem(JsonObject element) {
        class_310 mc = class_310.method_1551();
        class_2960 itemId = class_2960.method_12829(getString(element, "m"));
        class_1799 stack = itemId != null && class_7923.field_41178.method_10250(itemId) ? new class_1799(class_7923.field_41178.method_63535(itemId)) : new class_1799(class_1802.field_8407);
        if (element.has("cmd")) {
            stack.method_57379(class_9334.field_49637, new class_9280(List.of((float) element.get("cmd").getAsInt()), List.of(), List.of(), List.of()));
        }
        // The serialized stack is decoded only while a world is loaded, because its parse uses the
        // world's registry access.
        if (element.has("s") && mc.field_1687 != null) {
            try {
                byte[] bytes = Base64.getDecoder().decode(element.get("s").getAsString());
                // Payloads over 8192 decoded bytes are ignored. Any decode or parse failure, or an
                // empty codec result, keeps the stack built above.
                if (bytes.length <= 8192) {
                    class_2487 nbt = class_2507.method_10629(new ByteArrayInputStream(bytes), class_2505.method_53899(1048576L));
                    // A decoded stack replaces the earlier one completely, including the model
                    // value set from "cmd"; only the count below is applied on top of it.
                    stack = class_1799.field_24671.parse(mc.field_1687.method_30349().method_57093(class_2509.field_11560), nbt).result().orElse(stack);
                }
            } catch (Exception exception) {
            }
        }
        if (element.has("c")) {
            // A count of 0 or 500 becomes 1 or 99.
            stack.method_7939(Math.clamp(element.get("c").getAsInt(), 1, 99));
        }
        List<class_2561> lore = new ArrayList<>();
        if (element.has("l")) {
            for (JsonElement line : element.getAsJsonArray("l")) {
                lore.add(parseText(line.getAsString()));
            }
        }
        // The alpha byte is forced opaque. For example, rc 0x55FF55 gives 0xFF55FF55, and a
        // missing rc gives opaque black.
        int rarityColor = 0xFF000000 | getInt(element, "rc") & 0xFFFFFF;
        // hasChance depends only on whether "ch" is present; a missing "rch" still shows as 0% in
        // the tooltip.
        return new CaseItem(stack, parseText(getString(element, "n")), List.copyOf(lore), getString(element, "r"), rarityColor, getString(element, "t"), getString(element, "cp"), element.has("ch") ? element.get("ch").getAsDouble() : 0.0, element.has("rch") ? element.get("rch").getAsDouble() : 0.0, getInt(element, "dr"), element.has("ch"));
    }

    /**
     * Turns a JSON text component into display text. It uses registry-aware ops when a world is
     * loaded and plain JSON ops otherwise. An empty input gives empty text. Malformed JSON, or
     * JSON the codec rejects, falls back to the raw string shown literally.
     */
    static class_2561 parseText(String json) {
        if (json.isEmpty()) {
            return class_2561.method_43473();
        }
        try {
            class_310 mc = class_310.method_1551();
            DynamicOps<JsonElement> ops = mc.field_1687 != null
                    ? mc.field_1687.method_30349().method_57093(JsonOps.INSTANCE)
                    : JsonOps.INSTANCE;
            return class_8824.field_46597.parse(ops, JsonParser.parseString(json)).result().orElse(class_2561.method_43470(json));
        } catch (RuntimeException exception) {
            return class_2561.method_43470(json);
        }
    }

    private CaseEntry findCase(String key) {
        for (CaseEntry entry : this.cases) {
            if (entry.key.equals(key)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns null while any part is still missing, and callers read null as "still loading". A
     * complete list is rebuilt by joining the parts in index order on every call.
     */
    private List<CaseItem> getItems(String key) {
        TreeMap<Integer, List<CaseItem>> parts = this.itemsByKey.get(key);
        Integer total = this.partCounts.get(key);
        if (parts == null || total == null || parts.size() < total) {
            return null;
        }
        List<CaseItem> result = new ArrayList<>();
        for (List<CaseItem> chunk : parts.values()) {
            result.addAll(chunk);
        }
        return result;
    }

    /**
     * Counts rows of nine, rounded up: 20 items give (20 + 8) / 9 = 3 rows. The result is 0 while
     * loading.
     */
    private int getRowCount() {
        List<CaseItem> items = this.getItems(this.activeKey);
        return items == null ? 0 : (items.size() + GRID_COLUMNS - 1) / GRID_COLUMNS;
    }

    private void selectCase(String key) {
        // Clicking the already active tab does nothing, so it neither plays a sound nor resets the
        // scroll.
        if (key.equals(this.activeKey)) {
            return;
        }
        this.playClickSound();
        this.activeKey = key;
        this.scrollTarget = 0.0;
        this.scrollPos = 0.0;
        this.draggingScroll = false;
        this.hoveredItem = null;
    }

    /**
     * Sends the action with the active case key and then hands the client a null screen, so only
     * one action is sent per visit.
     */
    private void openCase(String action) {
        this.playClickSound();
        CaseEntry current = this.findCase(this.activeKey);
        if (current == null) {
            return;
        }
        ActionSender.send(action, current.key);
        if (this.field_22787 != null) {
            this.field_22787.method_1507(null);
        }
    }

    private void playClickSound() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_4757(class_3414.method_47908(class_2960.method_60655("workshop47", "menu_button_1")), 1.0F, 0.5F));
        }
    }

    /**
     * Moves the stored level toward 1 or 0 by the fraction 1 − e^(−14·delta). At 60 fps (delta ≈
     * 0.0167) that is about 21% of the remaining gap per frame, whatever the frame rate.
     */
    private float animateHover(String id, boolean hovered, double delta) {
        float current = this.hoverAnims.getOrDefault(id, 0.0F);
        float next = current + (float)(((hovered ? 1 : 0) - current) * (1.0 - Math.exp(-14.0 * delta)));
        this.hoverAnims.put(id, next);
        return next;
    }

    /**
     * Scales the colour's own alpha instead of replacing it. For example, 0xFF alpha with factor
     * 0.7 gives round(255 × 0.7) = 179, and a factor outside 0..1 is clamped.
     */
    private static int withAlpha(int color, double factor) {
        return (int)Math.round((color >>> 24 & 0xFF) * Math.clamp(factor, 0.0, 1.0)) << 24 | color & 0xFFFFFF;
    }

    /**
     * LayoutMath.blendColor supplies the RGB, and the alpha is interpolated here. For example,
     * alpha 0x80 to 0xFF at progress 0.5 gives round(128 + 127 × 0.5) = 192.
     */
    private static int blendColor(int from, int to, double progress) {
        return (int)Math.round((from >>> 24 & 0xFF) + ((to >>> 24 & 0xFF) - (from >>> 24 & 0xFF)) * Math.clamp(progress, 0.0, 1.0)) << 24 | LayoutMath.blendColor(from, to, progress) & 0xFFFFFF;
    }

    /**
     * The fill covers the whole rectangle, then a 1-pixel border is drawn on top. The side strips
     * skip the top and bottom rows, which the horizontal strips already cover.
     */
    private static void drawFrame(class_332 graphics, int x, int y, int width, int height, int fill, int border) {
        graphics.method_25294(x, y, x + width, y + height, fill);
        graphics.method_25294(x, y, x + width, y + 1, border);
        graphics.method_25294(x, y + height - 1, x + width, y + height, border);
        graphics.method_25294(x, y + 1, x + 1, y + height - 1, border);
        graphics.method_25294(x + width - 1, y + 1, x + width, y + height - 1, border);
    }

    /**
     * Draws four L-shaped brackets, 1 pixel thick, 2 pixels outside the frame. Each arm runs
     * `corner` pixels along the edge, past the frame corner.
     */
    private static void drawFrameCorners(class_332 graphics, int x, int y, int width, int height, int colour, int corner) {
        graphics.method_25294(x - 2, y - 2, x + corner, y - 1, colour);
        graphics.method_25294(x - 2, y - 2, x - 1, y + corner, colour);
        graphics.method_25294(x + width - corner, y - 2, x + width + 2, y - 1, colour);
        graphics.method_25294(x + width + 1, y - 2, x + width + 2, y + corner, colour);
        graphics.method_25294(x - 2, y + height + 1, x + corner, y + height + 2, colour);
        graphics.method_25294(x - 2, y + height - corner, x - 1, y + height + 2, colour);
        graphics.method_25294(x + width - corner, y + height + 1, x + width + 2, y + height + 2, colour);
        graphics.method_25294(x + width + 1, y + height - corner, x + width + 2, y + height + 2, colour);
    }

    /**
     * align below 0 anchors the text's left edge at x, 0 centres it, and above 0 anchors its right
     * edge. The width offset is applied after scaling, so it scales with the text.
     */
    private void drawTextScaled(class_332 graphics, class_2561 text, double x, double y, float fontScale, int colour, int align) {
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        int width = this.field_22793.method_27525(text);
        pose.translate((float)x, (float)y);
        pose.scale(fontScale, fontScale);
        int drawX = align < 0 ? 0 : (align == 0 ? -width / 2 : -width);
        graphics.method_27535(this.field_22793, text, drawX, 0, colour);
        pose.popMatrix();
    }

    private void drawItemScaled(class_332 graphics, class_1799 stack, double x, double y, float itemScale) {
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate((float)x, (float)y);
        pose.scale(itemScale, itemScale);
        graphics.method_51427(stack, 0, 0);
        pose.popMatrix();
    }

    private int caseAccentColor(CaseEntry entry) {
        return entry.price > 0 ? 0xFFFFD36B : theme.highlight();
    }

    /**
     * Draws `layers` filled discs with shrinking radii, each made of 1-pixel horizontal strips.
     * Every disc has the same low alpha, so the overlaps build up toward the centre. For example,
     * with radius 13, 6 layers and intensity 0.55, the radii run 13, 10.8, 8.7 and so on, and each
     * disc has alpha round(255 × 0.55 × 0.07) = 10.
     */
    private static void drawGlow(class_332 graphics, int centerX, int centerY, int radius, int colour, double intensity, int layers) {
        for (int layer = 0; layer < layers; layer++) {
            double layerRadius = radius * (1.0 - (double)layer / layers);
            int alpha = (int)Math.round(255.0 * intensity * 0.07);
            if (alpha <= 0) {
                continue;
            }
            int rgba = alpha << 24 | colour & 0xFFFFFF;
            for (int dy = (int)(-layerRadius); dy <= layerRadius; dy++) {
                int dx = (int)Math.round(Math.sqrt(layerRadius * layerRadius - dy * dy));
                if (dx > 0) {
                    graphics.method_25294(centerX - dx, centerY + dy, centerX + dx, centerY + dy + 1, rgba);
                }
            }
        }
    }

    /**
     * Chooses the Russian plural form from the last two digits. 11–19 take the third form, a last
     * digit of 1 takes the first form, and 2–4 take the second. So 1 and 21 give "ключ", 3 gives
     * "ключа", and 12 and 25 give "ключей".
     */
    private static String keyWord(int count) {
        int mod100 = Math.abs(count) % 100;
        int mod10 = mod100 % 10;
        return mod100 > 10 && mod100 < 20 ? "ключей"
                : (mod10 == 1 ? "ключ" : (mod10 >= 2 && mod10 <= 4 ? "ключа" : "ключей"));
    }

    private static String itemWord(int count) {
        int mod100 = Math.abs(count) % 100;
        int mod10 = mod100 % 10;
        return mod100 > 10 && mod100 < 20 ? "предметов"
                : (mod10 == 1 ? "предмет" : (mod10 >= 2 && mod10 <= 4 ? "предмета" : "предметов"));
    }

    /**
     * Whole numbers print with no decimals, and other values are rounded to two places with
     * trailing zeros cut. For example, 12.0 gives "12%", 0.5 gives "0.5%" and 3.456 gives "3.46%".
     */
    private static String formatPercent(double value) {
        String digits = value == Math.rint(value)
                ? String.valueOf((long)value)
                : String.format(Locale.ROOT, "%.2f", value).replaceAll("\\.?0+$", "");
        return digits + "%";
    }

    /**
     * Renders the frame. It first fits the base layout into the window, keeping the aspect ratio
     * and centring it. For example, a 1280×800 window gives scale min(2, 2.22) = 2, originX 0 and
     * originY (800 − 720) / 2 = 40. The drawing order matters: hit areas and the hovered item are
     * cleared first, the panels re-register them, and the tooltip is drawn last so it sits above
     * the grid.
     */
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        long nowNanos = System.nanoTime();
        // A frame gap is capped at 0.1 s, so after a stall the easing does not jump all the way to
        // its target.
        double delta = Math.min(0.1, (nowNanos - this.lastFrameNanos) / 1.0E9);
        this.lastFrameNanos = nowNanos;
        long now = System.currentTimeMillis();
        this.scale = Math.min(this.field_22789 / (double)BASE_WIDTH, this.field_22790 / (double)BASE_HEIGHT);
        this.originX = (this.field_22789 - BASE_WIDTH * this.scale) / 2.0;
        this.originY = (this.field_22790 - BASE_HEIGHT * this.scale) / 2.0;
        this.hitAreas.clear();
        this.hoveredItem = null;
        LeaderboardScreen.drawBackground(graphics, this.theme, this.field_22789, this.field_22790, now);
        double progress = Math.min(1.0, (now - this.openedMillis) / 220.0);
        // Cubic ease-out over 220 ms. The content starts 10 units low and settles at 0, and the
        // mouse Y is shifted by the same amount so hover tests line up with what is drawn.
        double eased = 1.0 - Math.pow(1.0 - progress, 3.0);
        double animOffset = (1.0 - eased) * 10.0;
        double localMouseX = (mouseX - this.originX) / this.scale;
        double localMouseY = (mouseY - this.originY) / this.scale - animOffset;
        this.slideOffset = animOffset;
        Matrix3x2fStack scalePose = graphics.method_51448();
        scalePose.pushMatrix();
        scalePose.translate((float)this.originX, (float)(this.originY + animOffset * this.scale));
        scalePose.scale((float)this.scale, (float)this.scale);
        this.drawButton(graphics, "close", 20, 18, 90, 20, "‹ Закрыть", true, false, localMouseX, localMouseY, delta, () -> {
            this.playClickSound();
            this.method_25419();
        });
        if (this.editor) {
            this.drawButton(graphics, "editor", 530, 18, 90, 20, "Редактор", true, false, localMouseX, localMouseY, delta, () -> {
                this.playClickSound();
                ActionSender.send("edit", this.activeKey);
            });
        }
        this.drawTextScaled(graphics, class_2561.method_43470("КЕЙСЫ"), 320.0, 22.0, 1.5F, this.theme.text(), 0);
        graphics.method_25294(260, 38, 380, 39, this.theme.border());
        graphics.method_25294(318, 37, 322, 40, this.theme.accent());
        this.drawTabs(graphics, localMouseX, localMouseY, delta);
        this.drawCaseDetails(graphics, localMouseX, localMouseY, delta, now);
        this.drawItemGrid(graphics, localMouseX, localMouseY, delta, now);
        // The hint line sits at 374 − 32 = 342, in the gap between the bottom of the panels (330)
        // and the base height (360).
        this.drawTextScaled(graphics, class_2561.method_43470("Колёсико — прокрутка · Esc — закрыть"), 320.0, FOOTER_Y - 32, 1.0F, withAlpha(this.theme.mutedText(), 0.7), 0);
        if (this.hoveredItem != null) {
            this.drawItemTooltip(graphics, this.hoveredItem, this.hoverX, this.hoverY);
        }
        scalePose.popMatrix();
    }

    /**
     * Tabs are stacked every 40 units (36 high plus a 4 gap) from y 56, with no scrolling. The
     * active tab drives its hover level toward 1, so it stays lit.
     */
    private void drawTabs(class_332 graphics, double localMouseX, double localMouseY, double delta) {
        for (int i = 0; i < this.cases.size(); i++) {
            CaseEntry entry = this.cases.get(i);
            int x = LEFT_MARGIN;
            int y = TAB_Y + i * (TAB_HEIGHT + TAB_GAP);
            boolean active = entry.key.equals(this.activeKey);
            boolean hovered = localMouseX >= x && localMouseX < x + TAB_WIDTH && localMouseY >= y && localMouseY < y + TAB_HEIGHT;
            float hoverProgress = this.animateHover("tab:" + entry.key, hovered || active, delta);
            drawFrame(graphics, x, y, TAB_WIDTH, TAB_HEIGHT, blendColor(this.theme.buttonFill(), this.theme.categoryBottom(), hoverProgress), active ? this.theme.borderHighlight() : LayoutMath.blendColor(this.theme.border(), this.theme.mutedText(), hoverProgress));
            if (active) {
                graphics.method_25294(x, y, x + 2, y + TAB_HEIGHT, this.theme.accent());
            }
            drawGlow(graphics, x + 17, y + 18, 13, this.caseAccentColor(entry), 0.55 + 0.25 * hoverProgress, 6);
            this.drawItemScaled(graphics, entry.stack, x + 9, y + 10, 1.0F);
            this.drawTextScaled(graphics, class_2561.method_43470(entry.title), x + 32, y + 8, 1.0F, active ? 0xFFFFFFFF : this.theme.text(), -1);
            this.drawTextScaled(graphics, class_2561.method_43470(entry.keys + " " + keyWord(entry.keys)), x + 32, y + 20, 1.0F, entry.keys > 0 ? this.theme.highlight() : this.theme.mutedText(), -1);
            List<CaseItem> items = this.getItems(entry.key);
            if (items != null) {
                // The item total appears on a tab only after all of that case's parts have
                // arrived.
                this.drawTextScaled(graphics, class_2561.method_43470(String.valueOf(items.size())), x + TAB_WIDTH - 8, y + 14, 1.0F, active ? this.theme.highlight() : this.theme.mutedText(), 1);
            }
            this.hitAreas.add(new ClickArea(x, y, TAB_WIDTH, TAB_HEIGHT, () -> this.selectCase(entry.key)));
        }
    }

    /**
     * Draws the card for the active case. Its buttons depend on the case: "Открыть кейс" when keys
     * are held, "Купить ключи" when it has a price, otherwise a disabled label. A bulk button, a
     * buy row and the balance follow when they apply. Wrapped note text fills the space left.
     */
    private void drawCaseDetails(class_332 graphics, double localMouseX, double localMouseY, double delta, long now) {
        CaseEntry entry = this.findCase(this.activeKey);
        if (entry == null) {
            return;
        }
        int x = LEFT_MARGIN;
        int y = PREVIEW_Y;
        int cardWidth = TAB_WIDTH;
        drawFrame(graphics, x, y, cardWidth, PREVIEW_HEIGHT, this.theme.panel(), this.theme.border());
        drawFrameCorners(graphics, x, y, cardWidth, PREVIEW_HEIGHT, this.theme.borderHighlight(), 8);
        graphics.method_25296(x + 1, y + 1, x + cardWidth - 1, y + 64, withAlpha(this.theme.highlight(), 0.18), 0);
        // The icon bobs ±2.5 units with a period of about 4.1 s, while the glow radius and
        // strength pulse on a slower sine.
        double bob = Math.sin(now / 650.0) * 2.5;
        double glowPulse = 0.5 + 0.5 * Math.sin(now / 900.0);
        int centerX = x + cardWidth / 2;
        int centerY = (int)Math.round(y + 32 + bob);
        // Clips the glow and particles to the inside of the card until method_44380 below; the
        // icon is clipped separately by drawItemInRect.
        graphics.method_44379(x + 1, y + 1, x + cardWidth - 1, y + PREVIEW_HEIGHT - 1);
        drawGlow(graphics, centerX, centerY, 34 + (int)Math.round(glowPulse * 4.0), this.caseAccentColor(entry), 0.75 + 0.25 * glowPulse, 10);
        for (int particle = 0; particle < 6; particle++) {
            // Six sparks spaced 60° apart orbit on an ellipse flattened to 0.55 of its width;
            // even-numbered ones also get a faint plus-shaped halo.
            double angle = now / 2200.0 + particle * Math.PI / 3.0;
            double radius = 27.0 + 3.0 * Math.sin(now / 500.0 + particle);
            int px = (int)Math.round(centerX + Math.cos(angle) * radius);
            int py = (int)Math.round(centerY + Math.sin(angle) * radius * 0.55);
            int spark = withAlpha(LayoutMath.blendColor(this.caseAccentColor(entry), 0xFFFFFFFF, 0.5), 0.45 + 0.45 * Math.sin(now / 300.0 + particle * 1.7));
            graphics.method_25294(px, py, px + 1, py + 1, spark);
            if (particle % 2 == 0) {
                graphics.method_25294(px - 1, py, px + 2, py + 1, withAlpha(spark, 0.5));
                graphics.method_25294(px, py - 1, px + 1, py + 2, withAlpha(spark, 0.5));
            }
        }
        graphics.method_44380();
        this.drawItemInRect(graphics, entry.stack, x + cardWidth / 2.0 - 24.0, y + 8 + bob, 48.0, x + 1, y + 1, x + cardWidth - 1, y + PREVIEW_HEIGHT - 1);
        this.drawTextScaled(graphics, class_2561.method_43470("У вас " + entry.keys + " " + keyWord(entry.keys)), x + cardWidth / 2.0, y + 62, 1.0F, entry.keys > 0 ? 0xFFFFFFFF : this.theme.mutedText(), 0);
        int buttonX = x + 10;
        int buttonWidth = cardWidth - 20;
        int buttonY = y + 78;
        boolean priced = entry.price > 0;
        boolean selected = entry.key.equals(this.selectedKey);
        if (entry.keys > 0) {
            // When keys are held, the open button is enabled only while this case is the one named
            // in the last load.
            this.drawButton(graphics, "open", buttonX, buttonY, buttonWidth, 22, "Открыть кейс", selected, true, localMouseX, localMouseY, delta, () -> this.openCase("open"));
        } else if (priced) {
            this.drawButton(graphics, "open", buttonX, buttonY, buttonWidth, 22, "Купить ключи", true, true, localMouseX, localMouseY, delta, () -> this.openCase("buy"));
        } else {
            this.drawButton(graphics, "open", buttonX, buttonY, buttonWidth, 22, "Нет ключей", false, true, localMouseX, localMouseY, delta, null);
        }
        buttonY += 26;
        if (!entry.bulk) {
            this.drawButton(graphics, "all", buttonX, buttonY, buttonWidth, 20, "Открыть все · Формик", false, false, localMouseX, localMouseY, delta, null);
        } else {
            // Bulk opening is enabled only for the loaded case and only with more than one key;
            // "Открыть все (3)" shows the count.
            this.drawButton(graphics, "all", buttonX, buttonY, buttonWidth, 20, entry.keys > 1 ? "Открыть все (" + entry.keys + ")" : "Открыть все", selected && entry.keys > 1, false, localMouseX, localMouseY, delta, () -> this.openCase("open_all"));
        }
        buttonY += 24;
        if (priced) {
            this.drawButton(graphics, "buy", buttonX, buttonY, buttonWidth, 20, "Купить ×" + entry.amount + " · " + entry.price + " \uE15E", true, false, localMouseX, localMouseY, delta, () -> this.openCase("buy"));
            buttonY += 26;
            this.drawTextScaled(graphics, class_2561.method_43470("Баланс: " + (this.balanceKnown ? LayoutMath.groupDigits(this.coins) : "…") + " \uE15E"), x + cardWidth / 2.0, buttonY, 1.0F, this.theme.mutedText(), 0);
            buttonY += 14;
        } else {
            buttonY += 4;
        }
        List<class_5481> noteLines = this.field_22793.method_1728(class_2561.method_43470(entry.note), cardWidth - 16);
        // Note lines are 10 units apart and stop before y + 180, so long notes are cut off rather
        // than spilling past the card.
        for (int i = 0; i < noteLines.size() && buttonY + i * 10 < y + PREVIEW_HEIGHT - 10; i++) {
            class_5481 line = noteLines.get(i);
            graphics.method_35720(this.field_22793, line, x + (cardWidth - this.field_22793.method_30880(line)) / 2, buttonY + i * 10, withAlpha(this.theme.mutedText(), 0.85));
        }
    }

    /**
     * A disabled button is drawn dimmed and returns early, so it never registers a hit area and
     * always eases its hover level back to 0. An enabled button with a null onClick is drawn but
     * cannot be clicked.
     */
    private void drawButton(class_332 graphics, String id, int x, int y, int width, int height, String label, boolean enabled, boolean primary, double localMouseX, double localMouseY, double delta, Runnable onClick) {
        boolean hovered = enabled && localMouseX >= x && localMouseX < x + width && localMouseY >= y && localMouseY < y + height;
        float hoverProgress = this.animateHover("btn:" + id, hovered, delta);
        if (!enabled) {
            drawFrame(graphics, x, y, width, height, withAlpha(this.theme.buttonFill(), 0.7), withAlpha(this.theme.border(), 0.7));
            graphics.method_27534(this.field_22793, class_2561.method_43470(label), x + width / 2, y + (height - 8) / 2, withAlpha(this.theme.mutedText(), 0.8));
            return;
        }
        if (primary) {
            drawFrame(graphics, x, y, width, height, blendColor(withAlpha(this.theme.accent(), 0.35), withAlpha(this.theme.accent(), 0.60), hoverProgress), LayoutMath.blendColor(this.theme.accent(), 0xFFFFFFFF, hoverProgress * 0.6));
            // A white gloss over the top half, fading from alpha 0x30 to 0.
            graphics.method_25296(x + 1, y + 1, x + width - 1, y + height / 2, 0x30FFFFFF, 0x00FFFFFF);
        } else {
            drawFrame(graphics, x, y, width, height, blendColor(this.theme.buttonFill(), this.theme.categoryBottom(), hoverProgress), LayoutMath.blendColor(this.theme.border(), this.theme.borderHighlight(), hoverProgress));
        }
        int textColor = LayoutMath.blendColor(this.theme.text(), 0xFFFFFF, primary ? 1.0 : hoverProgress);
        graphics.method_27534(this.field_22793, class_2561.method_43470(label), x + width / 2, y + (height - 8) / 2, textColor);
        if (onClick != null) {
            this.hitAreas.add(new ClickArea(x, y, width, height, onClick));
        }
    }

    /**
     * Draws the grid panel, its header and a legend of counts per rarity. It then eases and clamps
     * the scroll, draws only the rows that fall in the 220-unit window, records the hovered cell
     * for the tooltip, and draws a scrollbar when there is more to scroll.
     */
    private void drawItemGrid(class_332 graphics, double localMouseX, double localMouseY, double delta, long now) {
        drawFrame(graphics, GRID_X, GRID_Y, GRID_WIDTH, GRID_HEIGHT, this.theme.panel(), this.theme.border());
        drawFrameCorners(graphics, GRID_X, GRID_Y, GRID_WIDTH, GRID_HEIGHT, this.theme.borderHighlight(), 10);
        CaseEntry entry = this.findCase(this.activeKey);
        if (entry == null) {
            return;
        }
        List<CaseItem> items = this.getItems(this.activeKey);
        this.drawTextScaled(graphics, class_2561.method_43470("Содержимое: " + entry.title), GRID_X + 10, GRID_Y + 10, 1.0F, 0xFFFFFFFF, -1);
        if (items != null) {
            this.drawTextScaled(graphics, class_2561.method_43470(items.size() + " " + itemWord(items.size())), GRID_X + GRID_WIDTH - 10, GRID_Y + 10, 1.0F, this.theme.mutedText(), 1);
        }
        graphics.method_25294(GRID_X + 6, GRID_Y + 23, GRID_X + GRID_WIDTH - 6, GRID_Y + 23 + 1, this.theme.border());
        if (items == null) {
            // The dot count cycles 0, 1, 2, 3 every 400 ms while parts are still missing.
            this.drawTextScaled(graphics, class_2561.method_43470("Загрузка" + ".".repeat((int)(now / 400L % 4L))), GRID_X + GRID_WIDTH / 2.0, GRID_Y + 152, 1.0F, this.theme.mutedText(), 0);
            return;
        }
        if (items.isEmpty()) {
            this.drawTextScaled(graphics, class_2561.method_43470("В этом кейсе пока нет предметов"), GRID_X + GRID_WIDTH / 2.0, GRID_Y + 152, 1.0F, this.theme.mutedText(), 0);
            return;
        }
        // Legend: item count per rarity, in the fixed rarity order
        Map<String, Integer> rarityCounts = new LinkedHashMap<>();
        Map<String, Integer> rarityColors = new HashMap<>();
        for (String rarity : RARITY_NAMES) {
            for (CaseItem item : items) {
                if (item.rarity.equals(rarity)) {
                    rarityCounts.merge(rarity, 1, Integer::sum);
                    // A rarity's legend colour comes from the last matching item; items whose
                    // rarity is not in RARITY_NAMES are left out of the legend.
                    rarityColors.put(rarity, item.color);
                }
            }
        }
        int legendX = GRID_X + 10;
        for (Map.Entry<String, Integer> rarityEntry : rarityCounts.entrySet()) {
            int colour = rarityColors.get(rarityEntry.getKey());
            class_5250 part = class_2561.method_43470(RARITY_PREFIX + " ").method_54663(colour & 0xFFFFFF).method_10852(class_2561.method_43470(rarityEntry.getKey() + " " + rarityEntry.getValue()).method_54663(LayoutMath.blendColor(colour, 0xFFFFFFFF, 0.35) & 0xFFFFFF));
            this.drawTextScaled(graphics, part, legendX, GRID_Y + 31, 0.75F, 0xFFFFFFFF, -1);
            // Legend entries are drawn at 0.75 scale, so the next one starts at the scaled width
            // rounded up, plus a 10-unit gap.
            legendX += (int)Math.ceil(this.field_22793.method_27525(part) * 0.75) + 10;
        }
        int rows = (items.size() + GRID_COLUMNS - 1) / GRID_COLUMNS;
        if (!this.draggingScroll) {
            // The scroll eases toward the target by 1 − e^(−18·delta) per frame, except while the
            // thumb is dragged, where dragTo sets the position directly.
            this.scrollPos = this.scrollPos + (this.scrollTarget - this.scrollPos) * (1.0 - Math.exp(-18.0 * delta));
        }
        // Both values are clamped every frame, so when a case has fewer rows they are pulled back
        // into range.
        this.scrollPos = LayoutMath.clampToSpan(this.scrollPos, rows, CELL_STEP, GRID_VIEW_HEIGHT);
        this.scrollTarget = LayoutMath.clampToSpan(this.scrollTarget, rows, CELL_STEP, GRID_VIEW_HEIGHT);
        // Cell hover is disabled while dragging, so the thumb drag does not light up cells or open
        // tooltips.
        boolean gridHovered = localMouseX >= CELL_START_X && localMouseX < 592.0 && localMouseY >= CELL_START_Y && localMouseY < CELL_START_Y + GRID_VIEW_HEIGHT && !this.draggingScroll;
        double sheen = 0.5 + 0.5 * Math.sin(now / 380.0);
        graphics.method_44379(GRID_X + 1, CELL_START_Y, 608, CELL_START_Y + GRID_VIEW_HEIGHT);
        // Only rows that overlap the visible window are visited; the break below stops at the end
        // of a partial last row.
        int firstRow = LayoutMath.indexAt(this.scrollPos, CELL_STEP);
        int lastRow = LayoutMath.lastIndexAt(this.scrollPos, CELL_STEP, GRID_VIEW_HEIGHT, rows);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = 0; column < GRID_COLUMNS; column++) {
                int index = row * GRID_COLUMNS + column;
                if (index >= items.size()) {
                    break;
                }
                CaseItem item = items.get(index);
                int cellX = CELL_START_X + column * CELL_STEP;
                int cellY = (int)Math.round(CELL_START_Y + row * CELL_STEP - this.scrollPos);
                boolean cellHovered = gridHovered && localMouseX >= cellX && localMouseX < cellX + CELL_SIZE && localMouseY >= cellY && localMouseY < cellY + CELL_SIZE;
                float cellHover = this.animateHover("cell:" + this.activeKey + ":" + index, cellHovered, delta);
                // The first two rarity names get a border and gradient that pulse with the sheen.
                boolean legendary = item.rarity.equals("Легендарный") || item.rarity.equals("Исключительный");
                double legendGlow = legendary ? 0.25 + 0.25 * sheen : 0.0;
                drawFrame(graphics, cellX, cellY, CELL_SIZE, CELL_SIZE, blendColor(this.theme.cardTop(), this.theme.cardBottom(), cellHover), blendColor(withAlpha(item.color, 0.45 + legendGlow), item.color, cellHover));
                graphics.method_25296(cellX + 1, cellY + 12, cellX + CELL_SIZE - 1, cellY + CELL_SIZE - 1, withAlpha(item.color, 0.0), withAlpha(item.color, 0.22 + 0.18 * cellHover + legendGlow * 0.4));
                graphics.method_25294(cellX + 1, cellY + CELL_SIZE - 3, cellX + CELL_SIZE - 1, cellY + CELL_SIZE - 1, withAlpha(item.color, 0.75 + 0.25 * cellHover));
                // The icon lifts up to 1.5 units on hover and is clipped to the grid window, so
                // partly scrolled rows are cut at its edges.
                this.drawItemInRect(graphics, item.stack, cellX + 3, cellY + 2 - cellHover * 1.5, 32.0, GRID_X + 1, CELL_START_Y, 608, CELL_START_Y + GRID_VIEW_HEIGHT);
                if (item.stack.method_7947() > 1) {
                    this.drawTextScaled(graphics, class_2561.method_43470(String.valueOf(item.stack.method_7947())), cellX + CELL_SIZE - 3, cellY + CELL_SIZE - 12, 1.0F, 0xFFFFFFFF, 1);
                }
                if (cellHovered) {
                    this.hoveredItem = item;
                    this.hoverX = localMouseX;
                    this.hoverY = localMouseY;
                }
            }
        }
        graphics.method_44380();
        double span = LayoutMath.spanLength(rows, CELL_STEP, GRID_VIEW_HEIGHT);
        if (span > 0.0) {
            int barHeight = LayoutMath.thumbSize(rows, CELL_STEP, GRID_VIEW_HEIGHT);
            int barY = CELL_START_Y + LayoutMath.scrollPosition(this.scrollPos, rows, CELL_STEP, GRID_VIEW_HEIGHT);
            // The thumb's hot zone, x 608 to 617, is wider than the drawn 3-unit track at 611–614,
            // to make grabbing easier.
            boolean barHot = this.draggingScroll || localMouseX >= 608.0 && localMouseX < 617.0 && localMouseY >= CELL_START_Y && localMouseY < CELL_START_Y + GRID_VIEW_HEIGHT;
            graphics.method_25294(SCROLLBAR_X, CELL_START_Y, SCROLLBAR_X + 3, CELL_START_Y + GRID_VIEW_HEIGHT, 0x30FFFFFF);
            graphics.method_25294(SCROLLBAR_X, barY, SCROLLBAR_X + 3, barY + barHeight, barHot ? 0xFFFFFFFF : this.theme.borderHighlight());
        }
    }

    /**
     * Builds parallel lists of lines and colours, then sizes and places the box in base space. It
     * opens to the right of the cursor and flips left if it would pass x 636. For example, mouseX
     * 600 with width 100 first gives x 612; 712 > 636, so x becomes 600 − 12 − 100 = 488. The
     * vertical position is then clamped to stay between 4 and 356 − height.
     */
    private void drawItemTooltip(class_332 graphics, CaseItem item, double mouseX, double mouseY) {
        List<class_2561> lines = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        lines.add(item.name);
        colours.add(0xFFFFFFFF);
        if (!item.type.isEmpty()) {
            lines.add(class_2561.method_43470("Тип: " + item.type));
            colours.add(0xFF55C2FF);
        }
        for (class_2561 loreLine : item.lore) {
            lines.add(loreLine);
            colours.add(0xFFB8B0CC);
        }
        // A colour of 0 marks a blank spacer line
        lines.add(class_2561.method_43473());
        colours.add(0);
        lines.add(class_2561.method_43470(RARITY_PREFIX + " " + item.rarity));
        colours.add(item.color);
        if (item.hasChance) {
            lines.add(class_2561.method_43470("Установленный шанс: " + formatPercent(item.chance)));
            colours.add(0xFFA8DADC);
            lines.add(class_2561.method_43470("Настоящий шанс: " + formatPercent(item.realChance)));
            colours.add(0xFF52B788);
            lines.add(class_2561.method_43470("Выпало раз: " + item.dropCount));
            colours.add(0xFFE5E5E5);
        }
        if (!item.compensation.isEmpty()) {
            lines.add(class_2561.method_43473());
            colours.add(0);
            lines.add(class_2561.method_43470("При повторном выпадении:"));
            colours.add(0xFFFCA311);
            lines.add(class_2561.method_43470(" \u2022 Компенсация: " + item.compensation));
            colours.add(0xFFFFFFFF);
        }
        int width = 0;
        for (class_2561 line : lines) {
            width = Math.max(width, this.field_22793.method_27525(line));
        }
        // Adds 7 units of padding on each side of the widest line; the height allows 10 units per
        // line plus 10.
        width += 14;
        int height = lines.size() * 10 + 10;
        int x = (int)mouseX + 12;
        int y = (int)mouseY - 6;
        if (x + width > BASE_WIDTH - 4) {
            x = (int)mouseX - 12 - width;
        }
        x = Math.max(4, x);
        y = Math.clamp(y, 4, Math.max(4, BASE_HEIGHT - 4 - height));
        graphics.method_71048();
        drawFrame(graphics, x, y, width, height, this.theme == LeaderboardScreen.V1_THEME ? 0xF8140030 : 0xFA100D1E, withAlpha(item.color, 0.9));
        graphics.method_25294(x + 1, y + 1, x + width - 1, y + 3, item.color);
        graphics.method_25296(x + 1, y + 3, x + width - 1, y + 20, withAlpha(item.color, 0.22), withAlpha(item.color, 0.0));
        for (int i = 0; i < lines.size(); i++) {
            // Spacer lines, coloured 0, keep their row but draw no text.
            if (colours.get(i) != 0) {
                graphics.method_27535(this.field_22793, lines.get(i), x + 7, y + 6 + i * 10, colours.get(i));
            }
        }
    }

    /**
     * Converts base-space position, size and clip rectangle into window pixels, adding
     * slideOffset, because ItemOutlineRenderer draws in window coordinates. For example, with
     * origin (0, 40), scale 2 and no slide, clip x 203..608 becomes pixels 406..1216. A reversed
     * clip gets width or height 0 rather than a negative size.
     */
    private void drawItemInRect(class_332 graphics, class_1799 item, double x, double y, double size, int clipX0, int clipY0, int clipX1, int clipY1) {
        int pixelClipX0 = (int)Math.round(this.originX + clipX0 * this.scale);
        int pixelClipY0 = (int)Math.round(this.originY + (clipY0 + this.slideOffset) * this.scale);
        int pixelClipX1 = (int)Math.round(this.originX + clipX1 * this.scale);
        int pixelClipY1 = (int)Math.round(this.originY + (clipY1 + this.slideOffset) * this.scale);
        ItemOutlineRenderer.drawItem(graphics, item, this.originX + x * this.scale, this.originY + (y + this.slideOffset) * this.scale, size * this.scale, new class_8030(pixelClipX0, pixelClipY0, Math.max(0, pixelClipX1 - pixelClipX0), Math.max(0, pixelClipY1 - pixelClipY0)));
    }

    /**
     * The inverse of the render scaling; like the render's mouse mapping, Y subtracts the intro
     * slide offset of the latest frame.
     */
    private double toLocalX(double screenX) {
        return (screenX - this.originX) / this.scale;
    }

    private double toLocalY(double screenY) {
        return (screenY - this.originY) / this.scale - this.slideOffset;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        double mouseX = this.toLocalX(click.comp_4798());
        double mouseY = this.toLocalY(click.comp_4799());
        if (click.method_74245() != 0) {
            return true;
        }
        int rows = this.getRowCount();
        if (LayoutMath.spanLength(rows, CELL_STEP, GRID_VIEW_HEIGHT) > 0.0 && mouseX >= 608.0 && mouseX < 617.0 && mouseY >= CELL_START_Y && mouseY < CELL_START_Y + GRID_VIEW_HEIGHT) {
            int barHeight = LayoutMath.thumbSize(rows, CELL_STEP, GRID_VIEW_HEIGHT);
            int barY = CELL_START_Y + LayoutMath.scrollPosition(this.scrollPos, rows, CELL_STEP, GRID_VIEW_HEIGHT);
            this.dragOffset = mouseY >= barY && mouseY < barY + barHeight ? mouseY - barY : barHeight / 2.0;
            this.draggingScroll = true;
            this.dragTo(mouseY);
            return true;
        }
        for (int i = this.hitAreas.size() - 1; i >= 0; i--) {
            if (this.hitAreas.get(i).contains(mouseX, mouseY)) {
                this.hitAreas.get(i).action().run();
                break;
            }
        }
        return true;
    }

    /**
     * Converts the thumb's top edge, relative to the track top at 102, into a content offset. It
     * writes both the position and the target, so the grid follows the mouse with no easing lag.
     */
    private void dragTo(double mouseY) {
        this.scrollPos = this.scrollTarget = LayoutMath.scrollOffset(mouseY - this.dragOffset - CELL_START_Y, this.getRowCount(), CELL_STEP, GRID_VIEW_HEIGHT);
    }

    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        if (this.draggingScroll) {
            this.dragTo(this.toLocalY(click.comp_4799()));
        }
        return true;
    }

    public boolean method_25406(class_11909 click) {
        // Any button release ends a thumb drag.
        this.draggingScroll = false;
        return true;
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Wheel input over the tab column (base x below 202) is swallowed without scrolling.
        if (this.toLocalX(mouseX) < GRID_X) {
            return true;
        }
        // One notch moves one row (42 units); a positive vertical amount scrolls back toward the
        // top.
        this.scrollTarget = LayoutMath.clampToSpan(this.scrollTarget - verticalAmount * CELL_STEP, this.getRowCount(), CELL_STEP, GRID_VIEW_HEIGHT);
        return true;
    }

    public boolean method_25404(class_11908 input) {
        int key = input.comp_4795();
        // E closes the screen directly.
        if (key == GLFW.GLFW_KEY_E) {
            this.method_25419();
            return true;
        }
        if (key != GLFW.GLFW_KEY_PAGE_DOWN && key != GLFW.GLFW_KEY_DOWN) {
            if (key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_UP) {
                // Up scrolls back one row and Page Up scrolls back 178 units, which is the
                // 220-unit window minus one row. That way one row stays visible across the jump.
                this.scrollTarget = LayoutMath.clampToSpan(this.scrollTarget - (key == GLFW.GLFW_KEY_UP ? CELL_STEP : GRID_VIEW_HEIGHT - CELL_STEP), this.getRowCount(), CELL_STEP, GRID_VIEW_HEIGHT);
                return true;
            }
            if (key == GLFW.GLFW_KEY_HOME) {
                this.scrollTarget = 0.0;
                return true;
            }
            if (key == GLFW.GLFW_KEY_END) {
                // End jumps to the end of the scroll range and Home to the top; keys not handled
                // here go to the parent handler.
                this.scrollTarget = LayoutMath.spanLength(this.getRowCount(), CELL_STEP, GRID_VIEW_HEIGHT);
                return true;
            }
            return super.method_25404(input);
        }
        // Down and Page Down mirror Up and Page Up and scroll forward by 42 and 178.
        this.scrollTarget = LayoutMath.clampToSpan(this.scrollTarget + (key == GLFW.GLFW_KEY_DOWN ? CELL_STEP : GRID_VIEW_HEIGHT - CELL_STEP), this.getRowCount(), CELL_STEP, GRID_VIEW_HEIGHT);
        return true;
    }

    public void method_25432() {
        // Sends a "close" action with an empty key.
        ActionSender.send("close", "");
    }

    /**
     * One tab. keys is the number of keys held, bulk allows opening all at once, and price and
     * amount describe the key purchase. A price above 0 also switches the accent colour to gold.
     */
    private record CaseEntry(String key, String title, class_1799 stack, int keys, boolean bulk, int price, int amount, String note) {
    }

    /**
     * One grid item as parsed by parseItem. color is always opaque, and hasChance decides whether
     * the tooltip shows the set chance, the real chance and the drop count.
     */
    private record CaseItem(class_1799 stack, class_2561 name, List<class_2561> lore, String rarity, int color, String type, String compensation, double chance, double realChance, int dropCount, boolean hasChance) {
    }

    /**
     * A clickable rectangle in base coordinates. contains uses half-open bounds, so rectangles
     * that share an edge never both match one point.
     */
    private record ClickArea(double x, double y, double width, double height, Runnable action) {
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < x + width && pointY >= y && pointY < y + height;
        }
    }
}
