/*
 * Shows a full-screen word menu: server payloads arrive through onData, become immutable Word and
 * HistoryEntry lists, and are laid out as buttons on a ring split into pages that each fit one
 * full turn. Every frame the draw method advances all Timeline animations, rebuilds the click
 * areas and tooltip lines, and draws the ring, stats, side buttons and any open word card, history
 * panel or history detail panel. The mouse and key handlers act only on the click areas and button
 * bounds from the previous frame, and turn choices into ScreenRegistry actions. The flags busy and
 * pendingActions serialize the work: while a page slide or a word decision is running, new
 * payloads wait in pendingData and ring input is ignored.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

public final class WordMenuScreen extends class_437 {
    // Все координаты заданы в сетке 480x270, которая масштабируется под размер окна.
    private static final float REF_WIDTH = 480f;
    private static final float REF_HEIGHT = 270f;
    /**
     * The ring center is the middle of the reference grid; each button sits at RING_RADIUS plus
     * its own radius from it, so larger buttons stand further out.
     */
    private static final float CENTER_X = 240f, CENTER_Y = 135f, RING_RADIUS = 120f;
    /**
     * Point that accepted words fly to while fading; its y is also the vertical reference when the
     * avatar turns toward the cursor.
     */
    private static final float TARGET_X = 240f, TARGET_Y = 140f;
    /**
     * Word text color alternates between these two by the parity of the sprite index.
     */
    private static final int[] ACCENT_COLORS = {0xFFFCBFFF, 0xFFBFEEFF};
    /**
     * Indexed by a word's icon minus one; applyData clamps icon to 1..6 so the index stays in
     * range.
     */
    private static final String[] BUTTON_SPRITES = {
            "gui_ya_cloud1_pink", "gui_ya_cloud2_blue", "gui_ya_cloud3_pink",
            "gui_ya_cloud4_blue", "gui_ya_cloud5_pink", "gui_ya_cloud6_blue"
    };

    /**
     * Flat stats object from the last payload; readLong and readText fall back to 0 and an empty
     * string for absent keys.
     */
    private JsonObject stats = new JsonObject();
    private List<Word> words = List.of();
    private List<HistoryEntry> history = List.of();
    /**
     * startTime holds the payload timestamp and progressOf subtracts it from System.nanoTime(), so
     * the payload must stamp it on that clock; lastUpdate anchors the cooldown countdown in
     * unlockHint.
     */
    private long startTime = System.nanoTime(), lastUpdate = System.nanoTime();
    /**
     * Latest payload held back while the screen is unsized, sliding or waiting on a decision; a
     * newer one overwrites it, so only the last is ever applied.
     */
    private ScreenRegistry.ServerPayload pendingData;
    private boolean dataLoaded;
    private boolean closed;

    /**
     * buttons holds every word button in word order; groups splits the same objects into pages,
     * and groupIndex picks the page shown on the ring.
     */
    private final List<WordButton> buttons = new ArrayList<>();
    private final List<List<WordButton>> groups = new ArrayList<>();
    private int groupIndex;
    /**
     * Start angle in radians of the first button on the page, changed by mouse scrolling.
     */
    private float ringAngle;
    /**
     * True while a page slide owns button positions: arrangeRing is skipped, new payloads are
     * deferred and ring clicks are ignored. Set by playTween, cleared by onSlideDone or by the
     * slide callbacks.
     */
    private boolean busy;
    private Timeline currentTween;
    /**
     * Every running animation; the draw method advances them and drops the ones whose update
     * returns false.
     */
    private final List<Timeline> tweens = new ArrayList<>();
    /**
     * Count of accept or reject decisions whose animation has not finished; while above zero,
     * payloads wait and the close key is ignored.
     */
    private int pendingActions;
    /**
     * Each entry is {centerX, centerY, radius, birthSeconds} for one reject burst; drawParticles
     * drops it after one second.
     */
    private final List<float[]> particles = new ArrayList<>();
    private PanelState wordPanel;
    private PanelState historyPanel;
    private PanelState detailPanel;
    private WordButton selectedButton;
    private HistoryEntry selectedHistory;
    private float historyScroll;
    private float historyScrollTarget = -1f;
    /**
     * Rebuilt every frame by the draw methods; a click runs the first area that contains it, so
     * areas inserted at index 0 take priority over ones appended later.
     */
    private final List<ClickArea> clickAreas = new ArrayList<>();
    /**
     * Last click position in reference coordinates, stored before click actions run, because
     * isOutsidePanel reads these fields instead of taking arguments.
     */
    private double clickX, clickY;
    private long lastRefreshPrompt;
    private boolean sized;
    private final List<class_2561> tooltipLines = new ArrayList<>();
    /**
     * Uniform scale from the reference grid to window pixels, and the letterbox offsets that
     * center the grid in the window.
     */
    private float scale = 1f, offsetX, offsetY;
    private String toast = "";
    private long toastUntil;
    private int lastGeneration = -1;

    private record Effect(String type, int amount) {
    }

    private record Word(int id, String word, int icon, long total, long elapsed, boolean ready, List<Effect> accept, List<Effect> reject, String thought,
                        String image) {
    }

    private record HistoryEntry(String word, String result, String thought, String image) {
    }

    private record ClickArea(float x, float y, float width, float height, Runnable action) {
        /**
         * Bounds are half-open, so two areas sharing an edge never both claim a point on it.
         */
        boolean contains(double px, double py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    /**
     * Per-word ring button. The fixed sizes come from the text width at construction; width,
     * height and radius follow setScale, while x and y are the top-left in reference coordinates
     * written by arrangeRing or by tweens.
     */
    private final class WordButton {
        final Word word;
        final int spriteIndex;
        final int bodyWidth;
        final int baseWidth;
        final float textWidth;
        int width;
        int height;
        int radius;
        float scale = 1f;
        float x, y;
        float hoverScale = 1f;
        float fade = 1f;
        boolean resolved;
        boolean interactive = true;
        Timeline hoverTween;
        boolean highlighted;

        WordButton(Word word, int spriteIndex) {
            this.word = word;
            this.spriteIndex = spriteIndex;
            this.textWidth = field_22793.method_1727(word.word);
            // The middle slice widens only for text wider than 64 units: width 40 gives bodyWidth
            // 2 and baseWidth 80, width 100 gives 38 and 116. The 78 in baseWidth covers the two
            // 39-unit end caps.
            this.bodyWidth = 2 + Math.max(0, (int) this.textWidth + 16 - 80);
            this.baseWidth = 78 + this.bodyWidth;
            this.width = this.baseWidth;
            this.height = 55;
            // Radius is half the diagonal, the radius of a circle enclosing the box; 80×55 gives
            // 48. angleBetween and arrangeRing space the buttons with it.
            this.radius = halfDiagonal(this.width, this.height);
        }

        /**
         * Only the layout size changes here; drawWordButton still draws at base size and applies
         * scale through the pose, so sprite coordinates stay unscaled.
         */
        void setScale(float value) {
            scale = value;
            width = (int) (baseWidth * value);
            height = (int) (55 * value);
            radius = halfDiagonal(width, height);
        }

        float centerX() {
            return x + width / 2f;
        }

        float centerY() {
            return y + height / 2f;
        }

        double progress() {
            return progressOf(word);
        }
    }

    /**
     * Animated state of the word card, history panel or detail panel. x and y are the panel center
     * in reference coordinates, origin is the point it grew from and returns to, animating blocks
     * interaction during both opening and closing, closed makes closing run once, and openedAt
     * marks when opening finished, or the earlier fade start set by drawWordCard.
     */
    private static final class PanelState {
        float scale;
        float x, y;
        float originX, originY;
        float fade;
        boolean animating;
        boolean closed;
        long openedAt;
        Timeline tween;
    }

    public WordMenuScreen() {
        super(class_2561.method_43470("Я"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    protected void method_25426() {
        // Fits the grid inside the window keeping its aspect: a 960×600 window gives scale 2,
        // offsetX 0 and offsetY 30.
        scale = Math.min(field_22789 / REF_WIDTH, field_22790 / REF_HEIGHT);
        offsetX = (field_22789 - REF_WIDTH * scale) / 2f;
        offsetY = (field_22790 - REF_HEIGHT * scale) / 2f;
        // Deferred data is applied only on the first sizing, since computeExitPoint and the layout
        // need a valid scale and window size; later calls just recompute the transform.
        boolean firstInit = !sized;
        sized = true;
        if (firstInit && pendingData != null) {
            applyData(pendingData);
        }
    }

    /**
     * Entry point for server payloads. Applying while a slide or decision animation runs would
     * replace buttons under it, so the payload is parked in pendingData until onSlideDone or the
     * last step of resolveWord picks it up.
     */
    void onData(ScreenRegistry.ServerPayload data) {
        if (!sized || busy || pendingActions > 0) {
            pendingData = data;
        } else {
            applyData(data);
        }
    }

    private void applyData(ScreenRegistry.ServerPayload data) {
        // Cleared first so the deferred-apply checks elsewhere see nothing left once this payload
        // is in.
        pendingData = null;
        stats = data.stats();
        startTime = data.timestamp();
        lastUpdate = startTime;

        List<Word> newWords = new ArrayList<>();
        for (JsonObject object : data.words()) {
            // id, word, icon, total, elapsed and ready must be present; icon is clamped to 1..6,
            // total is at least 1 so progressOf never divides by zero, and elapsed is at least 0.
            // thought and image are optional.
            newWords.add(new Word(object.get("id").getAsInt(), object.get("word").getAsString(),
                    Math.max(1, Math.min(BUTTON_SPRITES.length, object.get("icon").getAsInt())), Math.max(1, object.get("total").getAsLong()),
                    Math.max(0, object.get("elapsed").getAsLong()), object.get("ready").getAsBoolean(), readEffects(object.getAsJsonArray("accept")),
                    readEffects(object.getAsJsonArray("reject")), readString(object, "thought"), readString(object, "image")));
        }
        List<HistoryEntry> newHistory = new ArrayList<>();
        for (JsonObject object : data.history()) {
            newHistory.add(new HistoryEntry(object.get("word").getAsString(), readString(object, "result"),
                    readString(object, "thought"), readString(object, "image")));
        }

        // Comparing id sets picks the update path: a first load or no buttons rebuilds and slides
        // in, a changed set slides the page out and rebuilds, and an unchanged set swaps data in
        // place. Example: ids {3,7} becoming {3,7,9} takes the refreshRing path.
        Set<Integer> oldIds = new HashSet<>();
        words.forEach(word -> oldIds.add(word.id));
        Set<Integer> newIds = new HashSet<>();
        newWords.forEach(word -> newIds.add(word.id));
        boolean firstLoad = !dataLoaded;
        dataLoaded = true;
        words = List.copyOf(newWords);
        history = List.copyOf(newHistory);

        if (firstLoad || buttons.isEmpty()) {
            rebuildButtons(true);
        } else if (!oldIds.equals(newIds)) {
            refreshRing();
        } else {
            // Набор слов не изменился: кнопки пересоздаются с новыми данными,
            // сохраняя масштаб, позицию и состояние наведения.
            Map<Integer, Word> byId = new HashMap<>();
            words.forEach(word -> byId.put(word.id, word));
            List<WordButton> result = new ArrayList<>();
            for (WordButton old : buttons) {
                // Every lookup finds a word because both id sets are equal. The sprite index is
                // carried over from the old button, while resolved, fade and interactivity start
                // fresh on the replacement.
                WordButton replacement = new WordButton(byId.get(old.word.id), old.spriteIndex);
                replacement.setScale(old.scale);
                replacement.x = old.x;
                replacement.y = old.y;
                replacement.hoverScale = old.hoverScale;
                replacement.highlighted = old.highlighted;
                result.add(replacement);
                // The open word card follows its word onto the replacement object so it draws the
                // new data.
                if (old == selectedButton) {
                    selectedButton = replacement;
                }
            }
            // Page breaks can move when text widths changed, since the angles depend on the new
            // radii.
            layoutGroups(result);
        }
    }

    private static String readString(JsonObject object, String key) {
        // Missing keys and non-primitive values such as JSON null or objects give an empty string,
        // which the drawing code treats as no thought or no image.
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    private static List<Effect> readEffects(JsonArray array) {
        List<Effect> effects = new ArrayList<>();
        // A missing accept or reject array comes back as null from getAsJsonArray and yields an
        // empty list, shown as the single nothing line in effectLines.
        if (array != null) {
            for (JsonElement element : array) {
                JsonObject object = element.getAsJsonObject();
                effects.add(new Effect(object.get("type").getAsString(), object.get("amount").getAsInt()));
            }
        }
        return List.copyOf(effects);
    }

    private long readLong(String key) {
        return stats.has(key) ? stats.get(key).getAsLong() : 0L;
    }

    private String readText(String key) {
        return stats.has(key) ? stats.get(key).getAsString() : "";
    }

    /**
     * Progress is the server-reported elapsed milliseconds plus the local time since startTime,
     * divided by total and clamped to 0..1, with ready forcing 1. Example: elapsed 30000, 15 s
     * since the payload and total 90000 give 0.5.
     */
    private double progressOf(Word word) {
        if (word.ready) {
            return 1.0;
        }
        return Math.max(0.0, Math.min(1.0, (word.elapsed + (System.nanoTime() - startTime) / 1_000_000.0) / word.total));
    }

    private boolean isLearned(Word word) {
        return progressOf(word) >= 1.0;
    }

    void showToast(String message) {
        toast = message;
        // The toast stays for 4.5 s; the draw method compares wall-clock time with toastUntil each
        // frame.
        toastUntil = System.currentTimeMillis() + 4500;
    }

    private static int halfDiagonal(int width, int height) {
        return (int) (Math.sqrt(width * (double) width + height * (double) height) / 2.0);
    }

    /**
     * Law of cosines: the two button circles sit at RING_RADIUS plus their radius from the center
     * and must be radius1 plus radius2 apart, and the result is the central angle between them.
     * Two radius-48 buttons give sides 168, 168 and 96 and about 0.58 rad, so ten fit on a page.
     */
    private static double angleBetween(WordButton first, WordButton second) {
        double firstRadius = RING_RADIUS + first.radius;
        double secondRadius = RING_RADIUS + second.radius;
        double distance = first.radius + second.radius;
        // Clamping keeps acos defined when floating-point rounding pushes the cosine just outside
        // -1..1.
        return Math.acos(Math.max(-1, Math.min(1, (firstRadius * firstRadius + secondRadius * secondRadius - distance * distance) / (2 * firstRadius * secondRadius))));
    }

    /**
     * New buttons are made from the current words with sprite index icon minus one, shrunk to a
     * radius cap, then split into pages.
     */
    private void rebuildButtons(boolean animate) {
        List<WordButton> list = new ArrayList<>();
        for (Word word : words) {
            list.add(new WordButton(word, word.icon - 1));
        }
        // Кнопки уменьшаются так, чтобы их радиус не превышал заданного предела.
        float maxRadius = 60f;
        // The cap works out to 52.5 units. A radius-48 button keeps scale 1; a 116-wide button has
        // radius 64, gets scale about 0.82, and after setScale is 95×45 with radius 52.
        float radiusCap = maxRadius - maxRadius * 0.25f / 2f;
        for (WordButton button : list) {
            float scaleValue = Math.min(1f, radiusCap / Math.max(1, button.radius));
            button.setScale(scaleValue);
        }
        layoutGroups(list);
        // The animated path brings the current page in from beyond the screen edge through
        // slideGroupIn.
        if (animate) {
            slideGroupIn();
        }
    }

    /**
     * Разбивает кнопки на страницы: каждая страница вмещает столько кнопок,
     * сколько помещается в полный оборот кольца.
     */
    private void layoutGroups(List<WordButton> ordered) {
        buttons.clear();
        buttons.addAll(ordered);
        groups.clear();
        List<WordButton> current = new ArrayList<>();
        double used = 0;
        for (int i = 0; i < buttons.size(); i++) {
            WordButton button = buttons.get(i);
            // Each button claims the angle to the next button in the list; the last one's gap is
            // measured back to the first button of the whole list.
            WordButton next = buttons.get((i + 1) % buttons.size());
            double needed = angleBetween(button, next);
            // A page closes once another gap would pass a full turn; the non-empty check lets a
            // single oversized button still form a page of its own instead of an empty one.
            if (used + needed > Math.PI * 2 && !current.isEmpty()) {
                groups.add(current);
                current = new ArrayList<>();
                used = 0;
            }
            current.add(button);
            used += needed;
        }
        if (!current.isEmpty()) {
            groups.add(current);
        }
        // Keeps the page index valid when the page count shrinks; with no pages it rests at 0 and
        // currentGroup returns an empty list.
        groupIndex = groups.isEmpty() ? 0 : Math.min(groupIndex, groups.size() - 1);
        // If the selected word disappeared, its card is dropped at once, with no close animation.
        if (selectedButton != null && !buttons.contains(selectedButton)) {
            closeWordPanel(true);
        }
        // During a slide the tweens own x and y, so snapping to the ring waits until the slide is
        // over.
        if (!busy) {
            arrangeRing();
        }
    }

    private List<WordButton> currentGroup() {
        return groups.isEmpty() ? List.of() : groups.get(groupIndex);
    }

    /**
     * Places the page's buttons from ringAngle onward, clockwise on screen since y grows downward,
     * each on a circle of RING_RADIUS plus its own radius and each advanced by angleBetween to the
     * next, the last wrapping to the page's first.
     */
    private void arrangeRing() {
        List<WordButton> group = currentGroup();
        double angle = ringAngle;
        for (int i = 0; i < group.size(); i++) {
            WordButton button = group.get(i);
            WordButton next = group.get((i + 1) % group.size());
            double radius = RING_RADIUS + button.radius;
            // Resolved buttons are left where their accept or reject animation puts them.
            if (!button.resolved) {
                // The ring point is the button center, so half the size is subtracted to get the
                // top-left.
                button.x = (float) (CENTER_X + radius * Math.cos(angle) - button.width / 2.0);
                button.y = (float) (CENTER_Y + radius * Math.sin(angle) - button.height / 2.0);
            }
            angle += angleBetween(button, next);
        }
    }

    /**
     * Returns a top-left position off screen along the ray from the ring center through the button
     * center. The visible bounds are the window edges in reference units, which reach past the
     * 480×270 grid when the window is letterboxed.
     */
    private float[] computeExitPoint(WordButton button) {
        float left = -offsetX / scale;
        float top = -offsetY / scale;
        float right = (field_22789 - offsetX) / scale;
        float bottom = (field_22790 - offsetY) / scale;
        // Кнопка уходит за край экрана вдоль луча от центра кольца к своему центру.
        double dx = button.centerX() - CENTER_X;
        double dy = button.centerY() - CENTER_Y;
        double length = Math.hypot(dx, dy);
        // A button centered exactly on the ring center has no direction, so it leaves to the
        // right.
        if (length < 0.001) {
            dx = 1;
            dy = 0;
            length = 1;
        }
        double ux = dx / length;
        double uy = dy / length;
        // Distance along the ray needed to clear the farther visible side plus half the button; a
        // near-zero axis component makes that axis irrelevant. Example with a 480-wide view and an
        // 80-wide button heading straight right: tx = 40 + 240 = 280, and with the 1.15 margin t
        // is 322.
        double tx = Math.abs(ux) < 0.001 ? 10000 : (button.width / 2.0 + Math.max(CENTER_X - left, right - CENTER_X)) / Math.abs(ux);
        double ty = Math.abs(uy) < 0.001 ? 10000 : (button.height / 2.0 + Math.max(CENTER_Y - top, bottom - CENTER_Y)) / Math.abs(uy);
        double t = Math.min(tx, ty) * 1.15;
        // The travel distance never exceeds 900 units, even for nearly axis-aligned rays on very
        // wide or tall windows.
        t = Math.min(900, t);
        return new float[]{(float) (button.x + ux * t), (float) (button.y + uy * t)};
    }

    /**
     * Only one page slide runs at a time: the previous one is cancelled, busy is set, and the new
     * timeline joins the per-frame list.
     */
    private void playTween(Timeline tween) {
        if (currentTween != null) {
            currentTween.cancel();
        }
        busy = true;
        currentTween = tween;
        tweens.add(tween);
    }

    /**
     * Brings the current page onto the ring from off screen: ring spots are computed first, the
     * buttons are moved to their exit points, and each tween runs from the exit point back to its
     * ring spot. onSlideDone clears busy when it ends.
     */
    private void slideGroupIn() {
        List<WordButton> group = currentGroup();
        // An empty page has nothing to animate, so no timeline is made and onSlideDone does not
        // run.
        if (group.isEmpty()) {
            busy = false;
            return;
        }
        arrangeRing();
        List<float[]> starts = new ArrayList<>();
        List<float[]> ends = new ArrayList<>();
        for (WordButton button : group) {
            starts.add(new float[]{button.x, button.y});
            float[] exit = computeExitPoint(button);
            ends.add(exit);
            // Moving the buttons now keeps them from showing at their ring spot on the frame
            // before the tween starts.
            button.x = exit[0];
            button.y = exit[1];
        }
        Timeline timeline = Timeline.create();
        for (int i = 0; i < group.size(); i++) {
            WordButton button = group.get(i);
            float[] end = ends.get(i);
            float[] start = starts.get(i);
            // progress 0 gives the exit point and 1 the ring spot, so the easing lands the buttons
            // on the ring.
            timeline.with().tween(0.5, Timeline.Easing.SINE, Timeline.EasingDirection.OUT, progress -> {
                button.x = (float) (end[0] + (start[0] - end[0]) * progress);
                button.y = (float) (end[1] + (start[1] - end[1]) * progress);
            });
        }
        timeline.run(this::onSlideDone);
        playTween(timeline);
    }

    /**
     * Sends every button of the current page from where it stands to its exit point, then runs
     * callback; busy stays set until the callback or onSlideDone clears it.
     */
    private void slideGroupOut(Runnable callback) {
        List<WordButton> group = currentGroup();
        Timeline timeline = Timeline.create();
        for (WordButton button : group) {
            float startX = button.x;
            float startY = button.y;
            float[] end = computeExitPoint(button);
            timeline.with().tween(0.5, Timeline.Easing.BACK, Timeline.EasingDirection.IN, progress -> {
                button.x = (float) (startX + (end[0] - startX) * progress);
                button.y = (float) (startY + (end[1] - startY) * progress);
            });
        }
        // An empty page gets only a zero-length wait, so callback still runs from the timeline.
        if (group.isEmpty()) {
            timeline.wait(0.0);
        }
        timeline.run(callback);
        playTween(timeline);
    }

    /**
     * A payload deferred during the slide is applied now unless a decision animation is still
     * running; that animation applies it itself when it ends.
     */
    private void onSlideDone() {
        busy = false;
        currentTween = null;
        if (pendingData != null && pendingActions == 0) {
            applyData(pendingData);
        }
    }

    /**
     * Moves to the next page: the current page leaves, the index wraps so page 3 of 3 goes to page
     * 1, and the next page arrives. busy is cleared before slideGroupIn, which sets it again
     * through playTween.
     */
    private void advanceGroup() {
        if (groups.size() <= 1 || busy || pendingActions > 0) {
            return;
        }
        slideGroupOut(() -> {
            groupIndex = (groupIndex + 1) % groups.size();
            busy = false;
            slideGroupIn();
        });
    }

    /**
     * Used when the set of words changed or a resolved button must return: the page slides out and
     * the rebuild slides the clamped page back in. With no buttons there is nothing to slide out,
     * so it rebuilds directly.
     */
    private void refreshRing() {
        if (busy) {
            return;
        }
        if (buttons.isEmpty()) {
            rebuildButtons(true);
            return;
        }
        slideGroupOut(() -> {
            busy = false;
            rebuildButtons(true);
        });
    }

    /**
     * Panels grow from a source point to the ring center over 0.6 s. The source is kept as origin
     * so closePanel shrinks the panel back there, and animating stays true until growth ends so
     * clicks cannot act on a half-open panel. BACK easing overshoots, so scale briefly passes 1,
     * which is why drawers cap alpha with min(1, scale).
     */
    private PanelState openPanel(float startX, float startY) {
        PanelState panel = new PanelState();
        panel.originX = startX;
        panel.originY = startY;
        panel.x = startX;
        panel.y = startY;
        panel.scale = 0;
        panel.fade = 0;
        panel.animating = true;
        Timeline timeline = Timeline.create();
        timeline.with().tween(0.6, Timeline.Easing.BACK, Timeline.EasingDirection.OUT, progress -> {
            panel.scale = (float) progress.doubleValue();
            panel.x = (float) (startX + (CENTER_X - startX) * progress);
            panel.y = (float) (startY + (CENTER_Y - startY) * progress);
        });
        timeline.run(() -> {
            panel.animating = false;
            // openedAt marks the end of opening unless drawWordCard already set it; drawWordCard
            // times the fade-in of its choice buttons from it.
            if (panel.openedAt == 0) {
                panel.openedAt = System.nanoTime();
            }
        });
        panel.tween = timeline;
        tweens.add(timeline);
        return panel;
    }

    /**
     * Runs once per panel thanks to closed. A running open tween is cancelled and the shrink
     * starts from the panel's current scale and position, so closing mid-opening continues
     * smoothly. callback runs when the shrink ends.
     */
    private void closePanel(PanelState panel, Runnable callback) {
        if (panel == null || panel.closed) {
            return;
        }
        panel.closed = true;
        panel.animating = true;
        if (panel.tween != null) {
            panel.tween.cancel();
        }
        float startScale = panel.scale;
        float startX = panel.x;
        float startY = panel.y;
        Timeline timeline = Timeline.create();
        timeline.with().tween(0.5, Timeline.Easing.BACK, Timeline.EasingDirection.IN, progress -> {
            panel.scale = (float) (startScale * (1.0 - progress));
            panel.x = (float) (startX + (panel.originX - startX) * progress);
            panel.y = (float) (startY + (panel.originY - startY) * progress);
        });
        timeline.run(callback);
        panel.tween = timeline;
        tweens.add(timeline);
    }

    private void openWordPanel(WordButton button) {
        if (wordPanel != null || busy || button.resolved) {
            return;
        }
        selectedButton = button;
        wordPanel = openPanel(button.centerX(), button.centerY());
    }

    /**
     * The immediate form drops the card without animation; the animated form clears the fields
     * only if wordPanel still refers to the card being closed.
     */
    private void closeWordPanel(boolean immediate) {
        if (wordPanel == null) {
            return;
        }
        if (immediate) {
            wordPanel.tween.cancel();
            wordPanel = null;
            selectedButton = null;
            return;
        }
        PanelState panel = wordPanel;
        closePanel(panel, () -> {
            if (wordPanel == panel) {
                wordPanel = null;
                selectedButton = null;
            }
        });
    }

    private void openHistoryPanel(float sourceX, float sourceY) {
        if (historyPanel != null) {
            return;
        }
        // Each opening starts scrolled to the top.
        historyScroll = 0;
        PanelState panel = openPanel(sourceX, sourceY);
        historyPanel = panel;
        Timeline timeline = Timeline.create();
        // Card contents fade in over 0.3 s starting 0.7 s after opening, once the 0.6 s growth has
        // finished.
        timeline.wait(0.7).tween(0.3, Timeline.Easing.BACK, Timeline.EasingDirection.OUT, progress -> panel.fade = (float) Math.min(1, progress));
        tweens.add(timeline);
    }

    /**
     * Fades the cards out over 0.2 s, waits 0.1 s, then shrinks the panel; historyPanel is cleared
     * only when the shrink ends, so the ring stays non-interactive until then.
     */
    private void closeHistoryPanel() {
        PanelState panel = historyPanel;
        if (panel == null || panel.closed) {
            return;
        }
        float fade = panel.fade;
        Timeline timeline = Timeline.create();
        timeline.tween(0.2, Timeline.Easing.BACK, Timeline.EasingDirection.IN, progress -> panel.fade = (float) Math.max(0, fade * (1.0 - progress)));
        timeline.wait(0.1).run(() -> closePanel(panel, () -> {
            if (historyPanel == panel) {
                historyPanel = null;
            }
        }));
        tweens.add(timeline);
    }

    /**
     * Sends the decision at once, counts it in pendingActions and closes the card, then chains: a
     * 0.6 s wait for the card, then either a 0.5 s flight to TARGET with fade for accept or a
     * spark burst for reject, then the button is hidden, and finally the count drops. resolved
     * keeps arrangeRing and clicks away from the button meanwhile.
     */
    private void resolveWord(WordButton button, boolean accepted) {
        if (button.resolved) {
            return;
        }
        button.resolved = true;
        pendingActions++;
        ScreenRegistry.sendAction(accepted ? "accept" : "reject", button.word.id);
        closeWordPanel(false);
        Timeline timeline = Timeline.create();
        timeline.wait(0.6);
        if (accepted) {
            float startX = button.centerX();
            float startY = button.centerY();
            timeline.tween(0.5, Timeline.Easing.LINEAR, Timeline.EasingDirection.OUT, progress -> {
                float centerX = (float) (startX + (TARGET_X - startX) * progress);
                float centerY = (float) (startY + (TARGET_Y - startY) * progress);
                button.fade = (float) (1.0 - progress);
                button.x = centerX - button.width / 2f;
                button.y = centerY - button.height / 2f;
            });
        } else {
            timeline.run(() -> particles.add(new float[]{button.centerX(), button.centerY(), button.radius, (float) (System.nanoTime() / 1_000_000_000.0)}));
        }
        timeline.wait(0.5).run(() -> button.interactive = false).wait(0.5).run(() -> {
            // Clamped so the count can never go negative.
            pendingActions = Math.max(0, pendingActions - 1);
            // With a deferred payload and no slide running, the payload is applied; otherwise a
            // button still in the list is restored and refreshRing is asked to re-slide the page,
            // which it skips while busy.
            if (pendingData != null && !busy) {
                applyData(pendingData);
            } else if (buttons.contains(button)) {
                button.resolved = false;
                button.interactive = true;
                button.fade = 1f;
                refreshRing();
            }
        });
        tweens.add(timeline);
    }

    /**
     * Called for every page button each frame; the early return keeps a steady hover from
     * restarting its tween. A change cancels the old hover tween and eases from the current
     * hoverScale to 1.25 or 1 over 0.2 s.
     */
    private void setHighlight(WordButton button, boolean highlighted) {
        if (button.highlighted == highlighted) {
            return;
        }
        button.highlighted = highlighted;
        if (button.hoverTween != null) {
            button.hoverTween.cancel();
        }
        float source = button.hoverScale;
        float target = highlighted ? 1.25f : 1f;
        Timeline timeline = Timeline.create();
        timeline.tween(0.2, Timeline.Easing.QUART, Timeline.EasingDirection.OUT, progress -> button.hoverScale = (float) (source + (target - source) * progress));
        button.hoverTween = timeline;
        tweens.add(timeline);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        long now = System.nanoTime();
        // Iterates a copy because tween callbacks can add timelines to the list while it is being
        // updated.
        for (Timeline timeline : List.copyOf(tweens)) {
            if (!timeline.update(now)) {
                tweens.remove(timeline);
            }
        }
        // Recomputed every frame so the transform tracks the window size even between sizing
        // calls.
        scale = Math.min(field_22789 / REF_WIDTH, field_22790 / REF_HEIGHT);
        offsetX = (field_22789 - REF_WIDTH * scale) / 2f;
        offsetY = (field_22790 - REF_HEIGHT * scale) / 2f;
        double contentMouseX = (mouseX - offsetX) / scale;
        double contentMouseY = (mouseY - offsetY) / scale;
        // Click areas and tooltips are rebuilt from scratch here, so clicks and hovers act on what
        // this frame drew.
        clickAreas.clear();
        tooltipLines.clear();

        // Сплошной тёмный фон под текстурами меню.
        graphics.method_25294(0, 0, field_22789, field_22790, 0xFF07051A);
        // Without the image index nothing else is drawn and no click areas are built, so
        // area-based clicks do nothing; timelines above still advance.
        if (!WordImageCache.loadIndex()) {
            graphics.method_25300(field_22793, "Для меню «Я» нужен актуальный серверный ресурспак", field_22789 / 2, field_22790 / 2, 0xFFFFBBBB);
            graphics.method_25300(field_22793, "После загрузки пака экран обновится автоматически. Esc — закрыть", field_22789 / 2, field_22790 / 2 + 16, 0xFFCCCCCC);
            return;
        }
        if (lastGeneration != WordImageCache.generation) {
            lastGeneration = WordImageCache.generation;
        }
        WordImageCache.drawWord(graphics, "background", 0, 0, field_22789, field_22790);

        boolean panelsOpen = wordPanel != null || historyPanel != null;
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(offsetX, offsetY);
        pose.scale(scale, scale);
        // Ring interaction is off while any panel is open, so hover, highlights and ring click
        // areas exist only without panels.
        drawWordView(graphics, contentMouseX, contentMouseY, !panelsOpen);
        pose.popMatrix();
        // The avatar is drawn after the pose is popped because drawCharacter converts its box to
        // window pixels itself.
        drawCharacter(graphics, contentMouseX, contentMouseY);
        if (panelsOpen) {
            // Панели рисуются в отдельном слое поверх меню.
            graphics.method_71048();
            pose.pushMatrix();
            pose.translate(offsetX, offsetY);
            pose.scale(scale, scale);
            // The history panel is drawn first so the word card, when present, lands above it.
            if (historyPanel != null) {
                drawHistoryPanel(graphics, contentMouseX, contentMouseY);
            }
            if (wordPanel != null && selectedButton != null) {
                drawWordCard(graphics, contentMouseX, contentMouseY);
            }
            pose.popMatrix();
        }

        if (System.currentTimeMillis() < toastUntil) {
            graphics.method_71048();
            int width = field_22793.method_1727(toast) + 16;
            int toastX = (field_22789 - width) / 2;
            // The toast sits at reference y 236 but is drawn in window pixels, centered on the
            // window.
            int toastY = (int) (offsetY + 236 * scale);
            graphics.method_25294(toastX, toastY, toastX + width, toastY + 16, 0xDD100F31);
            graphics.method_25300(field_22793, toast, field_22789 / 2, toastY + 4, 0xFFFFDDAA);
        }
        if (!tooltipLines.isEmpty()) {
            // Tooltips are drawn last, at the raw window mouse position.
            graphics.method_51434(field_22793, tooltipLines, mouseX, mouseY);
        }
    }

    /**
     * Draws in reference coordinates under the caller's pose. With interactive false no click
     * areas, hover states or tooltips are produced for the ring or side buttons, and any
     * highlighted button eases back to normal size.
     */
    private void drawWordView(class_332 graphics, double mouseX, double mouseY, boolean interactive) {
        WordImageCache.drawWord(graphics, "frame_lo", 0, 0, REF_WIDTH, REF_HEIGHT);
        if (!dataLoaded) {
            graphics.method_25300(field_22793, "Загрузка слов…", (int) CENTER_X, 225, 0xFFE4D9F2);
            return;
        }
        drawAttributes(graphics, mouseX, mouseY, interactive);
        class_5250 levelText = class_2561.method_43470("Ур: " + readLong("level"));
        int levelX = (int) (CENTER_X - field_22793.method_27525(levelText) / 2f);
        graphics.method_51439(field_22793, levelText, levelX, 40, 0xFFFFFFFF, false);
        drawLevelButton(graphics, mouseX, mouseY, interactive);

        if (!groups.isEmpty()) {
            class_5250 page = class_2561.method_43470((groupIndex + 1) + "/" + groups.size());
            int pageX = (int) (CENTER_X - field_22793.method_27525(page) / 2f);
            graphics.method_51439(field_22793, page, pageX, 239, 0xFFFFFFFF, false);
        } else {
            graphics.method_25300(field_22793, "Слов пока нет — их дают мини-игры и действия в мире", (int) CENTER_X, 235, 0xFFBFB3D8);
        }

        // Because scale fits the grid inside the window, the visible edges always lie at or beyond
        // the grid, so the min and max calls below pin the history and side buttons to the grid
        // corners.
        float visibleLeft = -offsetX / scale;
        float visibleRight = (field_22789 - offsetX) / scale;
        float visibleBottom = (field_22790 - offsetY) / scale;
        float historyX = Math.min(REF_WIDTH, visibleRight) - 30;
        float historyY = Math.min(REF_HEIGHT, visibleBottom) - 30;
        boolean historyHover = interactive && mouseX >= historyX && mouseX < historyX + 28
                && mouseY >= historyY && mouseY < historyY + 28;
        // The hover state picks the sprite row at v 56 instead of 28.
        WordImageCache.drawWord(graphics, "history/history_word_button", historyX, historyY, 28, 28, 0, historyHover ? 56 : 28, 28, 28, 1f);
        if (interactive) {
            clickAreas.add(new ClickArea(historyX, historyY, 28, 28, () -> openHistoryPanel(historyX + 14, historyY + 14)));
            if (historyHover) {
                tooltipLines.add(class_2561.method_43470("История слов: " + history.size()));
            }
        }

        String[] labels = {"Назад", "Профиль", "Магазин"};
        String[] actions = {"back", "profile", "shop"};
        float sideX = Math.max(0, visibleLeft) + 6;
        for (int i = 0; i < labels.length; i++) {
            // The three side buttons stack upward from the bottom 20 units apart, the first at
            // bottom minus 24.
            float y = Math.min(REF_HEIGHT, visibleBottom) - 24 - i * 20;
            String action = actions[i];
            boolean hover = interactive && mouseX >= sideX && mouseX < sideX + 64 && mouseY >= y && mouseY < y + 16;
            drawButton(graphics, labels[i], sideX, y, 64, 16, hover, true);
            if (interactive) {
                clickAreas.add(new ClickArea(sideX, y, 64, 16, () -> ScreenRegistry.sendAction(action)));
            }
        }

        // Snapping on every idle frame makes ringAngle changes from scrolling show at once.
        if (!busy) {
            arrangeRing();
        }
        WordButton hovered = null;
        // Hover is only tested when idle; if buttons overlap, the last one in page order wins.
        if (interactive && !busy && pendingActions == 0) {
            for (WordButton button : currentGroup()) {
                if (button.interactive && !button.resolved
                        && mouseX >= button.x && mouseX < button.x + button.width
                        && mouseY >= button.y && mouseY < button.y + button.height) {
                    hovered = button;
                }
            }
        }
        List<WordButton> group = currentGroup();
        for (WordButton button : group) {
            setHighlight(button, button == hovered);
        }
        for (WordButton button : group) {
            // Resolved buttons vanish once their animation turns interactive off.
            if (button.interactive) {
                drawWordButton(graphics, button);
            }
        }
        // Edge arrows are hidden during slides, when buttons pass off screen anyway.
        if (!busy) {
            drawRays(graphics);
        }
        drawParticles(graphics);
        if (hovered != null) {
            tooltipLines.addAll(describeWord(hovered.word));
        }
    }

    /**
     * Draws a 1-unit dark border, a 1-unit colored frame and a translucent fill over the rounded
     * width and height. The label is scaled down, never up, to fit the width minus 6, and centered
     * on the button.
     */
    private void drawButton(class_332 graphics, String label, float x, float y, float width, float height, boolean hover, boolean enabled) {
        int left = Math.round(x);
        int top = Math.round(y);
        int roundedWidth = Math.round(width);
        int roundedHeight = Math.round(height);
        graphics.method_25294(left, top, left + roundedWidth, top + roundedHeight, 0xFF050D17);
        graphics.method_25294(left + 1, top + 1, left + roundedWidth - 1, top + roundedHeight - 1, enabled ? (hover ? 0xFFB8F5FF : 0xFF36C8EE) : 0xFF3B4A5A);
        graphics.method_25294(left + 2, top + 2, left + roundedWidth - 2, top + roundedHeight - 2, enabled ? 0xE0173D55 : 0xE01A2129);
        class_5250 component = class_2561.method_43470(label);
        float scaleFactor = Math.min(1f, (width - 6) / Math.max(1, field_22793.method_27525(component)));
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(x + width / 2f, y + (height - 8f * scaleFactor) / 2f);
        pose.scale(scaleFactor, scaleFactor);
        graphics.method_27534(field_22793, component, 0, 0, enabled ? (hover ? 0xFFFFFFFF : 0xFF9EF0FF) : 0xFF7F8C99);
        pose.popMatrix();
    }

    private void drawLevelButton(class_332 graphics, double mouseX, double mouseY, boolean interactive) {
        float width = 104;
        float height = 15;
        float x = CENTER_X - width / 2f;
        float y = 51.5f;
        // The button is enabled exactly when the stats carry an empty or absent levelReason.
        boolean enabled = readText("levelReason").isEmpty();
        boolean hover = interactive && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        drawButton(graphics, "Повысить · " + readLong("cost") + " \ue16a", x, y, width, height, hover, enabled);
        if (!interactive) {
            return;
        }
        // The click re-reads levelReason, so a payload that arrived since this frame decides the
        // outcome; while locked it shows the hint as a toast instead of sending.
        clickAreas.add(new ClickArea(x, y, width, height, () -> {
            if (readText("levelReason").isEmpty()) {
                ScreenRegistry.sendAction("level_up");
            } else {
                showToast(unlockHint());
            }
        }));
        if (hover) {
            tooltipLines.add(class_2561.method_43470("Повысить уровень").method_27692(class_124.field_1076));
            tooltipLines.add(class_2561.method_43470("Текущий уровень: " + readLong("level")));
            tooltipLines.add(class_2561.method_43470("Стоимость: " + readLong("cost") + " \ue16a (у вас " + readLong("eidos") + ")"));
            if (!enabled) {
                tooltipLines.add(class_2561.method_43470(unlockHint()).method_27692(class_124.field_1061));
            }
        }
    }

    private String unlockHint() {
        if (readText("levelReason").equals("cooldown")) {
            // Remaining time is the server's cooldownLeft in milliseconds minus the time since the
            // payload. Once it reaches zero a refresh is requested at most every 3 s, since this
            // runs every frame while the tooltip is shown or on each locked click.
            long remaining = readLong("cooldownLeft") - (System.nanoTime() - lastUpdate) / 1_000_000;
            if (remaining <= 0) {
                if (System.currentTimeMillis() - lastRefreshPrompt > 3000) {
                    lastRefreshPrompt = System.currentTimeMillis();
                    ScreenRegistry.sendAction("refresh");
                }
                return "Обновление…";
            }
            return "Доступно через: " + formatDuration(remaining);
        }
        String message = readText("levelMessage");
        return message.isEmpty() ? "Сейчас недоступно" : message;
    }

    /**
     * Drops leading zero units but keeps minutes once hours appear: 3725000 ms gives 1ч 2м 5с,
     * 3605000 gives 1ч 0м 5с, 5000 gives 5с, and negative input shows 0с.
     */
    private static String formatDuration(long millis) {
        long seconds = Math.max(0, millis / 1000);
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long rest = seconds % 60;
        StringBuilder result = new StringBuilder();
        if (hours > 0) {
            result.append(hours).append("ч ");
        }
        if (hours > 0 || minutes > 0) {
            result.append(minutes).append("м ");
        }
        return result.append(rest).append("с").toString();
    }

    /**
     * Each stat counts in thirds: value/3 is the shown number and value%3 fills the icon from the
     * bottom. Value 7 shows 2 with a 10-unit fill, taken from source row 20 of the filled sprite
     * so its bottom part is used.
     */
    private void drawAttributes(class_332 graphics, double mouseX, double mouseY, boolean interactive) {
        String[] keys = {"body", "mind", "will"};
        String[] sprites = {"body", "mind", "willpower"};
        String[] labels = {"Тело", "Разум", "Воля"};
        // Offsets from the ring center: body below, mind to the left, will to the right; the body
        // number is drawn 5 units lower.
        float[][] positions = {{0, 82}, {-50, 60}, {50, 60}};
        for (int i = 0; i < 3; i++) {
            float x = CENTER_X + positions[i][0] - 15;
            float y = CENTER_Y + positions[i][1] - 15;
            long value = readLong(keys[i]);
            long full = value / 3;
            long progress = value % 3;
            WordImageCache.drawWord(graphics, "attribute/" + sprites[i], x, y, 30, 30);
            if (progress > 0) {
                float height = progress * 30f / 3,  width = 30f;
                WordImageCache.drawWord(graphics, "attribute/" + sprites[i] + "_filled", x , y + 30 - height, width, height, 0, 30 - height, width, height, 1f);
            }
            String text = Long.toString(full);
            int textX = (int) (x + 15 - field_22793.method_1727(text) / 2f);
            drawOutlinedText(graphics, class_2561.method_43470(text), textX, (int) (y + 15 - 4) +(i == 0 ? 5 : 0), 0xFFFFFFFF, 0xFF000000);
            if (interactive && mouseX >= x && mouseX < x + 30 && mouseY >= y && mouseY < y + 30) {
                tooltipLines.add(class_2561.method_43470(labels[i] + ": " + full + " (" + progress + " / 3)"));
            }
        }
    }

    /**
     * The four outline copies use an unstyled copy of the string so they take the outline color;
     * the original component is drawn on top.
     */
    private void drawOutlinedText(class_332 graphics, class_2561 text, int x, int y, int color, int outline) {
        class_5250 base = class_2561.method_43470(text.getString());
        graphics.method_51439(field_22793, base, x - 1, y, outline, false);
        graphics.method_51439(field_22793, base, x + 1, y, outline, false);
        graphics.method_51439(field_22793, base, x, y - 1, outline, false);
        graphics.method_51439(field_22793, base, x, y + 1, outline, false);
        graphics.method_51439(field_22793, text, x, y, color, false);
    }

    /**
     * The pose scales around the button center by hoverScale times fade, then applies the layout
     * scale, so all sprite coordinates below are in the unscaled box of 78 plus bodyWidth by 55.
     */
    private void drawWordButton(class_332 graphics, WordButton button) {
        String sprite = BUTTON_SPRITES[button.spriteIndex];
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(button.centerX(), button.centerY());
        pose.scale(button.hoverScale * button.fade, button.hoverScale * button.fade);
        pose.translate(-button.width / 2f, -button.height / 2f);
        pose.scale(button.scale, button.scale);
        WordImageCache.drawWord(graphics, "buttons/" + sprite + "_left", 0, 0, 39, 55);
        WordImageCache.drawWord(graphics, "buttons/" + sprite + "_mid", 39, 0, button.bodyWidth, 55);
        WordImageCache.drawWord(graphics, "buttons/" + sprite + "_right", 39 + button.bodyWidth, 0, 39, 55);

        double progress = button.progress();
        // The progress overlay sprites are 6 units larger on each side and are revealed left to
        // right over 45 + bodyWidth + 45 units. Example with bodyWidth 2 and progress 0.5: 46
        // units reveal the whole left part, 1 of the 2 mid units and no right part.
        float revealedWidth = (float) ((90 + button.bodyWidth) * progress);
        if (revealedWidth > 0) {
            float part = Math.min(45, revealedWidth);
            WordImageCache.drawWord(graphics, "buttons/on/" + sprite + "_left_on", -6, -6, part, 67, 0, 0, part, 67, 1f);
        }
        if (revealedWidth > 45) {
            float part = Math.min(button.bodyWidth, revealedWidth - 45);
            int sourceWidth = Math.max(1, WordImageCache.getWordWidth("buttons/on/" + sprite + "_mid_on"));
            // The mid overlay's source width is scaled by the same fraction, so the texture is
            // cropped in step with the drawn width.
            WordImageCache.drawWord(graphics, "buttons/on/" + sprite + "_mid_on", 39, -6, part, 67, 0, 0, sourceWidth * part / button.bodyWidth, 67, 1f);
        }
        if (revealedWidth > 45 + button.bodyWidth) {
            float part = Math.min(45, revealedWidth - 45 - button.bodyWidth);
            WordImageCache.drawWord(graphics, "buttons/on/" + sprite + "_right_on", 39 + button.bodyWidth, -6, part, 67, 0, 0, part, 67, 1f);
        }
        // Text is centered on the middle slice; text wider than bodyWidth runs into the end caps.
        graphics.method_51433(field_22793, button.word.word, (int) (39f + (button.bodyWidth - button.textWidth) / 2f), 23, ACCENT_COLORS[button.spriteIndex % 2], false);
        pose.popMatrix();
    }

    /**
     * For every page button not fully on screen an arrowhead is drawn inside the visible area, on
     * the ray toward the button. All arrows share one alpha taken from the least visible button: a
     * half-visible button gives 75 of 255.
     */
    private void drawRays(class_332 graphics) {
        float left = -offsetX / scale;
        float top = -offsetY / scale;
        float right = (field_22789 - offsetX) / scale;
        float bottom = (field_22790 - offsetY) / scale;
        List<ShapeRenderer.Segment> edges = new ArrayList<>();
        int alpha = 0;
        for (WordButton button : currentGroup()) {
            float visibleX = Math.max(button.x, left);
            float visibleY = Math.max(button.y, top);
            float visibleWidth = Math.min(button.x + button.width, right) - visibleX;
            float visibleHeight = Math.min(button.y + button.height, bottom) - visibleY;
            float coverage = visibleWidth <= 0 || visibleHeight <= 0 ? 0
                    : visibleWidth * visibleHeight / Math.max(1, button.width * button.height);
            if (coverage >= 0.999f) {
                continue;
            }
            double angle = Math.atan2(button.centerY() - CENTER_Y, button.centerX() - CENTER_X);
            // Arrow distance is half the smaller visible dimension minus 10, so arrows stay inside
            // the view in every direction.
            double pointerDistance = Math.min(right - left, bottom - top) / 2f - 10f;
            double edgeX = CENTER_X + pointerDistance * Math.cos(angle);
            double edgeY = CENTER_Y + pointerDistance * Math.sin(angle);
            double size = 6;
            ShapeRenderer.Point tip = new ShapeRenderer.Point(edgeX + Math.cos(angle) * size, edgeY + Math.sin(angle) * size);
            // Two legs angled 2.4 rad either side of the ray meet at the tip, forming an open
            // chevron that points outward.
            edges.add(new ShapeRenderer.Segment(new ShapeRenderer.Point(edgeX + Math.cos(angle + 2.4) * size,
                    edgeY + Math.sin(angle + 2.4) * size), tip));
            edges.add(new ShapeRenderer.Segment(new ShapeRenderer.Point(edgeX + Math.cos(angle - 2.4) * size,
                    edgeY + Math.sin(angle - 2.4) * size), tip));
            alpha = Math.max(alpha, (int) ((1f - coverage) * 150));
        }
        if (!edges.isEmpty()) {
            ShapeRenderer.strokeSegments(graphics, edges, alpha << 24 | 0xFCBFFF, 1.5);
        }
    }

    /**
     * Each burst draws ten spokes 36 degrees apart; the inner end moves from 0.3 to 1.2 times the
     * radius over one second while spoke length and alpha shrink to zero.
     */
    private void drawParticles(class_332 graphics) {
        double now = System.nanoTime() / 1_000_000_000.0;
        particles.removeIf(particle -> now - particle[3] > 1.0);
        for (float[] particle : particles) {
            double age = now - particle[3];
            float alpha = (float) Math.max(0, 1 - age);
            List<ShapeRenderer.Segment> lines = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                double angle = i * Math.PI / 5;
                double inner = particle[2] * (0.3 + age * 0.9);
                double outer = inner + particle[2] * 0.35 * alpha;
                lines.add(new ShapeRenderer.Segment(
                        new ShapeRenderer.Point(particle[0] + Math.cos(angle) * inner, particle[1] + Math.sin(angle) * inner),
                        new ShapeRenderer.Point(particle[0] + Math.cos(angle) * outer, particle[1] + Math.sin(angle) * outer)));
            }
            ShapeRenderer.strokeSegments(graphics, lines, ((int) (alpha * 230)) << 24 | 0xFFD6F6, 1.5);
        }
    }

    /**
     * Remaining time is the unfinished fraction of total milliseconds, so 0.25 of 60000 reads 15с.
     */
    private List<class_2561> describeWord(Word word) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(word.word).method_27692(class_124.field_1076));
        double value = progressOf(word);
        if (value >= 1.0) {
            lines.add(class_2561.method_43470("Готово — нажмите, чтобы решить").method_27692(class_124.field_1060));
        } else {
            lines.add(class_2561.method_43470("Изучение: " + (int) (value * 100) + "%"));
            lines.add(class_2561.method_43470("Осталось: " + formatDuration((long) ((1.0 - value) * word.total)))
                    .method_27692(class_124.field_1080));
        }
        return lines;
    }

    /**
     * The avatar box spans reference 195..285 by 70..198, converted to window pixels. Failing to
     * obtain the custom renderer counts as having none; a failure while rendering resets it, and
     * both cases fall back to the standard player drawing with the mouse in window pixels.
     */
    private void drawCharacter(class_332 graphics, double mouseX, double mouseY) {
        if (field_22787 == null || field_22787.field_1724 == null) {
            return;
        }
        int left = (int) (offsetX + 195 * scale);
        int top = (int) (offsetY + 70 * scale);
        int right = (int) (offsetX + 285 * scale);
        int bottom = (int) (offsetY + 198 * scale);
        int size = Math.max(8, (int) (58 * scale));
        BlockbenchPlayerModel model = null;
        try {
            model = WorkshopInventoryScreen.getAvatarModel();
        } catch (RuntimeException ignored) {
        }
        if (model != null) {
            try {
                // Модель слегка поворачивается вслед за курсором.
                float modelX = (float) Math.max(-0.4, Math.min(0.4, -Math.atan((mouseX - CENTER_X) / 90.0) * 0.45));
                // Horizontal offset is clamped to ±0.4 and vertical to ±0.28; the atan of the
                // distance over 90 softens the response far from the center.
                float modelY = (float) Math.max(-0.28, Math.min(0.28, Math.atan((mouseY - TARGET_Y) / 90.0) * 0.35));
                model.setOffset(modelX, modelY);
                AvatarRenderer.renderAvatarProgression(graphics, field_22787.field_1724, model, left, top, right, bottom, size);
                return;
            } catch (RuntimeException exception) {
                WorkshopInventoryScreen.resetAvatarRenderer();
            }
        }
        // Запасной вариант: стандартная отрисовка игрока.
        class_490.method_2486(graphics, left, top, right, bottom, size, 0.0625f,
                (float) (offsetX + mouseX * scale), (float) (offsetY + mouseY * scale), field_22787.field_1724);
    }

    /**
     * The card is 214×235 with its center at panel.x, panel.y and is scaled by openness; the
     * backdrop dims the whole visible area plus a 2-unit margin, reaching full alpha at openness
     * 1.
     */
    private void drawWordCard(class_332 graphics, double mouseX, double mouseY) {
        PanelState panel = wordPanel;
        Word word = selectedButton.word;
        float openness = Math.max(0f, panel.scale);
        int topAlpha = (int) (Math.min(1f, openness) * 0xC0);
        int bottomAlpha = (int) (Math.min(1f, openness) * 0xD0);
        graphics.method_25296((int) (-offsetX / scale) - 2, (int) (-offsetY / scale) - 2,
                (int) ((field_22789 - offsetX) / scale) + 2, (int) ((field_22790 - offsetY) / scale) + 2,
                topAlpha << 24 | 0x101010, bottomAlpha << 24 | 0x101010);
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(panel.x, panel.y);
        pose.scale(openness, openness);
        pose.translate(-107, -117.5f);
        // Mouse in card-local units by inverting the pose; below 0.01 openness it is set to -1 so
        // nothing hovers and no division by a near-zero scale happens.
        double localX = openness > 0.01f ? (mouseX - panel.x) / openness + 107 : -1;
        double localY = openness > 0.01f ? (mouseY - panel.y) / openness + 117.5f : -1;
        boolean interactive = !panel.animating;

        WordImageCache.drawWord(graphics, "word/background_1", 0, 0, 214, 235);
        float textWidth = field_22793.method_1727(word.word);
        // The title plate stretches its middle for text wider than 22: text width 30 gives a
        // middle of 10, a total of 54 and a left edge of (214 − 54) / 2 = 80.
        int titleMidWidth = 2 + Math.max(0, (int) textWidth + 24 - 23 * 2);
        float titleX = (214 - (44 + titleMidWidth)) / 2f;
        WordImageCache.drawWord(graphics, "word/buttons/wordplace_left", titleX, 10, 22, 42);
        WordImageCache.drawWord(graphics, "word/buttons/wordplace_mid", titleX + 22, 10, titleMidWidth, 42);
        WordImageCache.drawWord(graphics, "word/buttons/wordplace_right", titleX + 22 + titleMidWidth, 10, 22, 42);
        drawOutlinedText(graphics, class_2561.method_43470(word.word), (int) (titleX + 22 + (titleMidWidth - textWidth) / 2f), 26, 0xFFFFFFFF, 0xFF000000);

        double progress = progressOf(word);
        // Source and destination widths both scale with progress, so the bar is cropped, not
        // stretched.
        WordImageCache.drawWord(graphics, "word/progress_bar", 25, 63, (float) (164 * progress), 14, 0, 0, (float) (164 * progress), 14, 1f);
        if (interactive && localX >= 25 && localX < 189 && localY >= 63 && localY < 77) {
            if (progress >= 1.0) {
                tooltipLines.add(class_2561.method_43470("Изучено: 100%").method_27692(class_124.field_1060));
            } else {
                tooltipLines.add(class_2561.method_43470("Изучение: " + (int) (progress * 100) + "%"));
                tooltipLines.add(class_2561.method_43470("Осталось: " + formatDuration((long) ((1.0 - progress) * word.total)))
                        .method_27692(class_124.field_1080));
            }
        }

        drawImageOrTitle(graphics, word.image, word.word, 50, 88);
        if (progress >= 1.0) {
            // The overlay covers the 114×95 image area; the thought is wrapped to 98 units and
            // centered vertically within 85 units, so three lines start at 88 + 5 + 27 = 120,
            // clipped to the image area.
            graphics.method_25296(50, 88, 214 - 50, 271 - 88, 0xC0101010, 0xD0101010);
            String thought = word.thought.isBlank() ? word.word : word.thought;
            List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(thought), 98);
            int textY = 88 + 5 + Math.max(0, (85 - lines.size() * 10) / 2);
            graphics.method_44379(50, 88, 214 - 50, 271 - 88);
            for (class_5481 line : lines) {
                graphics.method_35719(field_22793, line, 107, textY, 0xFFFFFFFF);
                textY += 10;
            }
            graphics.method_44380();

            // A zero openedAt is replaced by now so the fade below always has a start.
            if (panel.openedAt == 0) {
                panel.openedAt = System.nanoTime();
            }
            // The choice buttons fade in from 0.3 s to 0.7 s after that start.
            float choiceFade = (float) Math.max(0, Math.min(1, ((System.nanoTime() - panel.openedAt) / 1_000_000_000.0 - 0.3) / 0.4));
            drawChoiceButton(graphics, "Принять", 17, 189, localX, localY, interactive, choiceFade, "word/button_accept", 0xFF000000, true, word);
            drawChoiceButton(graphics, "Отклонить", 116, 189, localX, localY, interactive, choiceFade, "word/button_cancel", 0xFF1388FF, false, word);
        }
        pose.popMatrix();

        if (interactive) {
            // The full-screen backdrop is appended last, so the choice buttons inserted at index 0
            // win; a click outside the 214×235 card closes it, and a click inside does nothing.
            clickAreas.add(new ClickArea(-10000, -10000, 20000, 20000, () -> {
                if (isOutsidePanel(panel, 214, 235)) {
                    closeWordPanel(false);
                }
            }));
        }
    }

    /**
     * Without an image, or when the cache lacks it, a gradient shows the fallback word scaled
     * toward 100 units wide but at most 2.5 times: a 20-unit word gets 2.5, an 80-unit word 1.25.
     */
    private void drawImageOrTitle(class_332 graphics, String image, String fallback, float x, float y) {
        if (!image.isBlank() && WordImageCache.hasWord("word/image/" + image)) {
            WordImageCache.drawWord(graphics, "word/image/" + image, x, y, 114, 95);
            return;
        }
        graphics.method_25296((int) x, (int) y, (int) x + 114, (int) y + 95, 0xFF2A1D52, 0xFF130C2B);
        class_5250 text = class_2561.method_43470(fallback);
        float scaleFactor = Math.min(2.5f, 100f / Math.max(1, field_22793.method_27525(text)));
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(x + 57, y + 47.5f - 4 * scaleFactor);
        pose.scale(scaleFactor, scaleFactor);
        graphics.method_27534(field_22793, text, 0, 0, 0xFFCEC0FF);
        pose.popMatrix();
    }

    /**
     * Hover uses card-local coordinates; text alpha runs slightly ahead of the sprite, and the
     * label rises 5 units into place as it fades in.
     */
    private void drawChoiceButton(class_332 graphics, String label, float x, float y, double localX, double localY,
                                  boolean interactive, float alphaMultiplier, String sprite, int color, boolean rewardAccept,
                                  Word word) {
        boolean hover = interactive && localX >= x && localX < x + 81 && localY >= y && localY < y + 29;
        WordImageCache.drawWord(graphics, sprite, x, y, 81, 29, alphaMultiplier);
        if (hover) {
            WordImageCache.drawWord(graphics, sprite + "_highlighted", x, y, 81, 29, alphaMultiplier);
        }
        int alpha = (int) (Math.min(1f, alphaMultiplier + 0.1f) * 255);
        class_5250 text = class_2561.method_43470(label);
        graphics.method_51439(field_22793, text, (int) (x + (81 - field_22793.method_27525(text)) / 2f),
                (int) (y + 10 + (1f - alphaMultiplier) * 5), alpha << 24 | color & 0xFFFFFF, false);
        if (hover) {
            tooltipLines.add(class_2561.method_43470(rewardAccept ? "Награда за принятие:" : "Награда за отклонение:")
                    .method_27692(rewardAccept ? class_124.field_1076 : class_124.field_1061));
            tooltipLines.addAll(effectLines(rewardAccept ? word.accept : word.reject));
        }
        // Кнопка становится кликабельной только после полного появления.
        if (interactive && alphaMultiplier >= 1) {
            // Click areas are tested in reference coordinates, so the card-local rectangle is
            // mapped back through the panel center and scale; the area goes to index 0 to beat the
            // card's backdrop, and it resolves whatever selectedButton holds at click time.
            float visualScale = Math.max(0, wordPanel.scale);
            clickAreas.add(0, new ClickArea(wordPanel.x + (x - 107) * visualScale,
                    wordPanel.y + (y - 117.5f) * visualScale, 81 * visualScale, 29 * visualScale,
                    () -> resolveWord(selectedButton, rewardAccept)));
        }
    }

    /**
     * Positive amounts get a plus sign, negative ones keep their minus and zero shows as 0; an
     * empty list gives a single nothing line.
     */
    private static List<class_2561> effectLines(List<Effect> effects) {
        List<class_2561> lines = new ArrayList<>();
        if (effects.isEmpty()) {
            lines.add(class_2561.method_43470("  Ничего").method_27692(class_124.field_1080));
            return lines;
        }
        for (Effect effect : effects) {
            String symbol = switch (effect.type) {
                case "body" -> "\uE164";
                case "mind" -> "\uE165";
                case "will" -> "\uE166";
                default -> "\uE16A";
            };
            lines.add(class_2561.method_43470("  " + symbol + ": " + (effect.amount > 0 ? "+" : "") + effect.amount));
        }
        return lines;
    }

    /**
     * Repeats the card flow of drawHistoryPanel: cards 70 wide every 75 units from column 33,
     * wrapping when a card would pass 436, which gives five per row. Twelve entries make three
     * rows and a height of 20 + 3 × 97 = 311.
     */
    private float historyContentHeight() {
        int x = 33, rows = history.isEmpty() ? 0 : 1;
        for (int i = 0; i < history.size(); i++) {
            if (x + 70 > 436 && x > 33) {
                rows++;
                x = 33;
            }
            x += 75;
        }
        return 20 + rows * 97;
    }

    /**
     * Only the background scales with openness; the cards are drawn at full size at fixed
     * positions and appear through panel.fade. Cards, hover and tooltips stay inactive while the
     * panel is moving or the word card or detail panel is open.
     */
    private void drawHistoryPanel(class_332 graphics, double mouseX, double mouseY) {
        PanelState panel = historyPanel;
        float openness = Math.max(0f, panel.scale);
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(panel.x, panel.y);
        pose.scale(openness, openness);
        // The 448×235 background is centered on the panel position.
        pose.translate(-224, -117.5f);
        WordImageCache.drawWord(graphics, "history/history_word_base1", 0, 0, 448, 235);
        pose.popMatrix();

        // Card positions use the fully open panel place, the ring center minus half the panel
        // size, whatever the current panel position.
        float x = CENTER_X - 224;
        float y = CENTER_Y - 117.5f;
        boolean interactive = !panel.animating && wordPanel == null && detailPanel == null;
        float contentHeight = historyContentHeight();
        // Scroll is clamped here every frame, so the wheel handler may overshoot freely: 311 units
        // of content allow scrolling 311 − 227 + 10 = 94.
        historyScroll = Math.max(0, Math.min(Math.max(0, contentHeight - 227 + 10), historyScroll));
        int clipX = (int) (x + 6);
        int clipY = (int) (y + 4);
        graphics.method_44379(clipX, clipY, clipX + 436, clipY + 227);
        int column = 33;
        float rowY = 20 - historyScroll;
        HistoryEntry hovered = null;
        if (history.isEmpty() && panel.fade > 0) {
            graphics.method_25300(field_22793, "История пока пуста", (int) (x + 224), (int) (y + 110),
                    ((int) (panel.fade * 255)) << 24 | 0xBFB3D8);
        }
        for (HistoryEntry entry : history) {
            if (column + 70 > 436 && column > 33) {
                column = 33;
                rowY += 97;
            }
            float cardX = x + 6 + column;
            float cardY = y + 4 + rowY;
            // Hover is tested against the card clipped to the visible window, so hidden parts of
            // half-visible cards do not react.
            boolean hover = interactive && mouseX >= Math.max(cardX, clipX) && mouseX < Math.min(cardX + 70, clipX + 436)
                    && mouseY >= Math.max(cardY, clipY) && mouseY < Math.min(cardY + 92, clipY + 227);
            // Cards fully outside the clip are skipped, but column and row still advance so the
            // layout matches historyContentHeight.
            if (cardY + 92 >= clipY && cardY <= clipY + 227) {
                drawHistoryCard(graphics, entry, cardX, cardY, hover, panel.fade);
                if (hover) {
                    hovered = entry;
                    float sourceX = cardX + 35;
                    float sourceY = cardY + 46;
                    // Opening the detail panel from the card center makes it grow out of the
                    // clicked card.
                    clickAreas.add(new ClickArea(cardX, cardY, 70, 92, () -> {
                        selectedHistory = entry;
                        detailPanel = openPanel(sourceX, sourceY);
                    }));
                }
            }
            column += 75;
        }
        graphics.method_44380();
        if (hovered != null) {
            tooltipLines.add(class_2561.method_43470(hovered.word));
            tooltipLines.add(class_2561.method_43470(hovered.result.equals("accept") ? "Принято"
                            : hovered.result.equals("reject") ? "Отклонено" : "Решение не записано")
                    .method_27692(hovered.result.equals("accept") ? class_124.field_1075 : class_124.field_1076));
        }
        if (interactive) {
            clickAreas.add(new ClickArea(-10000, -10000, 20000, 20000, () -> {
                if (isOutsidePanel(panel, 448, 235)) {
                    closeHistoryPanel();
                }
            }));
        }
        // Drawn last so it covers the history cards.
        if (detailPanel != null) {
            drawDetailPanel(graphics, mouseX, mouseY);
        }
    }

    /**
     * Accepted entries use the blue card and everything else the pink one, with an on variant for
     * hover; the title is shrunk to fit 60 units and rejected titles get extra formatting.
     */
    private void drawHistoryCard(class_332 graphics, HistoryEntry entry, float x, float y, boolean hover, float alphaMultiplier) {
        if (alphaMultiplier <= 0.01f) {
            return;
        }
        WordImageCache.drawWord(graphics, "history/history_word_card_" + (entry.result.equals("accept") ? "blue" : "pink") + (hover ? "_on" : ""),
                x, y, 72, 94, alphaMultiplier);
        if (!entry.image.isBlank() && WordImageCache.hasWord("word/image/" + entry.image)) {
            WordImageCache.drawWord(graphics, "word/image/" + entry.image, x + 5, y + 5, 60, 58, alphaMultiplier);
        }
        class_2561 title = class_2561.method_43470(entry.word);
        if (entry.result.equals("reject")) {
            title = title.method_27661().method_27692(class_124.field_1055);
        }
        float width = field_22793.method_27525(title), scaleFactor = Math.min(1f, 60f / Math.max(1f, width));
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(x + 35, y + 72);
        pose.scale(scaleFactor, scaleFactor);
        graphics.method_51439(field_22793, title, (int) (-width / 2f), 0, ((int) (alphaMultiplier * 255)) << 24 | 0xFFFFFF, false);
        pose.popMatrix();
    }

    /**
     * Shows the chosen history entry as a 214×235 card: the image or title sits 26 units lower
     * than on the word card, and the thought is wrapped to 150 units, centered on x 105 and
     * clipped to 30..180 by 4..112.
     */
    private void drawDetailPanel(class_332 graphics, double mouseX, double mouseY) {
        PanelState panel = detailPanel;
        HistoryEntry entry = selectedHistory;
        float openness = Math.max(0f, panel.scale);
        int topAlpha = (int) (Math.min(1f, openness) * 0xC0);
        int bottomAlpha = (int) (Math.min(1f, openness) * 0xD0);
        graphics.method_25296((int) (-offsetX / scale) - 2, (int) (-offsetY / scale) - 2,
                (int) ((field_22789 - offsetX) / scale) + 2, (int) ((field_22790 - offsetY) / scale) + 2,
                topAlpha << 24 | 0x101010, bottomAlpha << 24 | 0x101010);
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(panel.x, panel.y);
        pose.scale(openness, openness);
        pose.translate(-107, -117.5f);
        WordImageCache.drawWord(graphics, "history/history_word_base2", 0, 0, 214, 235);
        drawImageOrTitle(graphics, entry.image, entry.word, 50, 88 + 26);
        String thought = entry.thought.isBlank() ? entry.word : entry.thought;
        List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(thought), 150);
        int textY = 4 + 10;
        graphics.method_44379(30, 4, 30 + 150, 4 + 108);
        for (class_5481 line : lines) {
            graphics.method_35719(field_22793, line, 30 + 75, textY, 0xFFFFFFFF);
            textY += 10;
        }
        graphics.method_44380();
        pose.popMatrix();

        if (!panel.animating) {
            // A click outside the card closes it; the callback clears detailPanel only if it still
            // refers to the panel being closed.
            clickAreas.add(0, new ClickArea(-10000, -10000, 20000, 20000, () -> {
                if (isOutsidePanel(panel, 214, 235)) {
                    PanelState toClose = detailPanel;
                    closePanel(toClose, () -> {
                        if (detailPanel == toClose) {
                            detailPanel = null;
                        }
                    });
                }
            }));
        }
    }

    /**
     * Uses the stored click position and an unscaled zone centered on the panel's current center,
     * so it gives a meaningful answer only inside a click action.
     */
    private boolean isOutsidePanel(PanelState panel, float zoneWidth, float zoneHeight) {
        return clickX < panel.x - zoneWidth / 2f || clickX >= panel.x + zoneWidth / 2f
                || clickY < panel.y - zoneHeight / 2f || clickY >= panel.y + zoneHeight / 2f;
    }

    /**
     * Plays only with a player present; the first float is 0.9 plus 0.2 times a value from the
     * player's random source.
     */
    private void playClickSound() {
        if (field_22787 != null && field_22787.field_1724 != null) {
            field_22787.method_1483().method_4873(class_1109.method_4757(
                    class_3414.method_47908(class_2960.method_60655("workshop47", "menu_button_1")),
                    0.9f + field_22787.field_1724.method_59922().method_43057() * 0.2f, 0.5f));
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        // Only button 0 is handled; other presses are consumed without effect.
        if (click.method_74245() != 0) {
            return true;
        }
        // Uses the transform from the last frame, which matches the areas that frame built.
        double contentMouseX = (click.comp_4798() - offsetX) / scale;
        double contentMouseY = (click.comp_4799() - offsetY) / scale;
        clickX = contentMouseX;
        clickY = contentMouseY;
        // Areas are checked in list order and only the first match runs.
        for (ClickArea area : List.copyOf(clickAreas)) {
            if (area.contains(contentMouseX, contentMouseY)) {
                // Полноэкранные области-подложки срабатывают без звука.
                if (area.width < 10000) {
                    playClickSound();
                }
                area.action.run();
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        double contentMouseX = (click.comp_4798() - offsetX) / scale;
        double contentMouseY = (click.comp_4799() - offsetY) / scale;
        // With a panel open or no data yet, releases are swallowed so they cannot reach the ring.
        if (wordPanel != null || historyPanel != null || !dataLoaded) {
            return true;
        }
        // Word buttons open on release of button 0, not on press, using the same bounds as the
        // hover test; releasing button 1 on an idle ring turns the page.
        if (click.method_74245() == 0 && !busy && pendingActions == 0) {
            for (WordButton button : currentGroup()) {
                if (button.interactive && !button.resolved && contentMouseX >= button.x && contentMouseX < button.x + button.width
                        && contentMouseY >= button.y && contentMouseY < button.y + button.height) {
                    playClickSound();
                    openWordPanel(button);
                    return true;
                }
            }
        }
        if (click.method_74245() == 1) {
            advanceGroup();
        }
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (historyPanel != null) {
            if (detailPanel == null) {
                // Content moves 20 units per step, a negative amount increasing the offset;
                // drawHistoryPanel clamps it.
                historyScroll -= (float) verticalAmount * 20f;
            }
            return true;
        }
        if (wordPanel == null && !busy && pendingActions == 0 && !buttons.isEmpty()) {
            // Rotates the ring by 0.1 rad per step; arrangeRing applies it on the next idle frame.
            ringAngle += (float) (verticalAmount * 0.1);
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        // Only Esc is handled here; other keys go to the superclass.
        if (key.comp_4795() != GLFW.GLFW_KEY_ESCAPE) {
            return super.method_25404(key);
        }
        // Esc closes the innermost layer first: detail panel, then word card, then history,
        // and a layer still animating absorbs the key. With no layer open the screen closes,
        // unless a decision is still pending.
        if (detailPanel != null) {
            if (!detailPanel.animating) {
                PanelState panel = detailPanel;
                closePanel(panel, () -> {
                    if (detailPanel == panel) {
                        detailPanel = null;
                    }
                });
            }
        } else if (wordPanel != null) {
            if (!wordPanel.animating) {
                closeWordPanel(false);
            }
        } else if (historyPanel != null) {
            if (!historyPanel.animating) {
                closeHistoryPanel();
            }
        } else if (pendingActions > 0) {
            // Пока решение по слову обрабатывается, экран не закрывается.
        } else {
            method_25419();
        }
        return true;
    }

    @Override
    public void method_25419() {
        // The server is told about the closing before the superclass handling runs.
        ScreenRegistry.sendAction("close");
        closed = true;
        super.method_25419();
    }

    @Override
    public void method_25432() {
        // Sends close unless method_25419 already did, without calling the superclass.
        if (!closed) ScreenRegistry.sendAction("close");
        closed = true;
    }
}
