/*
 * Draws a 28-day calendar screen from a JSON state and sends the player's actions back through
 * ActionSender. applyState replaces the whole state (days, countdowns, theme, toast), and every
 * frame method_25394 lays out header, four week rows, footer, tooltip and the optional stage
 * dialog in a fixed 640×360 logical space scaled to the window. Each drawing pass rebuilds the
 * list of click areas, and method_25402 hit-tests the newest areas first. A shared five-second
 * cooldown blocks further actions until it runs out or a new state arrives. Icons come from two
 * caches: one keyed by raw item id, one by the encoded stack string the server sent.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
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
import net.minecraft.class_8030;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * Festive calendar of 28 days in four week rows. Each row carries a week title
 * and status line, six day cells and that week's reward card for the 7th day.
 * Claimable cells glow and lift on hover; resource rewards open a stage picker
 * first. Actions travel to the server through {@link ActionSender}.
 */
public final class CalendarScreen extends class_437 {
    /**
     * Logical design size; all layout constants below are in this space, and method_25394 scales
     * it uniformly to fit the window.
     */
    private static final int SCREEN_WIDTH = 640;
    private static final int SCREEN_HEIGHT = 360;
    private static final int GRID_MARGIN = 28;
    private static final int PADDING = 4;
    private static final int DAY_COUNT = 28;
    /**
     * 640 − 2·28 = 584, so the central panel and header span x 28 to 612.
     */
    private static final int GRID_WIDTH = SCREEN_WIDTH - GRID_MARGIN * 2;

    // --- top strip ---
    private static final int HEADER_TOP = 16;
    private static final int HEADER_HEIGHT = 20;

    // --- central panel ---
    private static final int GRID_TOP = 42;
    /**
     * 360 − 68 = 292, so the panel covers y 42 to 334; the fourth week's cells end at y 331, just
     * inside it.
     */
    private static final int GRID_HEIGHT = SCREEN_HEIGHT - 68;

    // --- day cells: six per week, 8 px apart ---
    private static final int CELL_WIDTH = 52;
    /**
     * With PADDING the column step is 52 + 8 = 60, so the six cells of a row sit at x 42, 102, …,
     * 342 and the last ends at 394.
     */
    private static final int CELL_HEIGHT = 56;
    private static final int TEXT_HEIGHT = 8;

    // --- week rows ---
    private static final int WEEK_ROW_HEIGHT = CELL_HEIGHT + 15;

    // --- week header ---
    private static final int WEEK_LABEL_X = GRID_MARGIN + 14;

    // --- reward card (7th day of the week) ---
    private static final int BANNER_WIDTH = 352;                  // width of the six day cells
    /**
     * The dashed divider is drawn at SUNDAY_X − 10 = 404, between the last day cell (ends at 394)
     * and the reward card.
     */
    private static final int SUNDAY_X = 414;
    /**
     * The card spans x 414 to 598, leaving 14 px before the panel's right edge at 612.
     */
    private static final int REWARD_WIDTH = 184;

    /**
     * Fixed colors that do not follow the theme: gold for the weekly reward and conditions, green
     * for collected, red for missed.
     */
    private static final int GOLD_COLOR = 0xFFFFB13B;
    private static final int GREEN_COLOR = 0xFF73E6B1;
    private static final int RED_COLOR = 0xFFFF6B8A;

    /*
     * status: l locked, r ready, b conditional, c collected, m missed.
     * name: empty for the "?" surprise days. itemId: raw item id of the icon.
     * kind: k keys, r resources, i item, s cosmetic. progress: days 1–6 collected.
     * levelNeeded / hoursNeeded: the conditions; level / minutes: what the player has.
     * extraName / extraItemId / extraKind / extraIcon: second reward; empty name = one reward.
     * icon and extraIcon: base64 item stacks for exact icons.
     */
    private record CalendarDay(char status, String name, int itemId, int amount, char kind, int progress,
                               int levelNeeded, int hoursNeeded, int level, int minutes, String extraName,
                               int extraItemId, char extraKind, String extraIcon, String icon) {

        /**
         * An empty name is what turns a cell into a "?" surprise and hides its contents in the
         * tooltip.
         */
        boolean hasName() {
            return !this.name.isEmpty();
        }

        boolean hasExtra() {
            return !this.extraName.isEmpty();
        }

        /**
         * A second reward of kind 'r' makes the cell show two icons side by side and the amount
         * read as "каждого".
         */
        boolean hasResourceExtra() {
            return hasExtra() && this.extraKind == 'r';
        }

        /**
         * Used for tooltip titles and the stage dialog, joining both reward names with " + " when
         * a second reward exists.
         */
        String describe() {
            return hasExtra() ? this.name + " + " + this.extraName : this.name;
        }
    }

    /**
     * Placeholder for every slot the server did not fill: locked, nameless, amount 1, so it
     * renders as a locked "?" cell.
     */
    private static final CalendarDay EMPTY_DAY = new CalendarDay('l', "", 0, 1, ' ', 0,
            0, 0, 0, 0, "", 0, ' ', "", "");

    /**
     * Hit box in logical coordinates; bounds are half-open, so two areas touching at an edge never
     * both match one point.
     */
    private record ClickArea(double x, double y, double width, double height, Runnable onClick) {

        boolean contains(final double pointX, final double pointY) {
            return pointX >= this.x && pointX < this.x + this.width
                    && pointY >= this.y && pointY < this.y + this.height;
        }
    }

    /**
     * Chosen per state in applyState; also decides the dialog's background color in
     * drawClaimDialog.
     */
    private LeaderboardScreen.Theme theme = LeaderboardScreen.DEFAULT_THEME;
    /**
     * Indexed by day number − 1; the entry for every 7th day also carries the week's progress and
     * week-level status.
     */
    private final CalendarDay[] days = new CalendarDay[DAY_COUNT];
    /**
     * Emptied at the start of every frame and refilled by the drawing code, so only what was drawn
     * this frame is clickable.
     */
    private final List<ClickArea> clickAreas = new ArrayList<>();
    /**
     * Hover easing per element, keyed "btn:<key>", "d<day>" and "w<week>"; values move toward 0 or
     * 1 in approach.
     */
    private final Map<String, Float> animValues = new HashMap<>();
    /**
     * Keyed by raw item id; entries are never evicted while the screen lives.
     */
    private final Map<Integer, class_1799> iconCache = new HashMap<>();
    /**
     * At or below 0 the calendar has not started, 1 to 28 is the current day, above 28 it is over;
     * the header and refresh logic branch on these ranges.
     */
    private int today;
    /**
     * Also the flag that makes method_25394 mute every cell and the footer and draw the dialog on
     * top.
     */
    private int pendingDay;                       // the cell behind the stage dialog; 0 = closed
    /**
     * Epoch day of day 1; dateOfDay adds day number − 1 to it.
     */
    private long startDay;
    /**
     * nextGiftAt and startIn are milliseconds counted from openedAt, so remaining time is always
     * the value minus elapsedMillis().
     */
    private long nextGiftAt;
    private long startIn;
    /**
     * Reset by every applyState; the base for countdowns, toast timing and the auto-refresh
     * deadline.
     */
    private long openedAt;
    /**
     * Start of the 220 ms slide-in; moved to the state's arrival only for the first state.
     */
    private long animStart = System.currentTimeMillis();
    /**
     * Previous frame's nanoTime, used to derive frameDelta for the hover easing.
     */
    private long lastFrameNanos = System.nanoTime();
    private long cooldownStart;                   // time of the last sent action; 0 = idle
    /**
     * Set only when a state carries a toast; the footer shows it while less than 4 s have passed.
     */
    private long toastStart;
    /**
     * Moment the hovered cell key last changed; the tooltip waits 250 ms after it.
     */
    private long hoverSince;
    private boolean admin;
    /**
     * Only ever true for admins; switches the reveal button's label and style and adds a note to
     * locked-day tooltips.
     */
    private boolean revealed;
    private boolean firstLoad = true;
    private boolean toastOk;
    private boolean refreshQueued;                // one automatic refresh per countdown
    private String toastText = "";
    private String hoveredKey = "";
    /**
     * scale, offsetX and offsetY are recomputed each frame; slideOffset is in logical pixels and
     * both coordinate conversions apply it.
     */
    private double scale = 1.0;
    private double offsetX;
    private double offsetY;
    private double slideOffset;

    public CalendarScreen() {
        super(class_2561.method_43470("Праздничный календарь"));
        // Starts with every slot holding EMPTY_DAY so drawing before the first state never meets a
        // null day.
        Arrays.fill(this.days, EMPTY_DAY);
    }

    @Override
    public boolean method_25421() {
        // Always answers false.
        return false;
    }

    // The background is drawn in method_25394; the default background and blur are skipped.
    @Override
    public void method_25420(final class_332 context, final int mouseX, final int mouseY, final float delta) {

    }

    @Override
    protected void method_57734(final class_332 context) {

    }

    // --- state ---

    private static String readString(final JsonObject json, final String key) {
        // Missing keys read as "", which parseDay then maps to its own defaults.
        return json.has(key) ? json.get(key).getAsString() : "";
    }

