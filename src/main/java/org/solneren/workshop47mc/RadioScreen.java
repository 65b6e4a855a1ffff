/*
 * Renders a scaled custom interface for a container menu whose slots hold tagged item stacks, and
 * turns clicks on its drawn buttons into slot clicks sent through the menu. Each render rebuilds
 * RadioEntry records from the slots, picks one view from the menu title, slot 4's tags and
 * detailSlot, and lets the draw methods record ClickArea rectangles that the mouse handlers
 * hit-test afterwards. An input form and a tournament bracket arrive as JSON in slot 4's tags and
 * are reparsed only when that text changes. A screen that replaces another can inherit its flags,
 * scroll offsets and skins, and keeps drawing it for up to 1.5 seconds until its own contents
 * arrive.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.class_10799;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_465;
import net.minecraft.class_476;
import net.minecraft.class_5250;
import net.minecraft.class_5348;
import net.minecraft.class_5481;
import net.minecraft.class_7529;
import net.minecraft.class_8685;
import net.minecraft.class_9279;
import net.minecraft.class_9280;
import net.minecraft.class_9290;
import net.minecraft.class_9296;
import net.minecraft.class_9334;

import org.joml.Matrix3x2fStack;

/**
 * Every coordinate in the draw and hit-test code lives in a fixed 416×248 design space; render
 * translates to the screen origin and multiplies by scale, and the mouse handlers divide by scale,
 * so layout numbers never depend on window size.
 */
public final class RadioScreen extends class_465<class_1707> {
    /**
     * Normalized once from the screen title; almost every view decision compares it against
     * literal titles, so a title change on the server side changes which layout is chosen.
     */
    private final String menuTitle;
    /**
     * One non-empty slot that is not tagged radio_meta; title and lines are normalized display
     * text, and status is the text after the first lore line's "Статус: " prefix, or empty when no
     * line has it.
     */
    private record RadioEntry(int slot, class_1799 stack, String title, String status, List<String> lines) {
    }

    /**
     * kind is passed as the click button to submitAction (0 for the ЛКМ-derived actions, 1 for
     * ПКМ), and leader selects the alternate click type for the leadership transfer.
     */
    private record RadioAction(String label, int kind, boolean leader, boolean enabled) {
    }

