/*
 * Drives a two-level statistics UI: a main menu of mode cards and a tops view with categories, a
 * scrollable ranked table and a "You" footer, all laid out in a 640x360 design space. load fills
 * cards, categories and theme; putBoard stores per-category boards in a static cache shared by all
 * instances and keyed by theme and category. Each frame the render method recomputes scale and
 * offset, clears the hitbox list and redraws, and every clickable element registers a Hitbox whose
 * action the click handler runs. Input moves scrollTarget and rendering eases scrollPos toward it,
 * while an open context menu takes every click.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_634;
import net.minecraft.class_7923;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * Экран статистики: главное меню с карточками-режимами и меню топов игроков по категориям.
 *
 * Меню топов — скобки по углам, статус обновления, hover на строках, контекстное меню
 * по клику на строку, футер «Вы» со скроллом к своей строке.
 */
public final class LeaderboardScreen extends class_437 {

    /**
     * Design canvas size; the render method picks uiScale = min(width/640, height/360) and centres
     * the result, e.g. a 1280x800 window gives scale 2, offsetX 0 and offsetY (800 - 720) / 2 =
     * 40.
     */
    private static final int DW = 640;
    private static final int DH = 360;

    /**
     * Accent colours for places 1 to 3; rankColor gives every other place theme.highlight.
     */
    private static final int RANK_1_COLOR = 0xFFFFD36B;
    private static final int RANK_2_COLOR = 0xFFD8DEE9;
    private static final int RANK_3_COLOR = 0xFFE0A070;

    /**
     * Layout in design units; category row i starts at y = 56 + i * (28 + 3), so the third row (i
     * = 2) starts at 118.
     */
    private static final int TOP_MARGIN = 20;
    private static final int CATEGORY_Y_START = 56;
    private static final int CATEGORY_WIDTH = 170;
    private static final int CATEGORY_HEIGHT = 28;
    private static final int CATEGORY_SPACING = 3;

    private static final int PANEL_X = 202;
    private static final int PANEL_Y = 56;
    private static final int PANEL_WIDTH = 418;
    private static final int PANEL_HEIGHT = 274;
    /**
     * The list shows 208 / 19, about 10.9 rows at once; the clip is 398 wide while row hitboxes
     * are 392 wide and row fills end at x 600.
     */
    private static final int LIST_X = 208;
    private static final int LIST_Y = 84;
    private static final int LIST_CLIP_WIDTH = 398;
    private static final int LIST_HEIGHT = 208;
    private static final int ROW_HEIGHT = 19;
    private static final int FOOT_X = 208;
    private static final int FOOT_Y = 298;
    private static final int FOOT_WIDTH = 406;
    private static final int FOOT_HEIGHT = 26;
    /**
     * The scrollbar track is 3 units wide at x 611, but the grab zone used by hover and clicks
     * spans 608 to 617.
     */
    private static final int SCROLL_X = 611;

    /**
     * Context menu geometry: total height is an 18-unit header plus 18 per entry.
     */
    private static final int MENU_WIDTH = 132;
    private static final int MENU_ROW_HEIGHT = 18;

    /**
     * All colours are ARGB ints; key takes part in the board cache key, so each theme keeps its
     * own boards.
     */
    record Theme(
            String key,
            int titleText,
            int bodyText,
            int accent,
            int surface,
            int highlight,
            int selectedText,
            int panelTop,
            int cardTop,
            int cardBottom,
            int categoryTop,
            int categoryBottom,
            int selectedRow,
            int buttonTop,
            int buttonBottom,
            int buttonEdge
    ) {
        // Names other screens read these colours by, each mapped to the component of the same role.
        int border() { return accent; }
        int borderColor() { return accent; }
        int surfaceColor() { return accent; }
        int baseColor() { return surface; }
        int activeBorderColor() { return surface; }
        int borderHighlight() { return surface; }
        int borderHover() { return surface; }
        int accentColor() { return highlight; }
        int glowColor() { return selectedText; }
        int secondary() { return selectedText; }
        int secondaryAccent() { return selectedText; }
        int text() { return titleText; }
        int textColor() { return titleText; }
        int muted() { return bodyText; }
        int mutedText() { return bodyText; }
        int mutedColor() { return bodyText; }
        int panel() { return panelTop; }
        int card() { return cardTop; }
        int inputFill() { return cardTop; }
        int hoverFill() { return cardBottom; }
        int button() { return categoryTop; }
        int buttonColor() { return categoryTop; }
        int buttonFill() { return categoryTop; }
        int buttonHoverColor() { return categoryBottom; }
        int buttonActive() { return categoryBottom; }
    }

    /**
     * Default theme; load picks it for every "theme" value other than exactly "v1".
     */
    static final Theme THEME_V2 = new Theme(
            "v2",
            0xFFE4D9F2, 0xFF8F86A8, 0xFF494650, 0xFFD1C5ED,
            0xFFFF50EC, 0xFFBF99F9,
            0xFF100D1E, 0xFF120F22, 0xFF1E1838, 0xFF120F22, 0xFF2A2248,
            0x38BF99F9, 0xFF2A1F45, 0xFF3A2C60, 0xFF7A64A8
    );

    /**
     * drawBackground and drawContextMenu compare against this constant by reference, so a
     * different Theme with equal fields would be treated as v2 there.
     */
    static final Theme THEME_V1 = new Theme(
            "v1",
            0xFFF4E8FF, 0xFFB497D6, 0xFF6F0095, 0xFF33DDFE,
            0xFFD201DA, 0xFFF295F7,
            0xE60C0021, 0xE6140030, 0xF0230048, 0xE6140030, 0xF02A0055,
            0x40D201DA, 0xF02A0050, 0xF03A0070, 0xFF8A2BB0
    );
    static final Theme DEFAULT_THEME = THEME_V2;
    static final Theme V1_THEME = THEME_V1;

    /**
     * iw and ih are the image box size, clamped by load to 1..200 and 1..64 and defaulting to 48.
     */
    private record Card(
            String id, String title, String description,
            class_1799 icon, String image, int iw, int ih
    ) {
    }

    /**
     * Icon sources are tried in order: the icon texture name, then stack, then the glyph text.
     */
    private record Category(
            String key, String title, String heading, String suffix,
            String icon, String glyph, class_1799 stack
    ) {
    }

    /**
     * color1 and color2 matter only when gradient is true; player is empty unless it passed the
     * name check in parseRow, and an empty player makes the row not clickable.
     */
    private record Row(
            String name, String player, int color1,
            int color2, boolean gradient, boolean animated,
            String info, long value
    ) {
    }

    /**
     * rank is the viewer's 1-based place (-1 when absent) and self the viewer's own row; isEmpty
     * is true only when there is neither a timestamp nor any row, which shows the "collecting"
     * placeholder instead of "nobody here yet".
     */
    private record Board(List<Row> rows, int rank, Row self, long updated) {
        boolean isEmpty() {
            return this.updated <= 0L && this.rows.isEmpty();
        }
    }

