/*
 * Client screen for a research interface that draws a fixed 350×200 panel across five tabs. All
 * layout is in panel units, and init scales the panel to a whole number of window pixels per unit
 * and centres it. State comes in through loadSuit (suit upgrade data, the research list and a
 * status message) and loadResearch (name, description and ingredients of one research). Player
 * actions go out as ModelLoader.logEvent calls such as res_view, res_upgrade and res_study. Each
 * render pass rebuilds the click areas and the queued item draws, so mouse handlers hit-test
 * whatever the most recent frame drew. Item icons are queued and painted after the tab so that any
 * icon under the tooltip can be clipped around it.
 */
package org.solneren.workshop47mc.research;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1041;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_9334;

import org.joml.Matrix3x2fStack;

public final class ResearchScreen extends class_437 {
    /**
     * Panel size in panel units, the coordinate space for every position below; render, the mouse
     * handlers and init map it onto GUI coordinates with offsetX/offsetY and guiScale.
     */
    static final int WIDTH = 350;
    static final int HEIGHT = 200;
    private static final int BORDER_COLOR = 0xFF2FD061;
    private static final int ACCENT_COLOR = 0xFF5CFF8A;
    private static final int MUTED_COLOR = 0xFF0E7A3B;
    private static final int BACKGROUND_COLOR = 0xFF021006;
    private static final int WARNING_COLOR = 0xFFE04848;
    private static final int PENDING_COLOR = 0xFFE8D84A;
    private static final int TEXT_MUTED_COLOR = 0xFF6E8A75;
    private static final int BACKDROP_COLOR = 0xFF009327;
    /**
     * Research grid geometry. Cells are 52 units wide and placed 54 apart, leaving a 2-unit gap,
     * so column 5 starts at 13 + 5*54 = 283 and ends at 335, just left of the scrollbar at x 337.
     */
    private static final int GRID_LEFT = 13;
    private static final int GRID_TOP = 27;
    private static final int CELL_SIZE = 52;
    private static final int CELL_STEP = 54;
    private static final int GRID_COLUMNS = 6;
    private static final int VISIBLE_ROWS = 3;
    private static final String SUIT_DESCRIPTION = "Позволит улучшить изоляцию защитного скафандра, увеличивая стойкость к опасной среде, а также добавить небольшие бронепластины на локтях и коленях, чтобы обеспечить лёгкую физическую защиту.";
    /**
     * Current tab; goBack walks MAIN → UPGRADES → UPGRADE and MAIN → GRID → ITEM in reverse.
     */
    private Tab tab = Tab.MAIN;
    private final List<ResearchItem> researchItems = new ArrayList<>();
    private final List<Requirement> suitRequirements = new ArrayList<>();
    private final List<Requirement> itemRequirements = new ArrayList<>();
    /**
     * Rebuilt on every render; method_25402 tests clicks against the list from the last drawn
     * frame, in the order the areas were added.
     */
    private final List<ClickArea> clickAreas = new ArrayList<>();
    /**
     * Icon and overlay draws queued during a tab draw and run after it, so render can clip them
     * around the tooltip rectangle.
     */
    private final List<DeferredDraw> deferredDraws = new ArrayList<>();
    /**
     * The suit and module fields below are overwritten together by loadSuit and read only while
     * drawing the upgrade tabs.
     */
    private int moduleLevel;
    private boolean hasSuit;
    private boolean suitMaxed;
    private boolean suitPinned;
    private int suitLevel;
    private int nextLevel;
    private int moduleRequired;
    /**
     * Starts as the empty stack so drawItemDeferred skips the suit icon until loadSuit supplies
     * one.
     */
    private class_1799 suitStack = class_1799.field_8037;
    private String selectedId = "";
    /**
     * drawItemTab shows the ingredient grid, name and description only while this equals
     * selectedId; clicking a grid cell resets it to "".
     */
    private String loadedId = "";
    private String selectedName = "";
    private String selectedDescription = "";
    private String message = "";
    private boolean messageOk;
    private long messageTime;
    /**
     * -1 means no suit data has arrived yet; loadSuit uses it to avoid showing the first message
     * it receives.
     */
    private int messageId = -1;
    /**
     * Optional identifier passed as the style argument for plain-text tooltips; loadSuit sets it
     * to null when the data has no "tooltip" key.
     */
    private class_2960 tooltipId;
    private int researchScroll;
    private int upgradeScroll;
    private int itemPage;
    /**
     * Set when a left press lands on the grid scrollbar strip and cleared on release; while set,
     * dragging moves researchScroll.
     */
    private boolean scrollDragging;
    /**
     * Panel-to-GUI transform: guiX = offsetX + panelX * guiScale. init fills these, and render and
     * the mouse handlers invert them.
     */
    private float guiScale = 1F;
    private float offsetX;
    private float offsetY;
    /**
     * Guards method_25432 so res_close is logged at most once, and not at all after closeScreen.
     */
    private boolean closed;

