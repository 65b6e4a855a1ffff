/*
 * Draws a centred panel that fades and slides in over a dark backdrop, with a quit button and a
 * stay button whose hover highlight eases toward the mouse state each frame. Rendering stores the
 * panel position, and the click handler recomputes the button rectangles from it, so clicks are
 * tested against the last drawn layout. Quit sends one quit message, chosen by whether RailGhostManager
 * is running, and then closes. Stay and the E key just close, while Escape replaces the screen with
 * a new class_433.
 */
package org.solneren.workshop47mc;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Modal exit confirmation for a minigame: a premature exit forfeits the reward,
 * so the player picks "Выйти" or stays.
 */
public final class ExitConfirmScreen extends class_437 {

    private static final int PANEL_WIDTH = 240;
    private static final int PANEL_HEIGHT = 96;
    private static final int BUTTON_WIDTH = 96;
    private static final int BUTTON_HEIGHT = 20;

    private final long openedAt = class_156.method_658();
    /**
     * Per-button hover level from 0 to 1, keyed by "quit" and "stay" and carried between frames.
     */
    private final Map<String, Float> hoverLevels = new HashMap<>();
    /**
     * Starts at construction, so the first frame's dt is the time since opening, capped at 0.1 s.
     */
    private long lastFrameTime = class_156.method_658();
    private int panelX;
    private int panelY;
    /**
     * Set on quit, so a second click before the screen closes cannot send a second quit message.
     */
    private boolean clicked;

