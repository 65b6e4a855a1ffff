/*
 * Shows a full-window prompt offering the new version given in an UpdateManager.PendingUpdate,
 * drawn in a fixed 640×360 logical space that is scaled and centred in the window. Each render
 * pass recomputes the scale and offsets, rebuilds the clickable button list and eases per-button
 * hover progress. Mouse clicks are mapped back into logical space with that same scale and offset
 * and matched against the buttons stored by the latest frame. The actionTaken flag lets either
 * button act only once, and the E and Esc keys are swallowed so a choice is required.
 */
package org.solneren.workshop47mc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

/**
 * Экран новой версии мода. Вёрстка рисуется на логическом холсте 640×360,
 * вписанном в окно и отцентрированном, без ванильного фона.
 *
 * <p>Есть два выбора: автоматически скачать и установить обновление либо
 * продолжить играть без мода. Закрыть экран без выбора нельзя (Esc / E не работают),
 * чтобы по инерции не пропустить обновление.
 */
public final class UpdateScreen extends class_437 {
    private static final int BASE_WIDTH = 640;   // логическое разрешение UI
    private static final int BASE_HEIGHT = 360;  // логическое разрешение UI
    private static final int PANEL_WIDTH = 320;  // ширина центрального блока
    private static final int PANEL_HEIGHT = 184; // высота центрального блока
    private static final int PANEL_X = 160;      // левое поле блока
    private static final int PANEL_Y = 88;       // верхнее поле блока

    /**
     * The version string and byte size are read from here on every frame, and this same object is
     * handed to UpdateManager.startDownload when the update button fires.
     */
    private final UpdateManager.PendingUpdate info;
    private final LeaderboardScreen.Theme theme;

    private final List<Button> buttons = new ArrayList<>();
    /**
     * Eased hover value per button key ("update" or "skip"), from 0 to 1, carried between frames
     * so colour changes fade instead of jumping.
     */
    private final Map<String, Float> hoverProgress = new HashMap<>();
    private final long openedAt = System.currentTimeMillis();
    /**
     * Set at construction, so the first frame's delta may be long; render caps each delta at 0.1
     * s.
     */
    private long lastFrameNanos = System.nanoTime();
    private double scale = 1.0;
    private double offsetX;
    private double offsetY;
    private double lastSlide;
    private boolean actionTaken; // чтобы двойной клик не запустил скачивание дважды

    private record Button(double x, double y, double width, double height, Runnable action) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    UpdateScreen(UpdateManager.PendingUpdate info) {
        super(class_2561.method_43470("Обновление Workshop47MC"));
        this.info = info;
        this.theme = info.theme() ? LeaderboardScreen.THEME_V2 : LeaderboardScreen.THEME_V1;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    // Пустые overrides гасят ванильный размытый фон — экран рисует фон сам.
    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void method_57734(class_332 graphics) {
    }

    /**
     * Exponential approach toward 1 when hovered and 0 otherwise, independent of frame rate. At 60
     * fps (delta ≈ 0.0167) one step from 0 reaches about 0.208; at the 0.1 s cap it reaches about
     * 0.753.
     */
    private float smoothHover(String key, boolean hovered, double delta) {
        float current = hoverProgress.getOrDefault(key, 0f);
        float next = current + (float) (((hovered ? 1 : 0) - current) * (1.0 - Math.exp(-14.0 * delta)));
        hoverProgress.put(key, next);
        return next;
    }

    /**
     * Interpolates alpha here with t clamped to 0..1 and takes only the RGB bits from
     * LayoutMath.blendColor. Example: alpha 0x80 to 0xFF at t = 0.5 gives 128 + 127 × 0.5 = 191.5,
     * rounded to 192.
     */
    private static int blendColor(int from, int to, double t) {
        int alpha = (int) Math.round(((from >>> 24) & 0xFF) + (((to >>> 24) & 0xFF) - ((from >>> 24) & 0xFF)) * Math.clamp(t, 0.0, 1.0));
        return (alpha << 24) | (LayoutMath.blendColor(from, to, t) & 0xFFFFFF);
    }

    /**
     * Fills the rectangle, then draws a 1-pixel border over it. The side strips skip the top and
     * bottom rows, which the horizontal strips already cover.
     */
    private static void drawFrame(class_332 graphics, int x, int y, int width, int height, int color, int border) {
        graphics.method_25294(x, y, x + width, y + height, color);
        graphics.method_25294(x, y, x + width, y + 1, border);
        graphics.method_25294(x, y + height - 1, x + width, y + height, border);
        graphics.method_25294(x, y + 1, x + 1, y + height - 1, border);
        graphics.method_25294(x + width - 1, y + 1, x + width, y + height - 1, border);
    }