    /**
     * A clickable rectangle recorded while drawing; stack is the slot's item for tooltips, or the
     * empty stack for buttons that exist only in this interface.
     */
    private record ClickArea(int x, int y, int width, int height, Runnable action, boolean enabled, class_1799 stack) {
        /**
         * Half-open bounds, so two rows that share an edge never both claim the same point.
         */
        boolean contains(double px, double py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    /**
     * Last non-empty list built from the slots; returned while frozen so a screen used as a
     * backdrop keeps showing its contents after its menu has been emptied.
     */
    private List<RadioEntry> cachedEntries = List.of();
    private boolean frozen;
    /**
     * Screen drawn in place of this one during the first 1.5 seconds while this menu's contents
     * are still missing; cleared for good once that window passes or the contents arrive.
     */
    private RadioScreen previousScreen;
    /**
     * Start of the 1.5 second backdrop window checked in method_25394.
     */
    private long openedAt = System.currentTimeMillis();
    /**
     * Per-title management flags; inheritFrom replaces this map with the previous screen's
     * instance, so every screen in a chain writes to one shared map.
     */
    private Map<String, Boolean> managementFlags = new HashMap<>();
    /**
     * Set only by the method_25419 override, so isClosing reports true from the moment that call
     * starts.
     */
    private boolean closing;

    public boolean isClosing() {
        return closing;
    }

    /**
     * Stops rebuilding entries from the slots and drops any backdrop, so this screen keeps drawing
     * its last cached list.
     */
    public void freeze() {
        frozen = true;
        previousScreen = null;
    }

    /**
     * closing is set before delegating so anything that checks isClosing during the super call
     * already sees true.
     */
    @Override
    public void method_25419() {
        closing = true;
        super.method_25419();
    }

    /**
     * Freezing the previous screen and clearing its own previousScreen keeps the backdrop chain at
     * most one screen deep, and the frozen screen keeps drawing its cached entries while the menu
     * changes underneath it.
     */
    public void inheritFrom(RadioScreen previous) {
        this.previousScreen = previous;
        previous.frozen = true;
        previous.previousScreen = null;
        // Share the per-title management flags, scroll offsets and skins with the previous screen.
        managementFlags = previous.managementFlags;
        // menuTitle is final and set in the constructor, so the management flag for this title can
        // be read here; a title never toggled before starts outside management mode.
        managementMode = managementFlags.getOrDefault(menuTitle, false);
        // putAll copies the entries into this screen's maps, so scrolling or new skins here do not
        // flow back into the previous screen, unlike managementFlags.
        scrollOffsets.putAll(previous.scrollOffsets);
        skinCache.putAll(previous.skinCache);
    }

    /**
     * Cleared at the start of each render and refilled by the draw calls in drawing order; the
     * click handler walks it from the end so areas drawn later, such as the open action menu over
     * roster rows, win overlaps.
     */
    private final List<ClickArea> clickAreas = new ArrayList<>();
    /**
     * computeIfAbsent in drawHead requests a supplier once per profile; the supplier is read again
     * on every draw.
     */
    private final Map<GameProfile, Supplier<class_8685>> skinCache = new HashMap<>();
    /**
     * Scroll offset per view, keyed by viewKey, so the roster, management list and each detail
     * page keep separate positions.
     */
    private final Map<String, Integer> scrollOffsets = new HashMap<>();
    /**
     * Null before the first successful parse and after any parse failure; drawBracket then shows
     * the loading text.
     */
    private BracketBuilder.Bracket bracket;
    /**
     * Extra tooltip lines keyed by the label of a first-round node, rebuilt whenever the bracket
     * text changes.
     */
    private final Map<String, List<String>> detailLines = new HashMap<>();
    /**
     * Raw bracket text last handed to the parser; drawBracket reparses only when slot 4 yields
     * different text, including text that failed to parse before.
     */
    private String lastBracketData = "";
    private String hoveredName = "";
    /**
     * Stays "test" for the plain name-array format; the date menu is hidden while it is "test".
     */
    private String phase = "test";
    private String dateLabel = "";
    /**
     * The wheel keeps zoom between 0.2 and 1.6; the "Вместить" button sets it directly to the
     * fitting ratio.
     */
    private float zoom = 0.7F;
    /**
     * Offset of the bracket's origin inside its viewport, in design pixels; clampPan keeps it at
     * or below zero so content never detaches from the top-left edge.
     */
    private float panX;
    private float panY;
    private boolean draggingBracket;
    private boolean dateMenuOpen;
    private int dateScroll;
    /**
     * Design-to-screen factor set in method_25426; 1.0 only until the first init.
     */
    private float scale = 1.0F;
    private boolean managementMode;
    private boolean draggingScrollbar;
    private boolean actionMenuOpen;
    /**
     * Slot of the roster member whose side panel is shown, or -1 for none.
     */
    private int selectedSlot = -1;
    /**
     * Slot whose detail page replaces the list, or -1; viewKey and the view dispatch in
     * method_25394 both branch on it.
     */
    private int detailSlot = -1;
    /**
     * These four describe the list drawn in the latest frame and are overwritten by each list
     * view; scrolling, the scrollbar hit test and scrollToY read them, so they lag one frame
     * behind a view switch.
     */
    private int entryCount;
    private int pageSize = 5;
    private int listX = 127;
    private int listWidth = 267;

    private class_7529 multilineField;
    private String multilineKey = "";
    private int multilineMaxLength;
    private int fieldsTop = 101;
    private int multilineHeight = 90;
    private String multilineLabel = "Описание";
    private boolean compactLayout;
    /**
     * The parsed form object with title, body, token and a fields array; non-null means the form
     * replaces every other view.
     */
    private JsonObject form;
    private String lastFormJson = "";
    /**
     * Set from the return of radioForm; while set, a blank form tag leaves the current form on
     * screen, both buttons stay disabled, and further submits are ignored until a different form
     * text arrives.
     */
    private boolean formPending;
    /**
     * Insertion order follows the JSON fields, which is the order Tab cycles through the
     * single-line widgets.
     */
    private final Map<String, class_342> fieldWidgets = new LinkedHashMap<>();
    /**
     * Static, so icon stacks are shared across every instance of this screen.
     */
    private static final Map<Integer, class_1799> iconCache = new HashMap<>();
    /**
     * Time of the last slot click actually sent; submitAction ignores clicks within 180 ms of it.
     */
    private long lastClickTime;
    /**
     * Cursor position in design space, updated at the start of each render and used for hover
     * states.
     */
    private double mouseX;
    private double mouseY;
    /**
     * Pool of glyphs that scrambleText picks from; its length is the modulus for the pick.
     */
    private static final String SCRAMBLE_ALPHABET = "\u039e\u03a8\u0416\u0429\u0394\u03a6\u03a9\u00a4\u00a7\u00a5\u0192\u00b6\u040a\u040b\u040f\u0462\u046e\u0470#%&\u03de\u02ad\u01c2\u042e\u042f";
    /**
     * Turns on drawPanel's alternate palette for enabled panels; drawMailList sets it only around
     * its own rows.
     */
    private boolean highlightActive;

    /**
     * The design size 416×248 is stored in field_2792 and field_2779 here and replaced by its
     * scaled size in method_25426.
     */
    public RadioScreen(class_1707 menu, class_1661 inventory, class_2561 screenTitle) {
        super(menu, inventory, screenTitle);
        menuTitle = ChatUtils.normalize(screenTitle.getString());
        this.field_2792 = 416;
        this.field_2779 = 248;
    }

    @Override
    protected void method_25426() {
        // Fits the design into the window minus a 6 pixel margin per side, keeping the aspect
        // ratio; for an 854×480 window, min(842/416 = 2.024, 468/248 = 1.887) gives 1.887 and a
        // 785×468 area.
        scale = (float) Math.min((field_22789 - 12) / 416.0, (field_22790 - 12) / 248.0);
        // Both sizes are rescaled before super.method_25426 so whatever the parent derives from
        // them uses the scaled area.
        field_2792 = Math.round(416 * scale);
        field_2779 = Math.round(248 * scale);
        super.method_25426();
    }

    /**
     * Left empty because method_25394 below draws the whole interface itself.
     */
    @Override
    protected void method_2389(class_332 graphics, float partialTick, int mx, int my) {
    }

    @Override
    protected void method_2388(class_332 graphics, int mx, int my) {
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Returns early while there is no client or player; otherwise, when the workshop state is
     * inactive, in the v2 mode, or the images fail to load, replaces this screen with a class_476
     * built on the same menu and title.
     */
    @Override
    protected void method_37432() {
        if (field_22787 == null || field_22787.field_1724 == null) {
            return;
        }
        if (!WorkshopState.active || WorkshopState.isWorkshopV2() || !RadioImages.ensureLoaded()) {
            field_22787.method_1507(new class_476(field_2797, field_22787.field_1724.method_31548(), field_22785));
        }
    }

    /**
     * Rebuilt on every call, and findEntry, findEntryByNav and the render path call it many times
     * a frame, so it must stay free of side effects beyond the cache update.
     */
    private List<RadioEntry> buildEntries() {
        if (frozen) {
            return cachedEntries;
        }
        List<RadioEntry> entries = new ArrayList<>();
        // Slot count is rows times 9, which covers only the menu's own slots.
        for (int slot = 0; slot < field_2797.method_17388() * 9; slot++) {
            class_1799 stack = field_2797.method_7611(slot).method_7677();
            // Empty stacks and stacks tagged radio_meta "true" never become entries, so slot 4's
            // data stack is only ever read through readRadioTag.
            if (stack.method_7960() || readRadioTag(stack, "radio_meta").equals("true")) {
                continue;
            }
            List<String> lines = stack.method_58695(class_9334.field_49632, class_9290.field_49340).comp_2400().stream()
                .map(line -> ChatUtils.normalize(line.getString()))
                .toList();

            // substring(8) strips exactly the eight characters of "Статус: "; only the first
            // matching line counts.
            String status = lines.stream()
                .filter(text -> text.startsWith("Статус: "))
                .map(text -> text.substring(8).trim())
                .findFirst()
                .orElse("");

            entries.add(new RadioEntry(slot, stack, ChatUtils.normalize(stack.method_7964().getString()), status, lines));
        }
        // An empty scan leaves the cache untouched, so a frozen screen still has the last real
        // contents even if the menu was cleared before it froze.
        if (!entries.isEmpty()) {
            cachedEntries = List.copyOf(entries);
        }
        return entries;
    }

    /**
     * Returns null when the slot is empty, tagged as meta, or out of range; callers pass the
     * result to drawNavButton, which disables the button for null.
     */
    private RadioEntry findEntry(int slot) {
        return buildEntries().stream()
            .filter(entry -> entry.slot == slot).findFirst().orElse(null);
    }

    /**
     * Reads "workshop47:" plus key from the PublicBukkitValues compound of the custom data
     * component; a missing component yields "", so every flag check treats an absent tag as blank
     * or not "true".
     */
    private static String readRadioTag(class_1799 stack, String key) {
        class_9279 customData = stack.method_58694(class_9334.field_49628);

        return customData == null ? ""
            : customData.method_57461().method_68568("PublicBukkitValues").method_68564("workshop47:" + key, "");
    }

    /**
     * Shows "—" when slot 4 carries no level; drawTowerLevels then fails to parse it and draws no
     * filled bars.
     */
    private String towerLevel() {
        String level = readRadioTag(field_2797.method_7611(4).method_7677(), "radio_tower_level");
        return level.isBlank() ? "—" : level;
    }

    private boolean isCoalitionRoster() {
        return menuTitle.startsWith("Состав коалиции: ");
    }

    private boolean isOwnCoalition() {
        return menuTitle.equals("Ваша коалиция");
    }

    private boolean isTowerScreen() {
        return menuTitle.equals("Вышка связи");
    }

    /**
     * A non-empty key marks a mail folder view; hasNav, currentSection and the mail empty-state
     * texts all branch on it.
     */
    private String navKey() {
        return ChatUtils.folderName(menuTitle);
    }

    private boolean hasNav() {
        return !navKey().isEmpty();
    }

    /**
     * Precedence: a mail folder key, then the two fixed titles, then the radio_section tag on slot
     * 4, which may be empty.
     */
    private String currentSection() {
        if (hasNav()) {
            return navKey();
        }
        if (menuTitle.equals("Отправка")) {
            return "gift";
        }
        if (menuTitle.equals("Новое сообщение")) {
            return "write";
        }
        return readRadioTag(field_2797.method_7611(4).method_7677(), "radio_section");
    }

    /**
     * True for every screen that belongs to the tabbed section layout; render uses it to decide
     * whether a backdrop must wait for the tab bar to appear.
     */
    private boolean showsSection() {
        return isTowerScreen() || hasNav()
            || menuTitle.equals("Новое сообщение") || menuTitle.equals("Отправка")
            || !readRadioTag(field_2797.method_7611(4).method_7677(), "radio_section").isBlank();
    }

    /**
     * The tab column is drawn only when a "write" navigation entry exists and either this is the
     * tower screen or some section is known.
     */
    private boolean hasWriteTab() {
        return findEntryByNav("write") != null && (isTowerScreen() || !currentSection().isEmpty());
    }

    private RadioEntry findEntryByNav(String nav) {
        return buildEntries().stream().filter(entry -> readRadioTag(entry.stack, "radio_nav").equals(nav))
            .findFirst().orElse(null);
    }

    /**
     * The roster is the default page of both coalition screens, shown unless management mode or a
     * detail page is active.
     */
    private boolean isMembersView() {
        return (isOwnCoalition() || isCoalitionRoster()) && !managementMode && detailSlot < 0;
    }

    /**
     * Detail pages get a key per slot, such as "info/13" for slot 13, so each detail page has its
     * own scroll position separate from the list it came from.
     */
    private String viewKey() {
        return detailSlot >= 0 ? "info/" + detailSlot : isMembersView() ? "members" : managementMode ? "management" : menuTitle;
    }

    /**
     * The stored offset is clamped on every read because the list may have shrunk since it was
     * stored.
     */
    private int currentScroll() {
        return ChatUtils.clampScroll(scrollOffsets.getOrDefault(viewKey(), 0), entryCount, pageSize);
    }

    private void scrollBy(int delta) {
        scrollOffsets.put(viewKey(), ChatUtils.clampScroll(currentScroll() + delta, entryCount, pageSize));
    }

    /**
     * Also closes the action menu and any detail page, and records the mode under this title so a
     * later screen with the same title reopens in it.
     */
    private void setManagement(boolean management) {
        actionMenuOpen = false;
        managementMode = management;
        managementFlags.put(menuTitle, management);
        detailSlot = -1;
    }

    private void drawText(class_332 graphics, String text, int x, int y, int color) {
        GuiPixelSnap.drawSnappedText(graphics, this.field_22793, class_2561.method_43470(text).method_30937(), x, y, color, true);
    }

    private void drawComponentText(class_332 graphics, class_2561 component, int x, int y, int color) {
        GuiPixelSnap.drawSnappedText(graphics, this.field_22793, component.method_30937(), x, y, color, true);
    }

    private void drawOrderedText(class_332 graphics, class_5481 text, int x, int y, int color) {
        GuiPixelSnap.drawSnappedText(graphics, this.field_22793, text, x, y, color, true);
    }

    /**
     * When the pixel scale is above 1, width is divided by it so text fitted here still fits after
     * scaling; width 250 at scale 2 becomes 125.
     */
    private int scaledWidth(class_332 graphics, int width) {
        float snap = GuiPixelSnap.getSnapScale(graphics);
        return snap > 1.0F ? (int) (width / snap) : width;
    }

    private void drawWrappedText(class_332 graphics, String text, int x, int y, int width, int color) {
        drawText(graphics, this.field_22793.method_27523(text, scaledWidth(graphics, width)), x, y, color);
    }

    /**
     * Draws at 0.72 scale around (x, y); the width is divided by 0.72 so the text still fills the
     * same on-screen width, 100 design pixels allowing 138 unscaled ones.
     */
    private void drawSmallText(class_332 graphics, String text, int x, int y, int width, int color) {
        Matrix3x2fStack matrix = graphics.method_51448();

        matrix.pushMatrix();
        matrix.translate(x, y);
        matrix.scale(0.72F, 0.72F);
        drawWrappedText(graphics, text, 0, 0, (int) (width / 0.72), color);
        matrix.popMatrix();
    }

    /**
     * Four one-pixel strips drawn inside the box, so the border never grows the outline beyond
     * width by height.
     */
    private void drawBorder(class_332 graphics, int x, int y, int width, int height, int color) {
        graphics.method_25294(x, y, x + width, y + 1, color);
        graphics.method_25294(x, y + height - 1, x + width, y + height, color);
        graphics.method_25294(x, y, x + 1, y + height, color);
        graphics.method_25294(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Produces a string of the same length with spaces kept, so word shapes survive while letters
     * keep changing.
     */
    private String scrambleText(String text) {
        // One tick per 110 ms drives every character's changes.
        long tick = System.currentTimeMillis() / 110L;
        StringBuilder builder = new StringBuilder(text.length());

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                builder.append(' ');

                continue;
            }

            // Each position changes at its own rate: position 0 steps every 3 ticks (330 ms),
            // position 3 every 6 ticks (660 ms), and the 5·i offset staggers when neighbours
            // change.
            long step = (tick + i * 5L) / (3 + i % 4);
            // floorMod keeps the index inside the alphabet even when the hash is negative, and
            // hashing text, position and step gives the same glyph for the whole step.
            builder.append(SCRAMBLE_ALPHABET.charAt(Math.floorMod(Objects.hash(text, i, step), SCRAMBLE_ALPHABET.length())));
        }

        return builder.toString();
    }

    private static boolean isEncrypted(class_1799 stack) {
        return !stack.method_7960() && readRadioTag(stack, "radio_encrypted").equals("true");
    }

    /**
     * The clock in 90 ms buckets hits one bucket in 23, so the light colour flashes for 90 ms
     * about every 2.07 seconds.
     */
    private int alertColor() {
        return System.currentTimeMillis() / 90L % 23L == 0L ? 0xFF9FDDF2 : 0xFF5B9BBB;
    }

    /**
     * Palette precedence is highlight-and-enabled, then disabled, then selected, then hovered,
     * then normal; each branch sets the gradient ends, outer border, inner border and top shine.
     */
    private void drawPanel(class_332 graphics, int x, int y, int width, int height, boolean selected, boolean hovered,
                           boolean enabled) {
        int top;
        int bottom;
        int border;
        int inner;
        int shine;

        if (highlightActive && enabled) {
            top = hovered ? 0xFFA21ED0 : 0xFF8A14B4;
            bottom = hovered ? 0xFF700E9E : 0xFF5E0B86;
            border = hovered ? 0xFFFFC6FF : 0xFFE45CF4;
            inner = hovered ? 0xFFD45AF0 : 0xFFAE2BD4;
            shine = hovered ? 0xCCFFD8FF : 0x88FFB4FF;
        } else if (!enabled) {
            top = 0xFF0B1E37;
            bottom = 0xFF07152A;
            border = 0xFF1D5F7C;
            inner = 0xFF0A2E48;
            shine = 0x2268EDFA;
        } else if (selected) {
            top = 0xFF1A7C96;
            bottom = 0xFF0F5672;
            border = 0xFFB5FAFF;
            inner = 0xFF3FC7DE;
            shine = 0xAAB5FAFF;
        } else if (hovered) {
            top = 0xFF14496A;
            bottom = 0xFF0B2C4E;
            border = 0xFF9BF8FF;
            inner = 0xFF1E7FA0;
            shine = 0x8890F6FF;
        } else {
            top = 0xFF0E2B50;
            bottom = 0xFF081A36;
            border = 0xFF29C8E6;
            inner = 0xFF0C4A68;
            shine = 0x5568EDFA;
        }

        // A dark one-pixel halo sits outside the panel before anything else so the coloured layers
        // always have a backdrop.
        graphics.method_25294(x - 1, y - 1, x + width + 1, y + height + 1, 0xF0020A18);

        // The faint outer ring two pixels out appears only for enabled hovered or selected panels,
        // in purple or cyan to match the palette.
        if (enabled && (hovered || selected)) {
            drawBorder(graphics, x - 2, y - 2, width + 4, height + 4, highlightActive ? 0x40E45CF4 : 0x4029C8E6);
        }

        graphics.method_25296(x, y, x + width, y + height, top, bottom);
        drawBorder(graphics, x, y, width, height, border);

        // Panels of 4 pixels or less in either direction skip the inner border and shading so the
        // inset strips cannot invert.
        if (width > 4 && height > 4) {
            drawBorder(graphics, x + 1, y + 1, width - 2, height - 2, inner);
            graphics.method_25294(x + 2, y + 2, x + width - 2, y + 3, shine);
            graphics.method_25294(x + 2, y + height - 3, x + width - 2, y + height - 2, 0x40000000);
        }
    }

    /**
     * Same layering as drawPanel with a fixed palette, plus two-pixel corner accents at the top
     * left and bottom right that sit outside the border.
     */
    private void drawFrame(class_332 graphics, int x, int y, int width, int height) {
        graphics.method_25294(x - 1, y - 1, x + width + 1, y + height + 1, 0xF0020A18);
        graphics.method_25296(x, y, x + width, y + height, 0xE60C2141, 0xE6071631);
        drawBorder(graphics, x, y, width, height, 0xFF29C8E6);

        if (width > 4 && height > 4) {
            drawBorder(graphics, x + 1, y + 1, width - 2, height - 2, 0xFF0C4A68);
            graphics.method_25294(x + 2, y + 2, x + width - 2, y + 3, 0x5568EDFA);
        }

        graphics.method_25294(x - 1, y - 1, x + 3, y, 0xFFB5FAFF);
        graphics.method_25294(x - 1, y - 1, x, y + 3, 0xFFB5FAFF);
        graphics.method_25294(x + width - 3, y + height, x + width + 1, y + height + 1, 0xFFFF50EC);
        graphics.method_25294(x + width, y + height - 3, x + width + 1, y + height + 1, 0xFFFF50EC);
    }

    /**
     * Draws a panel button and always records its ClickArea, enabled or not, so a click on a
     * disabled button is still consumed by the click loop without running its action.
     */
    private void drawActionButton(class_332 graphics, String text, int x, int y, int width, int height, boolean selected,
                                  boolean enabledFlag, Runnable action, class_1799 stack) {
        // A non-empty stack tagged radio_disabled overrides the enabled flag the caller passes.
        boolean enabled = enabledFlag
                && (stack.method_7960() || readRadioTag(stack, "radio_disabled").isBlank());
        boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        // Scrambled text applies only to disabled buttons whose stack is tagged radio_encrypted
        // "true".
        boolean encrypted = !enabled && isEncrypted(stack);

        drawPanel(graphics, x, y, width, height, selected, hovered, enabled);

        if (!text.isEmpty()) {
            String shown = encrypted ? scrambleText(text) : text;
            int color = enabled ? 0xFFE4F8FF : encrypted ? alertColor() : 0xFF7F95A8;

            // Labels that fit within the width minus 16 pixels are drawn full size; longer ones
            // drop to the 0.72 scale instead of being cut off first.
            if (this.field_22793.method_1727(shown) <= width - 16) {
                drawCenteredText(graphics, shown, x + width / 2, y + (height - 8) / 2, width - 8, color);
            }
            else {
                drawSmallCenteredText(graphics, shown, x + width / 2, y + (height - 6) / 2, width - 6, color);
            }
        }

        clickAreas.add(new ClickArea(x, y, width, height, action, enabled, stack));
    }

    /**
     * The lambda reads entry.slot only when run, and it runs only for enabled areas, which
     * requires entry to be non-null.
     */
    private void drawNavButton(class_332 graphics, RadioEntry entry, String text, int x, int y, int width, int height) {
        drawActionButton(graphics, text, x, y, width, height, false, entry != null,
                () -> onEntryClick(entry.slot), entry == null ? class_1799.field_8037 : entry.stack);
    }

    /**
     * Draws the left column: tower picture, level bars, level text and one of several fixed button
     * sets chosen by the branch order below.
     */
    private void drawMainMenu(class_332 graphics, List<RadioEntry> entries) {
        RadioImages.drawImage(graphics, "radio", 20, 22, 35, 36);
        drawTowerLevels(graphics, 64, 22, 35, 36);
        drawSmallText(graphics, "Уровень вышки: " + towerLevel(), 14, 66, 89, 0xFF8DF4FF);

        // Tabbed layout: the tower button first, then one button per NAV_ENTRIES row 23 pixels
        // apart starting at y 105.
        if (hasWriteTab()) {
            RadioEntry home = entries.stream().filter(entry -> readRadioTag(entry.stack, "radio_home")
                    .equals("true")).findFirst().orElse(null);

            // On the tower screen itself the button is shown selected and does nothing.
            if (isTowerScreen()) {
                drawActionButton(graphics, "Вышка связи", 14, 82, 89, 20, true, true, () -> {
                }, class_1799.field_8037);
            }
            else {
                // Disabled when no entry carries radio_home "true", which also keeps the lambda
                // from reading a null home.
                drawActionButton(graphics, "Вышка связи", 14, 82, 89, 20, false, home != null,
                        () -> submitAction(home.slot, 0, false), class_1799.field_8037);
            }

            int y = 105;

            for (String[] tab : NAV_ENTRIES) {
                RadioEntry tabEntry = findEntryByNav(tab[0]);

                boolean selected = currentSection().equals(tab[0]) && detailSlot < 0;
                // Clicking the tab already shown does nothing unless a form is open; any other
                // case sends the tab's slot again, which also leaves a detail page.
                boolean noDetail = selected && form == null;

                drawActionButton(graphics, tab[1], 14, y, 89, 20, selected, tabEntry != null,
                        () -> { if (!noDetail) submitAction(tabEntry.slot, 0, false); }, tabEntry == null
                                ? class_1799.field_8037
                                : tabEntry.stack);

                String badge = tabEntry == null ? "" : readRadioTag(tabEntry.stack, "radio_badge");

                if (!badge.isBlank()) {
                    // Badges longer than two characters read "99+"; the badge is at least 8 pixels
                    // wide and its right edge is fixed at x 105.
                    String badgeText = badge.length() > 2 ? "99+" : badge;
                    int badgeWidth = Math.max(8, this.field_22793.method_1727(badgeText) + 3);

                    graphics.method_25294(103 - badgeWidth + 2, y - 3, 105, y + 7, 0xFFFF50EC);
                    drawText(graphics, badgeText, 103 - badgeWidth + 4, y - 2, 0xFFFFFFFF);
                }

                y += 23;
            }
        }
        else if (form != null) {
            // The remaining branches map fixed slot numbers to labelled buttons per screen title;
            // findEntry returns null for an empty slot, which shows the button disabled.
            drawNavButton(graphics, findEntry(0), "Назад", 14, 82, 89, 20);
        }
        else if (isCoalitionRoster()) {
            drawNavButton(graphics, findEntry(49), "Все коалиции", 14, 82, 89, 20);
            drawNavButton(graphics, findEntry(0), "Вышка связи", 14, 105, 89, 20);
            drawNavButton(graphics, findEntry(50), "Подать заявку", 14, 128, 89, 20);
        }
        else if (isOwnCoalition()) {
            drawActionButton(graphics, "Участники", 14, 82, 89, 20, isMembersView(), true,
                    () -> setManagement(false), class_1799.field_8037);
            drawActionButton(graphics, "Управление", 14, 105, 89, 20, this.managementMode && detailSlot < 0, true,
                    () -> setManagement(true), class_1799.field_8037);
            drawNavButton(graphics, findEntry(52), "Все коалиции", 14, 128, 89, 20);
            drawNavButton(graphics, findEntry(0), "Вышка связи", 14, 151, 89, 20);
        }
        else if (isTowerScreen() && findEntryByNav("write") == null) {
            drawNavButton(graphics, findEntry(20), "Коалиция", 14, 82, 89, 20);
            drawNavButton(graphics, findEntry(24), "Подарки", 14, 105, 89, 20);
            drawNavButton(graphics, findEntry(22), "Оповещения", 14, 128, 89, 20);
            drawActionButton(graphics, "Закрыть", 14, 151, 89, 20, false, true,
                    this::method_25419, class_1799.field_8037);
        }
        else if (menuTitle.equals("Создание коалиции")) {
            drawNavButton(graphics, findEntry(20), "Создать союз", 14, 82, 89, 20);
            drawNavButton(graphics, findEntry(24), "Приглашения", 14, 105, 89, 20);
            drawNavButton(graphics, findEntry(22), "Все коалиции", 14, 128, 89, 20);
            drawNavButton(graphics, findEntry(0), "Вышка связи", 14, 151, 89, 20);
        }
        else {
            drawNavButton(graphics, entries.stream().filter(entry -> entry.title.equals("Назад")).findFirst().orElse(null), "Назад", 14, 82, 89, 20);
            drawNavButton(graphics, findEntry(0), "Вышка связи", 14, 105, 89, 20);
            drawActionButton(graphics, "Закрыть", 14, 128, 89, 20, false, true, this::method_25419,
                    class_1799.field_8037);
        }

        drawSmallText(graphics, "Защищённый канал", 17, 229, 87, 0xFF5685AB);
    }

    /**
     * Each row pairs the radio_nav tag value with its label; the order here is the order of the
     * tab buttons.
     */
    private static final String[][] NAV_ENTRIES = {
        {"write", "Написать"}, {"intercepted", "Перехваченные"}, {"inbox", "Входящие"},
        {"outbox", "Исходящие"}, {"gift", "Подарок"},
    };
    /**
     * Interpolates each colour channel linearly and forces full alpha; the amount is clamped to
     * 0..1, so blending 0xFF000000 to 0xFFFFFFFF at 0.5 gives 0xFF7F7F7F.
     */
    private static int blendColor(int from, int to, float amount) {
        float clamped = Math.max(0.0F, Math.min(1.0F, amount));
        return 0xFF000000
                | ((int) (((from >> 16) & 255) + (((to >> 16) & 255) - ((from >> 16) & 255)) * clamped) << 16)
                | ((int) (((from >> 8) & 255) + (((to >> 8) & 255) - ((from >> 8) & 255)) * clamped) << 8)
                | (int) ((from & 255) + ((to & 255) - (from & 255)) * clamped);
    }

    /**
     * Draws five bars of rising height and lights the first level of them, with a pulse of
     * brightness moving across the lit bars.
     */
    private void drawTowerLevels(class_332 graphics, int x, int y, int width, int height) {
        int level;

        try {
            level = Integer.parseInt(towerLevel());
        }
        catch (NumberFormatException ignored) {
            level = 0;
        }

        int count = 5;
        // A level above 5 lights all five bars; a non-numeric level lights none.
        int filled = Math.max(0, Math.min(count, level));
        int barWidth = 5;
        int gap = 2;
        // Five 5-pixel bars with 2-pixel gaps span 33 pixels, centred in the width; for width 35
        // this starts 1 pixel in.
        int startX = (width - (count * barWidth + (count - 1) * gap)) / 2;
        // Cycles 0 to 10 every 2.6 seconds, so the glow sweeps past bar indices 0 to 4 and then
        // rests off the bars.
        float phase = System.currentTimeMillis() % 2600L / 260.0F;
        // Pushes a pixel-aligned matrix; popped at the end of this method.
        int pixel = GuiPixelSnap.beginPixelSnap(graphics, x + startX, y);

        for (int index = 0; index < count; index++) {
            // Bar heights step evenly from 8 to height; with height 36 the values are 8, 15, 22,
            // 29, 36, so barTop = height - barHeight gives bars from 8 to 36 pixels tall, all
            // ending at the bottom.
            int barHeight = 8 + (height - 8) * index / (count - 1);
            // All positions are multiplied by the factor returned from pushPixelAligned because
            // drawing here happens inside that pixel-aligned matrix.
            int left = (index * (barWidth + gap)) * pixel;
            int right = left + barWidth * pixel;
            int bottom = height * pixel;
            int barTop = (height - barHeight) * pixel;

            if (index < filled) {
                // Glow is 1 when the phase sits on this bar and falls to 0 once the phase is more
                // than about 0.71 away.
                float glow = Math.max(0.0F, 1.0F - Math.abs(phase - index) * 1.4F);
                int color = blendColor(blendColor(0xFF5FE6FF, 0xFFFF50EC, (height - barHeight) / (float) height * 0.35F),
                        0xFFFFFFFF, glow * 0.45F);

                graphics.method_25296(left, barTop, right, bottom, color, blendColor(0xFFFF50EC, 0xFFFFB8F6, glow * 0.45F));
                graphics.method_25294(left, barTop, right, barTop + pixel, blendColor(color, 0xFFFFFFFF, 0.55F));
                graphics.method_25294(left, barTop + pixel, left + pixel, bottom, blendColor(color, 0xFFFFFFFF, 0.18F));
            }
            else {
                graphics.method_25294(left, barTop, right, bottom, 0xFF2D6F92);
                graphics.method_25294(left + pixel, barTop + pixel, right - pixel, bottom - pixel, 0xFF0A1C30);
            }
        }

        graphics.method_51448().popMatrix();
    }

    /**
     * Draws a square from the stack's profile texture, or a plain blue square when the stack has
     * no profile component.
     */
    private void drawHead(class_332 graphics, RadioEntry entry, int x, int y, int size) {
        class_9296 profile = entry.stack.method_58694(class_9334.field_49617);

        if (profile == null) {
            graphics.method_25294(x, y, x + size, y + size, 0xFF26537A);

            return;
        }

        // A supplier is requested once per profile; calling get on every draw picks up the texture
        // whenever it changes.
        class_2960 texture = skinCache.computeIfAbsent(profile.method_73313(),
                id -> field_22787.method_1582().method_73544(id, false))
                .get().comp_1626().comp_3627();
        // The 8×8 region at (8, 8) of the 64×64 texture is stretched to size, then the region at
        // (40, 8) is drawn outline pixels larger on each side on top of it.
        graphics.method_25302(class_10799.field_56883, texture, x, y, 8.0F, 8.0F, size, size, 8, 8, 64, 64);

        int outline = Math.max(1, size / 16);
        graphics.method_25302(class_10799.field_56883, texture, x - outline, y - outline, 40.0F, 8.0F,
                size + outline * 2, size + outline * 2, 8, 8, 64, 64);
    }

    /**
     * A blank radio_member_online tag draws the plain title; otherwise a dot comes first, green
     * for "true" and grey for any other value, and the title is narrowed by the dot's width.
     */
    private void drawMemberRow(class_332 graphics, RadioEntry entry, int x, int y, int width) {
        String online = readRadioTag(entry.stack, "radio_member_online");

        if (online.isBlank()) {
            drawWrappedText(graphics, entry.title, x, y, width, 0xFFE8F6FF);

            return;
        }

        String dot = "● ";

        drawText(graphics, dot, x, y, online.equals("true") ? 0xFF4CE07A : 0xFF5A6E80);

        int dotWidth = this.field_22793.method_1727(dot);

        drawWrappedText(graphics, entry.title, x + dotWidth, y, width - dotWidth, 0xFFE8F6FF);
    }

    /**
     * The text is fitted first and then shifted left by half its drawn width, scaled by the pixel
     * factor so it stays centred when text is drawn snapped.
     */
    private void drawCenteredText(class_332 graphics, String text, int x, int y, int width, int color) {
        String fitted = this.field_22793.method_27523(text, scaledWidth(graphics, width));

        drawText(graphics, fitted, x - Math.round(this.field_22793.method_1727(fitted) * GuiPixelSnap.getSnapScale(graphics) / 2.0F), y, color);
    }

    /**
     * The 0.72 scale is pushed only to read the pixel factor that applies under it and is popped
     * at once; drawSmallText applies its own scale.
     */
    private void drawSmallCenteredText(class_332 graphics, String text, int x, int y, int width, int color) {
        Matrix3x2fStack matrix = graphics.method_51448();

        matrix.pushMatrix();
        matrix.scale(0.72F, 0.72F);

        float snap = GuiPixelSnap.getSnapScale(graphics);

        matrix.popMatrix();

        // The width budget is enlarged by 1/0.72 and shrunk by a pixel factor of at least 1; width
        // 110 at factor 1 allows 152 unscaled pixels.
        String fitted = this.field_22793.method_27523(text, (int) (width / 0.72 / Math.max(1.0F, snap)));

        drawSmallText(graphics, fitted, x - Math.round(this.field_22793.method_1727(fitted) * 0.72F * snap / 2.0F), y, width, color);
    }

    /**
     * Centred variant of drawMemberRow: dot plus fitted name are measured together and start half
     * that width left of x.
     */
    private void drawMemberLine(class_332 graphics, RadioEntry entry, int x, int y, int width) {
        String online = readRadioTag(entry.stack, "radio_member_online");

        if (online.isBlank()) {
            drawCenteredText(graphics, entry.title, x, y, width, 0xFFE8F6FF);
            return;
        }

        String dot = "● ";
        int dotWidth = this.field_22793.method_1727(dot);
        String name = this.field_22793.method_27523(entry.title, width - dotWidth);
        int startX = x - (dotWidth + this.field_22793.method_1727(name)) / 2;

        drawText(graphics, dot, startX, y, online.equals("true") ? 0xFF4CE07A : 0xFF5A6E80);
        drawText(graphics, name, startX + dotWidth, y, 0xFFE8F6FF);
    }

    /**
     * Appends the level tag when present; status "Боец" with level "7" gives "Боец · 7 ур.".
     */
    private String memberSubtitle(RadioEntry entry) {
        String level = readRadioTag(entry.stack, "radio_member_level");

        return level.isBlank() ? entry.status : entry.status + " · " + level + " ур.";
    }

    /**
     * The first three role indices get their own colour; every other index, including unknown
     * roles, is grey.
     */
    private int rankColor(String rank) {
        return switch (ChatUtils.roleIndex(rank)) {
            case 0 -> 0xFFFFD36A;
            case 1 -> 0xFFD994FF;
            case 2 -> 0xFF79DFF5;
            default -> 0xFF93A9BD;
        };
    }

    /**
     * Draws the member list of a coalition screen with a side panel for the selected member and,
     * on the own coalition, the actions parsed from that member's lore.
     */
    private void drawRoster(class_332 graphics, List<RadioEntry> entries) {
        // Only stacks of item class_1802.field_8575 count as members; they sort by role index,
        // then by title ignoring case.
        List<RadioEntry> roster = entries.stream()
                .filter(entry -> entry.stack.method_31574(class_1802.field_8575))
                .sorted(Comparator
                        .comparingInt((RadioEntry entry) -> ChatUtils.roleIndex(entry.status))
                        .thenComparing(entry -> entry.title, String.CASE_INSENSITIVE_ORDER))
                .toList();

        // Roster geometry is narrower than the generic list to leave room for the side panel, and
        // the scrollbar sits at x 272.
        entryCount = roster.size();
        pageSize = 5;
        listX = 127;
        listWidth = 145;
        int scroll = currentScroll();

        drawSmallText(graphics, "СОСТАВ КОАЛИЦИИ", 128, 47, 142, 0xFF88D9EF);

        for (int i = 0; i < Math.min(pageSize, roster.size() - scroll); i++) {
            RadioEntry entry = roster.get(scroll + i);
            int rowY = 61 + i * 29;

            // Selecting a new member closes the action menu and drops this frame's click areas;
            // selecting the same member again does nothing.
            drawActionButton(graphics, "", 127, rowY, 143, 26, selectedSlot == entry.slot, true, () -> {
                if (selectedSlot != entry.slot) {
                    selectedSlot = entry.slot;
                    resetPanels();
                }
            }, entry.stack);
            drawHead(graphics, entry, 132, rowY + 5, 16);
            drawMemberRow(graphics, entry, 154, rowY + 4, 107);
            drawSmallText(graphics, memberSubtitle(entry), 154, rowY + 16, 109, rankColor(entry.status));
        }

        drawScrollbar(graphics, 272, 61, 142);
        // Shows the visible range; with scroll 5 and 12 members it reads "6–10 из 12".
        drawWrappedText(graphics, roster.isEmpty() ? "Участников пока нет"
                : scroll + 1 + "–" + Math.min(roster.size(), scroll + 5) + " из " + roster.size(), 128, 216, 144,
                0xFF91B4D0);

        // The selection is matched by slot against this frame's roster, so a member that left or
        // moved slots clears the side panel.
        RadioEntry selected = roster.stream().filter(entry -> entry.slot == selectedSlot).findFirst().orElse(null);

        if (selected == null) {
            actionMenuOpen = false;
            drawSidePanel(graphics, 30);
            drawSmallCenteredText(graphics, "Выберите участника", 341, 71, 110, 0xFF9AB7CD);

            return;
        }

        List<RadioAction> actions = new ArrayList<>();

        // Actions come only on the own coalition and only from lore lines: a ЛКМ line with
        // "Повысить" gives kind 0, a ПКМ line gives kind 1, and a Шифт+ЛКМ line with "Передать
        // лидера" gives a kind 0 leader action.
        if (!isCoalitionRoster()) {
            for (String line : selected.lines) {
                if (line.startsWith("ЛКМ") && line.contains("Повысить")) {
                    String label = switch (selected.status) {
                        case "Исп. срок" -> "В запас";
                        case "Запасной" -> "В боевой состав";
                        case "Боец" -> "Назначить замом";
                        default -> line.substring(line.indexOf("Повысить"));
                    };
                    actions.add(new RadioAction(label, 0, false,
                            readRadioTag(selected.stack, "radio_promote_disabled").isBlank()));
                }
                else if (line.startsWith("ПКМ")) {
                    String label = switch (selected.status) {
                        case "Исп. срок" -> "Исключить";
                        case "Участник" -> "В запас";
                        case "Запасной" -> "На исп. срок";
                        case "Заместитель" -> "Понизить до бойца";
                        default -> line.startsWith("ПКМ - ") ? line.substring(6) : "Понизить";
                    };
                    actions.add(new RadioAction(label, 1, false, true));
                }
                else if (line.contains("Передать лидера") && line.startsWith("Шифт+ЛКМ")) {
                    actions.add(new RadioAction("Передать лидерство", 0, true,
                            readRadioTag(selected.stack, "radio_transfer_disabled").isBlank()));
                }
            }
        }

        // With no actions the menu is forced shut so the panel height and the click handler agree.
        if (actions.isEmpty()) {
            actionMenuOpen = false;
        }

        // Panel bottom edge: 126 on a foreign roster, 156 without actions, 183 with the menu
        // closed, and 178 + 18·n + 8 when open, which is 222 for two actions; the frame starts at
        // y 59, hence the subtraction below.
        int actionsTop = 178;
        int actionRowHeight = 18;
        int panelBottom = isCoalitionRoster() ? 126
                : actions.isEmpty() ? 156 : actionMenuOpen ? actionsTop + actions.size() * actionRowHeight + 8 : 183;

        drawSidePanel(graphics, panelBottom - 59);
        drawHead(graphics, selected, 326, 67, 28);
        drawMemberLine(graphics, selected, 341, 100, 108);
        drawSmallCenteredText(graphics, memberSubtitle(selected), 341, 113, 108,
                rankColor(selected.status));

        if (isCoalitionRoster()) {
            return;
        }

        drawActionButton(graphics, "Статистика", 289, 129, 104, 20, false, true, () -> {
            detailSlot = selected.slot;
            resetPanels();
        }, class_1799.field_8037);

        if (actions.isEmpty()) {
            return;
        }

        drawActionButton(graphics, actionMenuOpen ? "Действия ▴" : "Действия ▾", 289, 156, 104, 20,
                actionMenuOpen, true, () -> {
                    actionMenuOpen = !actionMenuOpen;
                    // Dropping the frame's areas right after toggling keeps nothing from the old
                    // layout matchable until the next render rebuilds the list.
                    clickAreas.clear();
                }, class_1799.field_8037);

        if (!actionMenuOpen) {
            return;
        }

        graphics.method_71048();
        drawFrame(graphics, 288, actionsTop, 106, actions.size() * actionRowHeight + 2);

        for (int index = 0; index < actions.size(); index++) {
            int rowY = actionsTop + 1 + index * actionRowHeight;
            RadioAction action = actions.get(index);
            boolean enabled = action.enabled;
            boolean hovered = mouseX >= 289 && mouseX < 393 && mouseY >= rowY && mouseY < rowY + actionRowHeight;

            if (enabled && hovered) {
                graphics.method_25294(289, rowY, 393, rowY + actionRowHeight, 0xFF233F60);
            }

            drawSmallText(graphics, action.label, 295, rowY + 6, 94, enabled ? 0xFFE4F8FF : 0xFF888888);
            // Each row is its own area added after the toggle button, so the reverse click loop
            // checks rows before anything drawn underneath them.
            clickAreas.add(new ClickArea(289, rowY, 104, actionRowHeight, () -> {
                resetPanels();

                RadioEntry current = findEntry(selected.slot);

                // The slot is re-read at click time and the action is sent only if the same
                // member, by status and radio_member_uuid, still occupies it, so a reordered
                // roster cannot redirect the action to someone else.
                if (current != null && current.status.equals(selected.status)
                    && readRadioTag(current.stack, "radio_member_uuid")
                        .equals(readRadioTag(selected.stack, "radio_member_uuid"))) {
                    submitAction(selected.slot, action.kind, action.leader);
                }
            }, enabled, class_1799.field_8037));
        }
    }

    private void drawSidePanel(class_332 graphics, int height) {
        drawFrame(graphics, 282, 59, 118, height);
    }

    private void resetPanels() {
        actionMenuOpen = false;
        clickAreas.clear();
    }

    /**
     * Hidden when everything fits; otherwise the thumb is proportional but at least 12 pixels,
     * 142·5/20 = 35 for 20 entries, and slides by scroll over the scrollable range.
     */
    private void drawScrollbar(class_332 graphics, int x, int y, int height) {
        if (entryCount <= pageSize) {
            return;
        }

        graphics.method_25294(x, y, x + 2, y + height, 0xFF112F4B);

        int thumb = Math.max(12, height * pageSize / entryCount);
        int thumbY = y + (height - thumb) * currentScroll() / Math.max(1, entryCount - pageSize);

        graphics.method_25294(x, thumbY, x + 2, thumbY + thumb, 0xFF62E7F6);
    }

    /**
     * Generic list view: every entry except navigation controls, page buttons and, in
     * own-coalition management, member heads.
     */
    private void drawEntryList(class_332 graphics, List<RadioEntry> entries) {
        List<RadioEntry> list = entries.stream().filter(entry -> !isOwnCoalition() || !managementMode
                || !entry.stack.method_31574(class_1802.field_8575))
            .filter(entry -> entry.slot != 0)
            .filter(entry -> readRadioTag(entry.stack, "radio_nav").isBlank())
            .filter(entry -> !readRadioTag(entry.stack, "radio_home").equals("true"))
            .filter(entry -> !entry.title.equals("Назад"))
            .filter(entry -> !entry.title.contains("страница"))
            .filter(entry -> !entry.title.equals("Закрыть"))
            .toList();

        // Five rows 31 pixels apart; the per-view offset decides which five are shown.
        entryCount = list.size();
        pageSize = 5;
        listX = 127;
        listWidth = 267;
        int scroll = currentScroll();

        for (int i = 0; i < Math.min(5, list.size() - scroll); i++) {
            RadioEntry entry = list.get(scroll + i);
            int rowY = 57 + i * 31;

            // The row button is drawn with the entry's stack so disabled and encrypted states come
            // from that stack's tags.
            drawActionButton(graphics, "", 127, rowY, 267, 27, false, true,
                () -> onEntryClick(entry.slot), entry.stack);

            int textX = 135;

            if (entry.stack.method_31574(class_1802.field_8575)) {
                drawHead(graphics, entry, 134, rowY + 5, 16);

                textX = 156;
            }

            // enabled is true when the entry is not disabled; titles and subtitles are scrambled
            // only for disabled, encrypted entries.
            boolean enabled = readRadioTag(entry.stack, "radio_disabled").isBlank();
            boolean encrypted = !enabled && isEncrypted(entry.stack);

            drawWrappedText(graphics, encrypted ? scrambleText(entry.title) : entry.title, textX, rowY + 4,
                    menuTitle.equals("Список приглашений") ? 125 : 385 - textX,
                    enabled ? 0xFFF0E6FF : encrypted ? alertColor() : 0xFF8094A6);

            // The subtitle is the first lore line that is not blank and not a ЛКМ, ПКМ or
            // "Нажмите" instruction, with a fixed fallback.
            String subtitle = entry.lines.stream()
                    .filter(text -> !text.isBlank() && !text.startsWith("Нажмите")
                            && !text.startsWith("ЛКМ") && !text.startsWith("ПКМ"))
                    .findFirst().orElse("Нажмите, чтобы открыть");

            drawSmallText(graphics, encrypted ? scrambleText(subtitle) : subtitle, textX, rowY + 17,
                    menuTitle.equals("Список приглашений") ? 125 : 385 - textX, enabled ? 0xFF9AB4CD
                            : encrypted ? 0xFF3F7896 : 0xFF627687);

            // The invitation list narrows its text to 125 pixels so accept and decline buttons fit
            // on each row, sending kind 0 and kind 1 respectively.
            if (menuTitle.equals("Список приглашений")) {
                drawActionButton(graphics, "Принять", 266, rowY + 5, 59, 18, false, true,
                        () -> submitAction(entry.slot, 0, false), class_1799.field_8037);
                drawActionButton(graphics, "Отклонить", 329, rowY + 5, 62, 18, false, true,
                        () -> submitAction(entry.slot, 1, false), class_1799.field_8037);
            }
        }

        if (list.isEmpty()) {
            drawWrappedText(graphics, "Здесь пока пусто", 137, 104, 250, 0xFFAAC7DA);
            drawSmallText(graphics, "Новые записи появятся в этом списке", 137, 121, 248, 0xFF6F94B1);
        }

        drawScrollbar(graphics, 397, 57, 151);
        drawWrappedText(graphics, entryCount > pageSize ? "Прокрутите список колесом мыши"
            : "Выберите нужное действие", 128, 220, 205, 0xFF769DBB);

        // Paging buttons appear only when entries with those exact titles exist; they click the
        // slot like any other entry.
        RadioEntry prevPage = entries.stream().filter(entry -> entry.title.equals("Предыдущая страница")).findFirst()
            .orElse(null);
        RadioEntry nextPage = entries.stream().filter(entry -> entry.title.equals("Следующая страница")).findFirst()
            .orElse(null);

        if (prevPage != null) {
            drawIconButton(graphics, 10024, 343, 215, 20, 18, () -> onEntryClick(prevPage.slot));
        }

        if (nextPage != null) {
            drawIconButton(graphics, 10025, 372, 215, 20, 18, () -> onEntryClick(nextPage.slot));
        }
    }

    /**
     * Mail folder view: only entries tagged radio_mail, with unread markers and symbol-coloured
     * preview lines.
     */
    private void drawMailList(class_332 graphics, List<RadioEntry> entries) {
        List<RadioEntry> list = entries.stream()
                .filter(entry -> !readRadioTag(entry.stack, "radio_mail").isBlank()).toList();

        entryCount = list.size();
        pageSize = 5;
        listX = 127;
        listWidth = 267;
        int scroll = currentScroll();
        // Switched on only for the row buttons so their panels use the alternate palette; it is
        // switched off before the scrollbar and footer are drawn.
        highlightActive = true;

        for (int i = 0; i < Math.min(5, list.size() - scroll); i++) {
            RadioEntry entry = list.get(scroll + i);
            int rowY = 57 + i * 31;
            // Opening a message resets that message's own scroll offset so it always starts at the
            // top.
            drawActionButton(graphics, "", 127, rowY, 267, 27, false, true,
                () -> {
                    detailSlot = entry.slot;
                    scrollOffsets.remove("info/" + entry.slot);
                }, class_1799.field_8037);

            int textX = 135;

            // Unread messages get a 4-pixel square and text shifted 7 pixels right.
            if (readRadioTag(entry.stack, "radio_mail_unread").equals("true")) {
                graphics.method_25294(134, rowY + 5, 138, rowY + 9, 0xFFFFE6FF);

                textX = 142;
            }

            drawWrappedText(graphics, entry.title, textX, rowY + 4, 385 - textX, 0xFFFFF2FF);
            drawSymbolText(graphics, readRadioTag(entry.stack, "radio_mail_line"), textX, rowY + 17,
                    385 - textX, 0xFFEBC4F7, true);
        }

        highlightActive = false;

        if (list.isEmpty()) {
            // Empty-state texts depend on the folder key; any key other than the two listed, such
            // as the outbox, uses the default texts.
            String headline = switch (navKey()) {
                case "intercepted" -> "Эфир пока пуст";
                case "inbox" -> "Входящих сообщений нет";
                default -> "Вы ещё ничего не отправляли";
            };

            String hint = switch (navKey()) {
                case "intercepted" -> "Вышка ловит чужие сообщения за последние сутки";
                case "inbox" -> "Здесь появятся сообщения от других игроков";
                default -> "Нажмите «Написать», чтобы отправить сообщение";
            };

            drawWrappedText(graphics, headline, 137, 104, 250, 0xFFAAC7DA);
            drawSmallText(graphics, hint, 137, 121, 248, 0xFF6F94B1);
        }

        drawScrollbar(graphics, 397, 57, 151);
        drawWrappedText(graphics, entryCount > pageSize ? "Прокрутите список колесом мыши"
            : "Выберите сообщение", 128, 220, 205, 0xFF769DBB);
    }

    /**
     * Code points in the fixed range [119558, 119588) are drawn in their own colour by
     * drawSymbolText.
     */
    private static boolean isSymbolCodePoint(int codePoint) {
        return codePoint >= 119558 && codePoint < 119588;
    }

    private int textWidth(String text) {
        return this.field_22793.method_1727(text);
    }

    /**
     * Splits text into runs of symbol and non-symbol code points, colours symbol runs a fixed blue
     * and the rest with color, then fits the combined component to the width before drawing.
     */
    private void drawSymbolText(class_332 graphics, String text, int x, int y, int width, int color, boolean small) {
        Matrix3x2fStack matrix = graphics.method_51448();

        // Small mode moves the origin into the scaled matrix, so x and y become 0 and the width
        // grows by 1/0.72 to cover the same screen span.
        if (small) {
            matrix.pushMatrix();
            matrix.translate(x, y);
            matrix.scale(0.72F, 0.72F);
            x = 0;
            y = 0;
            width = (int) (width / 0.72);
        }

        class_5250 component = class_2561.method_43473();
        StringBuilder builder = new StringBuilder();
        boolean previousSymbol = false;

        for (int codePoint : text.codePoints().toArray()) {
            boolean symbol = isSymbolCodePoint(codePoint);

            // A run is flushed only when the kind changes and something is buffered, so the first
            // code point never emits an empty part.
            if (symbol != previousSymbol && !builder.isEmpty()) {
                component.method_10852(class_2561.method_43470(builder.toString())
                    .method_54663(previousSymbol ? 0xFF6FB6D8 : color));
                builder.setLength(0);
            }

            previousSymbol = symbol;
            builder.appendCodePoint(codePoint);
        }

        if (!builder.isEmpty()) {
            component.method_10852(class_2561.method_43470(builder.toString())
                .method_54663(previousSymbol ? 0xFF6FB6D8 : color));
        }

        class_5348 ordered =
                this.field_22793.method_1714(component, scaledWidth(graphics, width));

        drawOrderedText(graphics, class_2477.method_10517().method_30934(ordered), x, y, color);

        if (small) {
            matrix.popMatrix();
        }
    }

    /**
     * Greedy word wrap by measured width: newlines start new paragraphs, words join with single
     * spaces, and a word wider than the limit is split by code points.
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();

        // The -1 limit keeps trailing empty pieces, so blank lines and trailing spaces in the
        // message survive as empty lines or words.
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder builder = new StringBuilder();

            for (String word : paragraph.split(" ", -1)) {
                String candidate = builder.isEmpty() ? word : builder + " " + word;

                if (textWidth(candidate) <= maxWidth) {
                    builder.setLength(0);
                    builder.append(candidate);

                    continue;
                }

                // The line built so far is emitted before handling a word that does not fit, so a
                // long word always starts on a new line.
                if (!builder.isEmpty()) {
                    lines.add(builder.toString());
                    builder.setLength(0);
                }

                // Each pass takes the longest prefix that fits, but at least one code point, so a
                // single glyph wider than the limit still advances instead of looping forever.
                while (textWidth(word) > maxWidth) {
                    int cut = word.offsetByCodePoints(0, 1);

                    while (cut < word.length() && textWidth(word.substring(0, word.offsetByCodePoints(cut, 1))) <= maxWidth) {
                        cut = word.offsetByCodePoints(cut, 1);
                    }

                    lines.add(word.substring(0, cut));
                    word = word.substring(cut);
                }

                builder.append(word);
            }

            // Every paragraph ends with one added line, so an empty message produces a single
            // empty line.
            lines.add(builder.toString());
        }

        return lines;
    }

    /**
     * Message page: header lines as label and value pairs, then the message text in a scrollable
     * block, with a reply button in the inbox folder.
     */
    private void drawMailDetail(class_332 graphics) {
        RadioEntry entry = findEntry(detailSlot);

        if (entry == null) {
            detailSlot = -1;

            return;
        }

        int y = 52;
        String header = readRadioTag(entry.stack, "radio_mail_header");
        // A radio_mail_header tag replaces the lore as the header source; either way the loop
        // stops at the "Текст сообщения:" line.
        List<String> headerLines = header.isBlank() ? entry.lines : List.of(header.split("\n"));

        for (String line : headerLines) {
            if (line.equals("Текст сообщения:")) {
                break;
            }

            if (line.isBlank()) {
                continue;
            }

            int separator = line.indexOf(": ");

            if (separator < 0) {
                drawWrappedText(graphics, line, 133, y, 258, 0xFFE3F1FC);
                y += 12;

                continue;
            }

            // The label keeps its ": " so the value starts right after it; labels starting with
            // "Полнота" draw their value in pink.
            String label = line.substring(0, separator + 2);
            String value = line.substring(separator + 2);
            int labelWidth = this.field_22793.method_1727(label);

            drawText(graphics, label, 133, y, 0xFF86A9BF);
            drawSymbolText(graphics, value, 133 + labelWidth, y, 258 - labelWidth,
                    label.startsWith("Полнота") ? 0xFFFF8AF4 : 0xFFEAF8FF, false);
            y += 12;
        }

        drawText(graphics, "Текст сообщения:", 133, y, 0xFF86A9BF);
        y += 13;

        List<String> lines = wrapText(readRadioTag(entry.stack, "radio_mail_text"), 256);

        entryCount = lines.size();
        // Rows fit between the text start and y 205 at 11 pixels each; text starting at y 101
        // gives (205 - 101) / 11 = 9 lines per page, never fewer than 1.
        pageSize = Math.max(1, (205 - y) / 11);
        listX = 127;
        listWidth = 267;
        int scroll = currentScroll();

        for (int i = 0; i < Math.min(pageSize, lines.size() - scroll); i++) {
            drawSymbolText(graphics, lines.get(scroll + i), 133, y + i * 11, 258, 0xFFEAF8FF, false);
        }

        drawScrollbar(graphics, 396, y, 205 - y);
        drawActionButton(graphics, "Назад", 128, 216, 80, 18, false, true,
                () -> detailSlot = -1, class_1799.field_8037);

        if (navKey().equals("inbox")) {
            drawActionButton(graphics, "Ответить", 214, 216, 100, 18, false, true,
                    () -> submitAction(entry.slot, 0, false), class_1799.field_8037);
        }
    }

    private boolean isBracketScreen() {
        return menuTitle.equals("Турнирная сетка");
    }

    /**
     * Pan stays between min(0, viewport - content·zoom) and 0; a 600 pixel wide bracket at zoom
     * 0.7 spans 420, allowing panX down to 267 - 420 = -153, while a bracket narrower than the
     * viewport is pinned at 0.
     */
    private void clampPan() {
        if (bracket == null) {
            return;
        }

        panX = Math.max(Math.min(0.0F, 267.0F - bracket.width() * zoom), Math.min(0.0F, panX));
        panY = Math.max(Math.min(0.0F, 151.0F - bracket.height() * zoom), Math.min(0.0F, panY));
    }

    /**
     * Joins radio_bracket_0 to radio_bracket_(n-1) when radio_bracket_parts is set, otherwise
     * reads the single radio_bracket tag from slot 4.
     */
    private String readBracketData() {
        class_1799 dataStack = field_2797.method_7611(4).method_7677();
        String parts = readRadioTag(dataStack, "radio_bracket_parts");

        if (parts.isBlank()) {
            return readRadioTag(dataStack, "radio_bracket");
        }

        try {
            int count = Integer.parseInt(parts);

            // More than 64 parts, fewer than 1, a chunk over 10000 characters or a non-numeric
            // count all yield "", which the parser then rejects.
            if (count < 1 || count > 64) {
                return "";
            }

            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < count; i++) {
                String chunk = readRadioTag(dataStack, "radio_bracket_" + i);

                if (chunk.length() > 10000) {
                    return "";
                }

                builder.append(chunk);
            }

            return builder.toString();
        }
        catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Parses the bracket text when it changes, then draws the zoomed, panned bracket with
     * connectors, hover state, a fit button and a summary line.
     */
    private void drawBracket(class_332 graphics) {
        String data = readBracketData();

        hoveredName = "";

        if (!data.equals(lastBracketData)) {
            boolean reset = bracket == null;
            // Recorded before parsing, so text that fails to parse is not retried every frame;
            // only new text triggers another attempt.
            lastBracketData = data;
            detailLines.clear();

            try {
                JsonElement element = JsonParser.parseString(data);

                // A JSON array is a plain list of names and produces a test bracket with no date;
                // any other value must be an object with date, phase, pairs, results and
                // registered.
                if (element.isJsonArray()) {
                    List<String> names = new ArrayList<>();

                    for (JsonElement nameElement : element.getAsJsonArray()) {
                        names.add(nameElement.getAsString());
                    }

                    bracket = BracketBuilder.buildFromNames(names);
                    phase = "test";
                    dateLabel = "";
                }
                else {
                    JsonObject root = element.getAsJsonObject();
                    String date = root.get("date").getAsString();

                    // Pan resets on the first successful parse and whenever the tournament date
                    // changes, but not when only results of the same date update.
                    if (!date.equals(dateLabel)) {
                        reset = true;
                    }

                    dateLabel = date;
                    phase = root.get("phase").getAsString();

                    List<List<String>> pairs = new ArrayList<>();

                    for (JsonElement pairElement : root.getAsJsonArray("pairs")) {
                        JsonArray pair = pairElement.getAsJsonArray();

                        // Pairs must hold exactly two names and results exactly three integers;
                        // any other size throws and leaves the bracket null.
                        if (pair.size() != 2) {
                            throw new IllegalArgumentException("Bracket pair");
                        }

                        pairs.add(List.of(pair.get(0).getAsString(), pair.get(1).getAsString()));
                    }

                    List<BracketBuilder.Result> results = new ArrayList<>();

                    for (JsonElement resultElement : root.getAsJsonArray("results")) {
                        JsonArray result = resultElement.getAsJsonArray();

                        if (result.size() != 3) {
                            throw new IllegalArgumentException("Bracket result");
                        }

                        results.add(new BracketBuilder.Result(
                            result.get(0).getAsInt(), result.get(1).getAsInt(), result.get(2).getAsInt()));
                    }

                    bracket = BracketBuilder.buildFromPairs(pairs, root.get("registered").getAsInt(), results);

                    // Detail keys are first-round indices; indices outside the first round are
                    // skipped instead of failing the whole parse.
                    if (root.has("details") && !bracket.rounds().isEmpty()) {
                        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("details").entrySet()) {
                            int index = Integer.parseInt(entry.getKey());

                            if (index < 0 || index >= bracket.rounds().getFirst().size()) {
                                continue;
                            }

                            JsonObject details = entry.getValue().getAsJsonObject();
                            String description = details.get("description").getAsString();

                            detailLines.put(bracket.rounds().getFirst().get(index).label(), List.of(
                                "В сети: " + details.get("online").getAsInt() + "/" + details.get("members").getAsInt(),
                                "Описание:",
                                description.isBlank() ? "Описание не указано" : description
                            ));
                        }
                    }
                }

                if (reset) {
                    panX = panY = 0.0F;
                }
            }
            catch (RuntimeException ignored) {
                // Any runtime failure, including a missing member or a wrong JSON type, ends with
                // a null bracket and the loading message.
                bracket = null;
            }
        }

        drawFrame(graphics, 126, 54, 275, 156);

        // A null bracket shows the loading texts, and an empty bracket shows a registration or
        // no-participants message depending on phase.
        if (bracket == null || bracket.total() == 0) {
            drawWrappedText(graphics,
                bracket == null ? "Сетка загружается"
                    : this.phase.equals("registration") ? "Регистрация открыта" : "Нет участников турнира",
                137, 94, 252, 0xFFE2F9FF);
            drawSmallText(graphics,
                bracket == null ? "Ожидаем данные турнира" : "Пока нет зарегистрированных коалиций",
                137, 114, 252, 0xFF7BDCE9);

            return;
        }

        clampPan();
        // The rectangle passed here is the same 130..397 by 57..208 viewport that the hover, drag
        // and wheel code test against.
        graphics.method_44379(130, 57, 397, 208);

        Matrix3x2fStack matrix = graphics.method_51448();

        matrix.pushMatrix();
        matrix.translate(130.0F + panX, 57.0F + panY);
        matrix.scale(zoom, zoom);

        // Inverse of the translate and scale above; the mouse at x 230 with panX -50 and zoom 0.5
        // maps to (230 - 130 + 50) / 0.5 = 300 in bracket space.
        double localX = (mouseX - 130.0 - panX) / zoom;
        double localY = (mouseY - 57.0 - panY) / zoom;

        // Round headings sit 148 bracket pixels apart; the first reads "Участники" and the
        // single-node round reads "Финал".
        for (int round = 0; round < bracket.rounds().size(); round++) {
            List<BracketBuilder.Node> nodes = bracket.rounds().get(round);

            drawSmallText(graphics, round == 0 ? "Участники" : nodes.size() == 1 ? "Финал" : "Этап " + (round + 1),
                16 + round * 148, 8, 126, 0xFF78B4D7);

            for (BracketBuilder.Node node : nodes) {
                if (round > 0) {
                    List<BracketBuilder.Node> previousRound = bracket.rounds().get(round - 1);
                    // Node i is fed by nodes 2i and 2i+1 of the previous round; the second feeder
                    // is missing when that round has an odd count, and only one line is drawn
                    // then.
                    BracketBuilder.Node feederA = previousRound.get(node.index() * 2);
                    BracketBuilder.Node feederB = node.index() * 2 + 1 < previousRound.size()
                        ? previousRound.get(node.index() * 2 + 1)
                        : null;
                    int midX = node.x() - 11;

                    graphics.method_25294(feederA.x() + 126, feederA.topY() + 10, midX + 1, feederA.topY() + 11, 0xFF347C99);

                    if (feederB != null) {
                        graphics.method_25294(feederB.x() + 126, feederB.topY() + 10, midX + 1, feederB.topY() + 11, 0xFF347C99);
                        graphics.method_25294(midX, feederA.topY() + 10, midX + 1, feederB.topY() + 11, 0xFF347C99);
                    }

                    graphics.method_25294(midX, node.topY() + 10, node.x(), node.topY() + 11, 0xFF347C99);
                }

                // A node counts as hovered only while the cursor is also inside the viewport, so
                // nodes panned out of view never set hoveredName.
                boolean hovered = mouseX >= 130.0 && mouseX < 397.0 && mouseY >= 57.0 && mouseY < 208.0
                    && localX >= node.x() && localX < node.x() + 126
                    && localY >= node.topY() && localY < node.topY() + 21;

                graphics.method_25294(node.x(), node.topY(), node.x() + 126, node.topY() + 21,
                    hovered ? 0xFF21506B : 0xFF112E49);
                drawBorder(graphics, node.x(), node.topY(), 126, 21,
                    node.vacant() ? 0xFF4C6476 : hovered ? 0xFFB5FAFF : 0xFF35BED5);
                drawWrappedText(graphics, node.label(), node.x() + 6, node.topY() + 7, 114,
                    node.vacant() ? 0xFF718B9D : 0xFFD9F7FF);

                if (hovered) {
                    hoveredName = node.label();
                }
            }
        }

        matrix.popMatrix();
        graphics.method_44380();

        drawActionButton(graphics, "Вместить", 129, 215, 65, 18, false, true, () -> {
            // Fits the whole bracket into the viewport and resets the pan; this ratio is not
            // limited to the 0.2 to 1.6 range the wheel uses.
            zoom = Math.min(267.0F / bracket.width(), 151.0F / bracket.height());
            panX = panY = 0.0F;
        }, class_1799.field_8037);
        drawSmallText(graphics, bracket.total() + " коалиций · " + Math.round(zoom * 100.0F) + "%",
            203, 220, 194, 0xFF8AB7CE);
    }

    /**
     * Slots 9 to 44 carrying a radio_bracket_date tag, in slot order, become the date list.
     */
    private List<Integer> findDateSlots() {
        List<Integer> slots = new ArrayList<>();

        for (int slot = 9; slot < 45; slot++) {
            if (!readRadioTag(field_2797.method_7611(slot).method_7677(), "radio_bracket_date")
                    .isBlank()) {
                slots.add(slot);
            }
        }

        return slots;
    }

    /**
     * The date selector is absent in the test phase; when open it lists seven dates from
     * dateScroll with older and newer paging below.
     */
    private void drawDateMenu(class_332 graphics) {
        if (phase.equals("test")) {
            return;
        }

        // method_25402 tests the same rectangles (281..396 by 16..34 for the toggle, 269..399 by
        // 36..202 for the menu, rows 19 pixels from y 40, paging at y 177 split at x 334) before
        // any click area, so these coordinates must change together.
        drawActionButton(graphics, (dateLabel.isBlank() ? "Дата турнира" : dateLabel) + " ▾", 281, 16, 115, 18,
                false, true, () -> dateMenuOpen = !dateMenuOpen, class_1799.field_8037);

        if (!dateMenuOpen) {
            return;
        }

        hoveredName = "";

        List<Integer> slots = findDateSlots();

        // The offset is clamped to the current list so a shrunk list cannot leave an empty page.
        dateScroll = Math.max(0, Math.min(dateScroll, Math.max(0, slots.size() - 7)));
        drawFrame(graphics, 269, 36, 130, 166);

        for (int i = 0; i < Math.min(7, slots.size() - dateScroll); i++) {
            int slot = slots.get(dateScroll + i);

            drawActionButton(graphics, readRadioTag(field_2797.method_7611(slot).method_7677(),
                "radio_bracket_date"), 274, 40 + i * 19, 120, 18, false, true, () -> {
                submitAction(slot, 0, false);
                dateMenuOpen = false;
            }, class_1799.field_8037);
        }

        if (slots.isEmpty()) {
            drawSmallText(graphics, "Нет прошлых турниров", 274, 49, 120, 0xFFAAC7DA);
        }

        drawNavButton(graphics, findEntry(45), "Новее", 274, 177, 57, 18);
        drawNavButton(graphics, findEntry(46), "Старее", 337, 177, 57, 18);
    }

    /**
     * Application review page: applicant from slot 22, member count from slot 30's lore, and
     * accept, decline and back buttons bound to slots 30, 32 and 49.
     */
    private void drawApplicationReview(class_332 graphics) {
        RadioEntry entry = findEntry(22);

        if (entry == null) {
            drawSmallText(graphics, "Загрузка статистики…", 135, 90, 250, 0xFFAAC7DA);

            return;
        }

        drawFrame(graphics, 128, 55, 271, 116);
        drawHead(graphics, entry, 138, 63, 30);
        drawWrappedText(graphics, entry.title, 181, 66, 208, 0xFFEAF8FF);
        drawSmallText(graphics, "Заявка на вступление", 181, 84, 208, 0xFF87D9EE);

        // Lore lines start at y 107 and stop once y passes 150, so at most four lines fit above
        // the member count.
        int y = 107;

        for (String line : entry.lines) {
            if (line.isBlank() || line.startsWith("Статус:") || line.equals("Статистика:")) {
                continue;
            }

            drawWrappedText(graphics, line, 137, y, 250, 0xFFC9DDE9);
            y += 13;

            if (y > 150) {
                break;
            }
        }

        RadioEntry members = findEntry(30);

        if (members != null) {
            drawSmallText(graphics, members.lines.stream().filter(text -> text.startsWith("Участников:"))
                .findFirst().orElse(""), 137, 158, 250, 0xFF8BBED4);
        }

        drawNavButton(graphics, members, "Принять", 132, 181, 123, 24);
        drawNavButton(graphics, findEntry(32), "Отклонить", 268, 181, 124, 24);
        drawNavButton(graphics, findEntry(49), "Назад", 132, 214, 90, 18);
    }

    /**
     * Generic detail page: the slot's lore wrapped to 250 pixels, 13 lines per page, with
     * instruction lines removed for member heads.
     */
    private void drawDetailLines(class_332 graphics) {
        RadioEntry entry = findEntry(detailSlot);

        if (entry == null) {
            detailSlot = -1;

            return;
        }

        List<class_5481> lines = new ArrayList<>();

        for (class_2561 component : entry.stack.method_58695(class_9334.field_49632, class_9290.field_49340).comp_2400()) {
            String text = ChatUtils.normalize(component.getString());

            if (entry.stack.method_31574(class_1802.field_8575) && (text.startsWith("ЛКМ") || text.startsWith("ПКМ")
                || text.startsWith("Шифт") || text.startsWith("Нажмите"))) {
                continue;
            }

            // Lines are wrapped from the original components, so lore colours and styles are kept.
            lines.addAll(this.field_22793.method_1728(component, 250));
        }

        entryCount = lines.size();
        pageSize = 13;
        listX = 127;
        listWidth = 267;
        int scroll = currentScroll();
        drawFrame(graphics, 125, 49, 275, 161);

        for (int i = 0; i < Math.min(13, lines.size() - scroll); i++) {
            drawOrderedText(graphics, lines.get(scroll + i), 134, 58 + i * 11, 0xFFE3F1FC);
        }

        drawScrollbar(graphics, 396, 55, 147);
        drawActionButton(graphics, "Назад", 128, 216, 80, 18, false, true,
            () -> detailSlot = -1, class_1799.field_8037);

        // The own coalition's slot 4 page adds a button that sends slot 4 itself.
        if (isOwnCoalition() && detailSlot == 4) {
            drawActionButton(graphics, "Улучшить коалицию", 229, 216, 165, 18, false, true,
                () -> submitAction(4, 0, false), class_1799.field_8037);
        }
    }

    /**
     * Frame order: optional backdrop, form refresh, background, then all drawing inside the
     * design-space matrix, then tooltips in screen space.
     */
    @Override
    public void method_25394(class_332 graphics, int mx, int my, float partialTick) {
        // While this screen's menu is empty, lacks slot 4's level tag, or is missing the tab bar
        // the previous screen had, the previous screen is drawn instead with the cursor far off
        // screen so nothing in it looks hovered.
        if (previousScreen != null) {
            boolean noStacks = true;

            for (int slot = 0; slot < field_2797.method_17388() * 9; slot++) {
                if (!field_2797.method_7611(slot).method_7677().method_7960()) {
                    noStacks = false;

                    break;
                }
            }

            boolean hasTowerLevel = !readRadioTag(field_2797.method_7611(4).method_7677(),
                "radio_tower_level").isBlank();
            // Only a sectioned screen replacing one with a tab bar has to wait for its own tab
            // bar; every other case counts as arrived.
            boolean destination = !showsSection() || !previousScreen.hasWriteTab() || hasWriteTab();

            if ((noStacks || !hasTowerLevel || !destination) && System.currentTimeMillis() - openedAt < 1500L) {
                previousScreen.method_25394(graphics, -1000, -1000, partialTick);

                return;
            }

            // Reached once contents arrive or 1.5 seconds pass, after which the backdrop is never
            // drawn again.
            previousScreen = null;
        }

        // A frozen screen keeps its last form because its slot 4 may already belong to another
        // menu.
        if (!frozen) {
            refreshForm();
        }

        method_25420(graphics, mx, my, partialTick);

        mouseX = (mx - field_2776) / scale;
        mouseY = (my - field_2800) / scale;
        // Cleared here so every area matched later in this frame and by clicks until the next
        // frame comes from this frame's layout.
        clickAreas.clear();
        List<RadioEntry> entries = buildEntries();
        Matrix3x2fStack matrix = graphics.method_51448();

        matrix.pushMatrix();
        matrix.translate(field_2776, field_2800);
        matrix.scale(scale, scale);
        RadioImages.drawImage(graphics, "background", 0, 0, 416, 248);
        drawMainMenu(graphics, entries);

        // A detail page shows its entry's title, the own coalition shows a mode title, and
        // everything else shows the menu title; a form's own title overrides all of them.
        String headerTitle = detailSlot >= 0 && findEntry(detailSlot) != null
                ? findEntry(detailSlot).title
                : isOwnCoalition() ? managementMode ? "Управление коалицией" : "Участники коалиции" : menuTitle;

        drawWrappedText(graphics, form != null ? form.get("title").getAsString() : headerTitle, 128, 19, isBracketScreen() ? 148 : 251, 0xFFE7F9FF);

        // On the own coalition, the Тег, Уровень and Рейтинг lines of slot 51 are joined into the
        // subtitle instead of the usual text.
        RadioEntry summaryEntry = isOwnCoalition() ? findEntry(51) : null;

        if (summaryEntry != null) {
            drawSmallText(graphics, summaryEntry.lines.stream()
                .filter(text -> text.startsWith("Тег:") || text.startsWith("Уровень:") || text.startsWith("Рейтинг:"))
                .reduce((first, second) -> first + "   ·   " + second).orElse(""), 128, 34, 267, 0xFF78B4D7);
        }
        else {
            String subtitle = isBracketScreen()
                ? phase.equals("registration")
                    ? "Регистрация · соперники пока неизвестны"
                    : phase.equals("finished") ? "Турнир завершён · " + dateLabel
                        : phase.equals("test") ? "Тестовая сетка · тяните мышью · колесо — масштаб"
                            : "Пары определены · " + dateLabel + " · колесо — масштаб"
                : isTowerScreen()
                    ? "Коалиции, подарки и связь с другими игроками"
                    : currentSection().equals("gift")
                        ? "Отправка ресурсов другому игроку"
                        : currentSection().equals("write")
                            ? "Новое сообщение через вышку связи"
                            : navKey().equals("intercepted")
                                ? "Обрывки чужих сообщений, пойманные вашей вышкой"
                                : navKey().equals("inbox")
                                    ? "Сообщения, присланные вам"
                                    : navKey().equals("outbox")
                                        ? "Ваши отправленные сообщения"
                                        : "Вышка связи / Коалиции";
            drawSmallText(graphics, subtitle, 128, 35, 267, 0xFF78B4D7);
        }

        // View precedence: form, bracket, application review, mail message, mail list, detail
        // page, roster, generic list; the first match draws alone.
        if (form != null) {
            drawForm(graphics);
        }
        else if (isBracketScreen()) {
            drawBracket(graphics);
        }
        else if (menuTitle.equals("Рассмотрение заявки")) {
            drawApplicationReview(graphics);
        }
        else if (hasNav() && detailSlot >= 0) {
            drawMailDetail(graphics);
        }
        else if (hasNav()) {
            drawMailList(graphics, entries);
        }
        else if (detailSlot >= 0) {
            drawDetailLines(graphics);
        }
        else if (isMembersView()) {
            drawRoster(graphics, entries);
        }
        else {
            drawEntryList(graphics, entries);
        }

        if (isBracketScreen()) {
            drawDateMenu(graphics);
        }

        // The matrix is popped before tooltips so they are placed with the raw mouse position in
        // screen space.
        matrix.popMatrix();

        if (isBracketScreen() && !hoveredName.isBlank()) {
            List<class_2561> tooltipLines = new ArrayList<>();

            tooltipLines.add(class_2561.method_43470(hoveredName));

            for (String text : detailLines.getOrDefault(hoveredName, List.of())) {
                tooltipLines.add(class_2561.method_43470(text));
            }

            drawTooltip(graphics, tooltipLines, mx, my);
        }

        // The first area under the cursor with a real stack and a name other than the four
        // navigation labels gets a tooltip; the loop stops after one.
        for (ClickArea area : clickAreas) {
            if (!area.contains(mouseX, mouseY) || area.stack.method_7960()
                || Set.of("Назад", "Выйти", "Закрыть", "Вышка связи").contains(ChatUtils.normalize(area.stack.method_7964().getString()))) {
                continue;
            }

            List<class_2561> tooltipLines = new ArrayList<>();

            // An encrypted, disabled item shows only its lock reason, hiding the name and lore.
            if (isEncrypted(area.stack) && !readRadioTag(area.stack, "radio_disabled").isBlank()) {
                tooltipLines.add(class_2561.method_43470(readRadioTag(area.stack, "radio_disabled")));
                drawTooltip(graphics, tooltipLines, mx, my);

                break;
            }

            tooltipLines.add(area.stack.method_7964());

            if (menuTitle.equals("Информация о коалициях")) {
                tooltipLines.add(class_2561.method_43470("Открыть раздел"));
            }
            else if (area.stack.method_31574(class_1802.field_8575)) {
                tooltipLines.add(class_2561.method_43470(menuTitle.startsWith("Заявки на вступление")
                    ? "Открыть заявку и статистику"
                    : isCoalitionRoster()
                        ? "Нажмите, чтобы посмотреть"
                        : "Нажмите, чтобы выбрать"));
            }

            String disabledTag = readRadioTag(area.stack, "radio_disabled");

            // Lore is omitted for member heads and on the coalition information screen; for
            // disabled items the lock lines are dropped because the grey reason added below
            // replaces them.
            if (!area.stack.method_31574(class_1802.field_8575) && !menuTitle.equals("Информация о коалициях")) {
                for (class_2561 component : area.stack.method_58695(class_9334.field_49632, class_9290.field_49340).comp_2400()) {
                    String text = ChatUtils.normalize(component.getString());

                    if (!disabledTag.isBlank() && (text.equals("Заблокировано") || text.startsWith("Доступно с")
                        || text.startsWith("Требуется"))) {
                        continue;
                    }

                    tooltipLines.add(component);
                }
            }

            if (!disabledTag.isBlank()) {
                tooltipLines.add(class_2561.method_43470(disabledTag).method_27692(class_124.field_1080));
            }

            List<class_5481> wrapped = new ArrayList<>();

            for (class_2561 component : tooltipLines) {
                wrapped.addAll(this.field_22793.method_1728(component, Math.min(270, field_22789 - 20)));
            }

            drawTooltip(graphics, tooltipLines, mx, my);

            break;
        }
    }

    /**
     * Custom tooltip: the first line is a title with a separator under it, "key: value" lines get
     * two colours, and a "Описание:" line opens a section whose lines use a warm colour.
     */
    private void drawTooltip(class_332 graphics, List<class_2561> lines, int mx, int my) {
        // Wrap width is 260 pixels or the screen width minus 32, whichever is smaller.
        int width = Math.min(260, field_22789 - 32);
        int cursorY = 12;
        List<class_5481> texts = new ArrayList<>();
        List<Integer> ys = new ArrayList<>();
        List<Integer> separators = new ArrayList<>();
        boolean inDescription = false;

        for (int index = 0; index < lines.size(); index++) {
            // Newlines are flattened to spaces and blank lines skipped, so only wrapping decides
            // line breaks.
            String s = ChatUtils.normalize(lines.get(index).getString().replace('\n', ' '));

            if (s.isBlank()) {
                continue;
            }

            // The description header adds 11 pixels of spacing with a separator 3 pixels above the
            // header and switches all following lines to the section colour.
            if (s.equals("Описание:")) {
                cursorY += 6;
                separators.add(cursorY - 3);
                cursorY += 5;
                inDescription = true;
            }

            class_5250 component;

            if (index == 0) {
                component = class_2561.method_43470(s).method_54663(0xFFE2F9FF);
            }
            else if (s.equals("Описание:")) {
                component = class_2561.method_43470("Описание").method_54663(0xFF65E5F3);
            }
            else if (!inDescription && s.contains(": ")) {
                int split = s.indexOf(": ") + 2;

                component = class_2561.method_43470(s.substring(0, split)).method_54663(0xFF86A9BF)
                    .method_10852(class_2561.method_43470(s.substring(split)).method_54663(0xFF72F0EB));
            }
            else {
                component = class_2561.method_43470(s).method_54663(inDescription ? 0xFFF0DFC0 : 0xFFABCADA);
            }

            // Each wrapped part is stored with its y offset; the first line starts at offset 12
            // and each part adds 12.
            for (class_5481 part : this.field_22793.method_1728(component, width)) {
                texts.add(part);
                ys.add(cursorY);
                cursorY += 12;
            }

            // The title gets 14 extra pixels with a separator in the middle; a title plus one line
            // puts the title at 12, the separator at 28, the second line at 38 and the box height
            // at 50 + 9 = 59.
            if (index == 0) {
                cursorY += 7;
                separators.add(cursorY - 3);
                cursorY += 7;
            }
        }

        if (texts.isEmpty()) {
            return;
        }

        int boxWidth = 32;

        for (class_5481 part : texts) {
            boxWidth = Math.max(boxWidth, this.field_22793.method_30880(part) + 24);
        }

        int boxHeight = cursorY + 9;
        // The box opens 14 pixels right of and below the cursor and is pushed back inside a 4
        // pixel screen margin when it would overflow.
        int boxX = Math.max(4, Math.min(mx + 14, field_22789 - boxWidth - 4));
        int boxY = Math.max(4, Math.min(my + 14, field_22790 - boxHeight - 4));

        graphics.method_71048();
        graphics.method_25294(boxX + 3, boxY + 3, boxX + boxWidth + 3, boxY + boxHeight + 3, 0x80000000);
        graphics.method_25294(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xFF071C31);
        drawBorder(graphics, boxX, boxY, boxWidth, boxHeight, 0xFF29C8E6);
        drawBorder(graphics, boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2, 0xFF0C4A68);
        graphics.method_25294(boxX + 2, boxY + 2, boxX + boxWidth - 2, boxY + 3, 0x8868EDFA);
        graphics.method_25294(boxX + boxWidth - 4, boxY - 1, boxX + boxWidth + 1, boxY + 2, 0xFFFF50EC);

        for (int offset : separators) {
            graphics.method_25294(boxX + 11, boxY + offset, boxX + boxWidth - 11, boxY + offset + 1, 0xFF25556D);
        }

        for (int index = 0; index < texts.size(); index++) {
            drawOrderedText(graphics, texts.get(index), boxX + 12, boxY + ys.get(index), 0xFFABCADA);
        }
    }

    /**
     * Builds a class_1802.field_8407 stack whose custom model data holds the id as its only float,
     * cached per id for all screens.
     */
    static class_1799 iconFor(int id) {
        return iconCache.computeIfAbsent(id, integer -> {
            class_1799 icon = new class_1799(class_1802.field_8407);

            icon.method_57379(class_9334.field_49637,
                new class_9280(List.of(integer.floatValue()), List.of(), List.of(), List.of()));

            return icon;
        });
    }

    /**
     * The hover and click area is always 20×20, matching the base drawn by drawButtonBase.
     */
    private void drawIconButton(class_332 graphics, int id, int x, int y, int width, int height, Runnable action) {
        boolean hovered = mouseX >= x && mouseX < x + 20 && mouseY >= y && mouseY < y + 20;

        RtsScreen.drawButtonBase(graphics, x, y, hovered ? 0xFFB8F5FF : 0xFF36C8EE);
        graphics.method_51427(iconFor(id), x + 2, y + 2);
        clickAreas.add(new ClickArea(x, y, 20, 20, action, true, class_1799.field_8037));
    }

    /**
     * Rebuilds the form widgets whenever slot 4's radio_form text changes; a blank text or a
     * failed parse leaves no form.
     */
    private void refreshForm() {
        String json = readRadioTag(field_2797.method_7611(4).method_7677(), "radio_form");

        // A sent form stays on screen while the tag is blank; any different non-empty text
        // replaces it and clears the pending flag.
        if (formPending && json.isBlank()) {
            return;
        }

        if (json.equals(lastFormJson)) {
            return;
        }

        // Recorded before validation, so text that is rejected below is not reparsed every frame.
        lastFormJson = json;
        fieldWidgets.clear();
        multilineField = null;
        multilineKey = "";
        form = null;
        formPending = false;

        // Text over 4096 characters or forms with more than 4 fields are ignored entirely.
        if (json.isBlank() || json.length() > 4096) {
            return;
        }

        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();

            if (root.getAsJsonArray("fields").size() > 4) {
                return;
            }

            form = root;

            int size = form.getAsJsonArray("fields").size();
            int singles = 0;
            boolean hasMultilineField = false;

            for (JsonElement element : form.getAsJsonArray("fields")) {
                JsonObject field = element.getAsJsonObject();

                if (field.has("multiline") && field.get("multiline").getAsBoolean()) {
                    hasMultilineField = true;
                }
                else {
                    singles++;
                }
            }

            // The compact layout applies only when a multiline field shares the form with at least
            // one single-line field; a lone multiline field keeps the default position.
            compactLayout = hasMultilineField && singles > 0;

            // Compact layout stacks single fields from y 76 every 30 pixels; otherwise they start
            // at 88 when there are more than two fields, else at 135, every 34 pixels.
            int fieldY = compactLayout ? 76 : size > 2 ? 88 : 135;
            int fieldStep = compactLayout ? 30 : 34;

            // With two single fields the multiline box starts at 76 + 2·30 + 8 = 144 and is
            // max(40, 194 - 144) = 50 pixels tall; without the compact layout it sits at 101 and
            // is 90 tall.
            fieldsTop = compactLayout ? 76 + singles * fieldStep + 8 : 101;
            multilineHeight = compactLayout ? Math.max(40, 194 - fieldsTop) : 90;
            int index = 0;

            for (JsonElement element : form.getAsJsonArray("fields")) {
                JsonObject field = element.getAsJsonObject();
                int maxLength = field.get("maxLength").getAsInt();

                // maxLength outside 1..256 throws, which the catch below turns into no form.
                if (maxLength < 1 || maxLength > 256) {
                    throw new IllegalArgumentException("Radio field length");
                }

                if (field.has("multiline") && field.get("multiline").getAsBoolean()) {
                    multilineKey = field.get("key").getAsString();
                    multilineMaxLength = maxLength;
                    multilineLabel = field.get("label").getAsString();

                    boolean coalitionDescription = multilineKey.equals("coalition_description");

                    multilineField = class_7529.method_71507()
                        .method_71508(135)
                        .method_71512(fieldsTop)
                        .method_71514(0xFFEAFBFF)
                        .method_71511(true)
                        .method_71513(true)
                        .method_71515(false)
                        .method_71509(this.field_22793, 250, multilineHeight, class_2561.method_43470(multilineLabel));
                    multilineField.method_44402(maxLength);

                    // The listener writes back only when sanitizing changed the text, so a call
                    // with already sanitized text does nothing and the write-back cannot repeat
                    // itself.
                    if (coalitionDescription) {
                        multilineField.method_44401(text -> {
                            String sanitized = ChatUtils.sanitize(text);

                            if (!text.equals(sanitized)) {
                                multilineField.method_44400(sanitized);
                            }
                        });
                    }

                    String initial = field.get("initial").getAsString();

                    multilineField.method_44400(coalitionDescription ? ChatUtils.sanitize(initial) : initial);
                    // The multiline field starts focused only when it is not sharing the form with
                    // single fields, which take first focus otherwise.
                    multilineField.method_25365(!compactLayout);
                }
                else {
                    class_342 widget = new class_342(this.field_22793, 135, fieldY + index * fieldStep, 250, compactLayout ? 18 : 20, class_2561.method_43470(field.get("label").getAsString()));

                    widget.method_1880(maxLength);
                    widget.method_1852(field.get("initial").getAsString());
                    widget.method_1868(0xFFEAFBFF);
                    // Only the first single-line field starts focused; index counts single fields
                    // only.
                    widget.method_25365(index == 0);
                    fieldWidgets.put(field.get("key").getAsString(), widget);
                    index++;
                }
            }
        }
        catch (RuntimeException ignored) {
            // Any runtime failure, including a missing key, label or initial value, discards the
            // half-built form together with any multiline field built before the failure.
            form = null;
            fieldWidgets.clear();
            multilineField = null;
        }
    }