    /**
     * Half-open rectangle in design coordinates: the right and bottom edges are outside.
     */
    private record Hitbox(double x, double y, double width, double height, Runnable action) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX < this.x + this.width
                    && mouseY >= this.y && mouseY < this.y + this.height;
        }
    }

    /**
     * Position of an open context menu, the row it acts on, and whether that row is the viewer's
     * own, which hides the direct-message entry.
     */
    private record MenuState(double x, double y, Row row, boolean isSelf) {
    }

    /**
     * Static, so boards outlive a screen instance; keys look like "v2:kills" for theme key "v2"
     * and category "kills".
     */
    private static final Map<String, Board> CACHE = new HashMap<>();

    static Theme theme = THEME_V2;

    private final List<Card> cards = new ArrayList<>();
    private final List<Category> categories = new ArrayList<>();
    /**
     * Empty means nothing is selected yet; showCategories then selects the first category.
     */
    private String selectedCategory = "";
    /**
     * onCategories switches between the tops view and the cards view; hasCards decides whether
     * going back returns to the cards or sends "back".
     */
    private boolean onCategories;
    private boolean hasCards;

    /**
     * Eased 0..1 hover level per element id; ids carry prefixes such as "card:", "cat:" and
     * "menu:" so different elements never share a value.
     */
    private final Map<String, Float> hoverProgress = new HashMap<>();
    /**
     * Rebuilt on every frame, so only elements drawn in the last frame can be clicked.
     */
    private final List<Hitbox> hitboxes = new ArrayList<>();

    /**
     * Null while no context menu is open.
     */
    private MenuState menu;

    /**
     * Both are in design units from the list top; input writes scrollTarget and rendering eases
     * scrollPos toward it.
     */
    private double scrollPos;
    private double scrollTarget;
    private boolean draggingScroll;

    /**
     * Written by the render method and read by the mouse handlers; before the first frame they are
     * scale 1 with no offset.
     */
    private double uiScale = 1.0;
    private double offsetX;
    private double offsetY;
    private double slide;
    /**
     * Distance from the thumb top to the point where the drag began, kept constant while dragging.
     */
    private double dragOffset;

    private long lastFrameNanos = System.nanoTime();
    /**
     * Start of the 220 ms entrance slide, restarted every time a view is shown.
     */
    private long openedAtMillis = System.currentTimeMillis();
    /**
     * Time of the last "category" request, used to resend every 2.5 s while the board is missing.
     */
    private long lastRequestMillis;

    public LeaderboardScreen() {
        super(class_2561.method_43470("Мир"));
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
     * Drops boards for every theme and category at once.
     */
    static void clearCache() {
        CACHE.clear();
    }

    // ------------------------------------------------------------------
    // ПРИЁМ ДАННЫХ
    // ------------------------------------------------------------------

    private static class_1799 parseItem(JsonObject json) {
        // "cmd" wins over "item"; an "item" id is used only when it parses and
        // class_7923.field_41178 has it, otherwise class_1799.field_8037 is returned.
        if (json.has("cmd")) {
            return RadioScreen.iconFor(json.get("cmd").getAsInt());
        }
        if (json.has("item")) {
            class_2960 id = class_2960.method_12829(json.get("item").getAsString());
            if (id != null && class_7923.field_41178.method_10250(id)) {
                return new class_1799(class_7923.field_41178.method_63535(id));
            }
        }
        return class_1799.field_8037;
    }

    /**
     * A missing key yields "", which the callers treat as "not set" through isEmpty checks.
     */
    private static String getString(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsString() : "";
    }

    /**
     * Rebuilds cards and categories from scratch and closes any menu or drag; the "categories"
     * array is read without a has check, so data must carry it.
     */
    public void load(JsonObject data) {
        this.theme = getString(data, "theme").equals("v1") ? THEME_V1 : THEME_V2;

        this.cards.clear();
        this.categories.clear();
        this.menu = null;
        this.draggingScroll = false;

        // "cards" is optional; with no cards the screen always opens on the tops view.
        if (data.has("cards")) {
            for (JsonElement element : data.getAsJsonArray("cards")) {
                JsonObject card = element.getAsJsonObject();
                this.cards.add(new Card(
                        getString(card, "id"),
                        getString(card, "title"),
                        getString(card, "description"),
                        parseItem(card),
                        getString(card, "image"),
                        card.has("iw") ? Math.clamp(card.get("iw").getAsInt(), 1, 200) : 48,
                        card.has("ih") ? Math.clamp(card.get("ih").getAsInt(), 1, 64) : 48
                ));
            }
        }

        for (JsonElement element : data.getAsJsonArray("categories")) {
            JsonObject category = element.getAsJsonObject();
            this.categories.add(new Category(
                    getString(category, "key"),
                    getString(category, "title"),
                    getString(category, "heading"),
                    getString(category, "suffix"),
                    getString(category, "icon"),
                    getString(category, "glyph"),
                    parseItem(category)
            ));
        }

        this.hasCards = !this.cards.isEmpty();
        // Clearing the selection makes the following showCategories pick the first category and
        // send its request.
        this.selectedCategory = "";
        this.onCategories = false;

        // Opens the tops view when there are no cards or when "view" is "tops"; otherwise it stays
        // on the cards and only restarts the entrance animation.
        if (!this.hasCards || getString(data, "view").equals("tops")) {
            this.showCategories();
        } else {
            this.openedAtMillis = System.currentTimeMillis();
        }
    }

    /**
     * Boards for categories that load did not announce are dropped; the board is stored under the
     * theme active right now, with rank -1 and updated 0 when those fields are absent.
     */
    public void putBoard(JsonObject data) {
        String key = data.get("key").getAsString();
        if (this.findCategory(key) == null) {
            return;
        }

        List<Row> rows = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("rows")) {
            rows.add(parseRow(element.getAsJsonObject()));
        }

        int rank = data.has("rank") ? data.get("rank").getAsInt() : -1;
        Row self = data.has("self") ? parseRow(data.getAsJsonObject("self")) : null;
        long updated = data.has("updated") ? data.get("updated").getAsLong() : 0L;
        // List.copyOf gives the board an unmodifiable row list, which the render method and the
        // click lambdas can hold between frames.
        CACHE.put(this.theme.key + ":" + key, new Board(List.copyOf(rows), rank, self, updated));
    }

    /**
     * "n" and "v" are required; colours are used only when both "c1" and "c2" exist, e.g.
     * {"n":"Ann","v":1500} gives a plain white "Ann" with value 1500 and no player.
     */
    private static Row parseRow(JsonObject entry) {
        boolean gradient = entry.has("c1") && entry.has("c2");
        String player = getString(entry, "p");
        // Only 1 to 16 letters, digits or underscores pass, so "p":"a b" becomes empty and that
        // row gets no click hitbox or context menu.
        if (!player.matches("[A-Za-z0-9_]{1,16}")) {
            player = "";
        }
        return new Row(
                entry.get("n").getAsString(),
                player,
                gradient ? entry.get("c1").getAsInt() : 0xFFFFFF,
                gradient ? entry.get("c2").getAsInt() : 0xFFFFFF,
                gradient,
                entry.has("a") && entry.get("a").getAsBoolean(),
                getString(entry, "i"),
                entry.get("v").getAsLong()
        );
    }

    /**
     * Uses the same theme-prefixed key as putBoard; a category without a received board returns
     * null.
     */
    private Board getBoard(String key) {
        return CACHE.get(this.theme.key + ":" + key);
    }

    private Category findCategory(String key) {
        for (Category category : this.categories) {
            if (category.key.equals(key)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Switching views closes the menu and restarts the entrance slide; an existing selection is
     * kept, so returning to the tops view sends no new request.
     */
    private void showCategories() {
        this.onCategories = true;
        this.menu = null;
        this.openedAtMillis = System.currentTimeMillis();
        if (this.selectedCategory.isEmpty() && !this.categories.isEmpty()) {
            this.selectCategory(this.categories.getFirst().key);
        }
    }

    /**
     * Reselecting the current category does nothing, so it sends no duplicate request and keeps
     * the scroll; a new one resets scroll, drag and menu and stamps lastRequestMillis so the 2.5 s
     * retry counts from this request.
     */
    private void selectCategory(String key) {
        if (key.equals(this.selectedCategory)) {
            return;
        }
        this.selectedCategory = key;
        this.scrollTarget = 0.0;
        this.scrollPos = 0.0;
        this.draggingScroll = false;
        this.menu = null;
        ActionSender.send("category", key);
        this.lastRequestMillis = System.currentTimeMillis();
    }

    /**
     * From the tops view with cards present it returns to the cards locally; from the cards, or
     * when there are no cards, it sends "back".
     */
    private void goBack() {
        this.playClickSound();
        this.menu = null;
        this.draggingScroll = false;
        if (this.onCategories && this.hasCards) {
            this.onCategories = false;
            this.openedAtMillis = System.currentTimeMillis();
        } else {
            ActionSender.send("back", "");
        }
    }

    private void playClickSound() {
        // Skipped while field_22787 is null, so actions can run before the screen is attached.
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(
                    class_1109.method_4757(
                            class_3414.method_47908(
                                    class_2960.method_60655("workshop47", "menu_button_1")),
                            1.0F, 0.5F
                    )
            );
        }
    }

    /**
     * Exponential smoothing that does not depend on frame rate: at delta 1/60 the factor is 1 -
     * e^(-14/60) ≈ 0.208, so hover moves from 0 to about 0.21 in the first frame.
     */
    private float animateHover(String id, boolean hovered, double delta) {
        float current = this.hoverProgress.getOrDefault(id, 0.0F);
        float target = hovered ? 1.0F : 0.0F;
        current += (float) ((target - current) * (1.0 - Math.exp(-14.0 * delta)));
        this.hoverProgress.put(id, current);
        return current;
    }

    /**
     * Scales the existing alpha rather than replacing it: 0xFF at alpha 0.5 becomes round(127.5) =
     * 128, while 0x80 at 0.5 becomes 64.
     */
    private static int withAlpha(int color, double alpha) {
        return (int) Math.round((color >>> 24 & 0xFF) * Math.clamp(alpha, 0.0, 1.0)) << 24 | color & 0xFFFFFF;
    }

    /**
     * Alpha is interpolated here with a clamped fraction; the RGB part comes from
     * LayoutMath.blendColor, keeping only its low 24 bits.
     */
    private static int blendColor(int from, int to, double fraction) {
        double t = Math.clamp(fraction, 0.0, 1.0);
        int alpha = (int) Math.round((from >>> 24 & 0xFF) + ((to >>> 24 & 0xFF) - (from >>> 24 & 0xFF)) * t);
        return alpha << 24 | LayoutMath.blendColor(from, to, fraction) & 0xFFFFFF;
    }

    /**
     * Fills first, then draws the 1-unit border; the side edges skip the top and bottom rows so
     * corner pixels are not drawn twice with a translucent border.
     */
    static void drawFrame(class_332 graphics, int x, int y, int width, int height, int fill, int border) {
        graphics.method_25294(x, y, x + width, y + height, fill);
        graphics.method_25294(x, y, x + width, y + 1, border);
        graphics.method_25294(x, y + height - 1, x + width, y + height, border);
        graphics.method_25294(x, y + 1, x + 1, y + height - 1, border);
        graphics.method_25294(x + width - 1, y + 1, x + width, y + height - 1, border);
    }

    /** Скобки по углам рамки. */
    static void drawCorners(class_332 graphics, int x, int y, int width, int height, int color, int length) {
        // The brackets sit one unit outside the frame; with x 20 and length 8 the top-left
        // horizontal arm runs from 18 to 28.
        graphics.method_25294(x - 2, y - 2, x + length, y - 1, color);
        graphics.method_25294(x - 2, y - 2, x - 1, y + length, color);
        graphics.method_25294(x + width - length, y - 2, x + width + 2, y - 1, color);
        graphics.method_25294(x + width + 1, y - 2, x + width + 2, y + length, color);
        graphics.method_25294(x - 2, y + height + 1, x + length, y + height + 2, color);
        graphics.method_25294(x - 2, y + height - length, x - 1, y + height + 2, color);
        graphics.method_25294(x + width - length, y + height + 1, x + width + 2, y + height + 2, color);
        graphics.method_25294(x + width + 1, y + height - length, x + width + 2, y + height + 2, color);
    }

    /**
     * alignment below 0 anchors the left edge, 0 the centre, above 0 the right edge; the offset is
     * in unscaled text units applied after scaling, so a 100-wide text at scale 1.5 centred starts
     * 75 units left of the anchor.
     */
    private void drawTextScaled(class_332 graphics, class_2561 text, double anchorX, double anchorY,
            float scale, int color, int alignment) {
        Matrix3x2fStack matrix = graphics.method_51448();
        matrix.pushMatrix();
        int textWidth = this.field_22793.method_27525(text);
        int drawX = alignment < 0 ? 0 : alignment == 0 ? -textWidth / 2 : -textWidth;
        matrix.translate((float) anchorX, (float) anchorY);
        matrix.scale(scale, scale);
        graphics.method_27535(this.field_22793, text, drawX, 0, color);
        matrix.popMatrix();
    }

    /**
     * At scale 3 a 16-unit item covers 48 units, which is why drawCard places it 24 units left of
     * the card centre.
     */
    private void drawItemScaled(class_332 graphics, class_1799 stack, double x, double y, float scale) {
        Matrix3x2fStack matrix = graphics.method_51448();
        matrix.pushMatrix();
        matrix.translate((float) x, (float) y);
        matrix.scale(scale, scale);
        graphics.method_51427(stack, 0, 0);
        matrix.popMatrix();
    }

    /** Градиент сверху и мерцающие звёзды в псевдослучайных позициях. */
    private static void drawStars(class_332 graphics, int width, int height, long timeMillis) {
        // The top half gets a faint gradient; star positions come from a hash of the index only,
        // so every frame puts each star in the same place.
        int half = height / 2;
        graphics.method_25296(0, 0, width, half, 0x40261A4A, 0x00080714);
        for (int i = 0; i < 170; i++) {
            long hash = (i * 0x9E3779B97F4A7C15L);
            hash = (hash ^ (hash >>> 29)) * 0xBF58476D1CE4E5B9L;
            hash ^= hash >>> 32;
            // Math.max(1, ...) keeps the modulo valid for a zero-sized screen; y uses higher hash
            // bits than x so the two coordinates differ.
            int x = (int) Math.floorMod(hash, (long) Math.max(1, width));
            int y = (int) Math.floorMod(hash >>> 20, (long) Math.max(1, height));
            // Brightness swings between 0.25 and 1 at a per-star speed from 0.4 to 1.3 rad/s, and
            // adding i to the phase keeps neighbours out of step.
            double twinkle = 0.25 + 0.75 * Math.abs(Math.sin(timeMillis / 1000.0 * (0.4 + (i % 7) * 0.15) + i));
            // Every fifth star is tinted, every third is brighter (0.9 vs 0.55), and every
            // eleventh also gets a plus-shaped halo at half its alpha.
            int color = withAlpha(i % 5 == 0 ? 0xFFD1C5ED : 0xFFFFFFFF, twinkle * (i % 3 == 0 ? 0.9 : 0.55));
            graphics.method_25294(x, y, x + 1, y + 1, color);
            if (i % 11 == 0) {
                graphics.method_25294(x - 1, y, x + 2, y + 1, withAlpha(color, 0.5));
                graphics.method_25294(x, y - 1, x + 1, y + 2, withAlpha(color, 0.5));
            }
        }
    }

    /**
     * v1 paints the "background" image over an opaque fill and falls back to stars only when
     * WordImageCache cannot draw it; v2 always uses stars, and particles always go on top.
     */
    static void drawBackground(class_332 graphics, Theme theme, int width, int height, long timeMillis) {
        if (theme == THEME_V1) {
            graphics.method_25294(0, 0, width, height, 0xFF07051A);
            if (!WordImageCache.drawWord(graphics, "background", 0.0F, 0.0F, width, height)) {
                drawStars(graphics, width, height, timeMillis);
            }
        } else {
            graphics.method_25294(0, 0, width, height, 0xFF080714);
            drawStars(graphics, width, height, timeMillis);
        }
        ParticleRenderer.render(graphics, width, height, timeMillis);
    }

    private void drawCurrentBackground(class_332 graphics, long timeMillis) {
        drawBackground(graphics, this.theme, this.field_22789, this.field_22790, timeMillis);
    }

    // ------------------------------------------------------------------
    // РЕНДЕР
    // ------------------------------------------------------------------

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // delta is capped at 0.1 s so a long stall moves animations by at most one ordinary large
        // step.
        long nowNanos = System.nanoTime();
        double delta = Math.min(0.1, (nowNanos - this.lastFrameNanos) / 1_000_000_000.0);
        this.lastFrameNanos = nowNanos;
        long nowMillis = System.currentTimeMillis();

        this.uiScale = Math.min(this.field_22789 / (double) DW, this.field_22790 / (double) DH);
        this.offsetX = (this.field_22789 - DW * this.uiScale) / 2.0;
        this.offsetY = (this.field_22790 - DH * this.uiScale) / 2.0;
        // Cleared before drawing so stale rectangles from the last frame cannot receive clicks.
        this.hitboxes.clear();

        this.drawCurrentBackground(graphics, nowMillis);

        // Cubic ease-out over 220 ms: at 110 ms elapsed is 0.5, entrance 0.875 and slide 1.25
        // units, dropping to 0 at 220 ms.
        double elapsed = Math.min(1.0, (nowMillis - this.openedAtMillis) / 220.0);
        double entrance = 1.0 - Math.pow(1.0 - elapsed, 3.0);
        slide = (1.0 - entrance) * 10.0;

        double localX = (mouseX - this.offsetX) / this.uiScale;
        // slide is subtracted so hover tests line up with content that is drawn shifted down
        // during the entrance.
        double localY = (mouseY - this.offsetY) / this.uiScale - slide;
        boolean menuOpen = this.menu != null;

        Matrix3x2fStack matrix = graphics.method_51448();
        matrix.pushMatrix();
        matrix.translate((float) this.offsetX, (float) (this.offsetY + slide * this.uiScale));
        matrix.scale((float) this.uiScale, (float) this.uiScale);

        if (this.onCategories) {
            // With a menu open, -1 coordinates are passed so nothing underneath shows hover or
            // registers as hovered.
            this.drawBoardPanel(graphics, menuOpen ? -1.0 : localX, menuOpen ? -1.0 : localY, delta, nowMillis);
        } else {
            this.drawMainMenu(graphics, menuOpen ? -1.0 : localX, menuOpen ? -1.0 : localY, delta);
        }
        // Drawn last inside the same transform, so it appears above the panel.
        if (this.menu != null) {
            this.drawContextMenu(graphics, localX, localY, delta);
        }
        matrix.popMatrix();

        // While the selected board is still missing, the request is resent at most once every 2.5
        // s.
        if (this.onCategories && this.getBoard(this.selectedCategory) == null
                && nowMillis - this.lastRequestMillis > 2500L) {
            this.lastRequestMillis = nowMillis;
            ActionSender.send("category", this.selectedCategory);
        }
    }

    private void drawMainMenu(class_332 graphics, double mouseX, double mouseY, double delta) {
        this.drawTextScaled(graphics, class_2561.method_43470("Выберите интересующий вас режим работы"),
                DW / 2.0, 62.0, 1.25F, this.theme.bodyText, 0);

        int cardWidth = 230;
        int cardGap = 30;
        // Cards are centred as a group: two cards give 2 * 230 + 30 = 490, so startX = (640 - 490)
        // / 2 = 75.
        int totalWidth = this.cards.size() * cardWidth + (this.cards.size() - 1) * cardGap;
        int startX = (DW - totalWidth) / 2;

        int x = startX;
        for (Card card : this.cards) {
            this.drawCard(graphics, card, x, 92, mouseX, mouseY, delta, () -> {
                this.playClickSound();
                // The "tops" card opens the category view locally; any other card id is sent as an
                // action.
                if (card.id.equals("tops")) {
                    this.showCategories();
                } else {
                    ActionSender.send(card.id, "");
                }
            });
            x += cardWidth + cardGap;
        }

        // Centred 120-wide button, DW / 2 - 60 = 260.
        this.drawButton(graphics, "back", DW / 2 - 60, 282, 120, 22, "Назад", mouseX, mouseY, delta, this::goBack);
        this.drawTextScaled(graphics, class_2561.method_43470("Esc — закрыть"),
                DW / 2.0, 334.0, 1.0F, withAlpha(this.theme.bodyText, 0.7), 0);
    }

    private void drawCard(class_332 graphics, Card card, int x, int y, double mouseX, double mouseY,
            double delta, Runnable action) {
        int width = 230;
        int height = 164;
        // Hover is tested against the unlifted rectangle while the hitbox uses the lifted one, at
        // most 3 units higher.
        boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        float hover = this.animateHover("card:" + card.id, hovered, delta);
        int lift = Math.round(-3.0F * hover);

        drawFrame(graphics, x, y + lift, width, height,
                blendColor(this.theme.cardTop, this.theme.cardBottom, hover),
                LayoutMath.blendColor(this.theme.accent, this.theme.surface, hover));
        drawCorners(graphics, x, y + lift, width, height,
                LayoutMath.blendColor(this.theme.bodyText, this.theme.highlight, hover), 8);
        graphics.method_25296(x + 1, y + lift + 1, x + width - 1, y + lift + 70,
                withAlpha(0xFF3A2A6A, 0.25 + 0.35 * hover), 0);

        // The image is centred in a 64-high slot 12 units below the top; the item icon is drawn
        // only when no image was drawn.
        boolean drewImage = !card.image.isEmpty() && CognitionTextures.drawTexture(graphics, card.image,
                x + (width - card.iw) / 2, y + lift + 12 + (64 - card.ih) / 2, card.iw, card.ih);
        if (!drewImage && !card.icon.method_7960()) {
            this.drawItemScaled(graphics, card.icon, x + width / 2.0 - 24, y + lift + 20, 3.0F);
        }

        this.drawTextScaled(graphics, class_2561.method_43470(card.title),
                x + width / 2.0, y + lift + 84, 1.5F,
                LayoutMath.blendColor(this.theme.titleText, 0xFFFFFF, hover), 0);

        // The description wraps at 190 units and only the first three lines are shown, each
        // centred on its own width.
        List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(card.description), 190);
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            class_5481 line = lines.get(i);
            graphics.method_35720(this.field_22793, line, x + (width - this.field_22793.method_30880(line)) / 2,
                    y + lift + 108 + i * 11, this.theme.bodyText);
        }

        // The underline grows from the centre: hover 0.5 gives round(105 * 0.5) = 53, a bar 106
        // units wide.
        int halfWidth = (int) Math.round((width / 2.0 - 10.0) * hover);
        if (halfWidth > 0) {
            graphics.method_25294(x + width / 2 - halfWidth, y + lift + height - 3,
                    x + width / 2 + halfWidth, y + lift + height - 2, this.theme.highlight);
        }

        this.hitboxes.add(new Hitbox(x, y + lift, width, height, action));
    }

    private void drawButton(class_332 graphics, String id, int x, int y, int width, int height,
            String label, double mouseX, double mouseY, double delta, Runnable action) {
        // id keys the hover state, so two buttons with the same id would share one animation.
        boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        float hover = this.animateHover(id, hovered, delta);
        drawFrame(graphics, x, y, width, height,
                blendColor(this.theme.categoryTop, this.theme.categoryBottom, hover),
                LayoutMath.blendColor(this.theme.accent, this.theme.surface, hover));
        // (height - 8) / 2 places the label vertically, e.g. 7 for a 22-high button.
        graphics.method_27534(this.field_22793, class_2561.method_43470(label),
                x + width / 2, y + (height - 8) / 2,
                LayoutMath.blendColor(this.theme.titleText, 0xFFFFFF, hover));
        this.hitboxes.add(new Hitbox(x, y, width, height, action));
    }

    /** Имя игрока: посимвольный градиент (при анимации — со сдвигом по времени) и доп. подпись. */
    private class_2561 rowText(Row row, long nowMillis) {
        class_5250 text = class_2561.method_43473();
        if (row.gradient) {
            int[] codePoints = row.name.codePoints().toArray();
            // Animated gradients move their phase from 0 to 2 over every 4 seconds; code points
            // keep characters outside the basic plane in one piece.
            double phase = row.animated ? nowMillis % 4000L / 2000.0 : 0.0;
            for (int i = 0; i < codePoints.length; i++) {
                text.method_10852(class_2561.method_43470(Character.toString(codePoints[i]))
                        .method_54663(LayoutMath.pingPongColor(row.color1, row.color2, i, codePoints.length, phase)
                                & 0xFFFFFF));
            }
        } else {
            text.method_10852(class_2561.method_43470(row.name).method_54663(0xFFFFFF));
        }
        // The extra info is appended in plain white after a space, whether or not the name uses a
        // gradient.
        if (!row.info.isEmpty()) {
            text.method_10852(class_2561.method_43470(" " + row.info).method_54663(0xFFFFFF));
        }
        return text;
    }

    private int rankColor(int rank) {
        return rank == 1 ? RANK_1_COLOR : rank == 2 ? RANK_2_COLOR : rank == 3 ? RANK_3_COLOR : this.theme.highlight;
    }

    /**
     * A texture that fails to draw falls through to the item stack, then to the glyph, which is
     * centred at x + 8 in white.
     */
    private void drawCategoryIcon(class_332 graphics, Category category, int x, int y) {
        if (!category.icon.isEmpty() && CognitionTextures.drawTexture(graphics, category.icon, x, y, 16, 16)) {
            return;
        }
        if (!category.stack.method_7960()) {
            this.drawItemScaled(graphics, category.stack, x, y, 1.0F);
        } else if (!category.glyph.isEmpty()) {
            this.drawTextScaled(graphics, class_2561.method_43470(category.glyph), x + 8, y + 4, 1.0F, -1, 0);
        }
    }

    private void drawBoardPanel(class_332 graphics, double mouseX, double mouseY, double delta, long nowMillis) {
        this.drawButton(graphics, "tops_back", TOP_MARGIN, 18, 80, 20, "‹ Назад", mouseX, mouseY, delta, this::goBack);
        this.drawTextScaled(graphics, class_2561.method_43470("ТОПЫ ИГРОКОВ"),
                DW / 2.0, 22.0, 1.5F, this.theme.titleText, 0);
        // Title underline with a small highlight mark at its middle, x 318 to 322.
        graphics.method_25294(260, 38, 380, 39, this.theme.accent);
        graphics.method_25294(318, 37, 322, 40, this.theme.highlight);

        for (int i = 0; i < this.categories.size(); i++) {
            Category category = this.categories.get(i);
            int x = TOP_MARGIN;
            int y = CATEGORY_Y_START + i * (CATEGORY_HEIGHT + CATEGORY_SPACING);
            boolean selected = category.key.equals(this.selectedCategory);
            boolean hovered = mouseX >= x && mouseX < x + CATEGORY_WIDTH && mouseY >= y && mouseY < y + CATEGORY_HEIGHT;
            // Selected categories are animated as if hovered, so the selected row stays fully
            // highlighted.
            float hover = this.animateHover("cat:" + category.key, hovered || selected, delta);

            drawFrame(graphics, x, y, CATEGORY_WIDTH, CATEGORY_HEIGHT,
                    blendColor(this.theme.categoryTop, this.theme.categoryBottom, hover),
                    selected ? this.theme.surface
                            : LayoutMath.blendColor(this.theme.accent, this.theme.bodyText, hover));
            if (selected) {
                graphics.method_25294(x, y, x + 2, y + CATEGORY_HEIGHT, this.theme.highlight);
            }
            this.drawCategoryIcon(graphics, category, x + 7, y + 6);
            this.drawTextScaled(graphics, class_2561.method_43470(category.title),
                    x + 29, y + 10, 1.0F, selected ? 0xFFFFFFFF : this.theme.titleText, -1);

            Board board = this.getBoard(category.key);
            // A "#rank" badge appears only once a board with a positive rank has arrived for that
            // category.
            if (board != null && board.rank > 0) {
                this.drawTextScaled(graphics, class_2561.method_43470("#" + board.rank),
                        x + CATEGORY_WIDTH - 7, y + 10, 1.0F,
                        selected ? this.theme.selectedText : this.theme.bodyText, 1);
            }

            String key = category.key;
            // key is captured per iteration; the click sound plays only when the selection
            // actually changes.
            this.hitboxes.add(new Hitbox(x, y, CATEGORY_WIDTH, CATEGORY_HEIGHT, () -> {
                if (!key.equals(this.selectedCategory)) {
                    this.playClickSound();
                }
                this.selectCategory(key);
            }));
        }

        drawFrame(graphics, PANEL_X, PANEL_Y, PANEL_WIDTH, PANEL_HEIGHT, this.theme.panelTop, this.theme.accent);
        drawCorners(graphics, PANEL_X, PANEL_Y, PANEL_WIDTH, PANEL_HEIGHT, this.theme.surface, 10);

        // With no category selected, only the empty panel frame is drawn.
        Category category = this.findCategory(this.selectedCategory);
        if (category == null) {
            return;
        }
        Board board = this.getBoard(this.selectedCategory);

        this.drawTextScaled(graphics, class_2561.method_43470(category.heading),
                LIST_X + 4, PANEL_Y + 10, 1.0F, 0xFFFFFFFF, -1);
        if (board != null) {
            this.drawTextScaled(graphics,
                    class_2561.method_43470(LayoutMath.formatUpdatedAgo(board.updated, nowMillis)),
                    610.0, PANEL_Y + 10, 1.0F, this.theme.bodyText, 1);
        }
        graphics.method_25294(LIST_X, PANEL_Y + 23, 614, PANEL_Y + 24, this.theme.accent);

        if (board == null || board.isEmpty()) {
            // The dots cycle through 0 to 3 every 400 ms while data is collected.
            int phase = (int) ((nowMillis / 400L) % 4);
            this.drawTextScaled(graphics,
                    class_2561.method_43470("Сбор данных" + ".".repeat(phase)),
                    407.0, LIST_Y + 100.0, 1.0F, this.theme.bodyText, 0);
            return;
        }

        List<Row> rows = board.rows;
        int capacity = LIST_HEIGHT;
        // Easing is paused while dragging, because the drag writes scrollPos directly.
        if (!this.draggingScroll) {
            this.scrollPos += (this.scrollTarget - this.scrollPos) * (1.0 - Math.exp(-18.0 * delta));
        }
        // Both values are clamped every frame, so a board that shrank after a refresh cannot leave
        // the scroll past its end.
        this.scrollPos = LayoutMath.clampToSpan(this.scrollPos, rows.size(), ROW_HEIGHT, capacity);
        this.scrollTarget = LayoutMath.clampToSpan(this.scrollTarget, rows.size(), ROW_HEIGHT, capacity);

        if (rows.isEmpty()) {
            this.drawTextScaled(graphics, class_2561.method_43470("Пока здесь никого нет"),
                    407.0, LIST_Y + 100.0, 1.0F, this.theme.bodyText, 0);
        }

        // The hover area stops at x 600 to leave out the scrollbar, and hover is off during a
        // scrollbar drag.
        boolean listHovered = mouseX >= LIST_X && mouseX < 600.0
                && mouseY >= LIST_Y && mouseY < LIST_Y + LIST_HEIGHT && !this.draggingScroll;
        // Rows are drawn between method_44379 and method_44380 with the list rectangle as bounds,
        // so rows cut by scrolling stay inside the list.
        graphics.method_44379(LIST_X, LIST_Y, LIST_X + LIST_CLIP_WIDTH, LIST_Y + LIST_HEIGHT);

        int firstVisible = LayoutMath.indexAt(this.scrollPos, ROW_HEIGHT);
        int lastVisible = LayoutMath.lastIndexAt(this.scrollPos, ROW_HEIGHT, capacity, rows.size());
        for (int index = firstVisible; index <= lastVisible; index++) {
            Row row = rows.get(index);
            // Place is the list index plus one, and the viewer's row is the one whose place equals
            // board.rank.
            int rank = index + 1;
            int rowY = (int) Math.round(LIST_Y + index * ROW_HEIGHT - this.scrollPos);
            boolean isSelf = rank == board.rank;
            boolean hovered = listHovered && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT;
            // The menu row is compared by reference, which works because the board's row objects
            // stay the same until putBoard replaces the board.
            boolean selected = this.menu != null && this.menu.row == row;

            // Stripe, own-row tint and hover tint are layered, so the viewer's row still shows
            // hover.
            if (index % 2 == 0) {
                graphics.method_25294(LIST_X, rowY, 600, rowY + ROW_HEIGHT, 0x0CFFFFFF);
            }
            if (isSelf) {
                graphics.method_25294(LIST_X, rowY, 600, rowY + ROW_HEIGHT, this.theme.selectedRow);
            }
            if (hovered || selected) {
                graphics.method_25294(LIST_X, rowY, 600, rowY + ROW_HEIGHT, 0x18FFFFFF);
            }
            if (rank <= 3) {
                graphics.method_25294(LIST_X, rowY + 2, LIST_X + 2, rowY + ROW_HEIGHT - 2, rankColor(rank));
            }

            this.drawTextScaled(graphics, class_2561.method_43470("#" + rank),
                    LIST_X + 36, rowY + 6, 1.0F, isSelf ? this.theme.selectedText : rankColor(rank), 1);
            this.drawTextScaled(graphics, rowText(row, nowMillis),
                    LIST_X + 44, rowY + 6, 1.0F, 0xFFFFFFFF, -1);
            this.drawTextScaled(graphics,
                    class_2561.method_43470(LayoutMath.groupDigits(row.value) + category.suffix),
                    594.0, rowY + 6, 1.0F, 0xFFFFFFFF, 1);

            if (!row.player.isEmpty()) {
                // The hitbox is cut to the visible list: a row at y 75 with the list at 84 gets a
                // hitbox from 84 to 94, 10 units high.
                int hitTop = Math.max(rowY, LIST_Y);
                int hitBottom = Math.min(rowY + ROW_HEIGHT, LIST_Y + LIST_HEIGHT);
                if (hitBottom > hitTop) {
                    this.hitboxes.add(new Hitbox(LIST_X, hitTop, 392.0, hitBottom - hitTop, () -> {
                        this.playClickSound();
                        // The lambda keeps this frame's mouse position; the menu is placed there,
                        // limited to x 504 and y 316.
                        this.menu = new MenuState(Math.min(mouseX, DW - 136),
                                Math.min(mouseY, DH - 44), row, isSelf);
                    }));
                }
            }
        }
        graphics.method_44380();

        // The scrollbar appears only when the rows are taller than the 208-unit list.
        if (LayoutMath.spanLength(rows.size(), ROW_HEIGHT, capacity) > 0.0) {
            int barHeight = LayoutMath.thumbSize(rows.size(), ROW_HEIGHT, capacity);
            int barY = LIST_Y + LayoutMath.scrollPosition(this.scrollPos, rows.size(), ROW_HEIGHT, capacity);
            boolean highlight = this.draggingScroll || (mouseX >= SCROLL_X - 3 && mouseX < SCROLL_X + 6
                    && mouseY >= LIST_Y && mouseY < LIST_Y + LIST_HEIGHT);
            graphics.method_25294(SCROLL_X, LIST_Y, SCROLL_X + 3, LIST_Y + LIST_HEIGHT, 0x30FFFFFF);
            graphics.method_25294(SCROLL_X, barY, SCROLL_X + 3, barY + barHeight,
                    highlight ? 0xFFFFFFFF : this.theme.surface);
        }

        boolean footHovered = mouseX >= LIST_X && mouseX < 614.0
                && mouseY >= FOOT_Y && mouseY < FOOT_Y + FOOT_HEIGHT;
        // The footer reacts to hover only when the viewer's place lies inside the loaded rows.
        float footProgress = this.animateHover("foot", footHovered && board.rank > 0 && board.rank <= rows.size(), delta);
        drawFrame(graphics, FOOT_X, FOOT_Y, FOOT_WIDTH, FOOT_HEIGHT,
                blendColor(this.theme.buttonTop, this.theme.buttonBottom, footProgress),
                LayoutMath.blendColor(this.theme.buttonEdge, this.theme.selectedText, footProgress));

        // Without a positive rank the label shows "—" instead of a number.
        class_5250 youLabel = class_2561.method_43470("Вы: #" + (board.rank > 0 ? board.rank : "—"));
        this.drawTextScaled(graphics, youLabel, LIST_X + 9, FOOT_Y + 9, 1.0F, this.theme.selectedText, -1);
        if (board.self != null) {
            // The viewer's name starts 8 units after the end of the label, whose width is measured
            // unscaled.
            this.drawTextScaled(graphics, rowText(board.self, nowMillis),
                    LIST_X + 17 + this.field_22793.method_27525(youLabel), FOOT_Y + 9, 1.0F, 0xFFFFFFFF, -1);
            this.drawTextScaled(graphics,
                    class_2561.method_43470(LayoutMath.groupDigits(board.self.value) + category.suffix),
                    SCROLL_X - 6, FOOT_Y + 9, 1.0F, 0xFFFFFFFF, 1);
        }

        // The footer is clickable only when the viewer's place is among the loaded rows.
        if (board.rank > 0 && board.rank <= rows.size()) {
            int targetRank = board.rank - 1;
            this.hitboxes.add(new Hitbox(FOOT_X, FOOT_Y, FOOT_WIDTH, FOOT_HEIGHT, () -> {
                this.playClickSound();
                this.scrollTarget = LayoutMath.centeredClamp(targetRank, rows.size(), ROW_HEIGHT, capacity);
            }));
        }
    }

    // ------------------------------------------------------------------
    // КОНТЕКСТНОЕ МЕНЮ
    // ------------------------------------------------------------------

    private List<Map.Entry<String, Runnable>> buildContextMenu(MenuState state) {
        // Rebuilt on every draw and every click so entries stay matched by index; it must be
        // called only while the menu is open.
        List<Map.Entry<String, Runnable>> entries = new ArrayList<>();
        String player = state.row.player;
        entries.add(Map.entry("Открыть профиль", () -> {
            // The connection is taken before method_1507(null) runs, and the command is sent
            // through it afterwards.
            if (this.field_22787 != null && this.field_22787.method_1562() != null) {
                class_634 connection = this.field_22787.method_1562();
                this.field_22787.method_1507(null);
                connection.method_45730("profile " + player);
            }
        }));
        // The viewer cannot message their own row; the entry opens class_408 with "/msg <player> "
        // typed in.
        if (!state.isSelf) {
            entries.add(Map.entry("Написать в ЛС", () -> {
                if (this.field_22787 != null) {
                    this.field_22787.method_1507(new class_408("/msg " + player + " ", false));
                }
            }));
        }
        return entries;
    }

    private void drawContextMenu(class_332 graphics, double mouseX, double mouseY, double delta) {
        List<Map.Entry<String, Runnable>> entries = this.buildContextMenu(this.menu);
        int x = (int) this.menu.x;
        int y = (int) this.menu.y;
        // Two entries give 18 + 2 * 18 = 54 units; entry i starts at y + 17 + i * 18, below the
        // name header and the divider.
        int height = 18 + entries.size() * MENU_ROW_HEIGHT;

        graphics.method_71048();
        drawFrame(graphics, x, y, MENU_WIDTH, height,
                this.theme == THEME_V1 ? 0xF8140030 : 0xFA141026, this.theme.surface);
        this.drawTextScaled(graphics, class_2561.method_43470(this.menu.row.name),
                x + 6, y + 5, 1.0F, this.theme.bodyText, -1);
        graphics.method_25294(x + 4, y + 15, x + MENU_WIDTH - 4, y + 16, this.theme.accent);

        for (int i = 0; i < entries.size(); i++) {
            int rowY = y + 17 + i * MENU_ROW_HEIGHT;
            boolean hovered = mouseX >= x && mouseX < x + MENU_WIDTH
                    && mouseY >= rowY && mouseY < rowY + MENU_ROW_HEIGHT;
            float hover = this.animateHover("menu:" + i, hovered, delta);
            // The fill is skipped below 0.01 so fully faded rows cost no draw call.
            if (hover > 0.01) {
                graphics.method_25294(x + 1, rowY, x + MENU_WIDTH - 1, rowY + MENU_ROW_HEIGHT,
                        withAlpha(this.theme.categoryBottom, hover));
            }
            if (hovered) {
                graphics.method_25294(x + 1, rowY + 2, x + 3, rowY + MENU_ROW_HEIGHT - 2, this.theme.highlight);
            }
            this.drawTextScaled(graphics, class_2561.method_43470(entries.get(i).getKey()),
                    x + 9, rowY + 5, 1.0F, hovered ? 0xFFFFFFFF : this.theme.titleText, -1);
        }
    }

    /**
     * Uses the same row geometry as drawContextMenu; any click while the menu is open is consumed,
     * and a click outside only closes it.
     */
    private boolean handleMenuClick(double mouseX, double mouseY) {
        List<Map.Entry<String, Runnable>> entries = this.buildContextMenu(this.menu);
        int x = (int) this.menu.x;
        int y = (int) this.menu.y;
        for (int i = 0; i < entries.size(); i++) {
            int rowY = y + 17 + i * MENU_ROW_HEIGHT;
            if (mouseX >= x && mouseX < x + MENU_WIDTH && mouseY >= rowY && mouseY < rowY + MENU_ROW_HEIGHT) {
                this.playClickSound();
                Runnable action = entries.get(i).getValue();
                // The menu is cleared before the action runs, so an action that changes screens
                // does not leave a stale menu.
                this.menu = null;
                action.run();
                return true;
            }
        }
        this.menu = null;
        return true;
    }

    // ------------------------------------------------------------------
    // ВВОД
    // ------------------------------------------------------------------

    private int rowCount() {
        // Zero when the selected board is missing, which keeps the scroll helpers at zero span.
        Board board = this.getBoard(this.selectedCategory);
        return board == null ? 0 : board.rows.size();
    }

    /**
     * Like the render method, these conversions subtract the entrance slide of the latest frame.
     */
    private double toLocalX(double mouseX) {
        return (mouseX - this.offsetX) / this.uiScale;
    }

    private double toLocalY(double mouseY) {
        return (mouseY - this.offsetY) / this.uiScale - this.slide;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        double x = this.toLocalX(click.comp_4798());
        double y = this.toLocalY(click.comp_4799());

        if (this.menu != null) {
            return this.handleMenuClick(x, y);
        }
        if (click.method_74245() != 0 && click.method_74245() != 1) {
            return true;
        }
        if (click.method_74245() == 0 && this.onCategories
                && LayoutMath.spanLength(this.rowCount(), ROW_HEIGHT, LIST_HEIGHT) > 0.0
                && x >= SCROLL_X - 3 && x < SCROLL_X + 6 && y >= LIST_Y && y < LIST_Y + LIST_HEIGHT) {
            int barHeight = LayoutMath.thumbSize(this.rowCount(), ROW_HEIGHT, LIST_HEIGHT);
            int barY = LIST_Y + LayoutMath.scrollPosition(this.scrollPos, this.rowCount(), ROW_HEIGHT, LIST_HEIGHT);
            // Grabbing the thumb keeps the grab point; clicking the track centres the thumb on the
            // cursor, e.g. thumb at 100, height 40, click at 160 gives offset 20 and the thumb top
            // moves to 140.
            this.dragOffset = y >= barY && y < barY + barHeight ? y - barY : barHeight / 2.0;
            this.draggingScroll = true;
            this.setScrollFromDrag(y);
            return true;
        }

        // Searched from the end so elements drawn later, which are on top, win; only the first
        // match runs.
        for (int i = this.hitboxes.size() - 1; i >= 0; i--) {
            if (this.hitboxes.get(i).contains(x, y)) {
                this.hitboxes.get(i).action.run();
                break;
            }
        }
        return true;
    }

    private void setScrollFromDrag(double mouseY) {
        // Setting both values makes the thumb follow the cursor at once without easing lag.
        this.scrollPos = this.scrollTarget = LayoutMath.scrollOffset(
                mouseY - this.dragOffset - LIST_Y, this.rowCount(), ROW_HEIGHT, LIST_HEIGHT);
    }

    @Override
    public boolean method_25403(class_11909 click, double dragX, double dragY) {
        // Drag events move the scroll only while a thumb drag is active.
        if (this.draggingScroll) {
            this.setScrollFromDrag(this.toLocalY(click.comp_4799()));
        }
        return true;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Every release ends a thumb drag, wherever it happens.
        this.draggingScroll = false;
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel scrolls only right of the category column, three rows (57 units) per notch,
        // and closes any open menu; every wheel event is consumed.
        if (this.onCategories && this.toLocalX(mouseX) >= PANEL_X) {
            this.menu = null;
            this.scrollTarget = LayoutMath.clampToSpan(
                    this.scrollTarget - scrollY * ROW_HEIGHT * 3.0,
                    this.rowCount(), ROW_HEIGHT, LIST_HEIGHT);
            return true;
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        int key = event.comp_4795();
        // Escape only closes an open menu; with no menu it falls through to the checks below.
        if (this.menu != null && key == GLFW.GLFW_KEY_ESCAPE) {
            this.menu = null;
            return true;
        }
        if (key == GLFW.GLFW_KEY_E) {
            this.method_25419();
            return true;
        }
        if (this.onCategories) {
            if (key == GLFW.GLFW_KEY_BACKSPACE) {
                this.goBack();
                return true;
            }
            // Down and Page Down move the target down by one row or by 189 units; Up and Page Up
            // move it up the same way, always clamped to the list span.
            if (key == GLFW.GLFW_KEY_PAGE_DOWN || key == GLFW.GLFW_KEY_DOWN) {
                this.scrollTarget = LayoutMath.clampToSpan(
                        this.scrollTarget + (key == GLFW.GLFW_KEY_DOWN ? ROW_HEIGHT : 189),
                        this.rowCount(), ROW_HEIGHT, LIST_HEIGHT);
                return true;
            }
            if (key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_UP) {
                this.scrollTarget = LayoutMath.clampToSpan(
                        this.scrollTarget - (key == GLFW.GLFW_KEY_UP ? ROW_HEIGHT : 189),
                        this.rowCount(), ROW_HEIGHT, LIST_HEIGHT);
                return true;
            }
            // Home jumps to the top and End to the last scroll offset that spanLength allows.
            if (key == GLFW.GLFW_KEY_HOME) {
                this.scrollTarget = 0.0;
                return true;
            }
            if (key == GLFW.GLFW_KEY_END) {
                this.scrollTarget = LayoutMath.spanLength(this.rowCount(), ROW_HEIGHT, LIST_HEIGHT);
                return true;
            }
        }
        // Keys not handled here go to the inherited handler.
        return super.method_25404(event);
    }

    @Override
    public void method_25432() {
        // Every time this method runs, "close" is sent through ActionSender.
        ActionSender.send("close", "");
    }
}
