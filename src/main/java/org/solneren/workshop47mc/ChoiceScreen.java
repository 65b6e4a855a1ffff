/*
 * Shows a server-supplied set of choices on a 640 by 360 canvas scaled to the window, three at a
 * time with wheel scrolling. loadChoices stores the JSON package and hands it to CameraRig. Each
 * render rebuilds the buttons list that the mouse handler hit-tests. A click on an available
 * button sends a choose message with that choice's index, then blocks further clicks until the
 * next loadChoices. The package's locked flag stops key-based closing and, together with a camera
 * object, lets CameraRig take over; closing sends a close message.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
import net.minecraft.class_5481;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

public final class ChoiceScreen extends class_437 {
    /**
     * Hit area of one drawn choice in canvas coordinates; index comes from the choice's own index
     * field, not its position in the array.
     */
    private record ChoiceButton(int index, int x, int y, int width, int height, boolean enabled) {}

    private JsonObject content = new JsonObject();
    private int scrollOffset;
    /**
     * Set by the first successful click and cleared only by loadChoices; while it is set every
     * choice is drawn and treated as unavailable.
     */
    private boolean clicked;
    private boolean closed;
    /**
     * scale and the offsets are recomputed on each render and reused by the click handler; before
     * the first render they are 1 and 0 and buttons is empty, so clicks hit nothing.
     */
    private double scale = 1.0D;
    private double offsetX;
    private double offsetY;
    private final List<ChoiceButton> buttons = new ArrayList<>();

    public ChoiceScreen() {
        super(class_2561.method_43470("Выбор реплики"));
    }

    public void loadChoices(JsonObject package_) {
        content = package_;
        clicked = false;
        CameraRig.loadCamera(package_);
    }

    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float tickProgress) {
    }

    @Override
    protected void method_57734(class_332 graphics) {
    }

    private static String stripFormatting(String text) {
        // Only § codes are removed here, unlike the guide HUD, which also strips & codes.
        return text == null ? "" : text.replaceAll("§[0-9a-fk-orxA-FK-ORX]", "");
    }

    private boolean isLocked() {
        // A package without locked counts as unlocked.
        return content.has("locked") && content.get("locked").getAsBoolean();
    }

    public boolean hasCameraLock() {
        return isLocked() && content.has("camera");
    }

    public boolean isLockedFlag() {
        return isLocked();
    }

    @Override
    public boolean method_25422() {
        // Escape closes the screen only while the scene is not locked.
        return !isLocked();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float tickProgress) {
        scale = Math.min(field_22789 / 640.0D, field_22790 / 360.0D);
        offsetX = (field_22789 - 640.0D * scale) / 2.0D;
        offsetY = (field_22790 - 360.0D * scale) / 2.0D;
        // The mouse is mapped back into canvas coordinates: at 1280 by 720 the scale is 2, so a
        // mouse at (100, 50) lands at (50, 25).
        int scaledMouseX = (int) ((mouseX - offsetX) / scale);
        int scaledMouseY = (int) ((mouseY - offsetY) / scale);
        buttons.clear();
        List<class_2561> tooltipLines = new ArrayList<>();

        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate((float) offsetX, (float) offsetY);
        pose.scale((float) scale, (float) scale);

        JsonArray choices = content.has("choices")
                ? content.getAsJsonArray("choices")
                : new JsonArray();
        // Clamped on every frame because the wheel handler only bounds it from below; with 5
        // choices the offset stays within 0 to 2.
        scrollOffset = Math.clamp(scrollOffset, 0, Math.max(0, choices.size() - 3));
        for (int index = scrollOffset; index < Math.min(choices.size(), scrollOffset + 3); index++) {
            JsonObject choice = choices.get(index).getAsJsonObject();
            int x = 5;
            int y = 10 + (index - scrollOffset) * 61;
            int width = 197;
            int height = 49;
            boolean available = choice.get("enabled").getAsBoolean() && !clicked;
            boolean hovered = scaledMouseX >= x && scaledMouseX < x + width
                    && scaledMouseY >= y && scaledMouseY < y + height;

            FontGlyphRenderer.drawGlyph(graphics, hovered && available
                    ? 57816
                    : 57813, x, y, width, height);

            String text = choice.get("text").getAsString();
            boolean used = choice.has("used") && choice.get("used").getAsBoolean();
            List<class_5481> lines = field_22793.method_1728(
                    class_2561.method_43470(stripFormatting(text))
                            .method_27694(style -> style.method_36140(used || text.contains("§m"))),
                    width - 23);
            int visibleLines = Math.min(4, lines.size());
            int textHeight = visibleLines == 0 ? 0
                    : field_22793.field_2000 + (visibleLines - 1) * (field_22793.field_2000 + 2);
            int topPadding = 8;
            int bottomPadding = 8;
            // This reduces to (height - 16 - textHeight) / 2, the same centring the guide HUD
            // uses.
            int textY = y + topPadding + Math.max(
                    0,
                    (y + height - bottomPadding - (y + topPadding) - textHeight) / 2);

            for (int lineIndex = 0; lineIndex < Math.min(4, lines.size()); lineIndex++) {
                class_5481 line = lines.get(lineIndex);
                graphics.method_35720(field_22793, line,
                        x + (width - field_22793.method_30880(line)) / 2,
                        textY + lineIndex * (field_22793.field_2000 + 2),
                        available ? (hovered ? -1 : -11141121) : -8947057);
            }

            // For a hovered, disabled, not-yet-used choice, each object entry in missing adds one
            // tooltip line: the icon text followed by the amount.
            if (hovered && !choice.get("enabled").getAsBoolean() && !used && choice.has("missing")) {
                for (JsonElement missingEntry : choice.getAsJsonArray("missing")) {
                    if (!missingEntry.isJsonObject()) continue;
                    JsonObject missing = missingEntry.getAsJsonObject();
                    tooltipLines.add(class_2561.method_43470(missing.get("icon").getAsString())
                            .method_54663(0xFFFFFF)
                            .method_10852(class_2561.method_43470(" " + missing.get("amount").getAsLong())
                                    .method_54663(0xFF5555)));
                }
            }
            // Unavailable choices are registered too; the click handler checks enabled itself.
            buttons.add(new ChoiceButton(
                    choice.get("index").getAsInt(), x, y, width, height, available));
        }

        FontGlyphRenderer.drawGlyph(graphics, 57814, 0, 145, 320, 0xD5);
        FontGlyphRenderer.drawGlyph(graphics, 57815, 320, 145, 320, 0xD5);
        if (content.has("name")) {
            graphics.method_27534(field_22793,
                    class_2561.method_43470(stripFormatting(content.get("name").getAsString())),
                    105, 262, -11141121);
        }
        FontGlyphRenderer.drawGlyph(graphics, 57812, 44, 274, 130, 3);
        if (content.has("text")) {
            List<class_5481> lines = field_22793.method_1728(
                    class_2561.method_43470(stripFormatting(content.get("text").getAsString())),
                    430);
            for (int index = 0; index < Math.min(4, lines.size()); index++) {
                graphics.method_35720(field_22793, lines.get(index),
                        42, 299 + index * 11, -11141121);
            }
        }

        pose.popMatrix();
        // The tooltip is drawn after the pop, at the raw mouse position and outside the scaled
        // canvas.
        if (!tooltipLines.isEmpty()) {
            graphics.method_51434(field_22793, tooltipLines, mouseX, mouseY);
        }
    }

    @Override
    public boolean method_25402(class_11909 mouseButtonEvent, boolean doubleClick) {
        // Every click event is consumed; only a method_74245 of 0 is considered, and nothing
        // happens once a choice has been sent.
        if (mouseButtonEvent.method_74245() != 0 || clicked) return true;
        double scaledX = (mouseButtonEvent.comp_4798() - offsetX) / scale;
        double scaledY = (mouseButtonEvent.comp_4799() - offsetY) / scale;
        for (ChoiceButton button : buttons) {
            if (button.enabled && scaledX >= button.x && scaledX < button.x + button.width
                    && scaledY >= button.y && scaledY < button.y + button.height) {
                // clicked is set before sending so the same button cannot fire twice before new
                // choices arrive.
                clicked = true;
                field_22787.method_1483().method_4873(class_1109.method_4757(
                        class_3414.method_47908(class_2960.method_60655(
                                "workshop47", "menu_button_1")), 1.0F, 0.5F));
                ChoiceMessenger.send("choose", button.index);
                break;
            }
        }
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // A negative vertical moves one choice later, and anything else moves one earlier,
        // including a purely horizontal scroll; the upper bound is applied at the next render.
        scrollOffset = Math.max(0, scrollOffset + (vertical < 0.0D ? 1 : -1));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 keyEvent) {
        // The E key closes the screen unless the scene is locked, and is consumed either way, so
        // the parent handler never sees it.
        if (keyEvent.comp_4795() == GLFW.GLFW_KEY_E) {
            if (!isLocked()) method_25419();
            return true;
        }
        return super.method_25404(keyEvent);
    }

    @Override
    public void method_25419() {
        // The server is told about the close before the screen itself closes.
        ChoiceMessenger.send("close", 0);
        closed = true;
        super.method_25419();
    }

    @Override
    public void method_25432() {
        // Resetting CameraRig clears its target and sets startTime to 0, so the next package's
        // camera starts its easing afresh.
        CameraRig.reset();
        if (!closed) ChoiceMessenger.send("close", 0);
        closed = true;
    }
}