    /**
     * The multiline key is served by the multiline field; every other key must belong to a
     * single-line widget.
     */
    private String fieldValue(String key) {
        return multilineField != null && key.equals(multilineKey) ? multilineField.method_44405()
            : fieldWidgets.get(key).method_1882();
    }

    /**
     * A form is valid only when every field passes: no control characters, not blank after
     * trimming, a valid coalition description, and an in-range number where maxValue is set.
     */
    private boolean isFormValid() {
        if (form == null) {
            return false;
        }

        for (JsonElement element : form.getAsJsonArray("fields")) {
            JsonObject field = element.getAsJsonObject();
            // CRLF and lone CR are turned into LF first, so only newline counts as the allowed
            // break in multiline fields.
            String value = fieldValue(field.get("key").getAsString()).replace("\r\n", "\n").replace('\r', '\n');
            boolean multiline = field.has("multiline") && field.get("multiline").getAsBoolean();

            // Codes below 32 are rejected except newline in multiline fields, and 127 is always
            // rejected.
            if (value.codePoints().anyMatch(codePoint -> codePoint < 32 && (!multiline || codePoint != 10) || codePoint == 127)) {
                return false;
            }

            String trimmed = value.trim();

            if (trimmed.isBlank() || (field.get("key").getAsString().equals("coalition_description")
                    && !ChatUtils.isValidText(value))) {
                return false;
            }

            // A positive maxValue makes the field numeric: the trimmed text must parse and lie in
            // 1..maxValue, so with maxValue 64 " 12 " passes while "65", "0" and "1.5" fail.
            long maxValue = field.has("maxValue") ? field.get("maxValue").getAsLong() : 0L;

            if (maxValue > 0L) {
                try {
                    long parsed = Long.parseLong(trimmed);

                    if (parsed < 1L || parsed > maxValue) {
                        return false;
                    }
                }
                catch (NumberFormatException ignored) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * With cancel false (confirm) the form must be valid; with cancel true (the back button and
     * slot 0) validation is skipped and the values go out as typed.
     */
    private void submitForm(boolean cancel) {
        if (form == null || formPending || !cancel && !isFormValid()) {
            return;
        }

        JsonObject payload = new JsonObject();

        for (JsonElement element : form.getAsJsonArray("fields")) {
            String key = element.getAsJsonObject().get("key").getAsString();

            // Values are sent untrimmed and unnormalized; trimming and CR handling above apply
            // only to validation.
            payload.addProperty(key, fieldValue(key));
        }

        // Pending is whatever radioForm reports, so a send that returns false leaves the buttons
        // usable.
        formPending = Workshop47Client.RTS.radioForm(form.get("token").getAsString(), payload, cancel);
    }

    private void drawForm(class_332 graphics) {
        // With more than two single fields only two body lines are shown, leaving space for the
        // third and fourth fields.
        int visibleBodyLines = fieldWidgets.size() > 2 ? 2 : 5;
        int bodyY = 56;

        // The compact layout squeezes the body into two lines at 0.72 scale; 358 wrap pixels
        // become about 258 on screen.
        if (compactLayout) {
            List<class_5481> bodyLines = this.field_22793.method_1728(class_2561.method_43470(form.get("body")
                    .getAsString()), 358);

            for (int i = 0; i < Math.min(2, bodyLines.size()); i++) {
                Matrix3x2fStack matrix = graphics.method_51448();

                matrix.pushMatrix();
                matrix.translate(132.0F, 51 + i * 7);
                matrix.scale(0.72F, 0.72F);
                drawOrderedText(graphics, bodyLines.get(i), 0, 0, 0xFFABCADB);
                matrix.popMatrix();
            }
        }
        else {
            List<class_5481> bodyLines = this.field_22793.method_1728(class_2561.method_43470(form.get("body")
                    .getAsString()), 255);

            for (int i = 0; i < Math.min(visibleBodyLines, bodyLines.size()); i++) {
                drawOrderedText(graphics, bodyLines.get(i), 132, bodyY + i * 11, 0xFFABCADB);
            }
        }

        if (multilineField != null) {
            drawSmallText(graphics, multilineLabel, 135, fieldsTop - 10, 250, 0xFF92D9F0);
            drawBorder(graphics, 134, fieldsTop - 1, 252, multilineHeight + 2, 0xFF42D2E9);
            multilineField.method_25394(graphics, (int) mouseX, (int) mouseY, 0.0F);
            // The counter shows characters typed against the multiline limit, for example 37/200.
            drawSmallText(graphics, multilineField.method_44405().length() + "/" + multilineMaxLength,
                356, fieldsTop + multilineHeight + 3, 30, 0xFF82AFC6);
        }

        for (JsonElement element : form.getAsJsonArray("fields")) {
            JsonObject field = element.getAsJsonObject();
            class_342 widget = fieldWidgets.get(field.get("key").getAsString());

            if (widget == null) {
                continue;
            }

            // Numeric fields show their upper bound after the label as " · до N".
            drawSmallText(graphics, field.get("label").getAsString()
                    + (field.has("maxValue") && field.get("maxValue").getAsLong() > 0L
                    ? " · до " + field.get("maxValue").getAsLong() : ""), widget.method_46426(), widget.method_46427() - 10, 250, 0xFF92D9F0);
            drawBorder(graphics, widget.method_46426() - 1, widget.method_46427() - 1, widget.method_25368() + 2,
                widget.method_25364() + 2, 0xFF42D2E9);
            widget.method_25394(graphics, (int) mouseX, (int) mouseY, 0.0F);
        }

        drawActionButton(graphics, "Назад", 132, 205, 90, 20, false, !formPending,
            () -> submitForm(true), class_1799.field_8037);
        // Confirm is enabled only while nothing is pending and isFormValid passes; the label
        // switches to a sending text while pending.
        drawActionButton(graphics, formPending ? "Отправка…" : "Подтвердить", 241, 205, 150, 20,
            false, !formPending && isFormValid(), () -> submitForm(false), class_1799.field_8037);
    }

    /**
     * While a form is shown, typed characters go to the focused widget and are swallowed
     * otherwise, so none reach the parent screen.
     */
    @Override
    public boolean method_25400(class_11905 event) {
        if (form != null) {
            if (multilineField != null && multilineField.method_25370()) {
                return multilineField.method_25400(event);
            }

            for (class_342 widget : fieldWidgets.values()) {
                if (widget.method_25370()) {
                    return widget.method_25400(event);
                }
            }

            return true;
        }

        return super.method_25400(event);
    }

    /**
     * Key precedence: code 256 closes the action menu, then a detail page, then the date menu;
     * with a form open, 256 goes to the parent and every other key is handled or swallowed here.
     */
    @Override
    public boolean method_25404(class_11908 event) {
        if (actionMenuOpen && event.comp_4795() == 256) {
            resetPanels();

            return true;
        }

        if (form == null && detailSlot >= 0 && event.comp_4795() == 256) {
            detailSlot = -1;

            return true;
        }

        if (dateMenuOpen && event.comp_4795() == 256) {
            dateMenuOpen = false;

            return true;
        }

        if (form != null) {
            if (event.comp_4795() == 256) {
                return super.method_25404(event);
            }

            // Code 258 cycles focus through the single-line widgets and then the multiline field;
            // with three widgets and the last focused, (2 + 1) % 3 gives 0, and with none focused,
            // -1 + 1 focuses the first.
            if (event.comp_4795() == 258 && (multilineField != null || !fieldWidgets.isEmpty())) {
                List<class_339> widgets = new ArrayList<>(fieldWidgets.values());

                if (multilineField != null) {
                    widgets.add(multilineField);
                }

                int focused = -1;

                for (int index = 0; index < widgets.size(); index++) {
                    if (widgets.get(index).method_25370()) {
                        focused = index;
                    }
                }

                for (int index = 0; index < widgets.size(); index++) {
                    widgets.get(index).method_25365(index == (focused + 1) % widgets.size());
                }

                return true;
            }

            if (multilineField != null && multilineField.method_25370()) {
                // Inside the multiline field, codes 257 and 335 submit only with modifier bit 2
                // set; without it they go to the field like any other key.
                if ((event.comp_4797() & 2) != 0 && (event.comp_4795() == 257 || event.comp_4795() == 335)) {
                    submitForm(false);

                    return true;
                }

                multilineField.method_25404(event);

                return true;
            }

            // In single-line fields, codes 257 and 335 submit directly.
            if (event.comp_4795() == 257 || event.comp_4795() == 335) {
                submitForm(false);

                return true;
            }

            for (class_342 widget : fieldWidgets.values()) {
                if (widget.method_25370() && widget.method_25404(event)) {
                    return true;
                }
            }

            return true;
        }

        return super.method_25404(event);
    }

    /**
     * Decides between opening a page inside this screen and sending a slot click; disabled entries
     * do nothing.
     */
    private void onEntryClick(int slot) {
        RadioEntry entry = findEntry(slot);

        if (entry == null || !readRadioTag(entry.stack, "radio_disabled").isBlank()) {
            return;
        }

        // With a form open, slot 0 sends the form with cancel true instead of clicking the slot.
        if (form != null && slot == 0) {
            submitForm(true);

            return;
        }

        if (hasNav() && !readRadioTag(entry.stack, "radio_mail").isBlank()) {
            detailSlot = slot;

            return;
        }

        // On the coalition information screen every slot except 0 and 49 opens its lore as a
        // detail page without a click being sent.
        if (menuTitle.equals("Информация о коалициях") && slot != 0 && slot != 49) {
            detailSlot = slot;

            return;
        }

        if (isOwnCoalition() && (slot == 4 || slot == 51)) {
            detailSlot = slot;

            return;
        }

        // Slot 47 on the own coalition closes this screen and opens a class_408 prefilled with
        // "/cc ".
        if (isOwnCoalition() && slot == 47) {
            method_25419();
            field_22787.method_1507(new class_408("/cc ", false));

            return;
        }

        submitAction(slot, 0, false);
    }

    private void submitAction(int slot, int kind, boolean leader) {
        // open is true only while the player's current menu is this screen's menu, and
        // ChatUtils.isValidSlot receives it together with the cursor state, slot range and click
        // parameters.
        boolean open = field_22787 != null && field_22787.field_1724 != null
            && field_22787.field_1761 != null
            && field_22787.field_1724.field_7512 == field_2797;

        if (!ChatUtils.isValidSlot(open, field_2797.method_34255().method_7960(),
                slot, field_2797.method_17388() * 9, kind, leader)) {
            return;
        }

        long now = System.currentTimeMillis();

        // Clicks within 180 ms of the last sent one are dropped; rejected clicks do not move the
        // timestamp.
        if (now - lastClickTime < 180L) {
            return;
        }

        // Only a non-empty slot without radio_disabled is clicked, which also keeps clicks on
        // empty or locked slots from starting the debounce.
        if (!field_2797.method_7611(slot).method_7677().method_7960()
            && readRadioTag(field_2797.method_7611(slot).method_7677(), "radio_disabled").isBlank()) {
            lastClickTime = now;

            int slotCount = field_2797.method_17388() * 9;
            class_1799[] saved = new class_1799[slotCount];

            for (int index = 0; index < slotCount; index++) {
                saved[index] = field_2797.method_7611(index).method_7677().method_7972();
            }

            // Slot contents and the cursor stack are captured through method_7972 before the click
            // so they can be put back afterwards.
            class_1799 cursor = field_2797.method_34255().method_7972();

            // Send the click, then restore the local menu contents and cursor.
            super.method_2383(field_2797.method_7611(slot), slot, kind, leader
                ? class_1713.field_7794
                : class_1713.field_7790);

            // Putting the captured stacks back means the entries built from these slots stay
            // exactly as they were before the click.
            for (int index = 0; index < slotCount; index++) {
                field_2797.method_7611(index).method_7673(saved[index]);
            }

            field_2797.method_34254(cursor);
        }
    }

    /**
     * Converts the click into design space, then tries the date menu, bracket dragging, form
     * focus, the action menu, the scrollbar and finally the click areas in reverse drawing order;
     * it always returns true and never calls the parent.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        double mx = (click.comp_4798() - field_2776) / scale;
        double my = (click.comp_4799() - field_2800) / scale;

        if (isBracketScreen() && click.method_74245() == 0) {
            if (mx >= 281.0 && mx < 396.0 && my >= 16.0 && my < 34.0) {
                dateMenuOpen = !dateMenuOpen;

                return true;
            }

            // With the date menu open, any left click is consumed: inside it picks a date or
            // pages, outside it only closes the menu.
            if (dateMenuOpen) {
                if (mx >= 269.0 && mx < 399.0 && my >= 36.0 && my < 202.0) {
                    if (my >= 177.0) {
                        submitAction(mx < 334.0 ? 45 : 46, 0, false);
                        dateScroll = 0;
                    }
                    else {
                        // Rows are 19 pixels from y 40; y 78 gives index 2, offset by dateScroll
                        // into the slot list.
                        int index = (int) ((my - 40.0) / 19.0);
                        List<Integer> slots = findDateSlots();
                        int slotIndex = dateScroll + index;

                        if (my >= 40.0 && index >= 0 && index < 7 && slotIndex < slots.size()) {
                            submitAction(slots.get(slotIndex), 0, false);
                            dateMenuOpen = false;
                        }
                    }

                    return true;
                }

                dateMenuOpen = false;

                return true;
            }
        }

        // A left click inside the bracket viewport always starts a drag, so bracket nodes
        // themselves have no click action.
        if (isBracketScreen() && bracket != null && click.method_74245() == 0
            && mx >= 130.0 && mx < 397.0 && my >= 57.0 && my < 208.0) {
            draggingBracket = true;

            return true;
        }

        if (form != null) {
            if (multilineField != null) {
                // Each widget gets focus exactly when the click lands inside it, so a click
                // anywhere else in the form clears focus from all of them.
                boolean inside = multilineField.method_25405(mx, my);
                multilineField.method_25365(inside);

                if (inside) {
                    multilineField.method_25402(new class_11909(mx, my, click.comp_4800()), doubleClick);

                    return true;
                }
            }

            boolean hits = false;

            for (class_342 widget : fieldWidgets.values()) {
                boolean inside = mx >= widget.method_46426() && mx < widget.method_46426() + widget.method_25368()
                    && my >= widget.method_46427() && my < widget.method_46427() + widget.method_25364();

                widget.method_25365(inside);

                if (inside) {
                    widget.method_25402(new class_11909(mx, my, click.comp_4800()), doubleClick);
                    hits = true;
                }
            }

            if (hits) {
                return true;
            }
        }

        if (click.method_74245() == 0) {
            // Clicks outside 289..393 by 156..234 collapse the action menu but continue to the
            // checks below.
            if (actionMenuOpen && (mx < 289.0 || mx >= 393.0 || my < 156.0 || my >= 234.0)) {
                actionMenuOpen = false;
            }

            // The 7 pixel strip right of the list acts as the scrollbar only when the list
            // overflows; the click jumps there and starts a drag.
            if (entryCount > pageSize && mx >= listX + listWidth && mx < listX + listWidth + 7
                && my >= 57.0 && my < 209.0) {
                draggingScrollbar = true;
                scrollToY(my);

                return true;
            }

            // Reverse order lets later-drawn areas win; a hit on a disabled area is still
            // consumed.
            for (int index = clickAreas.size() - 1; index >= 0; index--) {
                ClickArea area = clickAreas.get(index);

                if (area.contains(mx, my)) {
                    if (area.enabled) {
                        area.action.run();
                    }

                    return true;
                }
            }
        }

        return true;
    }

    /**
     * Maps y 57..208 linearly onto offsets 0..entryCount - pageSize; with 20 entries and 5 per
     * page, y 132.5 gives round(0.5·15) = 8.
     */
    private void scrollToY(double my) {
        int offset = (int) Math.round((my - 57.0) / 151.0 * Math.max(0, entryCount - pageSize));

        scrollOffsets.put(viewKey(), ChatUtils.clampScroll(offset, entryCount, pageSize));
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        if (draggingBracket) {
            // Drag deltas arrive in screen pixels and are divided by scale so the bracket follows
            // the cursor exactly.
            panX += dx / scale;
            panY += dy / scale;
            clampPan();

            return true;
        }

        // With a form open, drags go to the focused widgets in design coordinates and scrollbar
        // dragging is ignored.
        if (form != null) {
            if (multilineField != null && multilineField.method_25370()) {
                multilineField.method_25403(new class_11909((click.comp_4798() - field_2776) / scale,
                    (click.comp_4799() - field_2800) / scale, click.comp_4800()), dx / scale, dy / scale);
            }

            for (class_342 widget : fieldWidgets.values()) {
                if (widget.method_25370()) {
                    widget.method_25403(new class_11909((click.comp_4798() - field_2776) / scale,
                        (click.comp_4799() - field_2800) / scale, click.comp_4800()), dx / scale, dy / scale);
                }
            }

            return true;
        }

        if (draggingScrollbar) {
            scrollToY((click.comp_4799() - field_2800) / scale);
        }

        return true;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Every release ends bracket and scrollbar drags, whichever view is active.
        draggingBracket = false;

        if (multilineField != null) {
            multilineField.method_25406(new class_11909((click.comp_4798() - field_2776) / scale,
                (click.comp_4799() - field_2800) / scale, click.comp_4800()));
        }

        if (form != null) {
            for (class_342 widget : fieldWidgets.values()) {
                widget.method_25406(new class_11909((click.comp_4798() - field_2776) / scale,
                    (click.comp_4799() - field_2800) / scale, click.comp_4800()));
            }
        }

        draggingScrollbar = false;

        return true;
    }

    /**
     * Wheel precedence: date menu paging, bracket zoom, multiline field scrolling, then one-row
     * list scrolling; the event is always consumed.
     */
    @Override
    public boolean method_25401(double mx, double my, double horizontal, double amount) {
        double localX = (mx - field_2776) / scale;
        double localY = (my - field_2800) / scale;

        // Wheel up moves one date earlier in the list, limited so seven rows stay filled.
        if (isBracketScreen() && dateMenuOpen) {
            dateScroll = Math.max(0, Math.min(Math.max(0, findDateSlots().size() - 7),
                dateScroll + (amount > 0.0 ? -1 : 1)));

            return true;
        }

        if (isBracketScreen() && bracket != null && localX >= 130.0 && localX < 397.0 && localY >= 57.0 && localY < 208.0) {
            float previous = zoom;

            // Each notch multiplies zoom by 1.15 or divides by it, kept within 0.2..1.6.
            zoom = Math.max(0.2F, Math.min(1.6F, zoom * (float) Math.pow(1.15, amount)));
            // Keeps the bracket point under the cursor fixed: cursor 100 pixels into the viewport,
            // panX 0, zoom 0.7 to 0.805 gives panX = 100 - 100·1.15 = -15.
            panX = (float) (localX - 130.0 - (localX - 130.0 - panX) * zoom / previous);
            panY = (float) (localY - 57.0 - (localY - 57.0 - panY) * zoom / previous);
            clampPan();

            return true;
        }

        if (multilineField != null && multilineField.method_25405(localX, localY)) {
            return multilineField.method_25401(localX, localY, horizontal, amount);
        }

        // The scroll region spans the list width plus 8 pixels for the scrollbar and y 49..230;
        // wheel up scrolls one row back.
        if (localX >= listX && localX <= listX + listWidth + 8 && localY >= 49.0 && localY <= 230.0) {
            scrollBy(amount > 0.0 ? -1 : amount < 0.0 ? 1 : 0);
        }

        return true;
    }
}
