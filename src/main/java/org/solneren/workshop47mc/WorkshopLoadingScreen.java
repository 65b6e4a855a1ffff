/*
 * Draws a themed full-screen loading panel over the connect, transfer and level-loading screens,
 * but only while the client is joining a workshop server, and also reuses that panel while a
 * resource pack is being applied. Connection code feeds it an address, download callbacks feed it
 * byte counts, and screen events record which screens to cover and when each appeared. Rendering
 * then reads that shared static state: a stage index from 0 to 2, download counters and timing
 * marks. The stage is moved by setStage, which only advances unless forced, so the step indicator
 * does not step back during one join.
 */
package org.solneren.workshop47mc;

import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3928;
import net.minecraft.class_412;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_642;
import net.minecraft.class_8671;

import org.joml.Matrix3x2fStack;
import org.solneren.workshop47mc.mixin.JoinConnectScreenAccessor;
import org.solneren.workshop47mc.mixin.JoinLevelLoadingAccessor;

/**
 * Static-only holder; all state is process-wide and shared by every screen it draws over.
 */
public final class WorkshopLoadingScreen {
    /**
     * The panel is laid out on a 640×360 canvas that renderPanel scales uniformly to fit the real
     * screen.
     */
    private static final int BASE_WIDTH = 640;
    private static final int BASE_HEIGHT = 360;
    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_HEIGHT = 132;
    /**
     * Indexed by stage, so entry i labels step dot i and the array length must match the three
     * dots drawn.
     */
    private static final String[] stepLabels = {"Подключение", "Ресурспак", "Мир"};
    /**
     * Keys are the screens being covered and values the time each was first set up; weak keys let
     * closed screens drop out without explicit removal.
     */
    private static final Map<class_437, Long> screenOpenTimes = new WeakHashMap<>();
    /**
     * Volatile, so a write on one thread is seen by readers on others; totalBytes of -1 means the
     * size is unknown.
     */
    private static volatile boolean enabled;
    private static volatile boolean downloading;
    private static volatile boolean failed;
    private static volatile long downloadedBytes;
    private static volatile long totalBytes = -1;
    private static volatile long downloadStartTime;
    private static volatile int stage;
    /**
     * The fields from here down have no volatile and are read and written only by the render
     * methods.
     */
    private static long progressStart;
    private static long stageStartTime = System.currentTimeMillis();
    /**
     * Remembers which timer start the smoothed bar belongs to, so a new start resets
     * displayedProgress and readyTime.
     */
    private static long animationKey;
    private static long readyTime;
    private static float displayedProgress;

    private WorkshopLoadingScreen() {
    }

    static void enable() {
        enabled = true;
    }

    /**
     * Called with the address being joined; a non-matching address turns the overlay off and tells
     * ResourcePackKeeper the world was left, and either way the stage is forced back to 0.
     */
    public static void applyServerAddress(String address) {
        enabled = isWorkshopAddress(address);
        if (!enabled) {
            ResourcePackKeeper.onLeaveWorld();
        }
        setStage(0, true);
    }

