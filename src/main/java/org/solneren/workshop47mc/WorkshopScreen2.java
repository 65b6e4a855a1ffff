/*
 * Full-screen menu that draws a state snapshot held in a JsonObject and turns clicks into actions
 * sent through ActionDispatcher. setData replaces the snapshot. Each frame, method_25394 fits a
 * fixed 640x360 layout into the window, clears the button list and redraws either the main page
 * (avatar, level and resource counters, stat rows, body/mind/will allocation) or the quest page.
 * Every drawn button records its hit box in the shared buttons list, so method_25402 can only
 * react to what the last frame drew, and it tests clicks in the same layout coordinates. Closing
 * sends a close action before the screen goes away.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

public final class WorkshopScreen2 extends class_437 {
    /**
     * Snapshot from setData. The getters return 0, false or an empty string for missing keys, so
     * drawing works before any data has arrived.
     */
    private JsonObject data = new JsonObject();
    /**
     * Chooses the quest page over the main page on every frame; completedView then picks completed
     * versus active quests.
     */
    private boolean questView;
    private boolean completedView;
    /**
     * Set when the snapshot opens straight into quests. In that mode the back button closes the
     * whole screen instead of returning to the main page, and the key binding also closes it.
     */
    private boolean questMode;
    private boolean closed;
    /**
     * Smoothed avatar head angles, eased toward the mouse each frame in drawMainPage using the
     * time elapsed since lastFrameNanos.
     */
    private float yaw;
    private float pitch;
    private long lastFrameNanos = System.nanoTime();
    private int selectedIndex;
    /**
     * descriptionScroll counts wrapped description lines and questScroll counts list rows. The
     * wheel only keeps them non-negative; the upper bound is applied while drawing.
     */
    private int descriptionScroll;
    private int questScroll;
    /**
     * Recomputed each frame together with the offsets; toLocalX and toLocalY invert them so mouse
     * positions can be compared against layout coordinates.
     */
    private double scale = 1;
    private double offsetX;
    private double offsetY;

    /**
     * Rebuilt from scratch by the draw calls on every frame and read by click handling.
     */
    private final List<Button> buttons = new ArrayList<>();

    /**
     * Hit box in layout coordinates. A disabled button still swallows a click but runs nothing and
     * plays no sound.
     */
    private record Button(int left, int top, int width, int height, boolean enabled, Runnable action) {}

    public WorkshopScreen2() {
        super(class_2561.method_43470("Я"));
    }

    /**
     * Stores the given object as the snapshot. A mode of quests turns on quest view and quest
     * mode, and later data never turns them off. selectedIndex is clamped to the new list; an
     * empty list gives max(0, min(i, -1)) = 0.
     */
    public void setData(JsonObject json) {
        data = json;
        if (getString("mode").equals("quests")) {
            questMode = true;
            questView = true;
        }
        selectedIndex = Math.max(0, Math.min(selectedIndex, getQuests().size() - 1));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private long getLong(String key) {
        return data.has(key) ? data.get(key).getAsLong() : 0;
    }

    private boolean getBool(String key) {
        return data.has(key) && data.get(key).getAsBoolean();
    }

    private String getString(String key) {
        return data.has(key) ? data.get(key).getAsString() : "";
    }

    /**
     * Returns the before value alone when both values match, otherwise both joined by an arrow;
     * e.g. 10 and 12 give "10 → 12".
     */
    private String formatChange(String before, String after) {
        String beforeText = getString(before);
        String afterText = getString(after);
        return beforeText.equals(afterText) ? beforeText : beforeText + " \u2192 " + afterText;
    }

    /**
     * Inverse of the frame transform: with scale 2 and offsetX 0, window x 300 maps to layout x
     * 150.
     */
    private double toLocalX(double x) {
        return (x - offsetX) / scale;
    }

    private double toLocalY(double y) {
        return (y - offsetY) / scale;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float partialTick) {
        // Solid fill first. The main page lays a full-window background texture over it, while the
        // quest view keeps only the fill.
        context.method_25294(0, 0, field_22789, field_22790, questView ? -2013265920 : -16317158);
        if (!questView) CognitionTextures.drawTexture(context, "cognition/v2/background.png", 0, 0, field_22789, field_22790);
        // Fit the 640x360 layout into the window, centered
        scale = Math.min(field_22789 / 640.0, field_22790 / 360.0);
        // For a 1920x1080 window, scale is min(3, 3) = 3 and both offsets are 0; for 1920x1200,
        // scale stays 3 and offsetY is (1200 - 1080) / 2 = 60.
        offsetX = (field_22789 - 640 * scale) / 2.0;
        offsetY = (field_22790 - 360 * scale) / 2.0;
        Matrix3x2fStack stack = context.method_51448();
        stack.pushMatrix();
        stack.translate((float) offsetX, (float) offsetY);
        stack.scale((float) scale, (float) scale);
        int localX = (int) toLocalX(mouseX);
        int localY = (int) toLocalY(mouseY);
        // Cleared before drawing, so only hit boxes from this frame stay clickable.
        buttons.clear();
        if (questView) drawQuests(context, localX, localY);
        else drawMainPage(context, localX, localY);
        String message = getString("message");
        // Shows the server message in a bar at the bottom, except blank text and one fixed
        // message, which is never shown.
        if (!message.isBlank() && !message.equals("Уровень повышен")) {
            context.method_25294(160, 335, 480, 356, -586150095);
            context.method_27534(field_22793, class_2561.method_43470(message), 320, 341, -1910798);
        }
        // Pops the layout transform pushed above; each drawing helper pushes and pops its own
        // matrix inside it.
        stack.popMatrix();
    }

    private void drawFrame(class_332 context, int x, int y, int width, int height) {
        FontGlyphRenderer.drawGlyph(context, 57746, x, y, width, height);
    }

    private void drawIconById(class_332 context, int iconId, int x, int y, int width, int height) {
        FontGlyphRenderer.drawGlyph(context, iconId, x, y, width, height);
    }

    /**
     * Shrinks the text to maxWidth but never enlarges it, since fit is capped at 1, then draws it
     * through method_27534, which the callers use with x as a center point; e.g. 236-wide text
     * with maxWidth 118 is drawn at half size.
     */
    private void drawScaledText(class_332 context, class_2561 text, int x, int y, int maxWidth, int color) {
        float fit = Math.min(1f, (float) maxWidth / Math.max(1, field_22793.method_27525(text)));
        Matrix3x2fStack stack = context.method_51448();
        stack.pushMatrix();
        stack.translate(x, y);
        stack.scale(fit, fit);
        context.method_27534(field_22793, text, 0, 0, color);
        stack.popMatrix();
    }

    /**
     * Unlike drawScaledText, this may enlarge up to 1.4x, centers by hand using half the unscaled
     * width, and sits 2 units higher. The outline copy is rebuilt from the plain string so the
     * original's styling does not carry into it, and the real text is drawn last so it lies on
     * top.
     */
    private void drawOutlinedText(class_332 context, class_2561 text, int x, int y, int maxWidth, int color) {
        float fit = Math.min(1.4F, (float) maxWidth / Math.max(1, field_22793.method_27525(text)));
        Matrix3x2fStack stack = context.method_51448();
        stack.pushMatrix();
        stack.translate(x, y - 2);
        stack.scale(fit, fit);
        int x0 = -field_22793.method_27525(text) / 2;
        class_5250 outline = class_2561.method_43470(text.getString());
        // Outline: draw the plain text shifted in all eight directions
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) if (dx != 0 || dy != 0) context.method_51439(field_22793, outline, x0 + dx, dy, -14524530, false);
        }
        context.method_51439(field_22793, text, x0, 0, color, false);
        stack.popMatrix();
    }

    /**
     * Left-aligned variant: scales the label down to fit maxWidth and draws it with its top-left
     * corner at x, y.
     */
    private void drawScaledLabel(class_332 context, String s, int x, int y, int maxWidth, int color) {
        class_5250 label = class_2561.method_43470(s);
        float fit = Math.min(1f, maxWidth / (float) Math.max(1, field_22793.method_27525(label)));
        Matrix3x2fStack stack = context.method_51448();
        stack.pushMatrix();
        stack.translate(x, y);
        stack.scale(fit, fit);
        context.method_27535(field_22793, label, 0, 0, color);
        stack.popMatrix();
    }

    /**
     * Normalises numeric text: "20.50" becomes "20.5" and "3.0" becomes "3". Text that BigDecimal
     * cannot parse comes back unchanged.
     */
    private static String stripZeros(String value) {
        try {
            return new BigDecimal(value).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * Picks the glyph from the enabled and hover state, with separate glyph sets for the minus and
     * plus labels, which also get no text. Other labels are centered and shrunk to leave 7 units
     * on each side. The hit box is registered even when disabled, so such a click is still
     * consumed.
     */
    private void drawButton(class_332 context, String label, int x, int y, int width, int height, boolean enabled, int mouseX, int mouseY, Runnable action) {
        boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        int iconId = enabled ? (hovered ? 57750 : 57751) : 57747;
        if (label.equals("−")) iconId = enabled ? (hovered ? 57753 : 57744) : 57742;
        else if (label.equals("+")) iconId = enabled ? (hovered ? 57752 : 57745) : 57743;
        drawIconById(context, iconId, x, y, width, height);
        if (!label.equals("−") && !label.equals("+")) drawScaledText(context, class_2561.method_43470(label), x + width / 2, y + (height - 8) / 2, width - 14, enabled ? (hovered ? -1 : -11141121) : -11960423);
        buttons.add(new Button(x, y, width, height, enabled, action));
    }

    /**
     * Both values go through stripZeros before they are compared, so "10.0" and "10" count as
     * equal and show once in the neutral color. Otherwise the projected value follows an arrow in
     * a different color.
     */
    private void drawStatRow(class_332 context, String label, String before, String after, int y) {
        drawScaledLabel(context, label + ":", 492, y, 76, -11141121);
        String beforeText = stripZeros(getString(before));
        String afterText = stripZeros(getString(after));
        drawScaledLabel(context, beforeText.equals(afterText) ? beforeText : beforeText + " → " + afterText, 555, y, 55, beforeText.equals(afterText) ? -1 : -11141291);
    }

    /**
     * Shows the eidos left after subtracting the staged cost, against the next threshold; e.g.
     * eidos 50, cost 20 and next 40 render "30 / 40". Without HudModel it falls back to a font
     * icon. Otherwise the text and a 21-unit icon are scaled together to fit 122 units and
     * centered on x 84.
     */
    private void drawEidos(class_332 context) {
        ConfigReset.isAvailable();
        String eidos = getLong("eidos") - getLong("costEidos") + " / " + getLong("nextEidos");
        if (!HudModel.isLoaded()) {
            drawScaledText(context, class_2561.method_43470(eidos + " \uE16A"), 84, 307, 122, -1);
            return;
        }
        int textWidth = field_22793.method_1727(eidos);
        float iconSize = 21;
        float totalWidth = textWidth + 4 + iconSize;
        float fit = Math.min(1f, 122 / totalWidth);
        Matrix3x2fStack stack = context.method_51448();
        stack.pushMatrix();
        stack.translate(84 - totalWidth * fit / 2, 307);
        stack.scale(fit, fit);
        context.method_25303(field_22793, eidos, 0, 0, -1);
        // Moves past the text and a 4-unit gap to the icon's horizontal center, then scales
        // HudModel's reported size down to 21 units.
        stack.translate(textWidth + 4 + iconSize / 2, 4);
        float iconScale = iconSize / Math.max(1, HudModel.getHudSize());
        stack.scale(iconScale, iconScale);
        HudModel.render(context, 0, 0);
        stack.popMatrix();
    }

    private void drawMainPage(class_332 context, int mouseX, int mouseY) {
        if (field_22787.field_1724 != null) {
            // Targets come from the mouse offset to layout point (320, 110); a mouse at x 80 gives
            // atan(240 / 240) = 45 degrees, which is clamped to 30 below.
            float yawTarget = (float) Math.toDegrees(Math.atan((320 - mouseX) / 240.0));
            float pitchTarget = (float) Math.toDegrees(Math.atan((mouseY - 110) / 300.0));
            long nanoTime = System.nanoTime();
            // Frame time is capped at 0.1 s so a long pause does not snap the head. smooth = 1 -
            // e^(-12 dt) keeps easing independent of frame rate and is about 0.18 at 60 fps.
            double dt = Math.min(0.1, (nanoTime - lastFrameNanos) / 1_000_000_000.0);
            lastFrameNanos = nanoTime;
            float smooth = (float) (1 - Math.exp(-12 * dt));
            yaw += (Math.clamp(yawTarget, -30.0F, 30.0F) - yaw) * smooth;
            pitch += (Math.clamp(pitchTarget, -20.0F, 25.0F) - pitch) * smooth;
            // The avatar box is passed in window pixels, so layout positions are converted by hand
            // with the current scale and offsets.
            AvatarRenderer.renderPlayer(context, field_22787.field_1724, (int) Math.round(offsetX + 172 * scale), (int) Math.round(offsetY), (int) Math.round(offsetX + 468 * scale), (int) Math.round(offsetY + 585 * scale), (float) (185 * scale), yaw, pitch);
        }
        drawIconById(context, 57755, 20, 20, 20, 148);
        // Opening quests resets the selection and both scrolls, so indices from earlier state are
        // not reused.
        drawButton(context, "Задания", 18, 204, 132, 27, true, mouseX, mouseY, () -> { questView = true; selectedIndex = 0; descriptionScroll = 0; questScroll = 0; });
        drawButton(context, "Выйти", 18, 236, 132, 27, true, mouseX, mouseY, this::method_25419);
        drawIconById(context, 57748, 18, 274, 132, 74);
        // The arrow and the pending level (current level plus the sum of staged points) appear
        // only while something is staged.
        drawScaledText(context, class_2561.method_43470("Уровень: " + getLong("level") + (getStagedTotal() > 0 ? " → " + (getLong("level") + getStagedTotal()) : "")), 84, 283, 118, -1);
        drawEidos(context);
        drawScaledText(context, class_2561.method_43470(getLong("marbles") - getLong("costMarbles") + " / " + getLong("nextMarbles") + " \uE19A"), 84, 331, 118, -1);
        drawIconById(context, 57746, 486, 24, 132, 76);
        drawStatRow(context, "Здоровье", "health", "projectedHealth", 37);
        drawStatRow(context, "Удача", "luck", "projectedLuck", 61);
        drawStatRow(context, "Запас сил", "stamina", "projectedStamina", 85);
        String[] keys = {"body", "mind", "will"};
        String[] labels = {"Тело", "Разум", "Воля"};
        for (int i = 0; i < 3; i++) {
            String key = keys[i];
            int rowY = 117 + i * 68;
            drawIconById(context, 57740, 486, rowY, 132, 26);
            drawScaledText(context, class_2561.method_43470(labels[i]).method_27694(style -> style.method_10982(true)), 552, rowY + 8, 116, -1);
            // Minus is enabled only while points are staged for this attribute. Both buttons only
            // send an action; the shown numbers change only when new data arrives through setData.
            drawButton(context, "−", 486, rowY + 29, 26, 27, getLong("staged_" + key) > 0, mouseX, mouseY, () -> ActionDispatcher.sendAction("minus_" + key));
            drawIconById(context, 57741, 515, rowY + 29, 74, 27);
            // Shows the base value plus the staged amount, in a different color while anything is
            // staged.
            drawOutlinedText(context, class_2561.method_43470("" + (getLong(key) + getLong("staged_" + key))), 552, rowY + 38, 64, getLong("staged_" + key) > 0 ? -11141121 : -1);
            drawButton(context, "+", 592, rowY + 29, 26, 27, getBool("canAdd"), mouseX, mouseY, () -> ActionDispatcher.sendAction("plus_" + key));
        }
        drawButton(context, "Повышение уровня", 486, 323, 132, 25, getBool("canCommit"), mouseX, mouseY, () -> ActionDispatcher.sendAction("commit"));
    }

    private long getStagedTotal() {
        return getLong("staged_body") + getLong("staged_mind") + getLong("staged_will");
    }

    /**
     * Array for the current tab, or a new empty array when the key is missing, so callers never
     * get null.
     */
    private JsonArray getQuests() {
        String key = completedView ? "completedQuests" : "activeQuests";
        return data.has(key) ? data.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * Removes § color and format codes, e.g. "§aQuest§r" becomes "Quest"; the class also covers
     * uppercase letters and the x marker.
     */
    private static String stripFormatting(String s) {
        return s.replaceAll("§[0-9a-fk-orxA-FK-ORX]", "");
    }

    private void drawPanel(class_332 context, int x, int y, int width, int height) {
        ShapeRenderer.fillRectSized(context, x, y, width, height, -1608484711, 2128025);
    }

    /**
     * 26x26 tab button on the fixed top row at y 10, always enabled.
     */
    private void drawTopButton(class_332 context, int icon, int hoverIcon, int x, int mouseX, int mouseY, Runnable action) {
        boolean hovered = mouseX >= x && mouseX < x + 26 && mouseY >= 10 && mouseY < 36;
        drawIconById(context, hovered ? hoverIcon : icon, x, 10, 26, 26);
        buttons.add(new Button(x, 10, 26, 26, true, action));
    }

    private void drawQuests(class_332 context, int mouseX, int mouseY) {
        drawIconById(context, 57861, 5, -4, 180, 368);
        // The icon depends on completedView so the active tab looks different. Switching tabs
        // resets the selection and both scrolls.
        drawTopButton(context, completedView ? 57864 : 57863, 57863, 52, mouseX, mouseY, () -> { completedView = false; selectedIndex = 0; descriptionScroll = 0; questScroll = 0; });
        drawTopButton(context, completedView ? 57865 : 57866, 57865, 84, mouseX, mouseY, () -> { completedView = true; selectedIndex = 0; descriptionScroll = 0; questScroll = 0; });
        // In quest mode there is no main page to go back to, so this closes the screen.
        drawTopButton(context, 57867, 57868, 116, mouseX, mouseY, () -> { if (questMode) method_25419(); else questView = false; });
        drawIconById(context, 57869, 260, 20, 320, 320);
        JsonArray quests = getQuests();
        // Keeps a full page of five rows when possible; with three quests the scroll stays 0.
        questScroll = Math.clamp(questScroll, 0, Math.max(0, quests.size() - 5));
        // Clips row drawing to the list area; the clip is removed before the detail pane is drawn.
        context.method_44379(11, 52, 179, 342);
        for (int j = questScroll; j < Math.min(quests.size(), questScroll + 5); j++) {
            int index = j;
            int rowY = 55 + (j - questScroll) * 57;
            JsonObject quest = quests.get(j).getAsJsonObject();
            boolean hovered = mouseX >= 14 && mouseX < 174 && mouseY >= rowY && mouseY < rowY + 48;
            drawIconById(context, selectedIndex == j || hovered ? 57870 : 57862, 14, rowY, 160, 48);
            drawScaledLabel(context, stripFormatting(quest.get("title").getAsString()), 24, rowY + 9, 140, -1);
            drawScaledLabel(context, stripFormatting(quest.get("author").getAsString()), 24, rowY + 23, 140, -11141121);
            // index is a per-row copy of j because the lambda needs an effectively final value.
            buttons.add(new Button(14, rowY, 160, 48, true, () -> { selectedIndex = index; descriptionScroll = 0; }));
        }
        context.method_44380();
        if (quests.isEmpty()) return;
        // Clamped again in case the list shrank or the tab changed since the selection was made.
        selectedIndex = Math.min(selectedIndex, quests.size() - 1);
        JsonObject quest = quests.get(selectedIndex).getAsJsonObject();
        Matrix3x2fStack stack = context.method_51448();
        stack.pushMatrix();
        // The title is drawn 1.6x larger, and drawScaledText's limit of 174 applies inside that
        // scale, which is about 278 layout units.
        stack.translate(420, 51);
        stack.scale(1.6F, 1.6F);
        drawScaledText(context, class_2561.method_43470(stripFormatting(quest.get("title").getAsString())), 0, 0, 174, -1);
        stack.popMatrix();
        int objectiveY = 84;
        String objectives = stripFormatting(quest.get("objectives").getAsString());
        if (!objectives.isBlank()) {
            // Each objective line gets its own panel sized to its wrapped rows, 11 per row plus 6
            // and at least 16. A leading >, › or » marker is stripped because a › is drawn anyway.
            for (String line : objectives.split("\n")) {
                String text = line.strip().replaceFirst("^[>›»]\\s*", "");
                List<class_5481> list = field_22793.method_1728(class_2561.method_43470(text), 258);
                drawPanel(context, 282, objectiveY - 3, 277, Math.max(16, list.size() * 11 + 6));
                context.method_25303(field_22793, "›", 286, objectiveY, -8791822);
                for (class_5481 row : list) {
                    context.method_35720(field_22793, row, 298, objectiveY, -1);
                    objectiveY += 11;
                }
                objectiveY += 5;
            }
        }
        // The description starts below the objectives, or at 107 when there are none.
        int descriptionY = objectives.isBlank() ? 107 : Math.max(108, objectiveY + 5);
        int descriptionBottom = 316;
        ArrayList<class_5481> wrapped = new ArrayList<>();
        // Single line breaks join lines; blank lines stay as paragraph gaps
        for (String line : stripFormatting(quest.get("description").getAsString()).replace("\r", "").replaceAll("(?<!\n)\n(?!\n)", " ").split("\n", -1)) {
            // "a\n\nb" splits into "a", "" and "b", so each blank entry becomes one empty row; the
            // -1 limit keeps trailing empty entries.
            if (line.isBlank()) wrapped.add(class_2561.method_43473().method_30937());
            else wrapped.addAll(field_22793.method_1728(class_2561.method_43470(line.strip()), 273));
        }
        int lineHeight = 13;
        // From y 107 down to 316, this gives (316 - 107) / 13 = 16 visible lines.
        int maxLines = Math.max(1, (descriptionBottom - descriptionY) / lineHeight);
        // The upper bound is applied here because the wheel handler only prevents negative values.
        descriptionScroll = Math.clamp(descriptionScroll, 0, Math.max(0, wrapped.size() - maxLines));
        for (int line = descriptionScroll; line < Math.min(wrapped.size(), descriptionScroll + maxLines); line++) context.method_35720(field_22793, wrapped.get(line), 283, descriptionY + (line - descriptionScroll) * lineHeight, -1);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        // A click whose method_74245 value is not 0 is consumed doing nothing. The method returns
        // true on every path.
        if (click.method_74245() != 0) return true;
        double localX = toLocalX(click.comp_4798());
        double localY = toLocalY(click.comp_4799());
        // Iterates a copy, so an action that changes the buttons list cannot disturb the loop. The
        // first matching hit box wins and ends the search even when it is disabled.
        for (Button button : List.copyOf(buttons)) {
            if (localX >= button.left && localX < button.left + button.width && localY >= button.top && localY < button.top + button.height) {
                if (button.enabled) {
                    // Plays the workshop47 menu_button_1 sound with a factor randomised between
                    // 0.9 and 1.1.
                    field_22787.method_1483().method_4873(class_1109.method_4757(class_3414.method_47908(class_2960.method_60655("workshop47", "menu_button_1")), 0.9F + field_22787.field_1724.method_59922().method_43057() * 0.2F, 0.5F));
                    button.action.run();
                }
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (questView) {
            // Over the right pane (layout x 260 and beyond) the wheel moves the description by 3
            // lines, elsewhere the list by 1 row; a negative scrollY moves forward.
            if (toLocalX(mouseX) >= 260) descriptionScroll = Math.max(0, descriptionScroll + (scrollY < 0 ? 3 : -3));
            else questScroll = Math.max(0, questScroll + (scrollY < 0 ? 1 : -1));
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 keyEvent) {
        if (keyEvent.comp_4795() == GLFW.GLFW_KEY_E || questMode && ActionDispatcher.getKeyBinding() != null && ActionDispatcher.getKeyBinding().method_1417(keyEvent)) {
            method_25419();
            return true;
        }
        return super.method_25404(keyEvent);
    }

    @Override
    public void method_25419() {
        // Sends the close action before the screen is removed.
        ActionDispatcher.sendAction("close");
        closed = true;
        super.method_25419();
    }

    @Override
    public void method_25432() {
        // Sends close only if method_25419 did not, so this path still notifies on its own.
        if (!closed) ActionDispatcher.sendAction("close");
        closed = true;
    }
}