    private static int readInt(final JsonObject json, final String key, final int defaultValue) {
        // Gson's getAsInt throws if the value is not numeric; nothing here catches that, so a
        // malformed state stops applyState.
        return json.has(key) ? json.get(key).getAsInt() : defaultValue;
    }

    private static long readLong(final JsonObject json, final String key) {
        return json.has(key) ? json.get(key).getAsLong() : 0L;
    }

    /**
     * Maps the server's short keys onto CalendarDay: st status, n name, c raw item id, a amount, k
     * kind, got progress, nl/nh conditions, lv/mn player values, xn/xc/xk/xi second reward, i
     * icon. Missing status becomes 'l', missing amount 1, missing kinds ' '.
     */
    private static CalendarDay parseDay(final JsonObject json) {
        final String status = readString(json, "st");
        final String kind = readString(json, "k");
        final String extraKind = readString(json, "xk");
        return new CalendarDay(status.isEmpty() ? 'l' : status.charAt(0), readString(json, "n"),
                readInt(json, "c", 0), readInt(json, "a", 1), kind.isEmpty() ? ' ' : kind.charAt(0),
                readInt(json, "got", 0), readInt(json, "nl", 0), readInt(json, "nh", 0),
                readInt(json, "lv", 0), readInt(json, "mn", 0), readString(json, "xn"),
                readInt(json, "xc", 0), extraKind.isEmpty() ? ' ' : extraKind.charAt(0),
                readString(json, "xi"), readString(json, "i"));
    }

    /**
     * Decodes a base64 NBT item stack sent by the server. Empty when there is
     * no data, no world, the data is too large or it cannot be parsed.
     */
    private static class_1799 decodeItemStack(final String encoded) {
        // A world is needed because the stack is parsed with registry-aware ops taken from
        // client.field_1687.
        final class_310 client = class_310.method_1551();
        if (encoded.isEmpty() || client.field_1687 == null) {
            return class_1799.field_8037;
        }
        try {
            final byte[] bytes = Base64.getDecoder().decode(encoded);
            // Inputs over 8192 decoded bytes are dropped before any parsing is attempted.
            if (bytes.length > 8192) {
                return class_1799.field_8037;
            }
            // The tag is read from the bytes with the limit built by class_2505.method_53899, then
            // handed to the codec below.
            final class_2487 tag = class_2507.method_10629(new ByteArrayInputStream(bytes), class_2505.method_53899(1_048_576L));
            // A codec error yields no result and falls back to empty through orElse instead of
            // throwing.
            return class_1799.field_24671.parse(client.field_1687.method_30349().method_57093(class_2509.field_11560), tag)
                    .result().orElse(class_1799.field_8037);
        } catch (final Exception exception) {
            // Covers bad base64 as well as read errors, so a broken icon string never breaks the
            // frame.
            return class_1799.field_8037;
        }
    }

    /**
     * Replaces the whole visible state from one server message; callers may call it repeatedly,
     * and each call resets cooldown, dialog and refresh flags, so a reply to any action
     * immediately re-enables input.
     */
    public void applyState(final JsonObject json) {
        // Any theme value other than "v1", including a missing one, selects DEFAULT_THEME.
        this.theme = "v1".equals(readString(json, "theme")) ? LeaderboardScreen.THEME_V1 : LeaderboardScreen.DEFAULT_THEME;
        this.today = readInt(json, "today", 0);
        this.startDay = readLong(json, "start");
        this.nextGiftAt = readLong(json, "next");
        this.startIn = readLong(json, "startIn");
        this.admin = json.has("admin") && json.get("admin").getAsBoolean();
        // revealed is honored only when admin is also true, so a non-admin state can never show
        // the admin reveal styling.
        this.revealed = this.admin && json.has("revealed") && json.get("revealed").getAsBoolean();

        // Clearing first means days missing from a shorter array show as locked placeholders
        // rather than keeping stale data.
        Arrays.fill(this.days, EMPTY_DAY);
        if (json.has("days")) {
            final JsonArray daysArray = json.getAsJsonArray("days");
            // Entries beyond 28 are ignored; an array of 30 fills days 1 to 28 only.
            for (int i = 0; i < Math.min(DAY_COUNT, daysArray.size()); i++) {
                this.days[i] = parseDay(daysArray.get(i).getAsJsonObject());
            }
        }
        // Countdowns are relative to this moment, so a state that says next = 60000 expires 60 s
        // after it arrived.
        this.openedAt = System.currentTimeMillis();
        // A new state ends the five-second lock early, even if an action went out a moment ago.
        this.cooldownStart = 0L;
        // Closes the stage dialog, since the day it pointed at may no longer be claimable.
        this.pendingDay = 0;
        // Re-arms the automatic refresh for the countdown in this state.
        this.refreshQueued = false;

        // A state without a toast leaves the previous toast and its start time untouched.
        if (json.has("toast")) {
            this.toastText = readString(json, "toast");
            this.toastOk = json.has("ok") && json.get("ok").getAsBoolean();
            this.toastStart = this.openedAt;
        }
        // Later states skip the slide-in so updates do not make the panel jump.
        if (this.firstLoad) {
            this.firstLoad = false;
            this.animStart = this.openedAt;                // slide-in only on the first state
        }
    }

    /** Item icon for a raw item id, cached. */
    private class_1799 getItemIcon(final int itemRawId) {
        // computeIfAbsent stores whatever RtsScreen.iconForItemId returns for the id, so each id
        // is resolved once.
        return this.iconCache.computeIfAbsent(itemRawId, RtsScreen::iconForItemId);
    }

    /**
     * Keyed by the encoded string itself; whatever decodeItemStack returns, empty included, stays
     * cached for that string.
     */
    private final Map<String, class_1799> nbtIconCache = new HashMap<>();

    /** Exact icon from the item the server sent; the raw id is the fallback. */
    private class_1799 getMainIcon(final CalendarDay day) {
        // Prefers the server's exact stack; a string that decodes to empty falls through to the
        // raw id in itemId.
        if (!day.icon().isEmpty()) {
            final class_1799 stack = this.nbtIconCache.computeIfAbsent(day.icon(), CalendarScreen::decodeItemStack);
            if (!stack.method_7960()) {
                return stack;
            }
        }
        return this.getItemIcon(day.itemId());
    }

    /** Icon of the extra reward. */
    private class_1799 getExtraIcon(final CalendarDay day) {
        if (!day.extraIcon().isEmpty()) {
            final class_1799 stack = this.nbtIconCache.computeIfAbsent(day.extraIcon(), CalendarScreen::decodeItemStack);
            if (!stack.method_7960()) {
                return stack;
            }
        }
        // With neither an encoded stack nor a positive extraItemId there is no second icon and the
        // result is empty.
        return day.extraItemId() > 0 ? this.getItemIcon(day.extraItemId()) : class_1799.field_8037;
    }

    private void playClickSound() {
        if (this.field_22787 != null) {
            // Played at pitch 1.0 and volume 0.5 through the client's sound manager; skipped when
            // no client is attached.
            this.field_22787.method_1483().method_4873(class_1109.method_4757(
                    class_3414.method_47908(class_2960.method_60655("workshop47", "menu_button_1")), 1.0F, 0.5F));
        }
    }

    // --- layout / drawing helpers ---

    /** Exponential approach for hover highlights. */
    private float approach(final String key, final boolean active, final double frameDelta) {
        // New keys start at 0, so an element hovered for the first time eases in rather than
        // appearing at full strength.
        final float current = this.animValues.getOrDefault(key, 0.0F);
        final float target = active ? 1.0F : 0.0F;
        // Moves a fixed share of the remaining gap per frame: at 60 fps the share is 1 −
        // e^(−14/60) ≈ 0.21, so from 0 it reaches about 0.21 after one frame and about 0.9 after
        // ten, independent of frame rate.
        final float next = current + (float) ((target - current) * (1.0 - Math.exp(-14.0 * frameDelta)));
        this.animValues.put(key, next);
        return next;
    }

    private static int withAlpha(final int argb, final double factor) {
        // Scales only the existing alpha: GOLD_COLOR's 255 times 0.7 rounds to 179; factors
        // outside 0–1 are clamped.
        final int alpha = (int) Math.round(((argb >>> 24) & 0xFF) * Math.clamp(factor, 0.0, 1.0));
        return (argb & 0x00FFFFFF) | (alpha << 24);
    }

    private static int lerpColor(final int colorA, final int colorB, final double amount) {
        final double s = Math.clamp(amount, 0.0, 1.0);
        // Alpha is interpolated here because only the RGB bits are taken from
        // LayoutMath.blendColor; 0x80 to 0xFF at 0.5 gives 128 + 127·0.5 = 191.5, rounded to 192.
        final int alpha = (int) Math.round(((colorA >>> 24) & 0xFF)
                + (((colorB >>> 24) & 0xFF) - ((colorA >>> 24) & 0xFF)) * s);
        return (alpha << 24) | (LayoutMath.blendColor(colorA, colorB, amount) & 0x00FFFFFF);
    }