    ResearchScreen() {
        super(class_2561.method_43470("Исследования"));
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Picks a whole number of physical pixels per panel unit. For a 1920×1080 window at GUI scale
     * 3: min(1920*0.72/350 ≈ 3.95, 1080*0.8/200 = 4.32) rounds to 4, and 1400×800 fits within
     * 96%/94% of the window, so guiScale = 4/3 and offsetX = 260/3, offsetY = 140/3.
     */
    @Override
    protected void method_25426() {
        class_1041 window = class_310.method_1551().method_22683();
        int screenWidth = window.method_4489();
        int screenHeight = window.method_4506();
        float minecraftGuiScale = window.method_4495();
        // Largest whole scale that still fits the window with some margin
        int scale = Math.max(1, Math.round(Math.min(screenWidth * 0.72F / WIDTH, screenHeight * 0.80F / HEIGHT)));
        // Rounding up can overshoot the window, so the scale steps down until the panel fits; it
        // never goes below 1, even if the panel then overflows.
        while (scale > 1 && (WIDTH * scale > screenWidth * 0.96F || HEIGHT * scale > screenHeight * 0.94F)) {
            scale--;
        }
        // Dividing by the game's GUI scale turns the pixel scale into a GUI-unit scale, so each
        // panel unit covers exactly scale pixels.
        guiScale = scale / minecraftGuiScale;
        offsetX = Math.round((screenWidth - WIDTH * scale) / 2F) / minecraftGuiScale;
        offsetY = Math.round((screenHeight - HEIGHT * scale) / 2F) / minecraftGuiScale;
    }

    /**
     * Each element must be an object with name, need and have plus whatever parseItemStack reads;
     * a missing key makes get return null and the chained getAs call throw.
     */
    private static List<Requirement> parseRequirements(JsonArray array) {
        List<Requirement> result = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            result.add(new Requirement(WardrobeScreen.parseItemStack(object), object.get("name").getAsString(), object.get("need").getAsInt(), object.get("have").getAsInt()));
        }
        return result;
    }

    /**
     * Replaces all suit fields, the suit requirements and the research list at once; called with
     * the full state object each time.
     */
    void loadSuit(JsonObject root) {
        moduleLevel = root.get("module").getAsInt();
        JsonObject suit = root.getAsJsonObject("scuba");
        hasSuit = suit.get("has").getAsBoolean();
        suitMaxed = suit.get("maxed").getAsBoolean();
        suitPinned = suit.get("pinned").getAsBoolean();
        suitLevel = suit.get("level").getAsInt();
        nextLevel = suit.get("next").getAsInt();
        moduleRequired = suit.get("moduleReq").getAsInt();
        suitStack = WardrobeScreen.parseItemStack(suit);
        suitRequirements.clear();
        suitRequirements.addAll(parseRequirements(suit.getAsJsonArray("items")));
        researchItems.clear();
        for (JsonElement element : root.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            researchItems.add(new ResearchItem(item.get("id").getAsString(), item.get("name").getAsString(), item.get("state").getAsString(), item.get("module").getAsInt(), WardrobeScreen.parseItemStack(item)));
        }
        // The sort is stable: open entries come first, then done, then every other state (such as
        // locked), each group keeping its incoming order.
        researchItems.sort(Comparator.comparingInt(item -> switch (item.state) { case "open" -> 0; case "done" -> 1; default -> 2; }));
        tooltipId = root.has("tooltip") ? class_2960.method_12829(root.get("tooltip").getAsString()) : null;
        String nextMessage = root.get("message").getAsString();
        int nextMessageId = root.get("messageId").getAsInt();
        // The display timer restarts only for a non-empty message whose id differs from the last
        // one, and never on the first load. On the first load messageId is -1, so messageTime
        // stays 0 and hasMessage is false. A later load with id 5 after id 4 shows its text for
        // 4.5 s.
        if (!nextMessage.isEmpty() && nextMessageId != messageId && messageId != -1) {
            messageTime = System.currentTimeMillis();
        }
        messageId = nextMessageId;
        message = nextMessage;
        messageOk = root.get("messageOk").getAsBoolean();
    }

    /**
     * Fills the detail for one research and marks it loaded, so the ITEM tab's loaded test
     * (loadedId equal to selectedId) holds.
     */
    void loadResearch(JsonObject root) {
        selectedId = root.get("id").getAsString();
        loadedId = selectedId;
        selectedName = root.get("name").getAsString();
        selectedDescription = root.get("description").getAsString();
        itemRequirements.clear();
        itemRequirements.addAll(parseRequirements(root.getAsJsonArray("items")));
    }

    /**
     * Setting closed first stops method_25432 from logging res_close; the current screen is
     * cleared only when it is still this one.
     */
    void closeScreen() {
        closed = true;
        if (field_22787 != null && field_22787.field_1755 == this) field_22787.method_1507(null);
    }

    /**
     * Called when the screen is removed. Without a prior closeScreen, this logs a single
     * res_close.
     */
    @Override
    public void method_25432() {
        if (!closed) ModelLoader.logEvent("res_close", "");
        closed = true;
    }

    /**
     * Linear search by id in the last loaded list; returns null if a reload dropped the id, and
     * drawItemTab then disables its button.
     */
    private ResearchItem findItem(String id) {
        for (ResearchItem item : researchItems) {
            if (item.id.equals(id)) return item;
        }
        return null;
    }

    /**
     * Every tab change clears the message and resets requirement scroll and ingredient page;
     * researchScroll survives and is reset only by the main tab's research button.
     */
    private void setTab(Tab nextTab) {
        tab = nextTab;
        message = "";
        messageTime = 0;
        upgradeScroll = 0;
        itemPage = 0;
    }

    /**
     * Used by the header back square, right click, Escape and Backspace. On MAIN it closes the
     * screen; leaving ITEM also logs res_view with an empty id.
     */
    private void goBack() {
        switch (tab) {
            case MAIN -> method_25419();
            case UPGRADES, GRID -> setTab(Tab.MAIN);
            case UPGRADE -> setTab(Tab.UPGRADES);
            case ITEM -> { setTab(Tab.GRID); ModelLoader.logEvent("res_view", ""); }
        }
    }

    /**
     * Scales around the text's top-left corner, then draws it with a shadow; the pose is restored
     * so later draws are unaffected.
     */
    private void drawScaledText(class_332 graphics, String text, float x, float y, float scale, int color) {
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        graphics.method_51439(field_22793, class_2561.method_43470(text), 0, 0, color, true);
        pose.popMatrix();
    }