    /**
     * Draws L-shaped brackets 1 pixel thick, placed 2 pixels outside each corner, with each arm
     * running `length` pixels back along the edge.
     */
    private static void drawCorners(class_332 graphics, int x, int y, int width, int height, int color, int length) {
        graphics.method_25294(x - 2, y - 2, x + length, y - 1, color);
        graphics.method_25294(x - 2, y - 2, x - 1, y + length, color);
        graphics.method_25294(x + width - length, y - 2, x + width + 2, y - 1, color);
        graphics.method_25294(x + width + 1, y - 2, x + width + 2, y + length, color);
        graphics.method_25294(x - 2, y + height + 1, x + length, y + height + 2, color);
        graphics.method_25294(x - 2, y + height - length, x - 1, y + height + 2, color);
        graphics.method_25294(x + width - length, y + height + 1, x + width + 2, y + height + 2, color);
        graphics.method_25294(x + width + 1, y + height - length, x + width + 2, y + height + 2, color);
    }

    /**
     * Sizes under 1 MiB are whole kilobytes, e.g. 512000 → "500 КБ". Larger sizes get one decimal
     * with a comma, e.g. 1572864 → "1,5 МБ".
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.ROOT, "%.0f КБ", bytes / 1024.0);
        }
        return String.format(Locale.ROOT, "%.1f МБ", bytes / (1024.0 * 1024.0)).replace('.', ',');
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        long nowNanos = System.nanoTime();
        double delta = Math.min(0.1, (nowNanos - lastFrameNanos) / 1_000_000_000.0);
        lastFrameNanos = nowNanos;
        long now = System.currentTimeMillis();

        // Логический холст, вписанный в окно.
        scale = Math.min(field_22789 / (double) BASE_WIDTH, field_22790 / (double) BASE_HEIGHT);
        offsetX = (field_22789 - BASE_WIDTH * scale) / 2.0;
        offsetY = (field_22790 - BASE_HEIGHT * scale) / 2.0;
        // Buttons are re-added by the draw helpers below, so the click handler only ever sees the
        // rectangles of the latest frame.
        buttons.clear();

        // Drawn before the transform is pushed, so the background covers the whole window rather
        // than just the logical canvas.
        LeaderboardScreen.drawBackground(graphics, theme, field_22789, field_22790, now);

        // Плавное появление панели снизу.
        long elapsed = now - openedAt;
        // Cubic ease-out over 220 ms. At 110 ms, t = 0.5 gives eased 0.875, so slide is 1.25
        // logical pixels. Slide starts at 10 and reaches 0.
        double eased = 1.0 - Math.pow(1.0 - Math.min(1.0, elapsed / 220.0), 3.0);
        double slide = (1.0 - eased) * 10.0;
        lastSlide = slide;

        double localX = (mouseX - offsetX) / scale;
        // The slide is subtracted here so the hover test matches where the panel is actually drawn
        // during the intro.
        double localY = (mouseY - offsetY) / scale - slide;

        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        // The slide is multiplied by scale because this translation is in window pixels, before
        // the logical scale is applied.
        pose.translate((float) offsetX, (float) (offsetY + slide * scale));
        pose.scale((float) scale, (float) scale);

        drawFrame(graphics, PANEL_X, PANEL_Y, PANEL_WIDTH, PANEL_HEIGHT, theme.panelTop(), theme.border());
        drawCorners(graphics, PANEL_X, PANEL_Y, PANEL_WIDTH, PANEL_HEIGHT, theme.surface(), 10);

        int centerX = BASE_WIDTH / 2;
        graphics.method_27534(this.field_22793, class_2561.method_43470("Доступно обновление мода"), centerX, 104, theme.highlight());

        // Each part is masked to its RGB bits; the whole line is then drawn with opaque white as
        // its base colour.
        class_5250 heading = class_2561.method_43470("Workshop47MC  ")
                .method_54663(theme.titleText() & 0xFFFFFF)
                .method_10852(class_2561.method_43470(BuildInfo.version).method_54663(theme.selectedText() & 0xFFFFFF))
                .method_10852(class_2561.method_43470("  →  ").method_54663(theme.selectedText() & 0xFFFFFF))
                .method_10852(class_2561.method_43470(info.version()).method_54663(theme.accent() & 0xFFFFFF));
        graphics.method_27534(this.field_22793, heading, centerX, 122, 0xFFFFFFFF);

        List<class_5481> description = this.field_22793.method_1728(
                class_2561.method_43470("Мод скачается и установится сам. После этого полностью перезапустите "
                        + "Minecraft. Без обновления сервер работает как без мода."), PANEL_WIDTH - 36);
        int descY = 144;
        for (class_5481 line : description) {
            graphics.method_35719(this.field_22793, line, centerX, descY, theme.selectedText());
            descY += 11;
        }

        graphics.method_27534(this.field_22793,
                class_2561.method_43470("Размер: " + formatSize(info.size())), centerX, 192, theme.selectedText());

        // Кнопка «Автоматически обновить» — акцентная, с плавным заполнением по hover.
        int btnX = PANEL_X + 18;
        int btnW = PANEL_WIDTH - 36;
        // The update button spans y 210 to 232. The skip button starts 6 pixels lower, at 238, and
        // ends at 258, inside the panel's bottom edge at 272.
        int updateY = PANEL_Y + PANEL_HEIGHT - 62;
        drawUpdateButton(graphics, btnX, updateY, btnW, 22, localX, localY, delta);

        // Кнопка «Продолжить играть» — нейтральная.
        int skipY = updateY + 28;
        drawSkipButton(graphics, btnX, skipY, btnW, 20, localX, localY, delta);

        pose.popMatrix();
    }

    private void drawUpdateButton(class_332 graphics, int x, int y, int w, int h, double mx, double my, double delta) {
        boolean hovered = mx >= x && mx < x + w && my >= y && my < y + h;
        float p = smoothHover("update", hovered, delta);
        // The hover fill moves from the accent colour toward a version of it mixed 18% with white.
        // The border rises from 35% to 75% white as p goes from 0 to 1.
        int fill = blendColor(theme.accent(), LayoutMath.blendColor(theme.accent(), 0xFFFFFFFF, 0.18), p);
        int border = LayoutMath.blendColor(theme.accent(), 0xFFFFFFFF, 0.35 + 0.4 * p);
        drawFrame(graphics, x, y, w, h, fill, border);
        graphics.method_27534(this.field_22793, class_2561.method_43470("Автоматически обновить"),
                x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
        buttons.add(new Button(x, y, w, h, this::startUpdate));
    }

    private void drawSkipButton(class_332 graphics, int x, int y, int w, int h, double mx, double my, double delta) {
        boolean hovered = mx >= x && mx < x + w && my >= y && my < y + h;
        float p = smoothHover("skip", hovered, delta);
        int fill = blendColor(theme.categoryTop(), theme.categoryBottom(), p);
        int border = LayoutMath.blendColor(theme.border(), theme.highlight(), p);
        drawFrame(graphics, x, y, w, h, fill, border);
        graphics.method_27534(this.field_22793, class_2561.method_43470("Продолжить играть без мода"),
                x + w / 2, y + (h - 8) / 2, LayoutMath.blendColor(theme.titleText(), 0xFFFFFFFF, p));
        buttons.add(new Button(x, y, w, h, this::skipUpdate));
    }

    /**
     * Skipped when field_22787 is null; the sound is identified as "workshop47:menu_button_1".
     */
    private void playClickSound() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109
                    .method_4757(class_3414.method_47908(
                            class_2960.method_60655("workshop47", "menu_button_1")), 1.0F, 0.5F));
        }
    }

    /**
     * actionTaken is never reset, so after either action has run, both buttons stay inert even if
     * the screen is still being drawn.
     */
    private void startUpdate() {
        if (actionTaken) {
            return;
        }
        actionTaken = true;
        playClickSound();
        UpdateManager.startDownload(info);
        method_25419();
    }

    private void skipUpdate() {
        if (actionTaken) {
            return;
        }
        actionTaken = true;
        playClickSound();
        method_25419();
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Any event reporting a value other than 0 here is consumed without acting.
        if (event.method_74245() != 0) {
            return true;
        }
        double localX = (event.comp_4798() - offsetX) / scale;
        // Like render, this subtracts the intro slide of the latest frame, so during the first
        // 220 ms the hit areas match the drawn buttons.
        double localY = (event.comp_4799() - offsetY) / scale - lastSlide;
        // Loops over a snapshot, so running an action doesn't depend on the button list staying
        // unchanged. The method returns true even when no button is hit.
        for (Button button : List.copyOf(buttons)) {
            if (button.contains(localX, localY)) {
                button.action().run();
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        int key = event.comp_4795();
        if (key == GLFW.GLFW_KEY_E || key == GLFW.GLFW_KEY_ESCAPE) {
            return true;
        }
        // All other keys fall through to the base handler.
        return super.method_25404(event);
    }
}