    /** Text drawn in logical space; alignment -1 left, +1 right, 0 centered; Y is the top. */
    private void drawAlignedText(final class_332 context, final class_2561 text, final double x, final double y,
                                 final int color, final int alignment) {
        final int width = this.field_22793.method_27525(text);
        // For a 41 px wide text, centered alignment shifts left by 41/2 = 20 (integer division),
        // right alignment by 41.
        final int drawX = (int) Math.round(x) + (alignment < 0 ? 0 : (alignment == 0 ? -width / 2 : -width));
        context.method_27535(this.field_22793, text, drawX, (int) Math.round(y), color);
    }

    private void drawAlignedString(final class_332 context, final String text, final double x, final double y,
                                   final int color, final int alignment) {
        this.drawAlignedText(context, class_2561.method_43470(text), x, y, color, alignment);
    }

    /** Text drawn at double size, centered on the given point. */
    private void drawScaledText(final class_332 context, final String text, final double centerX, final double centerY,
                                final int color) {
        // Scaling around the target point keeps the doubled glyph centered: it is drawn at
        // (−width/2, −4) in the scaled space, so its midpoint lands on (centerX, centerY).
        final Matrix3x2fStack matrices = context.method_51448();
        matrices.pushMatrix();
        matrices.translate((float) centerX, (float) centerY);
        matrices.scale(2.0F, 2.0F);
        final int width = this.field_22793.method_1727(text);
        context.method_25303(this.field_22793, text, -width / 2, -TEXT_HEIGHT / 2, color);
        matrices.popMatrix();
    }

    private double toScreenX(final double logicalX) {
        // Item icons are drawn in window space by ItemOutlineRenderer, so their logical positions
        // go through these two conversions instead of the matrix stack.
        return this.offsetX + logicalX * this.scale;
    }

    private double toScreenY(final double logicalY) {
        // Includes slideOffset so icons slide together with the text drawn under the translated
        // matrix.
        return this.offsetY + (logicalY + this.slideOffset) * this.scale;
    }

    private class_8030 toScreenRect(final int x, final int y, final int width, final int height) {
        // Start is floored and end ceiled so the rectangle covers every partially touched window
        // pixel.
        final int scissorX = (int) Math.floor(this.toScreenX(x));
        final int scissorY = (int) Math.floor(this.toScreenY(y));
        final int scissorXEnd = (int) Math.ceil(this.toScreenX(x + width));
        final int scissorYEnd = (int) Math.ceil(this.toScreenY(y + height));
        // Sizes are clamped at 0 so an inverted rectangle never gets a negative width or height.
        return new class_8030(scissorX, scissorY, Math.max(0, scissorXEnd - scissorX), Math.max(0, scissorYEnd - scissorY));
    }

    /**
     * An action was sent less than five seconds ago. Until a new state arrives
     * or the time runs out, no further action goes out.
     */
    private boolean isOnCooldown() {
        // cooldownStart of 0 means idle; otherwise the lock lasts 5000 ms from the last send, e.g.
        // sent at t = 1000 the next send is possible from t = 6000 unless applyState clears it
        // sooner.
        return this.cooldownStart > 0L && System.currentTimeMillis() - this.cooldownStart < 5_000L;
    }

    private void sendAction(final String action, final String payload) {
        // A send during the lock is dropped silently, without sound or feedback from this method.
        if (this.isOnCooldown()) {
            return;
        }
        // The lock starts before the send, so a second click in the same frame is already blocked.
        this.cooldownStart = System.currentTimeMillis();
        ActionSender.send(action, payload);
    }

    // --- buttons ---

    private void drawButton(final class_332 context, final String key, final int x, final int y, final int width,
                            final int height, final class_2561 label, final boolean enabled, final boolean primary,
                            final double mouseX, final double mouseY, final double frameDelta, final Runnable onClick) {
        // Hover counts only for enabled buttons, so a disabled button's easing always decays to 0.
        final boolean hovered = enabled && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        final float hover = this.approach("btn:" + key, hovered, frameDelta);

        // Disabled buttons are drawn dimmed and return before adding a click area, so they cannot
        // be clicked.
        if (!enabled) {
            LeaderboardScreen.drawFrame(context, x, y, width, height,
                    withAlpha(this.theme.buttonTop(), 0.7), withAlpha(this.theme.border(), 0.7));
            this.drawAlignedText(context, label, x + width / 2.0, y + (height - TEXT_HEIGHT) / 2.0,
                    withAlpha(this.theme.muted(), 0.9), 0);
            return;
        }
        // Primary buttons brighten their fill and border with hover and get a highlight over the
        // top half; their label is always fully white.
        if (primary) {
            LeaderboardScreen.drawFrame(context, x, y, width, height,
                    lerpColor(withAlpha(this.theme.accent(), 0.35), withAlpha(this.theme.accent(), 0.6), hover),
                    LayoutMath.blendColor(this.theme.accent(), 0xFFFFFFFF, hover * 0.6));
            context.method_25296(x + 1, y + 1, x + width - 1, y + height / 2, 0x30FFFFFF, 0xFFFFFF);
        } else {
            LeaderboardScreen.drawFrame(context, x, y, width, height,
                    lerpColor(this.theme.buttonTop(), this.theme.buttonBottom(), hover),
                    LayoutMath.blendColor(this.theme.border(), this.theme.highlight(), hover));
        }
        this.drawAlignedText(context, label, x + width / 2.0, y + (height - TEXT_HEIGHT) / 2.0,
                LayoutMath.blendColor(this.theme.text(), 0xFFFFFF, primary ? 1.0 : hover), 0);
        // A null callback makes the button purely visual.
        if (onClick != null) {
            this.clickAreas.add(new ClickArea(x, y, width, height, onClick));
        }
    }

    private static boolean isRewardDay(final int dayNumber) {
        // Days 7, 14, 21 and 28 are the weekly reward days shown as the wide card.
        return dayNumber % 7 == 0;
    }

    private LocalDate dateOfDay(final int dayNumber) {
        // Day 1 falls on startDay itself; day 8 is startDay + 7.
        return LocalDate.ofEpochDay(this.startDay + dayNumber - 1);
    }

    private String formatDate(final int dayNumber) {
        // Full Russian month name, e.g. day 1 with startDay on 10 November gives "10 ноября".
        return this.dateOfDay(dayNumber).format(DateTimeFormatter.ofPattern("d MMMM", Locale.of("ru")));
    }

    private String shortDate(final int dayNumber) {
        final LocalDate date = this.dateOfDay(dayNumber);
        // Uses the abbreviated MONTH_NAMES table instead of a formatter, e.g. "16 ноя".
        return date.getDayOfMonth() + " " + MONTH_NAMES[date.getMonthValue() - 1];
    }

    /** "10–16 ноя" inside one month, otherwise both ends get their month. */
    private String weekRangeLabel(final int weekNumber) {
        // Week w covers days 7(w−1)+1 to 7w; if those fall on 28 November and 4 December the label
        // becomes "28 ноя – 4 дек".
        final LocalDate first = this.dateOfDay((weekNumber - 1) * 7 + 1);
        final LocalDate last = this.dateOfDay((weekNumber - 1) * 7 + 7);
        if (first.getMonthValue() == last.getMonthValue()) {
            return first.getDayOfMonth() + "–" + last.getDayOfMonth() + " " + MONTH_NAMES[last.getMonthValue() - 1];
        }
        return this.shortDate((weekNumber - 1) * 7 + 1) + " – " + this.shortDate((weekNumber - 1) * 7 + 7);
    }

    private static final String[] MONTH_NAMES = {"янв", "фев", "мар", "апр", "мая", "июн",
            "июл", "авг", "сен", "окт", "ноя", "дек"};

    /**
     * Time since the current state arrived, against which every countdown is measured.
     */
    private long elapsedMillis() {
        return System.currentTimeMillis() - this.openedAt;
    }

    /** Amount caption under a day's icon: grouped digits for resources, "×N" otherwise. */
    private String amountLabel(final CalendarDay day) {
        // Resources show the grouped amount even when it is 1; other kinds show "×N" only above 1,
        // so a single item gets no caption.
        return day.kind() == 'r' ? LayoutMath.groupDigits(day.amount())
                : (day.amount() > 1 ? "×" + day.amount() : "");
    }

    /** A click on an open reward cell: resources ask for the stage first, the rest send at once. */
    private void claimDay(final int dayNumber) {
        this.playClickSound();
        // Resource rewards only open the stage dialog here; the claim itself goes out from a
        // dialog button.
        if (this.days[dayNumber - 1].kind() == 'r') {
            this.pendingDay = dayNumber;
        } else {
            // Payload is "d" plus the day number, e.g. "d9"; the stage dialog appends ":1" or ":2"
            // to the same form.
            this.sendAction("claim", "d" + dayNumber);
        }
    }

    /** A week is broken when its 7th day is marked missed. */
    private boolean isWeekMissed(final int weekNumber) {
        // Reads the 7th day's status, since the week as a whole is tracked on that entry.
        return this.days[weekNumber * 7 - 1].status() == 'm';
    }