    private float scaledWidth(String text, float scale) {
        return field_22793.method_1727(text) * scale;
    }

    /**
     * Centres by subtracting half the scaled width, so centerX is the midpoint of the text as
     * drawn.
     */
    private void drawCenteredText(class_332 graphics, String text, float centerX, float y, float scale, int color) {
        drawScaledText(graphics, text, centerX - scaledWidth(text, scale) / 2F, y, scale, color);
    }

    /**
     * Empty stacks are skipped. The recorded box is the 16×16 item icon times scale, in panel
     * units, which render uses to clip the icon against the tooltip. The lambda keeps graphics and
     * runs later, within the same render call.
     */
    private void drawItemDeferred(class_332 graphics, class_1799 stack, float x, float y, float scale) {
        if (stack.method_7960()) return;
        deferredDraws.add(new DeferredDraw(x, y, 16F * scale, () -> {
            Matrix3x2fStack pose = graphics.method_51448();
            pose.pushMatrix();
            pose.translate(x, y);
            pose.scale(scale, scale);
            graphics.method_51427(stack, 0, 0);
            pose.popMatrix();
        }));
    }

    /**
     * A size of 0 makes render run this unclipped, even under the tooltip; it runs after any icons
     * already queued, so overlays cover them.
     */
    private void deferDraw(Runnable runnable) {
        deferredDraws.add(new DeferredDraw(0, 0, 0, runnable));
    }

    /**
     * True when the stack carries the data component class_9334.field_49631; only such stacks get
     * their full item tooltip.
     */
    private static boolean hasCustomName(class_1799 stack) {
        return stack.method_57826(class_9334.field_49631);
    }

    /**
     * stackTooltip is a one-element out parameter. A qualifying stack is stored there and later
     * wins over the text lines. Any other stack adds its fallback name as a white line.
     */
    private void addItemTooltip(class_1799 stack, String fallback, List<class_2561> tooltip, class_1799[] stackTooltip) {
        if (!stack.method_7960() && hasCustomName(stack)) {
            stackTooltip[0] = stack;
            return;
        }
        tooltip.add(class_2561.method_43470(fallback).method_10862(class_2583.field_24360.method_36139(0xFFFFFF)));
    }

