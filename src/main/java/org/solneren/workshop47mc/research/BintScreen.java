/*
 * Draws a panel with up to eight body-part heal buttons, each with half-heart meters, plus an item
 * preview, a player preview, a status line and a cancel button, and turns clicks into actions sent
 * through ModelLoader.sendAction. applyState replaces the screen's data from a JSON object. Each
 * render rebuilds clickAreas from that data, and method_25402 hit-tests against the areas from the
 * latest frame. The layout is written in a fixed 342 by 182 space; method_25426 computes scale and
 * offsets, and the same mapping converts mouse positions back. closeScreen and method_25432 share
 * the closed flag, so a close action is sent only when the screen was not closed through
 * closeScreen.
 */
package org.solneren.workshop47mc.research;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2509;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_7923;

import org.lwjgl.glfw.GLFW;

public final class BintScreen extends class_437 {
    private record PartEntry(String key, String name, int current, int max, boolean canHeal) {}

    /**
     * Bounds are half-open: the left and top edges count as inside, the right and bottom edges do
     * not.
     */
    private record ClickArea(float originX, float originY, float width, float height, Runnable onClick) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= originX && mouseX < originX + width && mouseY >= originY && mouseY < originY + height;
        }
    }

    /**
     * Size of the logical layout space; every draw coordinate below is in these units before
     * scaling.
     */
    static final int WIDTH = 342;
    static final int HEIGHT = 182;
    static final int PANEL_HEIGHT = 156;

    private static final int ACTIVE_BORDER_COLOR = 0xFF19E26B;
    private static final int IDLE_BORDER_COLOR = 0xFF0E7A3B;
    private static final int ACTIVE_TEXT_COLOR = 0xFFF2F2F2;
    private static final int IDLE_TEXT_COLOR = 0xFF7E8A82;
    private static final int STATUS_COLOR = 0xFFE04848;
    /**
     * Top edge of each button row; part indexes 0 to 3 use the left column and 4 to 7 the right
     * column.
     */
    private static final int[] ROW_Y = {16, 43, 70, 97};
    private static final int COL_LEFT = 14;
    private static final int COL_RIGHT = 250;
    private static final int BUTTON_WIDTH = 78;
    private static final int BUTTON_HEIGHT = 16;
    private static final int MAX_HEARTS = 3;

    /**
     * The order of the JSON array decides which slot each part occupies.
     */
    private final List<PartEntry> parts = new ArrayList<>();
    private class_1799 previewStack = class_1799.field_8037;
    private boolean applying;
    private boolean hasBint;
    private String message = "";
    private long messageTime;
    /**
     * Starts at -1 so that the first non-empty message with any other id starts the display timer.
     */
    private int messageId = -1;
    private class_2960 tooltipId;
    /**
     * Cleared and refilled on every render, so a click always uses the layout of the latest frame.
     */
    private final List<ClickArea> clickAreas = new ArrayList<>();
    /**
     * GUI units per layout unit, applied both to drawing and to the conversion of mouse positions.
     */
    private float scale = 1;
    private float offsetX;
    private float offsetY;
    private boolean closed;

    BintScreen() {
        super(class_2561.method_43470("Бинт"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    protected void method_25426() {
        var window = class_310.method_1551().method_22683();
        int screenWidth = window.method_4489();
        int screenHeight = window.method_4506();
        float guiScale = window.method_4495();

        // Pick the largest integer scale that still fits the framebuffer
        int uiScale = Math.max(1, Math.round(Math.min(screenWidth * 0.72f / WIDTH, screenHeight * 0.78f / HEIGHT)));
        // Example: a 1920 by 1080 framebuffer gives min(4.04, 4.63), which rounds to 4; 1368 is at
        // most 96% of 1920 and 728 is at most 94% of 1080, so 4 stays. The loop steps down while
        // the panel would be too wide or too tall.
        while (uiScale > 1 && (WIDTH * uiScale > screenWidth * 0.96f || HEIGHT * uiScale > screenHeight * 0.94f)) {
            uiScale--;
        }

        // Framebuffer pixels divided by guiScale give GUI units. With guiScale 2 and uiScale 4,
        // scale is 2 and offsetX is (1920 - 1368) / 2 / 2 = 138.
        scale = uiScale / guiScale;
        offsetX = Math.round((screenWidth - WIDTH * uiScale) / 2f) / guiScale;
        offsetY = Math.round((screenHeight - HEIGHT * uiScale) / 2f) / guiScale;
    }

    /**
     * Every field except tooltip, item and nbt is required: a missing one makes get return null,
     * and the call throws after parts may already have been cleared.
     */
    void applyState(JsonObject data) {
        parts.clear();
        for (var entry : data.getAsJsonArray("parts")) {
            JsonObject object = entry.getAsJsonObject();
            parts.add(new PartEntry(
                    object.get("key").getAsString(),
                    object.get("name").getAsString(),
                    object.get("current").getAsInt(),
                    object.get("max").getAsInt(),
                    object.get("canHeal").getAsBoolean()
            ));
        }

        applying = data.get("applying").getAsBoolean();
        hasBint = data.get("hasBint").getAsBoolean();
        tooltipId = data.has("tooltip") ? class_2960.method_12829(data.get("tooltip").getAsString()) : null;

        String nextMessage = data.get("message").getAsString();
        int nextMessageId = data.get("messageId").getAsInt();
        // The timer restarts only for a non-empty message with a new id, so sending the same id
        // again does not extend the four-second display.
        if (!nextMessage.isEmpty() && nextMessageId != messageId) {
            messageTime = System.currentTimeMillis();
        }

        messageId = nextMessageId;
        message = nextMessage;

        // Reset first, so a state without "item" clears any earlier preview.
        previewStack = class_1799.field_8037;
        if (data.has("item")) {
            class_310 client = class_310.method_1551();
            var item = class_7923.field_41178.method_63535(
                    class_2960.method_60654(data.get("item").getAsString()));
            class_1799 stack = new class_1799(item);

            // NBT is applied only while client.field_1687 is set, because the parse takes its
            // registries from it.
            if (data.has("nbt") && client.field_1687 != null) {
                try {
                    byte[] bytes = Base64.getDecoder().decode(data.get("nbt").getAsString());
                    // Payloads over 8192 bytes are ignored, the read is capped at 1024 * 1024, and
                    // any decode or parse failure keeps the plain item stack.
                    if (bytes.length <= 8192) {
                        class_2487 nbt = class_2507.method_10629(new ByteArrayInputStream(bytes),
                                class_2505.method_53899(1_024L * 1_024L));
                        stack = class_1799.field_24671
                                .parse(client.field_1687.method_30349().method_57093(class_2509.field_11560), nbt)
                                .result()
                                .orElse(stack);
                    }
                } catch (Exception ignored) {
                }
            }

            previewStack = stack;
        }
    }

    void closeScreen() {
        // Set before the screen is switched, so method_25432, running as a result, does not also
        // send "bint_close".
        closed = true;
        if (field_22787 != null && field_22787.field_1755 == this) {
            field_22787.method_1507(null);
        }
    }

    @Override
    public void method_25432() {
        // Sends "bint_close" at most once, and only when the close did not come from closeScreen.
        if (!closed) {
            ModelLoader.sendAction("bint_close", "");
        }

        closed = true;
    }

    /**
     * Scales around the text's own top-left corner at (x, y), so the position is not affected by
     * the scale.
     */
    private void drawText(class_332 context, String text, float x, float y, float textScale, int color) {
        var matrices = context.method_51448();
        matrices.pushMatrix();
        matrices.translate(x, y);
        matrices.scale(textScale, textScale);
        context.method_51439(field_22793, class_2561.method_43470(text), 0, 0, color, true);
        matrices.popMatrix();
    }

    /**
     * Four one-unit strips drawn inside the rectangle's bounds: top, bottom, left and right.
     */
    private void drawBorder(class_332 context, int x, int y, int width, int height, int color) {
        context.method_25294(x, y, x + width, y + 1, color);
        context.method_25294(x, y + height - 1, x + width, y + height, color);
        context.method_25294(x, y, x + 1, y + height, color);
        context.method_25294(x + width - 1, y, x + width, y + height, color);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Inverts the translate and scale applied below, so hover tests can use layout
        // coordinates.
        float relativeMouseX = (mouseX - offsetX) / scale;
        float relativeMouseY = (mouseY - offsetY) / scale;

        clickAreas.clear();
        List<class_2561> tooltip = new ArrayList<>();

        var matrices = context.method_51448();
        matrices.pushMatrix();
        matrices.translate(offsetX, offsetY);
        matrices.scale(scale, scale);

        // Without the panel texture, a plain frame with a gradient inset is drawn instead.
        if (!TextureCache.drawImage(context, "bint/panel", 0, 0, WIDTH, PANEL_HEIGHT)) {
            context.method_25294(0, 0, WIDTH, PANEL_HEIGHT, 0xFF000000);
            context.method_25294(1, 1, WIDTH - 1, PANEL_HEIGHT - 1, 0xFF403C3B);
            context.method_25296(10, 12, WIDTH - 12, PANEL_HEIGHT - 15, 0xFF0C0D0C, 0xFF1A1B1B);
        }

        // At most eight parts are shown; any extra entries in parts are not drawn and get no click
        // area.
        for (int index = 0; index < parts.size() && index < 8; index++) {
            PartEntry part = parts.get(index);
            // For example, index 5 is in the right column on row 1, so its button sits at x 250, y
            // 43.
            boolean rightColumn = index >= 4;
            int row = index % 4;

            int buttonY = ROW_Y[row];
            int buttonX = rightColumn ? COL_RIGHT : COL_LEFT;
            boolean hovered = part.canHeal
                    && relativeMouseX >= buttonX
                    && relativeMouseX < buttonX + BUTTON_WIDTH
                    && relativeMouseY >= buttonY
                    && relativeMouseY < buttonY + BUTTON_HEIGHT;

            context.method_25294(
                    buttonX,
                    buttonY,
                    buttonX + BUTTON_WIDTH,
                    buttonY + BUTTON_HEIGHT,
                    hovered ? 0xFF1E3B2A : 0xFF151A17
            );
            drawBorder(context, buttonX, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT, part.canHeal ? ACTIVE_BORDER_COLOR : IDLE_BORDER_COLOR);

            float textWidth = field_22793.method_1727(part.name);
            // Names wider than 72 units shrink to fit; a 96-unit name gets a scale of 0.75 and is
            // re-centred using its scaled width.
            float textScale = Math.min(1, 72 / textWidth);
            drawText(
                    context,
                    part.name,
                    buttonX + BUTTON_WIDTH / 2f - textWidth * textScale / 2f,
                    buttonY + BUTTON_HEIGHT / 2f - 3.5f * textScale,
                    textScale,
                    part.canHeal ? ACTIVE_TEXT_COLOR : IDLE_TEXT_COLOR
            );

            if (part.canHeal) {
                clickAreas.add(new ClickArea(buttonX, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT, () ->
                        ModelLoader.sendAction("bint_apply", part.key)));
            }

            // Up to three hearts, with the fill rounded to halves. For current 5 and max 10 the
            // fill is round(3.0) / 2 = 1.5, so the hearts are full, half and empty. A max of 0 or
            // less shows one empty heart.
            int maxHearts = Math.max(1, Math.min(MAX_HEARTS, part.max));
            float filledHearts = part.max <= 0 ? 0 : Math.round(part.current * maxHearts * 2f / part.max) / 2f;
            int heartsWidth = maxHearts * 9;
            // Right-column hearts sit left of their button and left-column hearts sit right of it,
            // each with a 3-unit gap.
            int heartsX = rightColumn ? buttonX - 3 - heartsWidth : buttonX + BUTTON_WIDTH + 3;
            int heartsY = buttonY + BUTTON_HEIGHT / 2 - 4;

            for (int heart = 0; heart < maxHearts; heart++) {
                // Hearts in the right column fill from right to left
                int heartIndex = rightColumn ? maxHearts - 1 - heart : heart;
                String icon = heartIndex + 1 <= filledHearts
                        ? "heart_full"
                        : heartIndex + 0.5f <= filledHearts ? "heart_half" : "heart_empty";
                TextureCache.drawImage(context, "bint/" + icon, heartsX + heart * 9, heartsY, 9, 9);
            }

            boolean hoveringHearts = relativeMouseX >= heartsX
                    && relativeMouseX < heartsX + heartsWidth
                    && relativeMouseY >= heartsY
                    && relativeMouseY < heartsY + 9;
            // The tooltip appears over the hearts or the button whether or not the part can be
            // healed. The reasons are checked in this order: already full, bandage being applied,
            // no bandage, then the click prompt.
            if (hoveringHearts
                    || relativeMouseX >= buttonX
                    && relativeMouseX < buttonX + BUTTON_WIDTH
                    && relativeMouseY >= buttonY
                    && relativeMouseY < buttonY + BUTTON_HEIGHT) {
                tooltip.add(class_2561.method_43470(part.name).method_10862(class_2583.field_24360.method_36139(0x2FD061)));
                tooltip.add(class_2561.method_43470("Состояние: " + part.current + " / " + part.max)
                        .method_10862(class_2583.field_24360.method_36139(0xFFFFFF)));

                if (part.current >= part.max) {
                    tooltip.add(class_2561.method_43470("Лечение не требуется")
                            .method_10862(class_2583.field_24360.method_36139(0xAAAAAA)));
                } else if (applying) {
                    tooltip.add(class_2561.method_43470("Бинт уже накладывается")
                            .method_10862(class_2583.field_24360.method_36139(0xAAAAAA)));
                } else if (!hasBint) {
                    tooltip.add(class_2561.method_43470("Нет бинта")
                            .method_10862(class_2583.field_24360.method_36139(0xE04848)));
                } else {
                    tooltip.add(class_2561.method_43470("Нажмите, чтобы наложить бинт")
                            .method_10862(class_2583.field_24360.method_36139(0xAAAAAA)));
                }
            }
        }

        int previewX = 138;
        int previewY = 15;
        int previewWidth = 66;
        int previewHeight = 102;
        context.method_25296(
                previewX,
                previewY,
                previewX + previewWidth,
                previewY + previewHeight,
                0xFF0B1F15,
                0xFF14402B
        );
        drawBorder(context, previewX, previewY, previewWidth, previewHeight, 0xFF1F9C55);

        if (!previewStack.method_7960()) {
            var itemMatrices = context.method_51448();
            itemMatrices.pushMatrix();
            // The matrices are still in layout space here, so the item is placed at fixed layout
            // coordinates at 7/8 size.
            itemMatrices.translate(13, 124);
            itemMatrices.scale(0.875f, 0.875f);
            context.method_51427(previewStack, 0, 0);
            itemMatrices.popMatrix();
        }

        String statusMessage = applying
                ? "Бинт накладывается..."
                : !hasBint
                ? "Нет бинта"
                : "Выберите, где применить элемент";
        // An event message replaces the status line for four seconds after messageTime. Everything
        // is drawn red except the idle status line when a bandage is available.
        boolean showMessage = !message.isEmpty() && System.currentTimeMillis() - messageTime < 4_000;
        String displayMessage = showMessage ? message : statusMessage;
        int statusTextColor = !showMessage && hasBint ? ACTIVE_TEXT_COLOR : STATUS_COLOR;
        // Centred on 171, half of WIDTH.
        drawText(context, displayMessage, WIDTH / 2 - field_22793.method_1727(displayMessage) / 2f, 128, 1, statusTextColor);

        int cancelX = 72;
        int cancelY = 161;
        int cancelWidth = 198;
        int cancelHeight = 20;
        boolean cancelHovered = relativeMouseX >= cancelX
                && relativeMouseX < cancelX + cancelWidth
                && relativeMouseY >= cancelY
                && relativeMouseY < cancelY + cancelHeight;

        context.method_52706(
                class_10799.field_56883,
                class_2960.method_60656(cancelHovered ? "widget/button_highlighted" : "widget/button"),
                cancelX,
                cancelY,
                cancelWidth,
                cancelHeight
        );
        drawText(
                context,
                "Отмена",
                cancelX + cancelWidth / 2f - field_22793.method_1727("Отмена") / 2f,
                cancelY + 6,
                1,
                cancelHovered ? 0xFFFFFFA0 : 0xFFF2F2F2
        );
        // Added last, after the part buttons; the cancel area runs method_25419, just as key code
        // 256 does in method_25404.
        clickAreas.add(new ClickArea(cancelX, cancelY, cancelWidth, cancelHeight, this::method_25419));

        // Popped before the preview, whose bounds are computed in screen units by hand below.
        matrices.popMatrix();

        // The bounds sit one unit inside the preview border. With offsetX 138 and scale 2, left =
        // 138 + 139 * 2 = 416.
        int scissorLeft = (int) (offsetX + (previewX + 1) * scale);
        int scissorTop = (int) (offsetY + (previewY + 1) * scale);
        int scissorRight = (int) (offsetX + (previewX + previewWidth - 1) * scale);
        int scissorBottom = (int) (offsetY + (previewY + previewHeight - 1) * scale);

        // Skipped when there is no client or player; the size grows with scale but is never less
        // than 8.
        if (field_22787 != null && field_22787.field_1724 != null) {
            class_490.method_2486(
                    context,
                    scissorLeft,
                    scissorTop,
                    scissorRight,
                    scissorBottom,
                    Math.max(8, (int) (46 * scale)),
                    0.0625f,
                    mouseX,
                    mouseY,
                    field_22787.field_1724
            );
        }

        if (!tooltip.isEmpty()) {
            // Drawn last and with the raw mouse position, so the tooltip is on top and unscaled.
            context.method_51437(field_22793, tooltip, Optional.empty(), mouseX, mouseY, tooltipId);
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Other buttons are consumed with no action; this method always returns true.
        if (click.method_74245() != 0) {
            return true;
        }

        double relativeMouseX = (click.comp_4798() - offsetX) / scale;
        double relativeMouseY = (click.comp_4799() - offsetY) / scale;

        // Iterates over a copy, so an action that changes clickAreas does not disturb the loop;
        // only the first area hit runs.
        for (ClickArea area : List.copyOf(clickAreas)) {
            if (area.contains(relativeMouseX, relativeMouseY)) {
                area.onClick.run();
                return true;
            }
        }

        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Escape closes the screen the same way as the cancel button; all other keys go to the
        // superclass.
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }

        return super.method_25404(input);
    }
}