    /**
     * Runs every frame: computes layout and timing, draws all parts, rebuilds the click areas, and
     * auto-refreshes once when the countdown in the current state has run out.
     */
    @Override
    public void method_25394(final class_332 context, final int mouseX, final int mouseY, final float tickDelta) {
        final long frameNanos = System.nanoTime();
        // Capped at 0.1 s so a long stall does not make hover easing jump straight to its target.
        final double frameDelta = Math.min(0.1, (frameNanos - this.lastFrameNanos) / 1_000_000_000.0);
        this.lastFrameNanos = frameNanos;
        final long now = System.currentTimeMillis();

        // Uniform fit with letterboxing: a 1000×720 window gives scale min(1.5625, 2.0) = 1.5625,
        // offsetX 0 and offsetY (720 − 562.5)/2 = 78.75.
        this.scale = Math.min(this.field_22789 / (double) SCREEN_WIDTH, this.field_22790 / (double) SCREEN_HEIGHT);
        this.offsetX = (this.field_22789 - SCREEN_WIDTH * this.scale) / 2.0;
        this.offsetY = (this.field_22790 - SCREEN_HEIGHT * this.scale) / 2.0;
        // Must happen before any drawing, because the draw calls below are what add this frame's
        // click areas.
        this.clickAreas.clear();

        LeaderboardScreen.drawBackground(context, this.theme, this.field_22789, this.field_22790, now);

        final double animProgress = Math.min(1.0, (now - this.animStart) / 220.0);
        // Equals 10·(1 − p)³: 10 logical px at the start, 1.25 at p = 0.5, and 0 once 220 ms have
        // passed.
        this.slideOffset = (1.0 - (1.0 - Math.pow(1.0 - animProgress, 3.0))) * 10.0; // +10 → rest

        final double logicalX = this.toLogicalX(mouseX);
        final double logicalY = this.toLogicalY(mouseY);
        // While the dialog is open, everything under it is dead to the mouse:
        // no tooltips come through its window, no cell can act.
        final boolean dialogOpen = this.pendingDay > 0;
        // −1 is left of and above everything, so no cell or footer button can report hover while
        // the dialog is open.
        final double cellMouseX = dialogOpen ? -1.0 : logicalX;
        final double cellMouseY = dialogOpen ? -1.0 : logicalY;

        // Ask the server for a fresh state once the running countdown has passed.
        final long nextEvent = this.today <= 0 ? this.startIn : (this.today <= DAY_COUNT ? this.nextGiftAt : 0L);
        // Waits 1.5 s past the deadline and fires only once per state; refreshQueued is cleared by
        // the next applyState.
        if (!this.refreshQueued && nextEvent > 0L
                && this.elapsedMillis() > nextEvent + 1_500L && !this.isOnCooldown()) {
            this.refreshQueued = true;
            this.sendAction("refresh", "");
        }

        final Matrix3x2fStack matrices = context.method_51448();
        matrices.pushMatrix();
        // slideOffset is multiplied by scale because the translation happens before the scale is
        // applied.
        matrices.translate((float) this.offsetX, (float) (this.offsetY + this.slideOffset * this.scale));
        matrices.scale((float) this.scale, (float) this.scale);

        this.drawHeader(context);
        LeaderboardScreen.drawFrame(context, GRID_MARGIN, GRID_TOP, GRID_WIDTH, GRID_HEIGHT,
                this.theme.panel(), this.theme.border());
        LeaderboardScreen.drawCorners(context, GRID_MARGIN, GRID_TOP, GRID_WIDTH, GRID_HEIGHT,
                this.theme.highlight(), 10);

        // Window-space clip for item icons, inset 2 px inside the panel border.
        final class_8030 clipRect = this.toScreenRect(GRID_MARGIN + 2, GRID_TOP + 2, GRID_WIDTH - 4, GRID_HEIGHT - 4);
        // Text and shapes of the week rows are drawn between this call and method_44380, in
        // logical coordinates under the matrix.
        context.method_44379(GRID_MARGIN + 1, GRID_TOP + 1, GRID_MARGIN + GRID_WIDTH - 1, GRID_TOP + GRID_HEIGHT - 1);

        String hoveredDayKey = "";
        // Only one cell can be under the mouse, so at most one week returns a non-empty key.
        for (int week = 1; week <= 4; week++) {
            final String weekKey = this.drawWeek(context, week, cellMouseX, cellMouseY, frameDelta, now, clipRect);
            if (!weekKey.isEmpty()) {
                hoveredDayKey = weekKey;
            }
        }
        context.method_44380();

        this.drawFooter(context, cellMouseX, cellMouseY, frameDelta, now);

        // A change of hovered cell restarts the 250 ms tooltip delay; moving off all cells stores
        // "".
        if (!hoveredDayKey.equals(this.hoveredKey)) {
            this.hoveredKey = hoveredDayKey;
            this.hoverSince = now;
        }
        if (!dialogOpen && !hoveredDayKey.isEmpty() && now - this.hoverSince > 250) {
            // The key is always a day number produced by drawWeek, so parsing it cannot fail.
            this.drawTooltip(context, Integer.parseInt(hoveredDayKey));
        }

        if (dialogOpen) {
            // Everything added while drawing cells and footer is discarded, so only the dialog's
            // own buttons remain clickable.
            this.clickAreas.clear();                   // even the footer goes quiet behind the dialog
            // The stage dialog goes on top of a dimmed calendar.
            context.method_71048();
            // Dims 60 logical px beyond every edge of the 640×360 area so the letterbox margins
            // are covered too.
            context.method_25294(-60, -60, SCREEN_WIDTH + 60, SCREEN_HEIGHT + 60, 0xB0060512);
            // Gets the real logical mouse position, unlike the cells that were fed −1.
            this.drawClaimDialog(context, logicalX, logicalY, frameDelta);
        }

        matrices.popMatrix();
    }

    private void drawHeader(final class_332 context) {
        LeaderboardScreen.drawFrame(context, GRID_MARGIN, HEADER_TOP, GRID_WIDTH, HEADER_HEIGHT,
                withAlpha(this.theme.panel(), 0.92), this.theme.border());
        context.method_25294(GRID_MARGIN + 1, HEADER_TOP + 1, GRID_MARGIN + 3, HEADER_TOP + HEADER_HEIGHT - 1, this.theme.accent());

        final class_5250 title;
        final String countdown;
        // Three phases by today: before the start, running (days 1–28) and finished, each with its
        // own title and right-hand line.
        if (this.today <= 0) {
            title = class_2561.method_43470("Праздничный календарь").method_54663(0xFFFFFF)
                    .method_10852(class_2561.method_43470(" · откроется " + this.formatDate(1))
                            .method_54663(this.theme.muted() & 0xFFFFFF));
            // Remaining time is clamped at 0, so once the countdown passes it stays at zero until
            // a refreshed state arrives.
            countdown = "Старт через " + BattlePassScreen.formatDuration(Math.max(0L, this.startIn - this.elapsedMillis()));
        } else if (this.today <= DAY_COUNT) {
            title = class_2561.method_43470("День " + this.today + " из " + DAY_COUNT).method_54663(0xFFFFFF)
                    .method_10852(class_2561.method_43470(" · " + this.formatDate(this.today))
                            .method_54663(this.theme.muted() & 0xFFFFFF));
            countdown = "Следующий подарок через "
                    + BattlePassScreen.formatDuration(Math.max(0L, this.nextGiftAt - this.elapsedMillis()));
        } else {
            title = class_2561.method_43470("Праздничный календарь завершён").method_54663(0xFFFFFF);
            countdown = "Спасибо, что были с нами!";
        }
        this.drawAlignedText(context, title, GRID_MARGIN + 10, HEADER_TOP + (HEADER_HEIGHT - TEXT_HEIGHT) / 2.0, 0xFFFFFFFF, -1);
        this.drawAlignedString(context, countdown, SCREEN_WIDTH - GRID_MARGIN - 10,
                HEADER_TOP + (HEADER_HEIGHT - TEXT_HEIGHT) / 2.0, this.theme.muted(), 1);
    }