    static void registerScreenEvents() {
        // Runs after each screen is set up; it first clears the flags when a class_442 or
        // class_500 screen opens while both method_18506 and method_1562 return null, then tracks
        // only the three join-related screen types.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // Вернулись в главное меню или список серверов без подключения — сбрасываем состояние.
            if ((screen instanceof class_442 || screen instanceof class_500)
                    && client.method_18506() == null && client.method_1562() == null) {
                enabled = false;
                downloading = false;
                failed = false;
            }
            if (!(screen instanceof class_412 || screen instanceof class_8671
                    || screen instanceof class_3928) || !isActive()) {
                return;
            }
            // A class_8671 screen not yet tracked forces the stage back to 0, even if an earlier
            // join had reached a later step.
            if (screen instanceof class_8671 && !screenOpenTimes.containsKey(screen)) {
                setStage(0, true);
            }
            // putIfAbsent keeps the first time, so setting the same screen up again (for example
            // after a resize) does not replay the panel's entrance slide.
            screenOpenTimes.putIfAbsent(screen, System.currentTimeMillis());
        });
    }

    /**
     * Without force, a lower or equal stage is ignored; a change also restarts stageStartTime,
     * which drives the segment fill and the elapsed-time text.
     */
    private static void setStage(int newStage, boolean force) {
        if (force || newStage > stage) {
            stage = newStage;
            stageStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Matches the workshop domain or any subdomain, case-insensitively. For
     * "Play.Sub.<domain>.:25565" the port is cut first, then the trailing dot, leaving
     * "play.sub.<domain>".
     */
    private static boolean isWorkshopAddress(String address) {
        if (address == null) {
            return false;
        }
        String host = address.trim().toLowerCase(Locale.ROOT);
        int portIndex = host.lastIndexOf(':');
        // The port is stripped only when there is exactly one colon, so addresses holding several
        // colons are compared whole.
        if (portIndex > 0 && host.indexOf(':') == portIndex) {
            host = host.substring(0, portIndex);
        }
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        return host.equals("blockhall.example") || host.endsWith(".blockhall.example");
    }

    /**
     * Returns false whenever method_1542 is true; otherwise the enabled flag wins, and failing
     * that the address of method_1558's server entry is checked.
     */
    public static boolean isActive() {
        class_310 client = class_310.method_1551();
        if (client.method_1542()) {
            return false;
        }
        if (enabled) {
            return true;
        }
        class_642 server = client.method_1558();
        return server != null && isWorkshopAddress(server.field_3761);
    }

    /**
     * Does nothing when inactive; otherwise resets the counters so a new download never shows old
     * numbers, with totalBytes back to unknown until setTotalBytes supplies it.
     */
    public static void startDownload() {
        if (!isActive()) {
            return;
        }
        downloading = true;
        failed = false;
        downloadedBytes = 0;
        totalBytes = -1;
        downloadStartTime = System.currentTimeMillis();
        // Moves to the resource-pack step only if the join has not already gone past it.
        setStage(1, false);
    }

    /**
     * An empty value leaves totalBytes as it was, which after startDownload is -1, so the bar
     * stays indeterminate.
     */
    public static void setTotalBytes(OptionalLong bytes) {
        if (bytes.isPresent()) {
            totalBytes = bytes.getAsLong();
        }
    }

    public static void setDownloadedBytes(long bytes) {
        downloadedBytes = bytes;
    }

    /**
     * A failure is kept after the download ends so the detail line can show the failure text in
     * red until the next start or a return to the menu.
     */
    public static void finishDownload(boolean success) {
        downloading = false;
        failed = !success;
    }

    /**
     * Download status always wins; otherwise the translation key of the connect screen's status is
     * mapped to a fixed line, falling back to screen type and finally to the raw status or the
     * screen title.
     */
    private static class_2561 getStatusText(class_437 screen) {
        if (downloading) {
            return class_2561.method_43470("Скачиваем ресурспак");
        }
        class_2561 status = null;
        // Reading through the accessor may throw; any RuntimeException just leaves status null so
        // the fallbacks apply.
        try {
            if (screen instanceof class_412 connectScreen) {
                status = ((JoinConnectScreenAccessor) connectScreen).workshop47mc$status();
            }
        } catch (RuntimeException ignored) {
        }
        if (status != null && status.method_10851() instanceof class_2588 translatable) {
            switch (translatable.method_11022()) {
                case "connect.connecting" -> {
                    return class_2561.method_43470("Соединяемся с сервером");
                }
                case "connect.negotiating", "connect.encrypting" -> {
                    return class_2561.method_43470("Устанавливаем защищённое соединение");
                }
                case "connect.authorizing" -> {
                    return class_2561.method_43470("Проверяем аккаунт");
                }
                case "connect.joining" -> {
                    // The join step reaches the world stage only after the pack stage; a join with
                    // no pack download stays at stage 0 and shows the server-data line instead.
                    // Note that this text lookup changes stage as a side effect of rendering.
                    if (stage >= 1) {
                        setStage(2, false);
                    }
                    return class_2561.method_43470(stage >= 2 ? "Входим в мир" : "Получаем данные сервера");
                }
                case "connect.transferring" -> {
                    return class_2561.method_43470("Переходим на другой сервер");
                }
                default -> {
                }
            }
        }
        // A class_3928 screen always advances to the world stage.
        if (screen instanceof class_3928) {
            setStage(2, false);
            return class_2561.method_43470("Загружаем мир");
        }
        if (screen instanceof class_8671) {
            return class_2561.method_43470("Переходим на другой сервер");
        }
        return status != null ? status : screen.method_25440();
    }

    /**
     * Returns a fraction in 0..1, or -1 when no fraction is known, which renderPanel draws as an
     * indeterminate sweep. For example 3 MB of 4 MB gives 0.75.
     */
    private static float getProgress(class_437 screen) {
        if (downloading) {
            return totalBytes > 0 ? Math.clamp((float) downloadedBytes / totalBytes, 0.0F, 1.0F) : -1.0F;
        }
        if (screen instanceof class_3928 levelScreen) {
            try {
                return Math.clamp(((JoinLevelLoadingAccessor) levelScreen).workshop47mc$progress(), 0.0F, 1.0F);
            } catch (RuntimeException ignored) {
                return -1.0F;
            }
        }
        return -1.0F;
    }

    /**
     * Under ten seconds one decimal is kept with a comma separator, so 4200 ms gives "4,2 с"; from
     * ten seconds up it rounds to whole seconds, so 12600 ms gives "13 с".
     */
    private static String formatSeconds(long millis) {
        double seconds = millis / 1000.0;
        return seconds < 10
                ? String.format(Locale.ROOT, "%.1f с", seconds).replace('.', ',')
                : Math.round(seconds) + " с";
    }

    /**
     * Uses binary megabytes and a comma, so 1572864 bytes gives "1,5 МБ".
     */
    private static String formatMegabytes(long bytes) {
        return String.format(Locale.ROOT, "%.1f МБ", bytes / (1024.0 * 1024.0)).replace('.', ',');
    }

    private static String getDetailText(class_437 screen, float progress, long now) {
        if (downloading) {
            // Clamped to at least 1 ms so the speed division below never divides by zero.
            long elapsed = Math.max(1, now - downloadStartTime);
            if (downloadedBytes <= 0) {
                // Before any bytes arrive, the line shows zero to three dots that cycle every 400
                // ms.
                return "Проверяем файл" + ".".repeat((int) (now / 400 % 4));
            }
            String amount = totalBytes > 0
                    ? formatMegabytes(downloadedBytes) + " из " + formatMegabytes(totalBytes)
                    : formatMegabytes(downloadedBytes);
            // Bytes divided by 1048.576 and then by milliseconds equals MiB per second: 5 MiB in
            // 2000 ms gives 5000 / 2000 = "2,5 МБ/с".
            String speed = String.format(Locale.ROOT, "%.1f МБ/с",
                    downloadedBytes / 1048.576 / elapsed).replace('.', ',');
            return amount + "  ·  " + speed;
        } else if (failed) {
            return "Ресурспак не скачался — попробуйте перезайти";
        } else if (now - ResourcePackKeeper.getReloadSkippedAt() < 4000) {
            return "Ресурспак уже загружен — пропускаем";
        }
        // Time is measured from the last stage change, and the percentage is added only when
        // getProgress gave a real fraction.
        String elapsedText = "прошло " + formatSeconds(now - stageStartTime);
        return progress >= 0.0F
                ? Math.round(progress * 100.0F) + "%  ·  " + elapsedText
                : elapsedText;
    }

    /**
     * Scales the colour's existing alpha byte rather than replacing it, with alpha clamped to
     * 0..1: 0xFF080714 at 0.5 becomes round(255 × 0.5) = 128, i.e. 0x80080714.
     */
    private static int withAlpha(int color, double alpha) {
        return ((int) Math.round(((color >>> 24) & 0xFF) * Math.clamp(alpha, 0.0, 1.0)) << 24)
                | (color & 0x00FFFFFF);
    }

    /**
     * Returns true only when the panel was drawn over a tracked screen. If drawing throws, the
     * screen is dropped from tracking, so later frames return false for it and no further attempt
     * is made.
     */
    public static boolean renderOverlay(class_437 screen, class_332 context, int mouseX, int mouseY) {
        Long openedAt = screenOpenTimes.get(screen);
        if (openedAt == null) {
            return false;
        }
        try {
            renderCoveredScreen(class_310.method_1551(), screen, context, openedAt, mouseX, mouseY);
            return true;
        } catch (RuntimeException ignored) {
            screenOpenTimes.remove(screen);
            return false;
        }
    }

    public static boolean isTracked(class_437 screen) {
        return screen != null && screenOpenTimes.containsKey(screen);
    }

    /**
     * Рисует ту же панель, что и загрузка, для этапа применения ресурспака.
     * alpha ≥ 0.999 — свой фон на весь экран, иначе полупрозрачная заливка;
     * он же задаёт прозрачность панели.
     */
    public static boolean renderProgress(class_332 context, float partialTick, boolean done, float alpha) {
        // Returns false and draws nothing unless the overlay is active.
        if (!isActive()) {
            return false;
        }

        class_310 client = class_310.method_1551();
        long now = System.currentTimeMillis();
        // Начало отсчёта сбрасывается, если оно старше двух минут.
        if (progressStart == 0 || (now - progressStart) > 120_000) {
            progressStart = now;
        }
        // Reaching this panel at all means the pack step is under way, so the stage advances to at
        // least 1.
        setStage(1, false);

        int screenWidth = context.method_51421();
        int screenHeight = context.method_51443();

        // Called before any background is drawn for this panel.
        context.method_71048();
        if (alpha >= 0.999F) {
            LeaderboardScreen.drawBackground(context, LeaderboardScreen.theme, screenWidth, screenHeight, now);
        } else {
            // Неполный фон: единая заливка с прозрачностью alpha.
            context.method_25294(0, 0, screenWidth, screenHeight, withAlpha(0xFF080714, alpha));
        }

        // Отсчёт от момента загрузки ресурспака, если он был недавно, иначе от progressStart.
        long timerStart = ResourcePackKeeper.getLoadedAt() > 0
                && (now - ResourcePackKeeper.getLoadedAt()) < 120_000
                ? ResourcePackKeeper.getLoadedAt() : progressStart;

        // Ожидаемая длительность берётся по прошлой загрузке ресурспака.
        long elapsed = now - timerStart;
        long expected = ResourcePackKeeper.getPreviousLoadMillis();
        // A new timer start means a new pack load, so the smoothed bar restarts at zero and the
        // finish moment is cleared.
        if (animationKey != timerStart) {
            animationKey = timerStart;
            displayedProgress = 0.0F;
            readyTime = 0;
        }
        float target;
        if (done) {
            // Records the first frame that saw done, so the time shown afterwards freezes at
            // readyTime minus timerStart.
            if (readyTime == 0) {
                readyTime = now;
            }
            target = 1.0F;
        } else if (expected > 0) {
            // With a known past duration the bar follows elapsed time but stops at 97% until done:
            // expected 10000 ms and elapsed 4000 ms give 0.4.
            target = (float) Math.min(0.97, elapsed / (double) expected);
        } else {
            // Прошлой длительности нет: полоса ползёт по насыщающейся кривой.
            target = (float) (0.95 * (1.0 - Math.exp(-elapsed / 3500.0)));
        }
        if (done) {
            // Концовка: быстро догоняем до конца, не откатываясь назад.
            displayedProgress = Math.min(1.0F, Math.max(displayedProgress,
                    displayedProgress + (1.0F - displayedProgress) * 0.25F + 0.01F));
        } else {
            // Полоса никогда не движется назад.
            displayedProgress = Math.max(displayedProgress, target);
        }
        float progress = displayedProgress;

        String detail;
        if (done) {
            detail = "готово";
        } else if (expected > 0 && expected > elapsed + 400) {
            detail = "ещё ~" + formatSeconds(expected - elapsed);
        } else if (expected > 0) {
            detail = "почти готово";
        } else {
            detail = "первая загрузка этого пака";
        }
        String line = Math.round(progress * 100.0F) + "%  ·  "
                + formatSeconds((done && readyTime > 0) ? (readyTime - timerStart) : elapsed)
                + "  ·  " + detail;

        // progressStart is passed as the opening time, so the panel's entrance slide runs from
        // when this count began.
        renderPanel(context, client, screenWidth, screenHeight, now, progressStart,
                class_2561.method_43470("Применяем ресурспак"), progress, line, alpha);
        return true;
    }

    public static void resetProgressStart() {
        progressStart = 0;
    }

    /**
     * Returns the screen Y just below the panel, originY + 240 × scale, which renderCoveredScreen
     * uses for the first button; alpha fades every element and below 0.05 the text is skipped.
     */
    private static double renderPanel(class_332 context, class_310 client,
                                      int screenWidth, int screenHeight, long now, long openedAt,
                                      class_2561 status, float progress, String detail, float alpha) {
        class_327 renderer = client.field_1772;
        LeaderboardScreen.Theme theme = LeaderboardScreen.theme;
        // Uniform fit: 1280×720 gives scale 2, while 1000×360 gives min(1.5625, 1) = 1 with
        // originX = 180, so the canvas is centred with side bars.
        double scale = Math.min(screenWidth / (double) BASE_WIDTH, screenHeight / (double) BASE_HEIGHT);
        double originX = (screenWidth - BASE_WIDTH * scale) / 2.0;
        double originY = (screenHeight - BASE_HEIGHT * scale) / 2.0;

        // Entrance runs for 260 ms with a cubic ease-out; at 130 ms the fraction is 0.5, the eased
        // value 0.875, and the panel sits 1 canvas unit below its rest position.
        double progressValue = Math.min(1.0, (now - openedAt) / 260.0);
        double animation = 1.0 - Math.pow(1.0 - progressValue, 3.0);

        Matrix3x2fStack pose = context.method_51448();
        pose.pushMatrix();
        pose.translate((float) originX, (float) (originY + (1.0 - animation) * 8.0 * scale));
        pose.scale((float) scale, (float) scale);

        // The panel is centred on the canvas, so left is 150 and the panel spans x 150..490.
        int left = (BASE_WIDTH - PANEL_WIDTH) / 2;
        int top = 96;
        context.method_25294(left + 3, top + PANEL_HEIGHT, left + PANEL_WIDTH + 3, top + PANEL_HEIGHT + 3,
                withAlpha(0xFF000000, 0.35 * alpha));
        LeaderboardScreen.drawFrame(context, left, top, PANEL_WIDTH, PANEL_HEIGHT,
                withAlpha(theme.panelTop(), 0.94 * alpha), withAlpha(theme.borderColor(), alpha));
        LeaderboardScreen.drawCorners(context, left, top, PANEL_WIDTH, PANEL_HEIGHT,
                withAlpha(theme.surface(), alpha), 10);
        context.method_25294(left + 1, top + 1, left + PANEL_WIDTH - 1, top + 3,
                withAlpha(theme.accentColor(), alpha));
        double glow = 0.5 + 0.5 * Math.sin(now / 700.0);
        context.method_25296(left + 1, top + 3, left + PANEL_WIDTH - 1, top + 16,
                withAlpha(theme.accentColor(), (0.10 + 0.06 * glow) * alpha),
                withAlpha(theme.accentColor(), 0.0));

        if (alpha > 0.05F) {
            context.method_27534(renderer, class_2561.method_43470("Тихая гавань"), BASE_WIDTH / 2,
                    top + 12, withAlpha(theme.titleText(), alpha));
        }

        // Три этапа: точки соединены отрезком, активный подсвечивается пульсирующим фоном
        int activeStage = Math.clamp(stage, 0, 2);
        // Dots sit at x 212, 320 and 428; the two segments run between them with a 6-unit gap on
        // each side of every dot.
        int lineLeft = left + 62;
        int lineRight = left + PANEL_WIDTH - 62;
        int dotY = top + 34;
        for (int i = 0; i < 2; i++) {
            int segLeft = lineLeft + (lineRight - lineLeft) * i / 2 + 6;
            int segRight = lineLeft + (lineRight - lineLeft) * (i + 1) / 2 - 6;
            context.method_25294(segLeft, dotY + 3, segRight, dotY + 4, withAlpha(theme.borderColor(), alpha));
            // Finished segments are full; the segment after the active dot fills over eight
            // seconds from the stage change but stops at 90%, so it never looks finished early.
            double fill = i < activeStage ? 1.0 : (i == activeStage ? Math.min(0.9, (now - stageStartTime) / 8000.0) : 0.0);
            if (fill > 0.0) {
                int fillRight = segLeft + (int) Math.round((segRight - segLeft) * fill);
                context.method_25294(segLeft, dotY + 3, fillRight, dotY + 4, withAlpha(theme.accentColor(), alpha));
            }
        }
        // Finished steps draw a filled dot with a small white check mark, the active one pulses at
        // a faster rate than the header glow, and later ones are plain outlines.
        for (int i = 0; i < 3; i++) {
            int centerX = lineLeft + (lineRight - lineLeft) * i / 2;
            boolean done = i < activeStage;
            boolean active = i == activeStage;
            if (done) {
                context.method_25294(centerX - 4, dotY, centerX + 4, dotY + 8, withAlpha(theme.accentColor(), alpha));
                context.method_25294(centerX - 2, dotY + 4, centerX - 1, dotY + 5, withAlpha(0xFFFFFFFF, alpha));
                context.method_25294(centerX - 1, dotY + 5, centerX, dotY + 6, withAlpha(0xFFFFFFFF, alpha));
                context.method_25294(centerX, dotY + 4, centerX + 1, dotY + 5, withAlpha(0xFFFFFFFF, alpha));
                context.method_25294(centerX + 1, dotY + 3, centerX + 2, dotY + 4, withAlpha(0xFFFFFFFF, alpha));
                context.method_25294(centerX + 2, dotY + 2, centerX + 3, dotY + 3, withAlpha(0xFFFFFFFF, alpha));
            } else if (active) {
                double blink = 0.5 + 0.5 * Math.sin(now / 240.0);
                context.method_25294(centerX - 6, dotY - 2, centerX + 6, dotY + 10,
                        withAlpha(theme.accentColor(), (0.12 + 0.18 * blink) * alpha));
                LeaderboardScreen.drawFrame(context, centerX - 4, dotY, 8, 8,
                        withAlpha(theme.categoryTop(), alpha), withAlpha(theme.accentColor(), alpha));
                context.method_25294(centerX - 2, dotY + 2, centerX + 2, dotY + 6,
                        withAlpha(theme.accentColor(), (0.5 + 0.5 * blink) * alpha));
            } else {
                LeaderboardScreen.drawFrame(context, centerX - 4, dotY, 8, 8,
                        withAlpha(theme.categoryTop(), alpha), withAlpha(theme.borderColor(), alpha));
            }
            if (alpha > 0.05F) {
                context.method_27534(renderer, class_2561.method_43470(stepLabels[i]),
                        centerX, dotY + 14, withAlpha(active ? 0xFFFFFFFF : (done ? theme.textColor() : theme.mutedColor()), alpha));
            }
        }

        context.method_25294(left + 20, top + 66, left + PANEL_WIDTH - 20, top + 67,
                withAlpha(theme.borderColor(), 0.6 * alpha));
        if (alpha > 0.05F) {
            context.method_27534(renderer, status, BASE_WIDTH / 2, top + 76,
                    withAlpha(theme.textColor(), alpha));
        }

        int barX = left + 28;
        int barWidth = PANEL_WIDTH - 56;
        int barY = top + 94;
        context.method_25294(barX, barY, barX + barWidth, barY + 5, withAlpha(0xFF000000, 0.35 * alpha));
        context.method_25294(barX, barY, barX + barWidth, barY + 1, withAlpha(theme.borderColor(), 0.8 * alpha));
        // A negative progress selects the indeterminate sweep instead of a filled bar.
        if (progress >= 0.0F) {
            int filled = Math.round(barWidth * progress);
            context.method_25296(barX, barY, barX + filled, barY + 5,
                    withAlpha(LayoutMath.blendColor(theme.accentColor(), 0xFFFFFFFF, 0.25), alpha),
                    withAlpha(theme.accentColor(), alpha));
            if (filled > 1) {
                // The highlight moves one unit every 6 ms over a range 40 units wider than the
                // fill, so it enters 20 units before the bar and leaves 20 units past the filled
                // edge; drawing between method_44379 and method_44380 with the fill's bounds keeps
                // it inside.
                int sweep = barX + (int) ((now / 6) % Math.max(1, filled + 40)) - 20;
                context.method_44379(barX, barY, barX + filled, barY + 5);
                for (int i = 0; i < 16; i++) {
                    context.method_25294(sweep + i, barY, sweep + i + 1, barY + 5,
                            withAlpha(0xFFFFFFFF, 0.35 * Math.sin(Math.PI * i / 16) * alpha));
                }
                context.method_44380();
                // A two-unit white tick marks the leading edge of the fill.
                context.method_25294(barX + filled - 1, barY - 1, barX + filled + 1, barY + 6,
                        withAlpha(0xFFFFFFFF, alpha));
            }
        } else {
            // One pass takes 1.5 s with a quadratic ease in and out; the band is a third of the
            // bar, 94 of 284 units, and travels from fully left of the bar to fully right of it.
            double wave = (now % 1500) / 1500.0;
            double eased = wave < 0.5 ? 2 * wave * wave : 1 - Math.pow(-2 * wave + 2, 2) / 2;
            int sweepWidth = barWidth / 3;
            int sweep = barX + (int) Math.round((barWidth + sweepWidth) * eased) - sweepWidth;
            context.method_44379(barX, barY, barX + barWidth, barY + 5);
            for (int i = 0; i < sweepWidth; i++) {
                context.method_25294(sweep + i, barY, sweep + i + 1, barY + 5,
                        withAlpha(theme.accentColor(), Math.sin(Math.PI * i / sweepWidth) * alpha));
            }
            context.method_44380();
        }

        if (alpha > 0.05F) {
            context.method_27534(renderer, class_2561.method_43470(detail), BASE_WIDTH / 2, barY + 12,
                    withAlpha(failed && !downloading ? 0xFFFF7A8C : theme.mutedColor(), alpha));
        }

        pose.popMatrix();
        return originY + (top + PANEL_HEIGHT + 12) * scale;
    }

    /**
     * Draws the full background and panel, then restyles the screen's own buttons instead of
     * leaving their normal look.
     */
    private static void renderCoveredScreen(class_310 client, class_437 screen, class_332 context,
                                            long openedAt, int mouseX, int mouseY) {
        class_327 renderer = client.field_1772;
        LeaderboardScreen.Theme theme = LeaderboardScreen.theme;
        int width = screen.field_22789;
        int height = screen.field_22790;
        long now = System.currentTimeMillis();

        LeaderboardScreen.drawBackground(context, theme, width, height, now);

        class_2561 status = getStatusText(screen);
        float progress = getProgress(screen);
        // Rounded because the panel's bottom is a fractional screen coordinate.
        int buttonY = (int) Math.round(renderPanel(context, client, width, height, now, openedAt, status,
                progress, getDetailText(screen, progress, now), 1.0F));

        // Only class_4185 buttons whose field_22764 is true are laid out; each is narrowed to at
        // most 160, centred and stacked under the panel with a 4-unit gap.
        for (class_339 button : Screens.getButtons(screen)) {
            if (!button.field_22764 || !(button instanceof class_4185)) {
                continue;
            }
            int buttonWidth = Math.min(button.method_25368(), 160);
            int buttonHeight = button.method_25364();
            int buttonX = width / 2 - buttonWidth / 2;
            // This changes the real button's size and position, so clicks land where the restyled
            // frame is drawn.
            button.method_25358(buttonWidth);
            button.method_48229(buttonX, buttonY);
            buttonY += buttonHeight + 4;

            // buttonY has already moved past this button, so its top is buttonY − buttonHeight −
            // 4; buttons with field_22763 false are never hovered and are drawn muted.
            boolean hovered = button.field_22763
                    && mouseX >= buttonX && mouseX < buttonX + buttonWidth
                    && mouseY >= buttonY - buttonHeight - 4 && mouseY < buttonY - 4;
            int border = !button.field_22763 ? withAlpha(theme.borderColor(), 0.6)
                    : hovered ? theme.accentColor() : theme.borderColor();
            LeaderboardScreen.drawFrame(context, buttonX, buttonY - buttonHeight - 4, buttonWidth, buttonHeight,
                    hovered ? theme.categoryBottom() : withAlpha(theme.categoryTop(), 0.8), border);
            if (hovered) {
                LeaderboardScreen.drawCorners(context, buttonX, buttonY - buttonHeight - 4,
                        buttonWidth, buttonHeight, theme.surface(), 5);
            }
            context.method_27534(renderer, button.method_25369(),
                    buttonX + buttonWidth / 2, buttonY - buttonHeight - 4 + (buttonHeight - 8) / 2,
                    !button.field_22763 ? withAlpha(theme.mutedColor(), 0.6)
                            : hovered ? 0xFFFFFFFF : theme.mutedColor());
        }
    }
}
