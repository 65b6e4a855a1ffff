/*
 * Draws a scaled suit panel: a scrollable three-column grid on the left, a player preview in the
 * middle, and the chosen suit's parts, price and action button on the right. Suit data arrives
 * through loadSuits and loadSuitParts from JSON objects. User actions leave as
 * ModelLoader.sendEvent calls named "suit_view", "suit_wear", "suit_buy" and "suit_close". Each
 * call to method_25394 redraws everything in panel coordinates and rebuilds hotspots, and
 * method_25402 tests clicks against that list, so click targets always match the last drawn frame.
 * A pending purchase in confirm makes the popup take every click and hides the preview.
 */
package org.solneren.workshop47mc.research;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_10017;
import net.minecraft.class_10034;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_1041;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1935;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2509;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4050;
import net.minecraft.class_437;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Экран скафандров: сетка выбора слева, превью игрока посередине, детали и кнопка покупки/надевания справа.
 *
 * Вся панель рисуется в локальных координатах {@link #panelWidth}×{@link #panelHeight} и масштабируется целиком;
 * {@link Hotspot} хранит прямоугольник в тех же координатах.
 */
public final class WardrobeScreen extends class_437 {
    /**
     * Every layout constant below is in this local space; method_25426 turns it into scale and
     * offsets for the current window.
     */
    static final int panelWidth = 400, panelHeight = 226;

    /**
     * ARGB values with alpha in the top byte, passed straight to the fill and text calls.
     */
    private static final int BORDER        = 0xFF00FF53;
    private static final int TEXT_COLOR    = 0xFF2FD061;
    private static final int PANEL_COLOR   = 0xFF0E7A3B;
    private static final int TITLE_COLOR   = 0xFFE8FFF0;
    private static final int GRAY_TEXT     = 0xFF7E8A82;
    private static final int BUTTON_TEXT   = 0xFF06140B;
    private static final int WARNING_COLOR = 0xFFE04848;
    private static final int COIN_COLOR    = 0xFFFFD84A;

    // Геометрия панели.
    private static final int LEFT_X = 14, TOP_Y = 29, CELL_SIZE = 36, COLUMNS = 3, ROWS = 3, VISIBLE_ROWS = 4;
    /**
     * The balance row is centred on the midpoint of PREVIEW_LEFT and PREVIEW_RIGHT. Part slots
     * start at SLOT_X and sit 30 apart. The BUTTON_* bounds are shared by the button drawing, its
     * hover test and its hotspot.
     */
    private static final int PREVIEW_LEFT = 134, PREVIEW_RIGHT = 265, SLOT_SIZE = 26, SLOT_X = 270, SLOT_Y = 45, INFO_X = 271, BUTTON_X = 271, BUTTON_Y = 174, BUTTON_RIGHT = 385, BUTTON_BOTTOM = 196;

    /**
     * Index i here matches PART_NAMES[i] and entry i of every parts array; drawPreview puts
     * wornParts[i] into SLOT_ORDER[i].
     */
    private static final class_1304[] SLOT_ORDER = {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166};
    private static final String[] PART_NAMES = {"Шлем","Нагрудник","Поножи","Ботинки"};

    /**
     * The worn flag marks the suit currently worn (label "Надет"). It is separate from the
     * screen's selected field, which is only the key shown in the details.
     */
    private record SuitEntry(String key, String name, int price, String currency, boolean owned, boolean worn, class_1799 icon) {}
    /** Кликабельная зона в координатах панели. */
    private record Hotspot(float x, float y, float width, float height, Runnable action) {
        /**
         * Bounds are half-open, so a point on the shared edge of two touching zones matches only
         * the right or lower one.
         */
        boolean contains(double mouseX, double mouseY) { return mouseX >= x && mouseX < x+width && mouseY >= y && mouseY < y+height; }
    }

    private final List<SuitEntry> suits = new ArrayList<>();
    /**
     * Four parts per suit key, filled by loadSuitParts; selectSuit requests any key that is not
     * here yet.
     */
    private final Map<String,class_1799[]> parts = new HashMap<>();
    /**
     * Cleared and refilled on every frame, in the order grid cells, rotate buttons, action button;
     * clicks match the first entry that contains them.
     */
    private final List<Hotspot> hotspots = new ArrayList<>();
    /**
     * Key of the suit shown in the details; empty while no suit is loaded.
     */
    private String selected = "";
    /**
     * coins stays -1 until the first loadSuits, which shows "..." and makes canAfford accept any
     * coin price. statusId lets the message timer restart only when the server sends a new message
     * id.
     */
    private long exp; private int coins = -1; private boolean busy; private String status = ""; private boolean statusOk; private long statusTime; private int statusId = -1; private class_2960 tooltipStyle;
    /**
     * yaw is the user's turn and spin the automatic one; once manualView is set, spin is ignored.
     * closed guards against sending suit_close more than once.
     */
    private float scale = 1F, offsetX, offsetY, yaw = -25F, spin; private boolean dragging, manualView; private int scroll; private SuitEntry confirm; private boolean closed;

    WardrobeScreen() { super(class_2561.method_43470("Скафандры")); }

    @Override public boolean method_25421() { return false; }

    /** Вписываем панель целым масштабом в окно и центрируем. */
    @Override protected void method_25426() {
        // Example: a 1920×1080 window gives min(1420.8/400, 864/226) = 3.55, rounded to 4. 1600 ≤
        // 1843.2 and 904 ≤ 1015.2, so the loop keeps 4.
        class_1041 window = class_310.method_1551().method_22683();
        int screenWidth = window.method_4489(), screenHeight = window.method_4506();
        float guiScale = window.method_4495();
        float availableWidth = screenWidth * 0.74F, availableHeight = screenHeight * 0.80F;
        int pixelScale = Math.max(1, Math.round(Math.min(availableWidth / panelWidth, availableHeight / panelHeight)));
        // Уменьшаем масштаб, пока панель не влезет в 96% ширины и 94% высоты окна.
        while ((pixelScale > 1) && ((panelWidth*pixelScale > screenWidth*0.96F) || (panelHeight*pixelScale > screenHeight*0.94F))) pixelScale--;
        // The whole multiple is divided by guiScale, because the pose works in the window size
        // divided by guiScale. With guiScale 2 the draw scale is 2.
        scale = pixelScale/guiScale;
        // The centring gap is rounded in window units before dividing. Example: (1920−1600)/2 =
        // 160, giving offsetX 80 at guiScale 2.
        offsetX = Math.round((screenWidth-panelWidth*pixelScale)/2F)/guiScale;
        offsetY = Math.round((screenHeight-panelHeight*pixelScale)/2F)/guiScale;
    }

    /**
     * Returns class_1799.field_8037 for a null object, a missing "item", an id that method_12829
     * cannot parse, or an id that field_41178 does not contain.
     */
    static class_1799 parseItemStack(JsonObject object) {
        if (object == null || !object.has("item")) return class_1799.field_8037;
        class_310 client = class_310.method_1551();
        class_2960 id = class_2960.method_12829(object.get("item").getAsString());
        class_1935 stackItem = id == null || !class_7923.field_41178.method_10250(id) ? null : class_7923.field_41178.method_63535(id);
        if (stackItem == null) return class_1799.field_8037;
        class_1799 stack = new class_1799(stackItem);
        // The "nbt" payload is read only when client.field_1687 is present, because the parse
        // below needs its method_30349 lookup.
        if (object.has("nbt") && client.field_1687 != null)
            try {
                byte[] raw = Base64.getDecoder().decode(object.get("nbt").getAsString());
                // Payloads over 8192 decoded bytes are ignored. Any decode or parse exception also
                // falls back to the plain stack built from the item id.
                if (raw.length <= 8192) {
                    class_2487 nbt = class_2507.method_10629(new ByteArrayInputStream(raw), class_2505.method_53899(1048576L));
                    // If the parse has no result, the stack without the payload is kept.
                    stack = class_1799.field_24671.parse(client.field_1687.method_30349().method_57093(class_2509.field_11560), nbt)
                        .result().orElse(stack);
                }
            } catch (Exception ignored) {}
        return stack;
    }

    /**
     * Every listed key must be present. JsonObject.get returns null for a missing key, and the
     * getAs call on it then throws out of this method.
     */
    void loadSuits(JsonObject object) {
        suits.clear();
        String current = "";
        for (JsonElement element : object.getAsJsonArray("suits")) {
            JsonObject entry = element.getAsJsonObject();
            SuitEntry suit = new SuitEntry(entry.get("key").getAsString(), entry.get("name").getAsString(), entry.get("price").getAsInt(), entry.get("currency").getAsString(), entry.get("owned").getAsBoolean(), entry.get("selected").getAsBoolean(), parseItemStack(entry));
            suits.add(suit);
            if (suit.worn) current = suit.key;
        }
        // The current key survives if it is still listed. Otherwise the suit flagged worn is
        // chosen, then the first suit, then "". Example: after "red" disappears and "blue" is
        // worn, the details switch to "blue".
        if (selected.isEmpty() || findSuit(selected) == null) selected = !current.isEmpty() ? current : suits.isEmpty() ? "" : suits.getFirst().key;
        exp = object.get("exp").getAsLong(); coins = object.get("coins").getAsInt(); busy = object.get("busy").getAsBoolean();
        tooltipStyle = object.has("tooltip") ? class_2960.method_12829(object.get("tooltip").getAsString()) : null;
        String text = object.get("message").getAsString(); int nextId = object.get("messageId").getAsInt();
        // Repeated snapshots with the same messageId do not extend the 4-second display in
        // method_25394. An empty text never restarts the timer.
        if (!text.isEmpty() && nextId != statusId) statusTime = System.currentTimeMillis();
        statusId = nextId; status = text; statusOk = object.get("messageOk").getAsBoolean();
        // The pending purchase popup closes once its suit is gone or the server reports it as
        // owned.
        if (confirm != null) { SuitEntry updated = findSuit(confirm.key); if (updated == null || updated.owned) confirm = null; }
    }

    /**
     * Always stores four slots: missing entries become class_1799.field_8037 and extra entries are
     * ignored. A later reply for the same suit replaces the earlier one.
     */
    void loadSuitParts(JsonObject object) {
        class_1799[] slots = new class_1799[4]; JsonArray array = object.getAsJsonArray("parts");
        for (int i = 0; i < 4; i++) slots[i] = i < array.size() ? parseItemStack(array.get(i).getAsJsonObject()) : class_1799.field_8037;
        parts.put(object.get("suit").getAsString(), slots);
    }

    /**
     * closed is set first so that the following method_25432 sends no suit_close.
     * method_1507(null) runs only while field_1755 still refers to this screen.
     */
    void dismiss() { closed = true; if (field_22787 != null && field_22787.field_1755 == this) field_22787.method_1507(null); }

    /**
     * Sends suit_close at most once, and never after dismiss.
     */
    @Override public void method_25432() { if (!closed) ModelLoader.sendEvent("suit_close", ""); closed = true; }
    private SuitEntry findSuit(String key) { for (SuitEntry suit : suits) if (suit.key.equals(key)) return suit; return null; }
    /**
     * Clicking the key already shown does nothing. The details show "?" slots until loadSuitParts
     * answers the suit_view request.
     */
    private void selectSuit(String key) { if (key.equals(selected)) return; selected = key; if (!parts.containsKey(key)) ModelLoader.sendEvent("suit_view", key); }

    /** Рисует текст, масштабируя его матрицей. */
    private void drawScaledText(class_332 context, String text, float x, float y, float textScale, int color, boolean shadow) {
        // Push and pop keep the text scale local. Drawing at the origin after translate allows
        // fractional x and y.
        Matrix3x2fStack pose = context.method_51448(); pose.pushMatrix(); pose.translate(x, y); pose.scale(textScale, textScale);
        context.method_51439(field_22793, class_2561.method_43470(text), 0, 0, color, shadow); pose.popMatrix();
    }

    /** Ширина текста с учётом масштаба. */
    private float measureText(String text, float textScale) { return field_22793.method_1727(text) * textScale; }

    /**
     * Four one-unit strips along the inside edges of the width×height box.
     */
    private void drawOutline(class_332 context, int left, int top, int width, int height, int argb) {
        context.method_25294(left, top, left+width, top+1, argb); context.method_25294(left, top+height-1, left+width, top+height, argb);
        context.method_25294(left, top, left+1, top+height, argb); context.method_25294(left+width-1, top, left+width, top+height, argb);
    }

    private void drawItemScaled(class_332 context, class_1799 stack, float left, float top, float stackScale) {
        // Skipped when method_7960 is true; the push and pop keep stackScale from leaking into
        // later drawing.
        if (stack.method_7960()) return; Matrix3x2fStack pose = context.method_51448(); pose.pushMatrix(); pose.translate(left, top); pose.scale(stackScale, stackScale); context.method_51427(stack, 0, 0); pose.popMatrix();
    }

    /**
     * Inserts a space before every group of three digits counted from the right. Example: 1234567
     * becomes "1 234 567" and -5000 becomes "-5 000".
     */
    private static String formatNumber(long value) {
        String digits = Long.toString(Math.abs(value)); StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) { if (i > 0 && (digits.length()-i)%3 == 0) out.append(' '); out.append(digits.charAt(i)); }
        return (value < 0L ? "-" : "") + out;
    }

    private boolean canAfford(SuitEntry suit) {
        // An unknown coin balance (-1) counts as enough. Currencies other than "coins" and "exp",
        // such as "free", are always affordable.
        return switch (suit.currency) { case "coins" -> coins < 0 || coins >= suit.price; case "exp" -> exp >= suit.price; default -> true; };
    }

    /** Иконка валюты; без текстуры рисуется цветной квадрат. */
    private void drawCurrencyIcon(class_332 context, String currency, float left, float top) {
        // Every currency other than "coins" gets the exp icon. When TextureCache.drawImage reports
        // failure, a 6×6 square inset by 2 is drawn instead.
        if (currency.equals("coins")) { if (!TextureCache.drawImage(context, "suit/coin", left, top, 10, 10)) context.method_25294((int)left+2, (int)top+2, (int)left+8, (int)top+8, COIN_COLOR); }
        else if (!TextureCache.drawImage(context, "character/exp_icon", left, top, 10, 10)) context.method_25294((int)left+2, (int)top+2, (int)left+8, (int)top+8, TEXT_COLOR);
    }

    /** Разбивает текст на строки по заданной ширине. */
    private List<String> wrapText(String text, float textScale, float width) {
        // Greedy wrap on single spaces. A word wider than width still takes a line of its own,
        // unbroken. Example: at width 110, words are added until the measured candidate passes
        // 110, and that word then starts the next line.
        List<String> lines = new ArrayList<>(); StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) { String candidate = line.isEmpty() ? word : line+" "+word; if (measureText(candidate, textScale) > width && !line.isEmpty()) { lines.add(line.toString()); line = new StringBuilder(word); } else line = new StringBuilder(candidate); }
        if (!line.isEmpty()) lines.add(line.toString()); return lines;
    }

    /**
     * Adds 1.2 per tick. drawPreview adds partialTick×1.2 on top, so the turn stays smooth between
     * ticks.
     */
    @Override public void method_25393() { if (!dragging && !manualView) spin += 1.2F; }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float partialTick) {
        // Inverse of the translate and scale below, so every hover test uses panel units.
        float localMouseX = (mouseX-offsetX)/scale, localMouseY = (mouseY-offsetY)/scale;
        // popup is read once, so the whole frame treats hover and hotspots the same way even if
        // confirm changes during drawing.
        hotspots.clear(); List<class_2561> tooltip = new ArrayList<>(); class_1799 hoveredPart = class_1799.field_8037; boolean popup = confirm != null;
        Matrix3x2fStack pose = context.method_51448(); pose.pushMatrix(); pose.translate(offsetX, offsetY); pose.scale(scale, scale);

        // Фон панели и общий заголовок.
        if (!TextureCache.drawImage(context, "suit/panel", 0, 0, panelWidth, panelHeight)) {
            context.method_25294(0, 0, panelWidth, panelHeight, 0xFF2A2828);
            context.method_25294(8, 7, 392, 203, 0xFF101010);
            drawOutline(context, 8, 7, 384, 196, BORDER);
        }
        drawScaledText(context, "СКАФАНДРЫ", 14, 14, 1F, TITLE_COLOR, true);
        drawScaledText(context, "ИНФОРМАЦИЯ", INFO_X, 14, 1F, TITLE_COLOR, true);
        // Баланс монет и опыта по центру над превью.
        String coinText = coins < 0 ? "..." : formatNumber(coins), expText = formatNumber(exp);
        // Each part is a 12-unit icon slot plus text at 0.75 scale, with an 8-unit gap between
        // them, centred at (265+134)/2 = 199.5.
        float coinWidth = 12 + measureText(coinText, .75F), expWidth = 12 + measureText(expText, .75F), totalWidth = coinWidth+8+expWidth;
        float startX = (PREVIEW_RIGHT+PREVIEW_LEFT)/2F - totalWidth/2F;
        drawCurrencyIcon(context, "coins", startX, 23); drawScaledText(context, coinText, startX+12, 25.5F, .75F, COIN_COLOR, true);
        drawCurrencyIcon(context, "exp", startX+coinWidth+8, 23); drawScaledText(context, expText, startX+coinWidth+20, 25.5F, .75F, TEXT_COLOR, true);

        // Сетка выбора.
        int maxScroll = Math.max(0, (suits.size()+COLUMNS-1)/COLUMNS-VISIBLE_ROWS); scroll = Math.min(scroll, maxScroll);
        // scroll is clamped above the loop, so a list that shrank pulls the view back. Example: 14
        // suits make (14+2)/3 = 5 rows and maxScroll 1; at scroll 1, indices 3 to 13 are drawn.
        for (int i = scroll*COLUMNS; i < suits.size() && i < (scroll+VISIBLE_ROWS)*COLUMNS; i++) {
            // Cells repeat every CELL_SIZE+3 = 39 units. Example: visible index 4 lands in column
            // 1, row 1, at x 53 and y 68.
            SuitEntry suit = suits.get(i); int visible = i-scroll*COLUMNS; int x = LEFT_X+visible%COLUMNS*(CELL_SIZE+3), y = TOP_Y+visible/COLUMNS*(CELL_SIZE+3);
            // Hover is disabled while the purchase popup is open.
            boolean hovered = !popup && localMouseX >= x && localMouseX < x+CELL_SIZE && localMouseY >= y && localMouseY < y+CELL_SIZE; boolean active = suit.key.equals(selected);
            if (active) context.method_25294(x+1, y+1, x+CELL_SIZE-1, y+CELL_SIZE-1, 0xFF163A24);
            else if (hovered) context.method_25294(x+1, y+1, x+CELL_SIZE-1, y+CELL_SIZE-1, 0xFF1A2A20);
            if (active) { drawOutline(context, x, y, CELL_SIZE, CELL_SIZE, BORDER); drawOutline(context, x-1, y-1, CELL_SIZE+2, CELL_SIZE+2, 0x5500FF53); }
            else if (hovered) drawOutline(context, x, y, CELL_SIZE, CELL_SIZE, TEXT_COLOR);
            drawItemScaled(context, suit.icon, x+6, y+4, 1.5F);
            // A check badge marks the worn suit and a lock marks suits not owned; a plain square
            // replaces either texture when it fails to draw.
            if (suit.worn) { if (!TextureCache.drawImage(context, "suit/check", x+CELL_SIZE-10, y+CELL_SIZE-10, 7, 7)) context.method_25294(x+CELL_SIZE-9, y+CELL_SIZE-9, x+CELL_SIZE-4, y+CELL_SIZE-4, BORDER); }
            else if (!suit.owned) { if (!TextureCache.drawImage(context, "suit/lock", x+CELL_SIZE-10, y+CELL_SIZE-12, 7, 9)) context.method_25294(x+CELL_SIZE-9, y+CELL_SIZE-11, x+CELL_SIZE-3, y+CELL_SIZE-4, BORDER); }
            if (!suit.owned) {
                context.method_25294(x+1, y+CELL_SIZE-11, x+CELL_SIZE-11, y+CELL_SIZE-1, 0xAA000000);
                // Coin prices are shown in full. Other prices of 1000 or more are cut to thousands
                // by integer division, so 2500 shows "2k".
                String priceText = suit.currency.equals("coins") ? String.valueOf(suit.price) : suit.price >= 1000 ? suit.price/1000+"k" : String.valueOf(suit.price);
                drawCurrencyIcon(context, suit.currency, x+1, y+CELL_SIZE-11);
                drawScaledText(context, priceText, x+11, y+CELL_SIZE-8.5F, .5F, suit.currency.equals("coins") ? COIN_COLOR : TEXT_COLOR, false);
            }
            // One hotspot per visible cell; clicking it only changes which suit the details show.
            String key = suit.key; hotspots.add(new Hotspot(x, y, CELL_SIZE, CELL_SIZE, () -> selectSuit(key)));
            if (hovered) tooltip.add(class_2561.method_43470(suit.name).method_10862(class_2583.field_24360.method_36139(TEXT_COLOR & 0xFFFFFF)));
        }
        // listHeight = 4×36+3×3 = 153. With 5 rows the indicator is max(10, 153×4/5) = 122 high,
        // and at scroll 1 of maxScroll 1 it sits at 29+31 = 60. All of this is integer math.
        if (maxScroll > 0) { int listHeight = (VISIBLE_ROWS*CELL_SIZE+(VISIBLE_ROWS-1)*3), indicatorHeight = Math.max(10, listHeight*VISIBLE_ROWS/((suits.size()+COLUMNS-1)/COLUMNS)), indicatorY = TOP_Y+(listHeight-indicatorHeight)*scroll/maxScroll; context.method_25294(LEFT_X+COLUMNS*(CELL_SIZE+3)-1, TOP_Y, LEFT_X+COLUMNS*(CELL_SIZE+3), TOP_Y+listHeight, 0xFF0B2A17); context.method_25294(LEFT_X+COLUMNS*(CELL_SIZE+3)-1, indicatorY, LEFT_X+COLUMNS*(CELL_SIZE+3), indicatorY+indicatorHeight, TEXT_COLOR); }

        // Детали выбранного скафандра и кнопки поворота превью.
        SuitEntry suit = findSuit(selected); class_1799[] wornParts = parts.getOrDefault(selected, new class_1799[]{class_1799.field_8037,class_1799.field_8037,class_1799.field_8037,class_1799.field_8037});
        // Both rotate buttons exist even when no suit is found. Each click turns the preview by 35
        // degrees and sets manualView, which stops the automatic spin.
        for (int i = 0; i < 2; i++) {
            int x = i == 0 ? 142 : 245, y = 186;
            boolean hovered = !popup && localMouseX >= x && localMouseX < x+13 && localMouseY >= y && localMouseY < y+12;
            if (hovered) drawOutline(context, x, y, 13, 12, BORDER);
            float turn = i == 0 ? -35 : 35; hotspots.add(new Hotspot(x, y, 13, 12, () -> { manualView = true; yaw += turn; }));
        }

        // With no matching suit, as when the list is empty, the details, slots and action button
        // are all skipped.
        if (suit != null) {
            drawScaledText(context, suit.name, INFO_X, 27, 1F, TITLE_COLOR, true);
            drawScaledText(context, suit.worn ? "Надет" : suit.owned ? "Куплен" : "Не куплен", INFO_X+measureText(suit.name, 1F)+5, 28.5F, .75F, suit.worn ? BORDER : suit.owned ? TEXT_COLOR : GRAY_TEXT, false);
            for (int i = 0; i < 4; i++) {
                int slotX = SLOT_X+i*30, slotY = SLOT_Y;
                boolean hovered = !popup && localMouseX >= slotX && localMouseX < slotX+SLOT_SIZE && localMouseY >= slotY && localMouseY < slotY+SLOT_SIZE;
                if (hovered) drawOutline(context, slotX, slotY, SLOT_SIZE, SLOT_SIZE, BORDER);
                // "?" fills a slot while the part is unknown, including before the suit_view
                // reply.
                class_1799 worn = wornParts[i]; if (worn.method_7960()) drawScaledText(context, "?", slotX+SLOT_SIZE/2F-measureText("?",1F)/2, slotY+9, 1F, PANEL_COLOR, false); else drawItemScaled(context, worn, slotX+5, slotY+5, 1F);
                float nameWidth = measureText(PART_NAMES[i],.5F); drawScaledText(context, PART_NAMES[i], slotX+SLOT_SIZE/2F-nameWidth/2, slotY+SLOT_SIZE+3, .5F, GRAY_TEXT, false);
                // A hovered real part is stored apart from the text tooltips, and it takes
                // precedence when tooltips are drawn after the panel.
                if (hovered) { if (!worn.method_7960()) hoveredPart = worn; else tooltip.add(class_2561.method_43470(PART_NAMES[i]).method_10862(class_2583.field_24360.method_36139(TEXT_COLOR & 0xFFFFFF))); }
            }

            // Any currency other than "free" and "exp" gets the coin description.
            String description = suit.currency.equals("free") ? "Стандартный скафандр бункера. Выдаётся каждому выжившему." : suit.currency.equals("exp") ? "Расцветку можно изучить за опыт. Защита и заряд не зависят от цвета." : "Эксклюзивная расцветка за монеты. Защита и заряд не зависят от цвета.";
            float descriptionY = 84;
            for (String line : wrapText(description, .75F, 110))
                { drawScaledText(context, line, INFO_X, descriptionY, .75F, GRAY_TEXT, false); descriptionY += 8; }
            // Сообщение сервера показывается 4 секунды.
            if (!status.isEmpty() && System.currentTimeMillis()-statusTime < 4000L) {
                // The message starts at a fixed y of 131, and each wrapped line moves down by 8.
                float statusY = 131;
                for (String line : wrapText(status, .75F, 110))
                    { drawScaledText(context, line, INFO_X, statusY, .75F, statusOk ? BORDER : WARNING_COLOR, false); statusY += 8; }
            }
            // The label reads "Бесплатно" only when the owned suit's currency is "free".
            if (suit.owned) drawScaledText(context, suit.currency.equals("free") ? "Бесплатно" : "Куплено", SLOT_X+7, 157, .75F, TEXT_COLOR, false);
            else {
                drawCurrencyIcon(context, suit.currency, SLOT_X+6, 155); drawScaledText(context, formatNumber(suit.price)+(suit.currency.equals("coins") ? " монет" : " опыта"), SLOT_X+20, 157, .75F, suit.currency.equals("coins") ? COIN_COLOR : TEXT_COLOR, false);
                // The warning is right-aligned to BUTTON_RIGHT−4 on the price row.
                if (!canAfford(suit)) drawScaledText(context, "мало", BUTTON_RIGHT-4-measureText("мало",.75F), 157, .75F, WARNING_COLOR, false);
            }
            String label; boolean actionEnabled;
            // Order matters: busy overrides everything, then the worn suit, then wearing an owned
            // one. An unaffordable suit disables the button; only the remaining case offers
            // buying.
            if (busy) { label = "ОБРАБОТКА..."; actionEnabled = false; }
            else if (suit.worn) { label = "НАДЕТО"; actionEnabled = false; }
            else if (suit.owned) { label = "НАДЕТЬ"; actionEnabled = true; }
            else if (!canAfford(suit)) { label = "НЕДОСТАТОЧНО"; actionEnabled = false; }
            else { label = "КУПИТЬ"; actionEnabled = true; }
            // Disabled buttons never highlight, and none do while the popup is open.
            boolean actionHovered = !popup && actionEnabled && localMouseX >= BUTTON_X && localMouseX < BUTTON_RIGHT && localMouseY >= BUTTON_Y && localMouseY < BUTTON_BOTTOM;
            if (!actionEnabled) context.method_25294(BUTTON_X+1, BUTTON_Y+1, BUTTON_RIGHT, BUTTON_BOTTOM, 0xAA0A0F0C);
            if (actionHovered) { context.method_25294(BUTTON_X+1, BUTTON_Y+1, BUTTON_RIGHT, BUTTON_BOTTOM, 0x33FFFFFF); drawOutline(context, BUTTON_X, BUTTON_Y, BUTTON_RIGHT-BUTTON_X+1, BUTTON_BOTTOM-BUTTON_Y+1, TITLE_COLOR); }
            drawScaledText(context, label, BUTTON_X+(BUTTON_RIGHT-BUTTON_X)/2F-measureText(label,1F)/2+.5F, BUTTON_Y+7.5F, 1F, actionEnabled ? BUTTON_TEXT : GRAY_TEXT, false);
            // Wearing is sent at once. Buying only opens the confirm popup, and the actual request
            // waits for its first button.
            if (actionEnabled) hotspots.add(new Hotspot(BUTTON_X, BUTTON_Y, BUTTON_RIGHT-BUTTON_X, BUTTON_BOTTOM-BUTTON_Y, () -> { if (suit.owned) ModelLoader.sendEvent("suit_wear", suit.key); else confirm = suit; }));
        }

        // Окно подтверждения покупки поверх панели; пока оно открыто, работают только его кнопки.
        if (popup) {
            // Darkens the panel interior behind a 200×78 box centred horizontally.
            context.method_25294(9, 8, 391, 202, 0xB0000000); int boxX = 100, boxY = 72, boxWidth = 200, boxHeight = 78;
            context.method_25294(boxX, boxY, boxX+boxWidth, boxY+boxHeight, 0xFF0E0F0E); drawOutline(context, boxX, boxY, boxWidth, boxHeight, BORDER); context.method_25294(boxX+1, boxY+1, boxX+boxWidth-1, boxY+12, 0xFF0F5A2F);
            drawScaledText(context, "ПОДТВЕРЖДЕНИЕ ПОКУПКИ", boxX+5, boxY+3, .75F, TITLE_COLOR, true); String question = "Купить «"+confirm.name+"» за";
            // priceWidth includes the 12-unit icon, so the icon and the text are centred together.
            drawScaledText(context, question, boxX+boxWidth/2F-measureText(question,1F)/2, boxY+20, 1F, TITLE_COLOR, true); String price = formatNumber(confirm.price)+(confirm.currency.equals("coins") ? " монет?" : " опыта?"); float priceWidth = 12+measureText(price,1F); drawCurrencyIcon(context, confirm.currency, boxX+boxWidth/2F-priceWidth/2, boxY+32); drawScaledText(context, price, boxX+boxWidth/2F-priceWidth/2+12, boxY+33, 1F, confirm.currency.equals("coins") ? COIN_COLOR : TEXT_COLOR, true);
            String[] labels = {"КУПИТЬ","ОТМЕНА"};
            for (int i = 0; i < 2; i++) {
                int buttonX = boxX+10+i*95, buttonY = boxY+boxHeight-22, buttonWidth = 85, buttonHeight = 16;
                boolean hovered = localMouseX >= buttonX && localMouseX < buttonX+buttonWidth && localMouseY >= buttonY && localMouseY < buttonY+buttonHeight;
                // Draws one-unit columns for dx 0..84, with t = dx/84. The byte shifted by 16
                // falls from 30 to 0, the one shifted by 8 rises from 150 to 255, and the lowest
                // rises from 70 to 83.
                if (i == 0) for (int dx = 0; dx < buttonWidth; dx++) { float t = (float)dx/(buttonWidth-1); context.method_25294(buttonX+dx, buttonY, buttonX+dx+1, buttonY+buttonHeight, 0xFF000000 | ((int)(30*(1-t)) << 16) | ((int)(150+105*t) << 8) | (int)(70+13*t)); }
                else context.method_25294(buttonX, buttonY, buttonX+buttonWidth, buttonY+buttonHeight, 0xFF151A17);
                drawOutline(context, buttonX, buttonY, buttonWidth, buttonHeight, hovered ? TITLE_COLOR : i == 0 ? 0xFF005A28 : PANEL_COLOR); if (hovered) context.method_25294(buttonX+1, buttonY+1, buttonX+buttonWidth-1, buttonY+buttonHeight-1, 0x22FFFFFF);
                float buttonTextWidth = measureText(labels[i],1F); drawScaledText(context, labels[i], buttonX+buttonWidth/2F-buttonTextWidth/2, buttonY+4, 1F, i == 0 ? BUTTON_TEXT : TITLE_COLOR, i != 0);
            }
            // Clearing hotspots leaves only the two popup buttons clickable. pendingSuit keeps the
            // key for the buy action, which clears confirm without waiting for the server.
            SuitEntry pendingSuit = confirm; hotspots.clear(); hotspots.add(new Hotspot(boxX+10, boxY+boxHeight-22, 85, 16, () -> { ModelLoader.sendEvent("suit_buy", pendingSuit.key); confirm = null; })); hotspots.add(new Hotspot(boxX+105, boxY+boxHeight-22, 85, 16, () -> confirm = null));
            // Panel tooltips are dropped while the popup covers the panel.
            tooltip.clear(); hoveredPart = class_1799.field_8037;
        }

        // The panel transform ends here; drawPreview computes its own screen-space box from
        // offsetX, offsetY and scale.
        pose.popMatrix();
        // Must follow the panel so the player is drawn on top of it; drawPreview returns at once
        // while the popup is open.
        drawPreview(context, wornParts, partialTick);
        // Тултипы рисуем уже в обычном screen-space, иначе они унаследуют панельный масштаб.
        if (!hoveredPart.method_7960()) context.method_51437(field_22793, method_25408(class_310.method_1551(), hoveredPart), hoveredPart.method_32347(), mouseX, mouseY, hoveredPart.method_58694(class_9334.field_54198));
        else if (!tooltip.isEmpty()) context.method_51437(field_22793, tooltip, Optional.empty(), mouseX, mouseY, tooltipStyle);
    }

    /** Рисует игрока в деталях выбранного скафандра, затем возвращает ему прежнее снаряжение. */
    private void drawPreview(class_332 context, class_1799[] wornParts, float partialTick) {
        // Nothing is drawn without field_22787 and its field_1724, or while a purchase is pending.
        if (field_22787 == null || field_22787.field_1724 == null || confirm != null) return;
        class_746 player = field_22787.field_1724;
        // Panel area x 136 to 264 and y 22 to 182, mapped through scale and offset into screen
        // coordinates.
        int left = (int)(offsetX+136*scale), top = (int)(offsetY+22*scale), right = (int)(offsetX+264*scale), bottom = (int)(offsetY+182*scale);
        // The first four entries match SLOT_ORDER; the last two are emptied only for the capture
        // below.
        class_1304[] allSlots = {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166, class_1304.field_6173, class_1304.field_6171};
        class_1799[] saved = new class_1799[allSlots.length];
        // Копируем актуальную одежду и руки настоящего игрока, а после захвата renderState возвращаем её.
        for (int i = 0; i < allSlots.length; i++) saved[i] = player.method_6118(allSlots[i]);
        // Captured while the player wears the suit parts, and kept after the real items are put
        // back.
        class_10017 renderState;
        try {
            // Надеваем детали скафандра и освобождаем руки на время снятия состояния отрисовки.
            for (int i = 0; i < 4; i++) player.method_5673(SLOT_ORDER[i], wornParts[i].method_7960() ? class_1799.field_8037 : wornParts[i]);
            player.method_5673(class_1304.field_6173, class_1799.field_8037); player.method_5673(class_1304.field_6171, class_1799.field_8037);
            // Must run between putting on the parts and the finally block; the state it returns is
            // all that is drawn later.
            renderState = field_22787.method_1561().method_3953(player).method_62425(player, 1F);
        } finally {
            // Restores every saved slot even if the capture throws, so the real player's items
            // never stay swapped.
            for (int i = 0; i < allSlots.length; i++) player.method_5673(allSlots[i], saved[i]);
        }
        // Grows with the panel scale, but is never below 10.
        int size = Math.max(10, (int)(58*scale));
        renderState.field_61820 = 0x00F000F0;  // полная яркость освещения
        renderState.field_61823.clear(); renderState.field_61821 = 0;
        // Facing is 180+yaw, plus the interpolated spin unless manualView is set. field_53329 and
        // field_53330 are divided by field_53453 before it is set to 1, so they stay in proportion
        // to a factor of 1.
        if (renderState instanceof class_10042 livingState) { livingState.field_53446 = 180F + yaw + (manualView ? 0F : spin+partialTick*1.2F); livingState.field_53447 = 0F; livingState.field_53448 = 0F; livingState.field_53465 = class_4050.field_18076; livingState.field_53451 = 0F; livingState.field_53450 = 0F; livingState.field_53329 /= livingState.field_53453; livingState.field_53330 /= livingState.field_53453; livingState.field_53453 = 1F; }
        if (renderState instanceof class_10034 armedState) { armedState.field_53410 = false; armedState.field_53412 = false; }
        // The flags tied to index 1 are cleared only when a part exists there, and those tied to
        // indices 2 and 3 only when either of those exists.
        if (renderState instanceof class_10055 playerState) { playerState.field_53532 = false; playerState.field_53525 = null; playerState.field_53539 = 0; playerState.field_53540 = 0; playerState.field_53526 = null; playerState.field_53527 = null; if (!wornParts[1].method_7960()) { playerState.field_53544 = false; playerState.field_53530 = false; playerState.field_53531 = false; } if (!wornParts[2].method_7960() || !wornParts[3].method_7960()) { playerState.field_53545 = false; playerState.field_53546 = false; } }
        Quaternionf heading = new Quaternionf().rotateZ((float)Math.PI), pitch = new Quaternionf().rotateX((float)Math.toRadians(-6));
        // The pivot height is half of field_53330 plus 0.0625. heading is a half turn about Z
        // combined with the same −6° X pitch that is also passed on its own.
        heading.mul(pitch); context.method_70856(renderState, size, new Vector3f(0F, renderState.field_53330/2F+.0625F, 0F), heading, pitch, left, top, right, bottom);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Any click whose method_74245 is not 0 is swallowed without effect. Coordinates are
        // mapped into panel units exactly as in method_25394.
        if (click.method_74245() != 0) return true; double localX = (click.comp_4798()-offsetX)/scale, localY = (click.comp_4799()-offsetY)/scale;
        // Iterates a copy so a running action cannot disturb the loop. Only the first matching
        // hotspot fires.
        for (Hotspot hotspot : List.copyOf(hotspots)) if (hotspot.contains(localX,localY)) { hotspot.action.run(); return true; }
        // Dragging starts only when no hotspot matched, no popup is open, and the click lands
        // inside the preview area. Every click is reported as handled.
        if (confirm == null && localX > PREVIEW_LEFT && localX < PREVIEW_RIGHT && localY > 22 && localY < 182) dragging = true;
        return true;
    }

    /**
     * Horizontal movement in panel units turns the preview by 2.2 degrees per unit and switches to
     * manual view.
     */
    @Override public boolean method_25403(class_11909 click, double deltaX, double deltaY) { if (dragging) { manualView = true; yaw += (float)(deltaX/scale)*2.2F; return true; } return super.method_25403(click, deltaX, deltaY); }

    /**
     * Releasing ends any drag before the default handling runs.
     */
    @Override public boolean method_25406(class_11909 click) { dragging = false; return super.method_25406(click); }

    @Override public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Only the grid side, left of x 134 in panel units, scrolls, and only without a popup.
        // Each event moves one row whatever its size; the upper clamp happens on the next render.
        double localX = (mouseX-offsetX)/scale; if (confirm == null && localX < PREVIEW_LEFT) { scroll = Math.max(0, scroll-(int)Math.signum(verticalAmount)); return true; } return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Key code 256 first closes a pending purchase popup, and only when none is open does it call
     * method_25419.
     */
    @Override public boolean method_25404(class_11908 key) { if (key.comp_4795() == 256) { if (confirm != null) confirm = null; else method_25419(); return true; } return super.method_25404(key); }
}