    /** Renders one full week row; returns the key of the hovered day cell or "". */
    private String drawWeek(final class_332 context, final int weekNumber, final double cellMouseX, final double cellMouseY,
                            final double frameDelta, final long now, final class_8030 clipRect) {
        // Rows are 71 px apart starting at y 50, so week 4's header sits at 263 and its cells at
        // 275–331.
        final int top = GRID_TOP + 8 + (weekNumber - 1) * WEEK_ROW_HEIGHT;
        final int cellTop = top + 12;
        // A week is active when today falls within its days, e.g. today 10 lies in week 2 (days 8
        // to 14).
        final boolean isActive = this.today >= (weekNumber - 1) * 7 + 1 && this.today <= weekNumber * 7;

        // --- week header: title + range, status on the right ---
        this.drawAlignedText(context,
                class_2561.method_43470("Неделя " + weekNumber).method_54663((isActive ? this.theme.accent() : this.theme.highlight()) & 0xFFFFFF)
                        .method_10852(class_2561.method_43470("  " + this.weekRangeLabel(weekNumber)).method_54663(this.theme.muted() & 0xFFFFFF)),
                WEEK_LABEL_X, top, 0xFFFFFFFF, -1);

        // The 7th day's progress counts the week's collected days 1 to 6.
        final int collected = this.days[weekNumber * 7 - 1].progress();
        final String statusText;
        final int statusColor;
        // Checked in order: completed, broken, not yet begun (today before the week's first day),
        // otherwise progress.
        if (this.days[weekNumber * 7 - 1].status() == 'c') {
            statusText = "Неделя пройдена";
            statusColor = GREEN_COLOR;
        } else if (this.isWeekMissed(weekNumber)) {
            statusText = "Неделя прервана";
            statusColor = RED_COLOR;
        } else if (this.today < (weekNumber - 1) * 7 + 1) {
            statusText = "Начнётся " + this.shortDate((weekNumber - 1) * 7 + 1);
            statusColor = this.theme.muted();
        } else {
            statusText = "Собрано " + collected + " из 6";
            statusColor = this.theme.text();
        }
        // Right-aligned 20 px before the reward card so it ends above the last day cell.
        this.drawAlignedString(context, statusText, SUNDAY_X - 20, top, statusColor, 1);

        if (isActive) {
            // A 2 px accent bar marks the active week's row at the left edge.
            context.method_25294(GRID_MARGIN + 6, cellTop, GRID_MARGIN + 8, cellTop + CELL_HEIGHT, this.theme.accent());
        }

        // --- day cells ---
        String hoveredKey = "";
        for (int column = 0; column < 6; column++) {
            // Column 0 of week 2 is day 8; the seventh day is left to the reward card.
            final int dayNumber = (weekNumber - 1) * 7 + column + 1;
            final int cellX0 = GRID_MARGIN + 14 + column * (CELL_WIDTH + 2 * PADDING);
            if (this.drawDayCell(context, dayNumber, cellX0, cellTop, cellMouseX, cellMouseY, frameDelta, now, clipRect)) {
                hoveredKey = String.valueOf(dayNumber);
            }
        }

        // --- dashed divider and the reward card ---
        for (int dashY = cellTop + 2; dashY < cellTop + CELL_HEIGHT - 2; dashY += 4) {
            // Dashes are 2 px tall every 4 px, covering the cell height minus 2 px at each end.
            context.method_25294(SUNDAY_X - 10, dashY, SUNDAY_X - 9, dashY + 2, withAlpha(GOLD_COLOR, 0.4));
        }
        this.drawAlignedText(context,
                class_2561.method_43470("7 день").method_54663(GOLD_COLOR & 0xFFFFFF).method_10852(
                        class_2561.method_43470(" · " + this.shortDate(weekNumber * 7)).method_54663(this.theme.muted() & 0xFFFFFF)),
                SUNDAY_X, top, 0xFFFFFFFF, -1);
        // The reward card's hover key is the 7th day's number, so the tooltip code handles it like
        // any day.
        if (this.drawWeekReward(context, weekNumber, SUNDAY_X, cellTop, cellMouseX, cellMouseY, frameDelta, now, clipRect)) {
            hoveredKey = String.valueOf(weekNumber * 7);
        }
        return hoveredKey;
    }

    /** Returns whether the cell is hovered. */
    private boolean drawDayCell(final class_332 context, final int dayNumber, final int cellX0, final int cellTop,
                                final double mouseX, final double mouseY, final double frameDelta, final long now,
                                final class_8030 clipRect) {
        final CalendarDay day = this.days[dayNumber - 1];
        final char status = day.status();
        // 'r' cells are clickable claims; 'b' cells have unmet conditions and only ask for a
        // refresh.
        final boolean claimable = status == 'r';
        final boolean bonus = status == 'b';
        final boolean hovered = mouseX >= cellX0 && mouseX < cellX0 + CELL_WIDTH
                && mouseY >= cellTop && mouseY < cellTop + CELL_HEIGHT;
        final float hover = this.approach("d" + dayNumber, hovered, frameDelta);
        // Hovered claimable cells lift by 2 px, others by 1 px at full hover; Math.round on the
        // eased value makes the lift step in whole pixels.
        final int cellY0 = cellTop + Math.round(-2f * hover * (claimable ? 1f : 0.5f));
        // Sine pulse with a period of 2π·240 ≈ 1.5 s shared by the glow and the border.
        final double pulse = 0.5 + 0.5 * Math.sin(now / 240.0);

        // Accent glow of a claimable cell
        if (claimable) {
            // The glow grows and shrinks between 2 and 4 px around the lifted cell.
            final int glowSpread = (int) Math.round(2 + 2 * pulse);
            context.method_25294(cellX0 - glowSpread, cellY0 - glowSpread,
                    cellX0 + CELL_WIDTH + glowSpread, cellY0 + CELL_HEIGHT + glowSpread,
                    withAlpha(this.theme.accent(), 0.14));
        }

        // Cell frame and its subtle inner light
        final int borderColor = switch (status) {
            // Ready borders pulse toward white on their own and brighten further on hover.
            case 'r' -> LayoutMath.blendColor(this.theme.accent(), 0xFFFFFFFF, 0.25 * pulse + 0.3 * hover);
            case 'b' -> LayoutMath.blendColor(withAlpha(GOLD_COLOR, 0.6), GOLD_COLOR, hover);
            case 'c' -> withAlpha(GREEN_COLOR, 0.7);
            case 'm' -> withAlpha(RED_COLOR, 0.5);
            default -> LayoutMath.blendColor(this.theme.border(), this.theme.highlight(), 0.15 + 0.5 * hover);
        };
        // Claimable cells start 60 % toward the lower fill color; others reach it only with hover.
        LeaderboardScreen.drawFrame(context, cellX0, cellY0, CELL_WIDTH, CELL_HEIGHT,
                claimable ? lerpColor(this.theme.cardTop(), this.theme.cardBottom(), 0.6 + 0.4 * hover)
                        : lerpColor(this.theme.cardTop(), this.theme.cardBottom(), hover),
                borderColor);
        context.method_25296(cellX0 + 1, cellY0 + 1, cellX0 + CELL_WIDTH - 1, cellY0 + CELL_HEIGHT - 1,
                withAlpha(claimable ? this.theme.accent() : this.theme.highlight(), claimable ? 0.24 : 0.07 + 0.06 * hover),
                withAlpha(this.theme.selectedText(), 0.02));

        // --- day label ---
        this.drawAlignedString(context, !claimable && !bonus ? this.shortDate(dayNumber) : "Сегодня",
                cellX0 + 4, cellY0 + 3, claimable || bonus ? 0xFFFFFFFF : this.theme.muted(), -1);

        // --- reward body ---
        if (day.hasName()) {
            // Day cells take their icons from the raw ids in itemId and extraItemId (through
            // getExtraIcon); only the reward card uses getMainIcon's encoded stack.
            if (day.hasResourceExtra()) {
                // Two icons side by side: the day's item and the extra reward.
                if (day.itemId() > 0) {
                    // Two 20 px icons sit 21 px left of and 1 px right of the center line, 2 px
                    // apart.
                    ItemOutlineRenderer.drawItem(context, this.getItemIcon(day.itemId()),
                            this.toScreenX(cellX0 + CELL_WIDTH / 2.0 - 21),
                            this.toScreenY(cellY0 + 15), 20 * this.scale, clipRect);
                }
                final class_1799 item = this.getExtraIcon(day);
                if (!item.method_7960()) {
                    ItemOutlineRenderer.drawItem(context, item,
                            this.toScreenX(cellX0 + CELL_WIDTH / 2.0 + 1), this.toScreenY(cellY0 + 15),
                            20 * this.scale, clipRect);
                }
            } else if (day.itemId() > 0) {
                // A single icon is 22 px, centered by starting 11 px left of the middle.
                ItemOutlineRenderer.drawItem(context, this.getItemIcon(day.itemId()),
                        this.toScreenX(cellX0 + CELL_WIDTH / 2.0 - 11), this.toScreenY(cellY0 + 13),
                        22 * this.scale, clipRect);
            }
            // Shown only when amountLabel returns text, so single non-resource items get no
            // caption.
            final String amountCaption = this.amountLabel(day);
            if (!amountCaption.isEmpty()) {
                this.drawAlignedString(context, amountCaption, cellX0 + CELL_WIDTH / 2.0, cellY0 + 35, 0xFFFFFFFF, 0);
            }
        } else {
            // Nameless days show a faded double-size "?" instead of icon and amount.
            this.drawScaledText(context, "?", cellX0 + CELL_WIDTH / 2.0, cellY0 + 27,
                    withAlpha(this.theme.text(), 0.45));
        }

        // --- status overlays and bands ---
        if (status == 'c' || status == 'm') {
            // Collected and missed cells are darkened over the content; missed ones more strongly.
            context.method_25294(cellX0 + 1, cellY0 + 1, cellX0 + CELL_WIDTH - 1, cellY0 + CELL_HEIGHT - 1,
                    status == 'm' ? 0x990A0816 : 0x600A0816);
        }
        // The bottom 12 px band tells the status: a gold "Условие" band, collected or missed
        // labels, or an accent "Забрать" band for claims.
        switch (status) {
            case 'b' -> {
                context.method_25294(cellX0 + 1, cellY0 + CELL_HEIGHT - 12, cellX0 + CELL_WIDTH - 1, cellY0 + CELL_HEIGHT - 1,
                        withAlpha(GOLD_COLOR, 0.25 + 0.15 * hover));
                this.drawAlignedString(context, "Условие", cellX0 + CELL_WIDTH / 2.0,
                        cellY0 + CELL_HEIGHT - 10, GOLD_COLOR, 0);
            }
            case 'c' -> this.drawAlignedString(context, "✔ Взято", cellX0 + CELL_WIDTH / 2.0,
                    cellY0 + CELL_HEIGHT - 10, GREEN_COLOR, 0);
            case 'm' -> this.drawAlignedString(context, "✕ Пропуск", cellX0 + CELL_WIDTH / 2.0,
                    cellY0 + CELL_HEIGHT - 10, RED_COLOR, 0);
            case 'r' -> {
                context.method_25294(cellX0 + 1, cellY0 + CELL_HEIGHT - 12, cellX0 + CELL_WIDTH - 1, cellY0 + CELL_HEIGHT - 1,
                        lerpColor(withAlpha(this.theme.accent(), 0.7), this.theme.accent(), hover));
                this.drawAlignedString(context, "Забрать", cellX0 + CELL_WIDTH / 2.0,
                        cellY0 + CELL_HEIGHT - 10, 0xFFFFFFFF, 0);
            }
            default -> {
            }
        }

        // The area starts 2 px above cellTop so it still covers a lifted cell; none is added
        // during the cooldown, which also stops double claims.
        if (claimable && !this.isOnCooldown()) {
            this.clickAreas.add(new ClickArea(cellX0, cellTop - 2, CELL_WIDTH, CELL_HEIGHT + 2, () -> this.claimDay(dayNumber)));
        }
        if (bonus && !this.isOnCooldown()) {
            // Conditional cells send only a refresh action, never a claim; any change shows up
            // through the next state.
            this.clickAreas.add(new ClickArea(cellX0, cellTop - 2, CELL_WIDTH, CELL_HEIGHT + 2, () -> {
                this.playClickSound();
                this.sendAction("refresh", "");
            }));
        }
        return hovered;
    }

