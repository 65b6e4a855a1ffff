/*
 * Drives a choice-guide overlay that the server opens, switches and closes through handleMessage.
 * Messages are keyed by a session id, so those for another session are ignored. While the guide is
 * active, onClientTick polls keys each tick and sends edge-triggered cg_save, cg_view and
 * cg_cancel requests through send. renderHud draws the choice panels, unless vanillaView is set,
 * plus a top help bar. All state is static, and reset runs on join, disconnect, a new cg_open and
 * cg_close.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_5481;
import net.minecraft.class_9779;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

final class ChoiceGuideHud {
    private static String sessionId = "";
    private static String title = "";
    private static String text = "";
    private static final List<String> choices = new ArrayList<>();
    private static boolean active;
    private static boolean vanillaView;
    private static boolean saveKeyWasDown;
    private static boolean viewKeyWasDown;
    private static boolean cancelKeyWasDown;
    /**
     * Counter for the seq field of outgoing messages; reset clears it, so the first message after
     * each open carries 1.
     */
    private static long sequence;

    private ChoiceGuideHud() {}

    static void register() {
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.BOSS_BAR,
                class_2960.method_60655("workshop47mc", "choice_guide"),
                ChoiceGuideHud::renderHud);
        // Tick polling and HUD drawing both read the static state that handleMessage writes.
        ClientTickEvents.END_CLIENT_TICK.register(ChoiceGuideHud::onClientTick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> reset());
    }

    static boolean isActive() {
        return active;
    }

    static void handleMessage(String protocolSessionId, String operation, JsonObject message) {
        if (operation.equals("cg_open")) {
            reset();
            sessionId = protocolSessionId;
            title = JsonNodeTree.getString(message, "name");
            text = JsonNodeTree.getString(message, "text");
            // At most 64 entries are kept. An element that getAsString rejects throws here after
            // reset but before active is set, so the guide stays closed.
            if (message.get("choices") instanceof JsonArray values) {
                for (int i = 0; i < Math.min(64, values.size()); i++) choices.add(values.get(i).getAsString());
            }
            vanillaView = "vanilla".equals(JsonNodeTree.getString(message, "view"));
            active = true;
            class_310 client = class_310.method_1551();
            // Marking the keys as already held means a key that is down at open time must be
            // released before it fires a request.
            cancelKeyWasDown = saveKeyWasDown = viewKeyWasDown = true;
            // onClientTick only counts keys while field_1755 is null, so an open screen is
            // dismissed here to make the guide's keys usable at once.
            if (client.field_1755 != null) client.method_1507(null);
            return;
        }
        // cg_view and cg_close only apply to the session that opened the guide; anything else is
        // dropped silently.
        if (!active || !protocolSessionId.equals(sessionId)) return;
        if (operation.equals("cg_view")) vanillaView = "vanilla".equals(JsonNodeTree.getString(message, "view"));
        if (operation.equals("cg_close")) reset();
    }

    private static void reset() {
        active = vanillaView = false;
        text = title = sessionId = "";
        choices.clear();
        sequence = 0L;
    }

    private static void send(String operation) {
        // Nothing is sent while the guide is closed or the channel cannot send, and in that case
        // the sequence number is not consumed.
        if (!active || !ClientPlayNetworking.canSend(ActionSender.ChoicePayload.ID)) return;
        JsonObject message = new JsonObject();
        message.addProperty("v", 1);
        message.addProperty("session", sessionId);
        message.addProperty("seq", ++sequence);
        message.addProperty("op", operation);
        message.addProperty("key", "");
        try {
            ChannelRegistry.sendPayload(new ActionSender.ChoicePayload(message.toString()));
        } catch (RuntimeException ignored) {
            // Гид выбора не должен аварийно завершать клиент.
        }
    }

    private static void onClientTick(class_310 client) {
        if (!active || client.field_1724 == null) return;
        // With a screen open every key reads as released, so the was-down flags drop to false, and
        // a key still held when the screen closes fires on the next tick.
        boolean menuClosed = client.field_1755 == null;
        class_1041 window = client.method_22683();
        boolean saveDown = menuClosed && (class_3675.method_15987(window, GLFW.GLFW_KEY_ENTER)
                || class_3675.method_15987(window, GLFW.GLFW_KEY_KP_ENTER));
        boolean viewDown = menuClosed && class_3675.method_15987(window, GLFW.GLFW_KEY_TAB);
        boolean cancelDown = menuClosed && class_3675.method_15987(window, GLFW.GLFW_KEY_BACKSPACE);
        // A request goes out only on the tick a key changes from released to pressed; holding it
        // sends nothing more, and either of the two save codes triggers cg_save.
        if (saveDown && !saveKeyWasDown) send("cg_save");
        if (viewDown && !viewKeyWasDown) send("cg_view");
        if (cancelDown && !cancelKeyWasDown) send("cg_cancel");
        saveKeyWasDown = saveDown;
        viewKeyWasDown = viewDown;
        cancelKeyWasDown = cancelDown;
    }

    private static String stripFormatting(String value) {
        // Removes a § or & followed by one format-code character, so "&aHi" becomes "Hi"; null
        // becomes an empty string.
        return value == null ? "" : value.replaceAll("[§&][0-9a-fk-orxA-FK-ORX]", "");
    }

    private static void renderHud(class_332 graphics, class_9779 deltaTracker) {
        if (!active) return;
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        class_327 font = client.field_1772;
        int screenWidth = graphics.method_51421();
        int screenHeight = graphics.method_51443();
        if (!vanillaView) {
            // Layout uses a 640 by 360 canvas scaled uniformly to fit and centred: a 1000 by 360
            // screen gives scale 1 and offsetX 180.
            double scale = Math.min(screenWidth / 640.0, screenHeight / 360.0);
            double offsetX = (screenWidth - 640.0 * scale) / 2.0;
            double offsetY = (screenHeight - 360.0 * scale) / 2.0;
            Matrix3x2fStack pose = graphics.method_51448();
            pose.pushMatrix();
            pose.translate((float) offsetX, (float) offsetY);
            pose.scale((float) scale, (float) scale);
            // Only the first three choices are drawn, 61 apart; this overlay has no scrolling.
            for (int i = 0; i < Math.min(3, choices.size()); i++) {
                int x = 5;
                int y = 10 + i * 61;
                int width = 197;
                int height = 49;
                FontGlyphRenderer.drawGlyph(graphics, 57813, x, y, width, height);
                List<class_5481> lines = font.method_1728(
                        class_2561.method_43470(stripFormatting(choices.get(i))),
                        width - 23);
                int lineCount = Math.min(4, lines.size());
                // Wrapped text is cut to four lines, and the block is centred between 8-unit top
                // and bottom margins: two lines with a field_2000 of 9 give textHeight 20 and
                // textY = y + 8 + 6.
                int textHeight = lineCount == 0 ? 0 : font.field_2000
                        + (lineCount - 1) * (font.field_2000 + 2);
                int textY = y + 8 + Math.max(0, (height - 16 - textHeight) / 2);
                for (int line = 0; line < Math.min(4, lines.size()); line++) {
                    graphics.method_35720(font, lines.get(line),
                            x + (width - font.method_30880(lines.get(line))) / 2,
                            textY + line * (font.field_2000 + 2), 0xFF55FFFF);
                }
            }
            FontGlyphRenderer.drawGlyph(graphics, 57814, 0, 145, 320, 213);
            FontGlyphRenderer.drawGlyph(graphics, 57815, 320, 145, 320, 213);
            graphics.method_27534(font, class_2561.method_43470(stripFormatting(title)),
                    105, 262, 0xFF55FFFF);
            FontGlyphRenderer.drawGlyph(graphics, 57812, 44, 274, 130, 3);
            List<class_5481> body = font.method_1728(
                    class_2561.method_43470(stripFormatting(text)), 430);
            // Body text wraps at 430 and shows at most four lines, 11 apart.
            for (int line = 0; line < Math.min(4, body.size()); line++) {
                graphics.method_35720(font, body.get(line), 42, 299 + line * 11, 0xFF55FFFF);
            }
            // Popping here undoes the scaling, so the help bar below is laid out in plain screen
            // coordinates.
            pose.popMatrix();
        }
        String modeText = vanillaView
                ? "Вид: БЕЗ МОДА (панели появятся, когда остановитесь)"
                : "Вид: С МОДОМ";
        String helpText = "Enter — сохранить   Tab — сменить вид   Backspace — отмена   колёсико — скорость";
        // The bar is as wide as the longer of the two strings plus 8 on each side, and is centred
        // horizontally.
        int panelWidth = Math.max(font.method_1727(modeText), font.method_1727(helpText)) + 16;
        int panelX = (screenWidth - panelWidth) / 2;
        int panelY = 4;
        graphics.method_25294(panelX, panelY, panelX + panelWidth,
                panelY + 26, 0xC0100D1E);
        // A one-unit strip along the bottom edge of the 26-high panel.
        graphics.method_25294(panelX, panelY + 25, panelX + panelWidth,
                panelY + 26, 0xFFFF50EC);
        graphics.method_27534(font, class_2561.method_43470(modeText), screenWidth / 2,
                panelY + 4, vanillaView ? 0xFFFFCF73 : 0xFFFF50EC);
        graphics.method_27534(font, class_2561.method_43470(helpText), screenWidth / 2,
                panelY + 15, 0xFFE4D9F2);
    }
}