    public ExitConfirmScreen() {
        super(class_2561.method_43470("Пакман"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
        // The backdrop is drawn in method_25394 instead of the default background.
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        var theme = LeaderboardScreen.theme;
        long now = class_156.method_658();
        // Capping at 0.1 s keeps a stalled frame from jumping the hover animation ahead.
        double dt = Math.min(0.1, (now - lastFrameTime) / 1000.0);
        lastFrameTime = now;

        // Open progress over 220 ms, eased with smoothstep: at 110 ms open is 0.5 and eased is
        // 0.5, while at 55 ms open 0.25 gives about 0.16.
        float open = (float) Math.min(1.0, (now - openedAt) / 220.0);
        float eased = open * open * (3.0f - 2.0f * open);

        // Backdrop alpha scales with eased: 0xC0 (192) when fully open, 96 halfway.
        graphics.method_25294(0, 0, field_22789, field_22790, applyAlpha(0xC0000000, eased));

        int panelHeight = PANEL_HEIGHT;
        panelX = (field_22789 - PANEL_WIDTH) / 2;
        // The panel starts 8 px below centre and settles there as eased reaches 1.
        panelY = (field_22790 - panelHeight) / 2 + Math.round((1.0f - eased) * 8.0f);
        LeaderboardScreen.drawFrame(graphics, panelX, panelY, PANEL_WIDTH, panelHeight,
                applyAlpha(theme.panelTop(), eased), applyAlpha(theme.accent(), eased));
        LeaderboardScreen.drawCorners(graphics, panelX, panelY, PANEL_WIDTH, panelHeight,
                applyAlpha(theme.accent(), eased), 8);

        graphics.method_27534(field_22793, class_2561.method_43470("Выйти из мини-игры?"),
                panelX + PANEL_WIDTH / 2, panelY + 16, applyAlpha(theme.text(), eased));
        graphics.method_27534(field_22793, class_2561.method_43470("Награда за неё не будет выдана"),
                panelX + PANEL_WIDTH / 2, panelY + 32, applyAlpha(theme.bodyText(), eased));

        // Buttons sit 14 px above the panel's bottom edge, 12 px apart around the centre line;
        // method_25402 repeats these formulas and must change with them.
        int buttonY = panelY + panelHeight - BUTTON_HEIGHT - 14;
        int quitX = panelX + PANEL_WIDTH / 2 - BUTTON_WIDTH - 6;
        int stayX = panelX + PANEL_WIDTH / 2 + 6;
        drawChoiceButton(graphics, "quit", "Выйти", quitX, buttonY, mouseX, mouseY, true, eased, dt, theme);
        drawChoiceButton(graphics, "stay", "Остаться", stayX, buttonY, mouseX, mouseY, false, eased, dt, theme);
    }

    private void drawChoiceButton(class_332 graphics, String key, String label, int x, int y,
                                  int mouseX, int mouseY, boolean primary, float alpha, double dt,
                                  LeaderboardScreen.Theme theme) {
        boolean hovered = mouseX >= x && mouseX < x + BUTTON_WIDTH && mouseY >= y && mouseY < y + BUTTON_HEIGHT;
        float current = hoverLevels.getOrDefault(key, 0.0f);
        float target = hovered ? 1.0f : 0.0f;
        // Frame-rate-independent approach to the target: with dt 0.05 it covers about 50% of the
        // gap (1 - e^-0.7), and at the 0.1 cap about 75%.
        current += (float) ((target - current) * (1.0 - Math.exp(-14.0 * dt)));
        hoverLevels.put(key, current);

        int fill = primary
                ? lerpColor(theme.accent(), theme.highlight(), current)
                : lerpColor(theme.categoryTop(), theme.categoryBottom(), current);
        // The button rises by round(current), so a fully hovered button is drawn 1 px higher.
        LeaderboardScreen.drawFrame(graphics, x, y - Math.round(current), BUTTON_WIDTH, BUTTON_HEIGHT,
                applyAlpha(fill, alpha),
                applyAlpha(primary ? theme.highlight() : theme.accent(), alpha));
        graphics.method_27534(field_22793, class_2561.method_43470(label),
                x + BUTTON_WIDTH / 2, y - Math.round(current) + 6, applyAlpha(theme.text(), alpha));
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        // Only button 0 is handled, and every click is consumed, including clicks outside the
        // buttons.
        if (click.method_74245() != 0 || clicked) {
            return true;
        }
        int buttonY = panelY + PANEL_HEIGHT - BUTTON_HEIGHT - 14;
        int quitX = panelX + PANEL_WIDTH / 2 - BUTTON_WIDTH - 6;
        int stayX = panelX + PANEL_WIDTH / 2 + 6;
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        if (mouseY < buttonY || mouseY >= buttonY + BUTTON_HEIGHT) {
            return true;
        }
        if (mouseX >= quitX && mouseX < quitX + BUTTON_WIDTH) {
            playClickSound();
            clicked = true;
            if (RailGhostManager.isRunning()) {
                WorkshopModelClient.sendPacQuit();
            } else {
                WorkshopModelClient.sendMgQuit();
            }
            method_25419();
            return true;
        }
        if (mouseX >= stayX && mouseX < stayX + BUTTON_WIDTH) {
            playClickSound();
            method_25419();
            return true;
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            // Escape opens the pause menu; the only exit is the explicit button.
            if (field_22787 != null) {
                field_22787.method_1507(new class_433(true));
            }
            return true;
        }
        if (input.comp_4795() == GLFW.GLFW_KEY_E) {
            // E behaves like "Остаться" — never a quit shortcut.
            method_25419();
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    private void playClickSound() {
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(class_1109.method_4757(
                    class_3414.method_47908(class_2960.method_60655("workshop47", "menu_button_1")), 1.0f, 0.5f));
        }
    }

    private static int applyAlpha(int argb, float factor) {
        // Scales only the existing alpha byte by a factor clamped to 0..1, leaving RGB unchanged;
        // for example, 0xC0 with factor 0.5 gives 0x60.
        int alpha = Math.round((argb >>> 24 & 0xFF) * Math.max(0.0f, Math.min(1.0f, factor)));
        return (alpha << 24) | (argb & 0xFFFFFF);
    }

    private static int lerpColor(int from, int to, double factor) {
        double t = Math.max(0.0, Math.min(1.0, factor));
        // Each ARGB channel is interpolated separately, and alpha uses >>> 24 so a set top bit is
        // not sign-extended; for example, alpha 0x00 to 0xFF at t 0.5 gives 128.
        int a = (int) Math.round((from >>> 24) + (((to >>> 24) - (from >>> 24)) * t));
        int r = (int) Math.round((from >> 16 & 0xFF) + (((to >> 16 & 0xFF) - (from >> 16 & 0xFF)) * t));
        int g = (int) Math.round((from >> 8 & 0xFF) + (((to >> 8 & 0xFF) - (from >> 8 & 0xFF)) * t));
        int b = (int) Math.round((from & 0xFF) + (((to & 0xFF) - (from & 0xFF)) * t));
        return a << 24 | r << 16 | g << 8 | b;
    }
}