    /** The week's reward card on the 7th day; returns whether it is hovered. */
    private boolean drawWeekReward(final class_332 context, final int weekNumber, final int cellX0, final int cellTop,
                                   final double mouseX, final double mouseY, final double frameDelta, final long now,
                                   final class_8030 clipRect) {
        final int dayNumber = weekNumber * 7;
        final CalendarDay day = this.days[dayNumber - 1];
        final char status = day.status();
        final boolean claimable = status == 'r';
        // Same hover test as a day cell but 184 px wide; the lift and pulse below mirror
        // drawDayCell with a slightly slower pulse.
        final boolean hovered = mouseX >= cellX0 && mouseX < cellX0 + REWARD_WIDTH
                && mouseY >= cellTop && mouseY < cellTop + CELL_HEIGHT;
        final float hover = this.approach("w" + weekNumber, hovered, frameDelta);
        final int cellY0 = cellTop + Math.round(-2f * hover * (claimable ? 1f : 0.5f));
        final double pulse = 0.5 + 0.5 * Math.sin(now / 260.0);

        // Gold glow of a claimable reward card
        if (claimable) {
            final int spread = (int) Math.round(2 + 2 * pulse);
            context.method_25294(cellX0 - spread, cellY0 - spread, cellX0 + REWARD_WIDTH + spread,
                    cellY0 + CELL_HEIGHT + spread, withAlpha(GOLD_COLOR, 0.16));
        }

        // Unlike day cells, locked and other statuses still get a gold border that strengthens
        // with hover, keeping the card visible.
        final int borderColor = switch (status) {
            case 'r' -> LayoutMath.blendColor(GOLD_COLOR, 0xFFFFFFFF, 0.35 * pulse);
            case 'c' -> withAlpha(GREEN_COLOR, 0.7);
            case 'm' -> withAlpha(RED_COLOR, 0.5);
            case 'b' -> LayoutMath.blendColor(GOLD_COLOR, 0xFFFFFFFF, 0.2 * hover);
            default -> LayoutMath.blendColor(withAlpha(GOLD_COLOR, 0.6), GOLD_COLOR, hover);
        };
        LeaderboardScreen.drawFrame(context, cellX0, cellY0, REWARD_WIDTH, CELL_HEIGHT,
                lerpColor(withAlpha(0xFF2E1D0E, 0.94), withAlpha(0xFF3E2812, 0.96), hover), borderColor);
        context.method_25296(cellX0 + 1, cellY0 + 1, cellX0 + REWARD_WIDTH - 1, cellY0 + CELL_HEIGHT - 1,
                withAlpha(GOLD_COLOR, claimable ? 0.28 : 0.1 + 0.08 * hover), withAlpha(GOLD_COLOR, 0.02));

        // --- item icon ---
        if (day.hasName()) {
            // Uses getMainIcon, so the server's exact stack wins over the raw id.
            ItemOutlineRenderer.drawItem(context, this.getMainIcon(day),
                    this.toScreenX(cellX0 + 10), this.toScreenY(cellY0 + 12), 30 * this.scale, clipRect);
        }
        // Extra reward icon on the right.
        final class_1799 extraIcon = !day.hasName() || !day.hasExtra() ? class_1799.field_8037 : this.getExtraIcon(day);
        // A second icon appears only for a named card with a second reward whose icon resolves to
        // a non-empty stack.
        if (!extraIcon.method_7960()) {
            ItemOutlineRenderer.drawItem(context, extraIcon,
                    this.toScreenX(cellX0 + REWARD_WIDTH - 34), this.toScreenY(cellY0 + 17), 26 * this.scale, clipRect);
        }
        // The "+" goes with the second icon and is skipped whenever that icon is empty.
        if (!extraIcon.method_7960()) {
            this.drawAlignedString(context, "+", cellX0 + REWARD_WIDTH - 40, cellY0 + 26, GOLD_COLOR, 0);
        }
        // Nameless cards show a gold "?" in the icon spot, faded when the week was missed.
        if (!day.hasName()) {
            this.drawScaledText(context, "?", cellX0 + 25, cellY0 + CELL_HEIGHT / 2.0 - 1,
                    status == 'm' ? withAlpha(GOLD_COLOR, 0.35) : GOLD_COLOR);
        }

        // --- title, subtitle and six progress slots ---
        final int textX = cellX0 + 48;
        this.drawAlignedString(context, "Награда недели", textX, cellY0 + 7,
                status == 'm' ? withAlpha(GOLD_COLOR, 0.5) : GOLD_COLOR, -1);

        // Default text for locked cards: a hint to collect days 1–6 when nameless, the cosmetic's
        // name for kind 's', otherwise a keys count from amount.
        final String subtitle = switch (status) {
            case 'm' -> "Неделя прервана";
            case 'r' -> "Нажми, чтобы забрать";
            case 'b' -> "Есть условие · наведи";
            case 'c' -> "✔ Получено";
            default -> !day.hasName() ? "Собери дни 1–6" : (day.kind() == 's' ? day.name() : "Ключи ×" + day.amount());
        };
        // Text color follows the same status mapping as the borders.
        final int subtitleColor = switch (status) {
            case 'r' -> 0xFFFFFFFF;
            case 'm' -> RED_COLOR;
            case 'c' -> GREEN_COLOR;
            case 'b' -> GOLD_COLOR;
            default -> this.theme.text();
        };
        // Trimmed to the text area; the extra icon takes 30 px of it.
        this.drawAlignedString(context, this.field_22793.method_27523(subtitle, REWARD_WIDTH - 56 - (extraIcon.method_7960() ? 0 : 30)),
                textX, cellY0 + 20, subtitleColor, -1);

        // (184 − 56 − 20) / 6 = 18 px per slot; with a 3 px gap the six slots span 6·18 + 5·3 =
        // 123 px from textX.
        final int slotWidth = (REWARD_WIDTH - 56 - PADDING * 5) / 6;
        for (int slot = 0; slot < 6; slot++) {
            final int slotX = textX + slot * (slotWidth + 3);
            // Slots below progress are filled: gold normally, red when the week was missed; the
            // rest stay faint.
            context.method_25294(slotX, cellY0 + CELL_HEIGHT - 14, slotX + slotWidth, cellY0 + CELL_HEIGHT - 10,
                    slot < day.progress() ? (status == 'm' ? withAlpha(RED_COLOR, 0.7) : GOLD_COLOR) : withAlpha(GOLD_COLOR, 0.18));
        }
        // Progress over 6 is shown as given; the slot loop simply fills all six.
        this.drawAlignedString(context, day.progress() + "/6", cellX0 + REWARD_WIDTH - 6, cellY0 + 7,
                status == 'm' ? withAlpha(RED_COLOR, 0.8) : this.theme.muted(), 1);

        // A missed card is dimmed over everything drawn before it.
        if (status == 'm') {
            context.method_25294(cellX0 + 1, cellY0 + 1, cellX0 + REWARD_WIDTH - 1, cellY0 + CELL_HEIGHT - 1, 0x500A0816);
        }
        // Same 2 px upward extension as day cells; a claim goes through claimDay, which opens the
        // stage dialog for resource rewards.
        if (claimable && !this.isOnCooldown()) {
            this.clickAreas.add(new ClickArea(cellX0, cellTop - 2, REWARD_WIDTH, CELL_HEIGHT + 2, () -> this.claimDay(dayNumber)));
        }
        if (status == 'b' && !this.isOnCooldown()) {
            this.clickAreas.add(new ClickArea(cellX0, cellTop - 2, REWARD_WIDTH, CELL_HEIGHT + 2, () -> {
                this.playClickSound();
                this.sendAction("refresh", "");
            }));
        }
        return hovered;
    }