    /**
     * Four 1-unit fills along the inside edges of the box, so the border never extends past
     * width×height.
     */
    private void drawBorder(class_332 graphics, int x, int y, int width, int height, int color) {
        graphics.method_25294(x, y, x + width, y + 1, color);
        graphics.method_25294(x, y + height - 1, x + width, y + height, color);
        graphics.method_25294(x, y, x + 1, y + height, color);
        graphics.method_25294(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * The texture is a sprite sheet with states stacked vertically; state 1 is normal and 2
     * hovered, read at v = state * stateHeight (a hovered button reads from v = 64). If the
     * texture can't be drawn, a flat border in fallbackColor is used.
     */
    private void drawResearchFrame(class_332 graphics, String type, float x, float y, float width, float height, int state, int stateHeight, int fallbackColor) {
        if (!TextureCache.drawScaled(graphics, "research/" + type, x, y, width, height, 0, state * stateHeight, width, height, 1F)) {
            drawBorder(graphics, (int) x, (int) y, (int) width, (int) height, fallbackColor);
        }
    }

    private void drawFramedRect(class_332 graphics, String type, float x, float y, float width, float height) {
        if (!TextureCache.drawImage(graphics, "research/" + type, x, y, width, height)) {
            drawBorder(graphics, (int) x, (int) y, (int) width, (int) height, BORDER_COLOR);
        }
    }

    /**
     * Half-open box: the left and top edges count, the right and bottom edges do not, matching
     * ClickArea.contains.
     */
    private boolean isInside(float mouseX, float mouseY, float x, float y, float width, float height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Greedy word wrap on single spaces. Empty words from repeated spaces are dropped. A word
     * wider than maxWidth is put on its own line unbroken. Empty text gives an empty list.
     */
    private List<String> wrapText(String text, float scale, float maxWidth) {
        List<String> result = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (word.isEmpty()) continue;
            String next = line.isEmpty() ? word : line + " " + word;
            if (scaledWidth(next, scale) > maxWidth && !line.isEmpty()) {
                result.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(next);
            }
        }
        if (!line.isEmpty()) result.add(line.toString());
        return result;
    }

    /**
     * A message stays visible for 4.5 s after messageTime; setTab zeroes messageTime so it is
     * hidden at once.
     */
    private boolean hasMessage() {
        return !message.isEmpty() && System.currentTimeMillis() - messageTime < 4500L;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float tickDelta) {
        // Converts the GUI-space cursor into panel units, the space every hit test in the tab
        // draws uses.
        float mouseXf = (mouseX - offsetX) / guiScale;
        float mouseYf = (mouseY - offsetY) / guiScale;
        clickAreas.clear();
        deferredDraws.clear();
        List<class_2561> tooltip = new ArrayList<>();
        // Tab draws set element 0 to a hovered stack; if it stays empty, the collected text lines
        // are used instead.
        class_1799[] tooltipStack = {class_1799.field_8037};
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(offsetX, offsetY);
        pose.scale(guiScale, guiScale);
        // Flat fallback frame and dark inner area when the background texture is unavailable.
        if (!TextureCache.drawImage(graphics, "research/screen", 0, 0, WIDTH, HEIGHT)) {
            graphics.method_25294(0, 0, WIDTH, HEIGHT, 0xFF6F6E68);
            graphics.method_25294(9, 11, WIDTH - 9, HEIGHT - 9, 0xFF001800);
        }
        switch (tab) {
            case MAIN -> drawMainTab(graphics, mouseXf, mouseYf);
            case UPGRADES -> drawUpgradesTab(graphics, mouseXf, mouseYf);
            case UPGRADE -> drawUpgradeDetail(graphics, mouseXf, mouseYf, tooltip, tooltipStack);
            case GRID -> drawGridTab(graphics, mouseXf, mouseYf, tooltip);
            case ITEM -> drawItemTab(graphics, mouseXf, mouseYf, tooltip, tooltipStack);
        }
        // Only the lines chosen here are used to estimate the tooltip rectangle, so the item's own
        // tooltip lines are measured when a stack was reported.
        List<class_2561> primaryTooltip = tooltipStack[0].method_7960() ? tooltip : class_437.method_25408(class_310.method_1551(), tooltipStack[0]);
        float[] tooltipRect = layoutTooltip(primaryTooltip, mouseX, mouseY);
        // Items covered by the tooltip are drawn only in the parts outside its rectangle
        for (DeferredDraw draw : deferredDraws) {
            if (tooltipRect == null || draw.size <= 0F) {
                draw.draw.run();
                continue;
            }
            // Projects the queued icon box into GUI coordinates, flooring the top-left and ceiling
            // the bottom-right so the box never shrinks when rounded.
            int sourceLeft = (int) Math.floor(offsetX + draw.x * guiScale);
            int sourceTop = (int) Math.floor(offsetY + draw.y * guiScale);
            int sourceRight = (int) Math.ceil(offsetX + (draw.x + draw.size) * guiScale);
            int sourceBottom = (int) Math.ceil(offsetY + (draw.y + draw.size) * guiScale);
            int tooltipLeft = (int) Math.floor(tooltipRect[0]);
            int tooltipTop = (int) Math.floor(tooltipRect[1]);
            int tooltipRight = (int) Math.ceil(tooltipRect[2]);
            int tooltipBottom = (int) Math.ceil(tooltipRect[3]);
            // No overlap with the tooltip, so the whole icon is drawn.
            if (sourceRight <= tooltipLeft || sourceLeft >= tooltipRight || sourceBottom <= tooltipTop || sourceTop >= tooltipBottom) {
                draw.draw.run();
                continue;
            }
            int overlapLeft = Math.max(sourceLeft, tooltipLeft);
            int overlapRight = Math.min(sourceRight, tooltipRight);
            // Visible parts of the icon: the full-height strips left and right of the tooltip,
            // plus the pieces above and below it within the overlap columns. For an icon spanning
            // x 100–120, y 60–80, under a tooltip spanning x 110–200, y 50–90, only the left strip
            // x 100–110 is non-empty.
            int[][] visibleAreas = {
                new int[] {sourceLeft, sourceTop, tooltipLeft, sourceBottom},
                new int[] {tooltipRight, sourceTop, sourceRight, sourceBottom},
                new int[] {overlapLeft, sourceTop, overlapRight, tooltipTop},
                new int[] {overlapLeft, tooltipBottom, overlapRight, sourceBottom}
            };
            for (int[] area : visibleAreas) {
                if (area[2] <= area[0] || area[3] <= area[1]) continue;
                // The clip rectangle is taken through the current pose, so the pose is reset to
                // identity while setting it and then restored, leaving the draw itself under the
                // panel transform.
                pose.pushMatrix();
                pose.identity();
                graphics.method_44379(area[0], area[1], area[2], area[3]);
                pose.popMatrix();
                draw.draw.run();
                graphics.method_44380();
            }
        }
        // Restores the pose before the tooltip so it is drawn at the raw cursor position, outside
        // the panel scale.
        pose.popMatrix();
        if (!tooltipStack[0].method_7960()) {
            // An item tooltip also passes the stack's tooltip data and its class_9334.field_54198
            // component; plain text tooltips pass tooltipId instead.
            graphics.method_51437(field_22793, primaryTooltip, tooltipStack[0].method_32347(), mouseX, mouseY, tooltipStack[0].method_58694(class_9334.field_54198));
        } else if (!tooltip.isEmpty()) {
            graphics.method_51437(field_22793, tooltip, Optional.empty(), mouseX, mouseY, tooltipId);
        }
    }

    private float[] layoutTooltip(List<class_2561> tooltip, int mouseX, int mouseY) {
        if (tooltip.isEmpty()) return null;
        int width = 0;
        for (class_2561 line : tooltip) width = Math.max(width, field_22793.method_27525(line));
        int height = tooltip.size() == 1 ? 8 : 10 + (tooltip.size() - 1) * 10;
        int left = mouseX + 12;
        int top = mouseY - 12;
        if (left + width > field_22789) left = Math.max(mouseX - 24 - width, 4);
        if (top + height + 3 > field_22790) top = field_22790 - height - 3;
        return new float[] {left - 5, top - 5, left + width + 5, top + height + 5};
    }

    /**
     * Fixed 128×32 button. A disabled button is shaded, never shows hover and adds no click area.
     */
    private void drawButton(class_332 graphics, float mouseX, float mouseY, int x, int y, String label, boolean enabled, Runnable action) {
        boolean hovered = enabled && isInside(mouseX, mouseY, x, y, 128, 32);
        drawResearchFrame(graphics, "button", x, y, 128, 32, hovered ? 2 : 1, 32, BORDER_COLOR);
        if (!enabled) graphics.method_25294(x + 2, y + 2, x + 126, y + 30, 0x99000000);
        drawCenteredText(graphics, label, x + 64, y + 12, 1F, enabled ? (hovered ? ACCENT_COLOR : BORDER_COLOR) : TEXT_MUTED_COLOR);
        if (enabled) clickAreas.add(new ClickArea(x, y, 128, 32, action));
    }

    /**
     * 326-wide header bar whose leftmost 12×12 square is the back control, highlighted on hover.
     */
    private void drawHeader(class_332 graphics, float mouseX, float mouseY, int x, String title) {
        drawFramedRect(graphics, "header", x, 12, 326, 12);
        drawCenteredText(graphics, title, x + 163F, 14F, 0.75F, BORDER_COLOR);
        if (isInside(mouseX, mouseY, x, 12, 12, 12)) drawBorder(graphics, x, 12, 12, 12, ACCENT_COLOR);
        clickAreas.add(new ClickArea(x, 12, 12, 12, this::goBack));
    }

    private void drawMainTab(class_332 graphics, float mouseX, float mouseY) {
        drawButton(graphics, mouseX, mouseY, 111, 64, "Улучшения", true, () -> setTab(Tab.UPGRADES));
        // Opening the research grid also scrolls it back to the first row.
        drawButton(graphics, mouseX, mouseY, 111, 108, "Исследования", true, () -> { setTab(Tab.GRID); researchScroll = 0; });
    }

    /**
     * Single entry for the suit upgrade; the suit icon sits at its right end.
     */
    private void drawUpgradesTab(class_332 graphics, float mouseX, float mouseY) {
        drawHeader(graphics, mouseX, mouseY, 12, "Улучшения");
        int x = 13;
        int y = 26;
        boolean hovered = isInside(mouseX, mouseY, x, y, 137, 26);
        drawResearchFrame(graphics, "upgrade_button", x, y, 137, 26, hovered ? 2 : 1, 26, BORDER_COLOR);
        drawCenteredText(graphics, "Скафандр", x + 60F, y + 9F, 1F, hovered ? ACCENT_COLOR : BORDER_COLOR);
        drawItemDeferred(graphics, suitStack, x + 108F, y + 5F, 1F);
        clickAreas.add(new ClickArea(x, y, 137, 26, () -> setTab(Tab.UPGRADE)));
    }

    /**
     * Horizontal strip of up to four requirement slots, 42 units apart. The scroll is clamped
     * first because a reload may shorten the list: with 6 requirements maxScroll is 2, showing
     * entries 2–5 at most.
     */
    private void drawRequirementStrip(class_332 graphics, float mouseX, float mouseY, List<Requirement> requirements, List<class_2561> tooltip, class_1799[] tooltipStack) {
        int x = 12;
        int y = 153;
        drawFramedRect(graphics, "resources_frame", x, y, 195, 32);
        int visibleCount = 4;
        int maxScroll = Math.max(0, requirements.size() - visibleCount);
        upgradeScroll = Math.min(upgradeScroll, maxScroll);
        if (maxScroll > 0) {
            boolean canUp = upgradeScroll > 0;
            boolean canDown = upgradeScroll < maxScroll;
            boolean overUp = canUp && isInside(mouseX, mouseY, x + 3, y + 9, 9, 14);
            boolean overDown = canDown && isInside(mouseX, mouseY, x + 183, y + 9, 9, 14);
            drawCenteredText(graphics, "◀", x + 7.5F, y + 12, 1F, canUp ? (overUp ? ACCENT_COLOR : BORDER_COLOR) : MUTED_COLOR);
            drawCenteredText(graphics, "▶", x + 187.5F, y + 12, 1F, canDown ? (overDown ? ACCENT_COLOR : BORDER_COLOR) : MUTED_COLOR);
            // Arrows shift the strip by one entry; each is only clickable when it can move.
            if (canUp) clickAreas.add(new ClickArea(x + 3, y + 9, 9, 14, () -> upgradeScroll--));
            if (canDown) clickAreas.add(new ClickArea(x + 183, y + 9, 9, 14, () -> upgradeScroll++));
        }
        // The arrows are already drawn above, but an empty list gives maxScroll 0, so only this
        // placeholder text appears.
        if (requirements.isEmpty()) {
            drawCenteredText(graphics, "Ресурсы не требуются", x + 97, y + 12, 0.75F, TEXT_MUTED_COLOR);
            return;
        }
        for (int index = 0; index < visibleCount; index++) {
            int requirementIndex = index + upgradeScroll;
            if (requirementIndex >= requirements.size()) break;
            Requirement requirement = requirements.get(requirementIndex);
            float itemX = x + 16 + index * 42F;
            float itemY = y + 8F;
            drawItemDeferred(graphics, requirement.stack, itemX, itemY, 1F);
            // Count text is red until have reaches need.
            drawScaledText(graphics, requirement.have + "/" + requirement.need, itemX + 17F, itemY + 5F, 0.75F, requirement.have >= requirement.need ? BORDER_COLOR : WARNING_COLOR);
            // The 40-wide hover box covers both the icon and its count text.
            if (isInside(mouseX, mouseY, itemX, itemY, 40, 16)) addItemTooltip(requirement.stack, requirement.name, tooltip, tooltipStack);
        }
    }

    private void drawMessage(class_332 graphics, float x, float y, float maxWidth) {
        if (!hasMessage()) return;
        List<String> lines = wrapText(message, 0.75F, maxWidth);
        float lineY = y;
        for (String line : lines) {
            drawScaledText(graphics, line, x, lineY, 0.75F, messageOk ? ACCENT_COLOR : WARNING_COLOR);
            lineY += 8F;
        }
    }

    /**
     * Left column: the wrapped fixed description, then a status line chosen by hasSuit/suitMaxed,
     * then any message. Right side: the enlarged suit, the pin button, the requirement strip and
     * the upgrade button.
     */
    private void drawUpgradeDetail(class_332 graphics, float mouseX, float mouseY, List<class_2561> tooltip, class_1799[] tooltipStack) {
        float lineY = 15F;
        for (String line : wrapText(SUIT_DESCRIPTION, 1F, 190F)) {
            drawScaledText(graphics, line, 14F, lineY, 1F, BORDER_COLOR);
            lineY += 10F;
        }
        float statusY = lineY + 3F;
        if (!hasSuit) drawScaledText(graphics, "Скафандр не найден в инвентаре", 14F, statusY, 1F, WARNING_COLOR);
        else if (suitMaxed) drawScaledText(graphics, "Уровень скафандра " + suitLevel + " (максимум)", 14F, statusY, 1F, BORDER_COLOR);
        else {
            drawScaledText(graphics, "Уровень скафандра " + suitLevel + " -> " + nextLevel, 14F, statusY, 1F, BORDER_COLOR);
            statusY += 10F;
            boolean moduleReady = moduleLevel >= moduleRequired;
            drawScaledText(graphics, "Модуль исследований: " + moduleLevel + "/" + moduleRequired, 14F, statusY, 0.75F, moduleReady ? BORDER_COLOR : WARNING_COLOR);
        }
        drawMessage(graphics, 14F, statusY + 12F, 160F);
        drawFramedRect(graphics, "upgrade_frame", 210, 12, 128, 128);
        // At scale 6 the 16-unit icon fills 96 units, the same box used for its hover test on the
        // next line.
        drawItemDeferred(graphics, suitStack, 226, 28, 6);
        // The suit stack always gets its full item tooltip, without the component check
        // addItemTooltip applies.
        if (isInside(mouseX, mouseY, 226, 28, 96, 96) && !suitStack.method_7960()) tooltipStack[0] = suitStack;
        // Pin control only while an upgrade is still possible; it logs res_pin or res_unpin
        // depending on the last loaded pinned state.
        if (hasSuit && !suitMaxed) {
            int pinX = 179;
            int pinY = 124;
            boolean hoveredPin = isInside(mouseX, mouseY, pinX, pinY, 28, 26);
            drawResearchFrame(graphics, "square_button", pinX, pinY, 28, 26, hoveredPin ? 2 : 1, 26, BORDER_COLOR);
            int iconColor = suitPinned ? ACCENT_COLOR : BORDER_COLOR;
            // Three fills draw the pin icon: head, crossbar and stem.
            graphics.method_25294(pinX + 10, pinY + 7, pinX + 16, pinY + 13, iconColor);
            graphics.method_25294(pinX + 9, pinY + 12, pinX + 17, pinY + 14, iconColor);
            graphics.method_25294(pinX + 12, pinY + 14, pinX + 14, pinY + 20, iconColor);
            if (hoveredPin) tooltip.add(class_2561.method_43470(suitPinned ? "Открепить рецепт" : "Отметить рецепт").method_10862(class_2583.field_24360.method_36139(0x2FD061)));
            clickAreas.add(new ClickArea(pinX, pinY, 28, 26, () -> ModelLoader.logEvent(suitPinned ? "res_unpin" : "res_pin", "")));
        }
        // Requirements are shown only when an upgrade is possible; otherwise an empty list gives
        // the "not required" text.
        drawRequirementStrip(graphics, mouseX, mouseY, hasSuit && !suitMaxed ? suitRequirements : List.of(), tooltip, tooltipStack);
        // The enabled state depends on having the suit, not being maxed and the module level;
        // requirement counts only affect colours.
        boolean canUpgrade = hasSuit && !suitMaxed && moduleLevel >= moduleRequired;
        drawButton(graphics, mouseX, mouseY, 210, 153, suitMaxed ? "Максимум" : "Улучшить", canUpgrade, () -> ModelLoader.logEvent("res_upgrade", ""));
    }

    /**
     * Up to 6×3 cells are shown from researchScroll rows down. With 20 items rows = 4 and
     * maxScroll = 1; with 14 items rows = 3 and there is no scrolling.
     */
    private void drawGridTab(class_332 graphics, float mouseX, float mouseY, List<class_2561> tooltip) {
        drawHeader(graphics, mouseX, mouseY, 11, "Исследования");
        int rows = (researchItems.size() + GRID_COLUMNS - 1) / GRID_COLUMNS;
        int maxScroll = Math.max(0, rows - VISIBLE_ROWS);
        researchScroll = Math.min(researchScroll, maxScroll);
        for (int index = researchScroll * GRID_COLUMNS; index < researchItems.size() && index < (researchScroll + VISIBLE_ROWS) * GRID_COLUMNS; index++) {
            ResearchItem item = researchItems.get(index);
            int cell = index - researchScroll * GRID_COLUMNS;
            // Cell position inside the visible window; a cell index of 7 lands in column 1, row 1.
            int x = GRID_LEFT + cell % GRID_COLUMNS * CELL_STEP;
            int y = GRID_TOP + cell / GRID_COLUMNS * CELL_STEP;
            boolean hovered = isInside(mouseX, mouseY, x, y, CELL_SIZE, CELL_SIZE);
            drawResearchFrame(graphics, item.state.equals("done") ? "frame_green" : "frame_yellow", x, y, CELL_SIZE, CELL_SIZE, hovered ? 2 : 1, CELL_SIZE, item.state.equals("done") ? BORDER_COLOR : PENDING_COLOR);
            // Icons are drawn at scale 2 (32 units), inset 10 units, which centres them in the
            // 52-unit cell.
            drawItemDeferred(graphics, item.stack, x + 10F, y + 10F, 2F);
            // Queued after the icon so the dark overlay covers it, and never clipped by the
            // tooltip.
            if (item.state.equals("locked")) deferDraw(() -> graphics.method_25294(x + 2, y + 2, x + CELL_SIZE - 2, y + CELL_SIZE - 2, 0xAA000000));
            // Copied to a local so the click lambda keeps this cell's id after the loop moves on.
            String itemId = item.id;
            // Selecting a cell invalidates any loaded detail, so the ITEM tab shows its loading
            // text, and logs res_view with the id.
            clickAreas.add(new ClickArea(x, y, CELL_SIZE, CELL_SIZE, () -> {
                selectedId = itemId;
                loadedId = "";
                itemRequirements.clear();
                setTab(Tab.ITEM);
                ModelLoader.logEvent("res_view", itemId);
            }));
            if (hovered) {
                tooltip.add(class_2561.method_43470(item.name).method_10862(class_2583.field_24360.method_36139(0xFFFFFF)));
                tooltip.add(switch (item.state) {
                    case "done" -> class_2561.method_43470("Изучено").method_10862(class_2583.field_24360.method_36139(0x2FD061));
                    case "locked" -> class_2561.method_43470("Нужен модуль исследований " + item.module + " ур.").method_10862(class_2583.field_24360.method_36139(0xE04848));
                    default -> class_2561.method_43470("Доступно для изучения").method_10862(class_2583.field_24360.method_36139(0xE8D84A));
                });
            }
        }
        if (researchItems.isEmpty()) drawCenteredText(graphics, "Нет доступных исследований", 175F, 100F, 1F, TEXT_MUTED_COLOR);
        if (maxScroll > 0) {
            int trackHeight = 160;
            // Thumb length is proportional to the visible share, at least 12. With 10 rows it is
            // 160*3/10 = 48, and at scroll s it sits at 27 + 112*s/7.
            int thumbHeight = Math.max(12, trackHeight * VISIBLE_ROWS / rows);
            int thumbY = GRID_TOP + (trackHeight - thumbHeight) * researchScroll / maxScroll;
            if (!TextureCache.drawImage(graphics, "research/scrollbar_bg", 337, GRID_TOP, 3, trackHeight)) graphics.method_25294(337, GRID_TOP, 340, GRID_TOP + trackHeight, 0xFF006D2A);
            if (!TextureCache.drawImage(graphics, "research/scrollbar_slider", 337, thumbY, 3, thumbHeight)) graphics.method_25294(337, thumbY, 340, thumbY + thumbHeight, 0xFF00D351);
        }
    }

    /**
     * Shows the selected research: a 3×3 ingredient page, paging arrows, the result icon, name,
     * message, description and the study button. maxPage rounds up, so 10 ingredients give 2
     * pages.
     */
    private void drawItemTab(class_332 graphics, float mouseX, float mouseY, List<class_2561> tooltip, class_1799[] tooltipStack) {
        ResearchItem selected = findItem(selectedId);
        drawFramedRect(graphics, "crafting_grid", 86, 12, 176, 107);
        boolean loaded = loadedId.equals(selectedId);
        int maxPage = Math.max(1, (itemRequirements.size() + 8) / 9);
        itemPage = Math.min(itemPage, maxPage - 1);
        if (loaded) {
            for (int slot = 0; slot < 9; slot++) {
                int requirementIndex = itemPage * 9 + slot;
                if (requirementIndex >= itemRequirements.size()) break;
                Requirement requirement = itemRequirements.get(requirementIndex);
                int x = 107 + slot % 3 * 27;
                int y = 26 + slot / 3 * 27;
                drawItemDeferred(graphics, requirement.stack, x + 5F, y + 3F, 1F);
                // A satisfied ingredient shows only the needed amount; a short one shows have/need
                // in red.
                String count = requirement.have >= requirement.need ? String.valueOf(requirement.need) : requirement.have + "/" + requirement.need;
                // Right-aligned so the count ends at x + 24 within the 26-unit slot.
                drawScaledText(graphics, count, x + 24F - scaledWidth(count, 0.5F), y + 19F, 0.5F, requirement.have >= requirement.need ? BORDER_COLOR : WARNING_COLOR);
                if (isInside(mouseX, mouseY, x, y, 26, 26)) addItemTooltip(requirement.stack, requirement.name, tooltip, tooltipStack);
            }
        }
        if (!loaded) drawCenteredText(graphics, "Загрузка...", 148F, 62F, 0.75F, TEXT_MUTED_COLOR);
        if (maxPage > 1) {
            boolean canPrevious = itemPage > 0;
            boolean canNext = itemPage < maxPage - 1;
            drawCenteredText(graphics, "◀", 96F, 62F, 1F, canPrevious ? BORDER_COLOR : MUTED_COLOR);
            drawCenteredText(graphics, "▶", 200F, 92F, 0.75F, canNext ? BORDER_COLOR : MUTED_COLOR);
            if (canPrevious) clickAreas.add(new ClickArea(90, 56, 12, 14, () -> itemPage--));
            if (canNext) clickAreas.add(new ClickArea(195, 88, 12, 12, () -> itemPage++));
            drawCenteredText(graphics, itemPage + 1 + "/" + maxPage, 148F, 108F, 0.5F, TEXT_MUTED_COLOR);
        }
        if (selected != null) {
            drawItemDeferred(graphics, selected.stack, 220F, 58F, 1F);
            if (isInside(mouseX, mouseY, 215, 53, 26, 26)) addItemTooltip(selected.stack, selected.name, tooltip, tooltipStack);
        }
        // Thin vertical divider between the text column and the button area.
        graphics.method_25294(201, 123, 203, HEIGHT - 11, BACKDROP_COLOR);
        float itemNameY = 124F;
        // Before the detail loads, the name from the grid list is shown, or nothing if the id is
        // no longer in it.
        drawScaledText(graphics, loaded ? selectedName : selected != null ? selected.name : "", 14F, itemNameY, 1F, ACCENT_COLOR);
        float descriptionY = itemNameY + 11F;
        String description = loaded ? selectedDescription : "";
        // A live message is placed above the description, and the description moves down
        // accordingly.
        if (hasMessage()) {
            List<String> messageLines = wrapText(message, 0.75F, 182F);
            for (String line : messageLines) {
                drawScaledText(graphics, line, 14F, descriptionY, 0.75F, messageOk ? ACCENT_COLOR : WARNING_COLOR);
                descriptionY += 8F;
            }
            descriptionY += 2F;
        }
        List<String> descriptionLines = wrapText(description, 0.75F, 182F);
        for (String line : descriptionLines) {
            // Lines below y 182 are dropped so the description stays inside the panel.
            if (descriptionY > HEIGHT - 18F) break;
            drawScaledText(graphics, line, 14F, descriptionY, 0.75F, BORDER_COLOR);
            descriptionY += 8F;
        }
        String buttonText;
        boolean buttonEnabled;
        // Only an open research that has finished loading can be studied; done and locked states
        // show fixed labels.
        if (selected == null) {
            buttonText = "Изучить";
            buttonEnabled = false;
        } else if (selected.state.equals("done")) {
            buttonText = "Изучено";
            buttonEnabled = false;
        } else if (selected.state.equals("locked")) {
            buttonText = "Модуль " + selected.module + " ур.";
            buttonEnabled = false;
        } else {
            buttonText = "Изучить";
            buttonEnabled = loaded;
        }
        // The id is read now, so the click sends the research that was on screen when the button
        // was drawn.
        String selectedResearchId = selectedId;
        drawButton(graphics, mouseX, mouseY, 210, 153, buttonText, buttonEnabled, () -> ModelLoader.logEvent("res_study", selectedResearchId));
    }

    /**
     * Right click acts as back and other non-left buttons are consumed. A left click runs the
     * first recorded area containing the point, in panel units.
     */
    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (event.method_74245() == 1) {
            goBack();
            return true;
        }
        if (event.method_74245() != 0) return true;
        double mouseX = (event.comp_4798() - offsetX) / guiScale;
        double mouseY = (event.comp_4799() - offsetY) / guiScale;
        for (ClickArea area : List.copyOf(clickAreas)) {
            if (area.contains(mouseX, mouseY)) {
                area.onClick.run();
                return true;
            }
        }
        // A press on the scrollbar column starts dragging; the scroll itself only changes on the
        // following drag events.
        if (tab == Tab.GRID && mouseX >= 335 && mouseX <= 342 && mouseY >= GRID_TOP && mouseY < GRID_TOP + 162) scrollDragging = true;
        return true;
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        // Maps the cursor's panel y over a 162-unit track onto a row. With maxScroll 4, a cursor
        // at y 27 + 81 gives progress 0.5 and scroll 2.
        if (scrollDragging && tab == Tab.GRID) {
            int rows = (researchItems.size() + GRID_COLUMNS - 1) / GRID_COLUMNS;
            int maxScroll = Math.max(0, rows - VISIBLE_ROWS);
            double progress = Math.max(0D, Math.min(1D, ((event.comp_4799() - offsetY) / guiScale - GRID_TOP) / 162D));
            researchScroll = (int) Math.round(progress * maxScroll);
            return true;
        }
        return super.method_25403(event, dragX, dragY);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        scrollDragging = false;
        return super.method_25406(event);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Negated so wheel up (positive scrollY) moves toward the first row, entry or page; the
        // result is clamped to each tab's range.
        int direction = -(int) Math.signum(scrollY);
        if (tab == Tab.GRID) {
            int maxScroll = Math.max(0, (researchItems.size() + GRID_COLUMNS - 1) / GRID_COLUMNS - VISIBLE_ROWS);
            researchScroll = Math.max(0, Math.min(maxScroll, researchScroll + direction));
            return true;
        }
        if (tab == Tab.UPGRADE) {
            int maxScroll = Math.max(0, suitRequirements.size() - 4);
            upgradeScroll = Math.max(0, Math.min(maxScroll, upgradeScroll + direction));
            return true;
        }
        if (tab == Tab.ITEM) {
            // This is the last page index, one less than drawItemTab's page count.
            int maxPage = Math.max(1, (itemRequirements.size() + 8) / 9) - 1;
            itemPage = Math.max(0, Math.min(maxPage, itemPage + direction));
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Key codes 256 and 259 are GLFW Escape and Backspace, so Escape on a sub-tab goes back
        // one level instead of closing.
        if (event.comp_4795() == 256 || event.comp_4795() == 259) {
            goBack();
            return true;
        }
        return super.method_25404(event);
    }

    private enum Tab { MAIN, UPGRADES, UPGRADE, GRID, ITEM }

    /**
     * Ingredient line: the stack to show, a fallback name, and the needed and held amounts that
     * decide the count colour.
     */
    private record Requirement(class_1799 stack, String name, int need, int have) {}

    /**
     * state is compared against "open", "done" and "locked"; any other value is sorted last but
     * otherwise treated as open.
     */
    private record ResearchItem(String id, String name, String state, int module, class_1799 stack) {}

    /**
     * Panel-unit position and square size of a queued draw; size 0 means it is never clipped
     * around the tooltip.
     */
    private record DeferredDraw(float x, float y, float size, Runnable draw) {}

    /**
     * Clickable box in panel units using the same half-open test as isInside.
     */
    private record ClickArea(float x, float y, float width, float height, Runnable onClick) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }
}