    private void drawFooter(final class_332 context, final double cellMouseX, final double cellMouseY,
                            final double frameDelta, final long now) {
        // Footer line sits at logical y 343, below the panel's bottom edge at 334.
        final int buttonY = 343;
        if (this.admin) {
            // Toggles reveal: sends "0" to hide when already revealed, "1" to reveal; disabled
            // while the cooldown runs.
            this.drawButton(context, "reveal", GRID_MARGIN + GRID_WIDTH - 120, buttonY - 4, 120, 16,
                    class_2561.method_43470(this.revealed ? "Скрыть награды" : "Все награды · админ"),
                    !this.isOnCooldown(), this.revealed, cellMouseX, cellMouseY, frameDelta,
                    () -> {
                        this.playClickSound();
                        this.sendAction("reveal", this.revealed ? "0" : "1");
                    });
        }

        // Status line: server toast for four seconds, then the sending notice, else the legend
        if (!this.toastText.isEmpty() && now - this.toastStart < 4_000) {
            // Fades out over the last 400 ms: at 3800 ms the opacity is 200/400 = 0.5.
            final double opacity = Math.min(1.0, (4_000 - (now - this.toastStart)) / 400.0);
            final int textWidth = this.field_22793.method_1727(this.toastText);
            LeaderboardScreen.drawFrame(context, SCREEN_WIDTH / 2 - (textWidth + 20) / 2, buttonY - 4,
                    textWidth + 20, 16, withAlpha(0xF0100D1E, opacity), withAlpha(this.toastOk ? GREEN_COLOR : RED_COLOR, opacity));
            this.drawAlignedString(context, this.toastText, SCREEN_WIDTH / 2.0, buttonY,
                    withAlpha(this.toastOk ? 0xFFFFFFFF : RED_COLOR, opacity), 0);
            return;
        }
        if (this.isOnCooldown()) {
            // Cycles 0 to 3 dots, changing every 350 ms.
            this.drawAlignedString(context, "Открываем подарок" + ".".repeat((int) ((now / 350) % 4)),
                    SCREEN_WIDTH / 2.0, buttonY, this.theme.text(), 0);
            return;
        }

        // labels and colors are paired by index; both arrays must keep the same order and length.
        final String[] labels = {"можно забрать", "получено", "пропущено", "скоро"};
        final int[] colors = {this.theme.accent(), GREEN_COLOR, RED_COLOR, this.theme.border()};
        int legendWidth = 0;
        for (final String label : labels) {
            // Each entry takes a 12 px swatch-plus-gap, its text width and a 14 px spacing.
            legendWidth += 12 + this.field_22793.method_1727(label) + 14;
        }
        // Removes the trailing spacing after the last entry so the legend centers on its visible
        // width.
        legendWidth -= 14;
        // Without admin the legend centers in the whole 584 px grid width; with admin it centers
        // in the 454 px left of the reveal button.
        int legendX = GRID_MARGIN + (admin ? GRID_WIDTH - 130 : GRID_WIDTH) / 2 - legendWidth / 2;
        for (int index = 0; index < labels.length; index++) {
            LeaderboardScreen.drawFrame(context, legendX, buttonY, 8, 8,
                    withAlpha(colors[index], 0.35), colors[index]);
            this.drawAlignedString(context, labels[index], legendX + 12, buttonY, this.theme.muted(), -1);
            legendX += 12 + this.field_22793.method_1727(labels[index]) + 14;
        }
    }

    /** Tooltip floats next to the hovered cell. */
    private void drawTooltip(final class_332 context, final int dayNumber) {
        // Builds a line list for one of three cases (conditional day, weekly card, ordinary day),
        // then sizes and places one frame around it.
        final CalendarDay day = this.days[dayNumber - 1];
        final boolean weekReward = isRewardDay(dayNumber);
        // Day 14 gives week (13 / 7) + 1 = 2.
        final int weekNumber = (dayNumber - 1) / 7 + 1;
        final List<class_2561> lines = new ArrayList<>();
        final int muted = this.theme.muted() & 0xFFFFFF;

        // Conditional days list both requirements with a tick when met and the player's current
        // values alongside.
        if (day.status() == 'b') {
            // --- conditional day: what it hides and what to do ---
            final String title = !day.hasName() ? "Подарок дня"
                    : (weekReward ? "Награда недели: " : "")
                    + (day.hasResourceExtra() ? day.describe()
                    : day.name() + (day.amount() > 1 ? " ×" + LayoutMath.groupDigits(day.amount()) : "")
                    + (day.hasExtra() ? " + " + day.extraName() : ""));
            lines.add(class_2561.method_43470(title).method_54663(GOLD_COLOR & 0xFFFFFF));
            lines.add(class_2561.method_43470((weekReward ? "7 день · " : "") + this.formatDate(dayNumber)).method_54663(muted));
            lines.add(class_2561.method_43473());
            lines.add(class_2561.method_43470("Чтобы забрать сегодняшний подарок:"));
            // The level requirement counts as met when level ≥ levelNeeded; a levelNeeded of 0 is
            // always met.
            lines.add(class_2561.method_43470((day.level() >= day.levelNeeded() ? "✔ " : "• ") + day.levelNeeded()
                    + " уровень на 1 или 2 этапе")
                    .method_54663((day.level() >= day.levelNeeded() ? GREEN_COLOR : 0xFFFFFF) & 0xFFFFFF)
                    .method_10852(class_2561.method_43470(" (у тебя " + day.level() + ")").method_54663(muted)));
            // Hours are compared in minutes: 2 hours needed means minutes ≥ 120; 135 minutes
            // prints as "2 ч 15 мин".
            lines.add(class_2561.method_43470((day.minutes() >= day.hoursNeeded() * 60 ? "✔ " : "• ") + day.hoursNeeded()
                    + " ч в игре")
                    .method_54663((day.minutes() >= day.hoursNeeded() * 60 ? GREEN_COLOR : 0xFFFFFF) & 0xFFFFFF)
                    .method_10852(class_2561.method_43470(" (у тебя " + (day.minutes() / 60) + " ч " + (day.minutes() % 60) + " мин)").method_54663(muted)));
            lines.add(class_2561.method_43473());
            lines.add(class_2561.method_43470("Успей до конца дня — потом подарок сгорит").method_54663(muted));
        } else if (weekReward) {
            // Cosmetics (kind 's') are named in quotes; other kinds show name and "×amount".
            lines.add(class_2561.method_43470(!day.hasName() ? "Награда недели"
                    : "Награда недели: " + (day.kind() == 's' ? "косметика «" + day.name() + "»" : day.name() + " ×" + day.amount()))
                    .method_54663(GOLD_COLOR & 0xFFFFFF));
            if (day.hasName() && day.hasExtra()) {
                lines.add(class_2561.method_43470("+ " + (day.extraKind() == 's' ? "косметика «" + day.extraName() + "»" : day.extraName()))
                        .method_54663(GOLD_COLOR & 0xFFFFFF));
            }
            lines.add(class_2561.method_43470("7 день · " + this.formatDate(dayNumber)).method_54663(muted));
            lines.add(class_2561.method_43473());
            lines.add(class_2561.method_43470("Забери подарки дней 1–6 этой недели"));
            lines.add(class_2561.method_43470("без пропусков — и на 7-й день получишь"));
            lines.add(class_2561.method_43470("награду недели. Что в ней — сюрприз."));
            lines.add(class_2561.method_43473());
            lines.add(switch (day.status()) {
                case 'c' -> class_2561.method_43470("✔ Получено").method_54663(GREEN_COLOR & 0xFFFFFF);
                case 'm' -> class_2561.method_43470("✕ Был пропуск — награда сгорела").method_54663(RED_COLOR & 0xFFFFFF);
                case 'r' -> class_2561.method_43470("Нажми, чтобы забрать").method_54663(GOLD_COLOR & 0xFFFFFF);
                default -> class_2561.method_43470("Собрано " + day.progress() + " из 6").method_54663(muted);
            });
        } else {
            lines.add(class_2561.method_43470(!day.hasName() ? "Подарок дня — сюрприз" : day.describe())
                    .method_54663((day.status() == 'r' ? this.theme.accent() : this.theme.selectedText()) & 0xFFFFFF));
            lines.add(class_2561.method_43470(this.formatDate(dayNumber)).method_54663(muted));
            if (day.hasName()) {
                // The quantity wording depends on kind; resources with a second resource reward
                // add "каждого", since both share one amount.
                lines.add(class_2561.method_43470(switch (day.kind()) {
                    case 'k' -> "Ключей: " + day.amount();
                    case 'r' -> "Количество: " + LayoutMath.groupDigits(day.amount())
                            + (day.hasResourceExtra() ? " каждого" : "");
                    default -> "Количество: " + day.amount();
                }));
                if (day.kind() == 'r') {
                    lines.add(class_2561.method_43470("Выберешь, на какой этап зачислить").method_54663(muted));
                }
                if (day.kind() == 'i') {
                    lines.add(class_2561.method_43470("Придёт в Резервный склад 2 этапа").method_54663(muted));
                }
                if (day.kind() == 'k') {
                    lines.add(class_2561.method_43470("Сразу на аккаунт").method_54663(muted));
                }
            }
            lines.add(class_2561.method_43473());
            lines.add(switch (day.status()) {
                case 'c' -> class_2561.method_43470("✔ Получено").method_54663(GREEN_COLOR & 0xFFFFFF);
                case 'm' -> class_2561.method_43470("✕ День пропущен").method_54663(RED_COLOR & 0xFFFFFF);
                case 'r' -> class_2561.method_43470("Нажми, чтобы забрать").method_54663(this.theme.accent() & 0xFFFFFF);
                // Admins with rewards revealed get a note that the contents are only visible to
                // them.
                default -> class_2561.method_43470(this.revealed ? "Откроется " + this.formatDate(dayNumber)
                        + " · видно только админу" : "Откроется " + this.formatDate(dayNumber)).method_54663(muted);
            });
            // The same-day note appears only for locked days.
            if (day.status() == 'l') {
                lines.add(class_2561.method_43470("Забрать можно только в этот день").method_54663(muted));
            }
        }

        int tooltipWidth = 0;
        for (final class_2561 line : lines) {
            tooltipWidth = Math.max(tooltipWidth, this.field_22793.method_27525(line));
        }
        // 7 px padding on each side of the widest line.
        tooltipWidth += 14;
        // 10 px per line plus 8 px of frame padding; e.g. 9 lines give 98 px.
        final int tooltipHeight = 8 + lines.size() * (TEXT_HEIGHT + 2);

        // Weekly cards use column 6 so they always take the left-side placement.
        final int column = weekReward ? 6 : (dayNumber - 1) % 7;
        final int rowTop = GRID_TOP + 8 + (weekNumber - 1) * WEEK_ROW_HEIGHT;
        // Columns 0–2 open to the right of the cell, columns 3–5 and the weekly card to the left;
        // e.g. column 1 starts at 42 + 60 + 52 + 6 = 160.
        final int tooltipX = weekReward || column >= 3
                ? (weekReward ? SUNDAY_X : GRID_MARGIN + 14 + column * (CELL_WIDTH + 2 * PADDING)) - tooltipWidth - 6
                : GRID_MARGIN + 14 + column * (CELL_WIDTH + 2 * PADDING) + CELL_WIDTH + 6;
        // Aligned with the row's cells, then clamped to keep 6 px from the top and bottom of the
        // logical area.
        final int tooltipY = Math.clamp(rowTop + 12, 6, SCREEN_HEIGHT - tooltipHeight - 6);

        context.method_71048();
        LeaderboardScreen.drawFrame(context, tooltipX, tooltipY, tooltipWidth, tooltipHeight,
                0xFA141026, weekReward ? GOLD_COLOR : this.theme.highlight());
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            context.method_27535(this.field_22793, lines.get(lineIndex),
                    tooltipX + 7, tooltipY + 4 + lineIndex * (TEXT_HEIGHT + 2), this.theme.text());
        }
    }

    /** Stage picker for a resource reward; every choice is one click to the server. */
    private void drawClaimDialog(final class_332 context, final double mouseX, final double mouseY,
                                 final double frameDelta) {
        // Only called while pendingDay > 0, so the index is a valid day.
        final CalendarDay day = this.days[this.pendingDay - 1];
        final int dialogWidth = 300;
        final int dialogHeight = 118;
        // Centered in the logical area: 300 × 118 at x 170, y 121.
        final int dialogX = (SCREEN_WIDTH - dialogWidth) / 2;
        final int dialogY = (SCREEN_HEIGHT - dialogHeight) / 2;

        LeaderboardScreen.drawFrame(context, dialogX, dialogY, dialogWidth, dialogHeight,
                this.theme == LeaderboardScreen.THEME_V1 ? 0xFA140030 : 0xFA100D1E,
                this.theme.highlight());
        LeaderboardScreen.drawCorners(context, dialogX, dialogY, dialogWidth, dialogHeight, this.theme.accent(), 10);
        this.drawAlignedString(context, "Куда зачислить подарок?", dialogX + dialogWidth / 2.0, dialogY + 10, GOLD_COLOR, 0);
        context.method_25294(dialogX + 10, dialogY + 23, dialogX + dialogWidth - 10, dialogY + 24, this.theme.border());

        this.drawAlignedText(context,
                class_2561.method_43470(day.describe() + " — ").method_54663(0xFFFFFF)
                        .method_10852(class_2561.method_43470(LayoutMath.groupDigits(day.amount()) + (day.hasResourceExtra() ? " каждого" : ""))
                                .method_54663(GOLD_COLOR & 0xFFFFFF)),
                dialogX + dialogWidth / 2.0, dialogY + 34, 0xFFFFFFFF, 0);
        this.drawAlignedString(context, "Ресурсы придут на донат-склад выбранного этапа",
                dialogX + dialogWidth / 2.0, dialogY + 48, this.theme.muted(), 0);

        // Two 135 px buttons with 10 px margins and a 10 px gap: x 180 and 325, at y 185.
        final int buttonWidth = (dialogWidth - 30) / 2;
        final int buttonY = dialogY + 64;
        // Copied before the lambdas so the payload keeps the day even though pendingDay is zeroed
        // when the button fires.
        final int claimingDay = this.pendingDay;
        this.drawButton(context, "st1", dialogX + 10, buttonY, buttonWidth, 20,
                class_2561.method_43470("1-й этап"), !this.isOnCooldown(), true, mouseX, mouseY, frameDelta, () -> {
                    this.playClickSound();
                    // Closing comes first; if sendAction drops the claim during the cooldown, the
                    // dialog is still closed.
                    this.pendingDay = 0;
                    this.sendAction("claim", "d" + claimingDay + ":1");
                });
        this.drawButton(context, "st2", dialogX + 20 + buttonWidth, buttonY, buttonWidth, 20,
                class_2561.method_43470("2-й этап"), !this.isOnCooldown(), true, mouseX, mouseY, frameDelta, () -> {
                    this.playClickSound();
                    this.pendingDay = 0;
                    this.sendAction("claim", "d" + claimingDay + ":2");
                });
        // Cancel stays enabled during the cooldown and sends nothing.
        this.drawButton(context, "cancel", dialogX + dialogWidth / 2 - 50, buttonY + 26, 100, 18,
                class_2561.method_43470("Отмена"), true, false, mouseX, mouseY, frameDelta, () -> {
                    this.playClickSound();
                    this.pendingDay = 0;
                });
    }

    // --- input and lifecycle ---

    private double toLogicalX(final double screenX) {
        // Inverse of toScreenX, used to map the pointer into layout space.
        return (screenX - this.offsetX) / this.scale;
    }

    private double toLogicalY(final double screenY) {
        // Subtracts slideOffset so hit tests match cells that are still sliding in.
        return (screenY - this.offsetY) / this.scale - this.slideOffset;
    }

    @Override
    public boolean method_25402(final class_11909 click, final boolean doubled) {
        // Non-primary buttons are consumed without any action.
        if (click.method_74245() != 0) {
            return true;
        }
        final double mouseX = this.toLogicalX(click.comp_4798());
        final double mouseY = this.toLogicalY(click.comp_4799());
        // Walks from the newest area so the last drawn, topmost element wins, and stops after the
        // first match.
        for (int index = this.clickAreas.size() - 1; index >= 0; index--) {
            if (this.clickAreas.get(index).contains(mouseX, mouseY)) {
                this.clickAreas.get(index).onClick().run();
                break;
            }
        }
        // Every click is reported as handled, even one that hits nothing.
        return true;
    }

    @Override
    public boolean method_25404(final class_11908 input) {
        final int keyCode = input.comp_4795();
        // Escape with the dialog open closes only the dialog.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && this.pendingDay > 0) {
            this.playClickSound();                 // close the dialog only, not the screen
            this.pendingDay = 0;
            return true;
        }
        // Only Escape and E close the screen; every other key goes to the base handling.
        if (keyCode != GLFW.GLFW_KEY_ESCAPE && keyCode != GLFW.GLFW_KEY_E) {
            return super.method_25404(input);
        }
        this.method_25419();
        return true;
    }

    @Override
    public void method_25432() {
        // Sends "close" directly through ActionSender, bypassing the cooldown that sendAction
        // applies.
        ActionSender.send("close", "");
    }
}
