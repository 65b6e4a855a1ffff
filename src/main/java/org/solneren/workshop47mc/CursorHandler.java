/*
 * Shows a full-screen picker of three fixed servers, pings each one on its own daemon thread,
 * keeps a smoothed latency for each, and preselects the fastest until the user picks one. register
 * hooks every class_442 screen that finishes init: it adds a PlayButton that opens this picker and
 * keeps a shared online count fresh through pingTitle. The picker draws in a fixed 640x360 design
 * space and rebuilds clickRegions every frame; mouse clicks are mapped back into that space to
 * find the region to run. Each tick polls the pinger, ends stalled pings and starts a new round
 * every six seconds. Joining applies the auto-pack choice, which is stored in a properties file in
 * the config directory.
 */
package org.solneren.workshop47mc;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_12239;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3417;
import net.minecraft.class_412;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_5250;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_644;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

public final class CursorHandler extends class_437 {
    private static final int DESIGN_WIDTH = 640;
    private static final int DESIGN_HEIGHT = 360;
    /**
     * Three cards of 176 with two gaps of 16 take 560 design units, so centring them in 640 leaves
     * a margin of 40 on each side.
     */
    private static final int CARD_WIDTH = 176;
    private static final int CARD_HEIGHT = 120;
    private static final int CARD_GAP = 16;
    private static final int CARDS_Y = 112;
    /**
     * Latency colours chosen by pingColor: below 70 ms, below 140 ms, and anything slower.
     */
    private static final int GREEN_COLOR = 0xFF6BE08A;
    private static final int AMBER_COLOR = 0xFFF2C14E;
    private static final int RED_COLOR = 0xFFFF5C7A;
    /**
     * Fully opaque; used for text and, after withAlpha, for the translucent shine strips.
     */
    private static final int WHITE = 0xFFFFFFFF;

    private final class_437 parentScreen;
    private final LeaderboardScreen.Theme theme = LeaderboardScreen.DEFAULT_THEME;
    /**
     * The order matters: it sets the card layout left to right and the arrow-key cycling, and
     * index 2 is the default selection.
     */
    private final List<ServerEntry> servers = List.of(
        new ServerEntry("spb", "Санкт-Петербург", "mc.blockhall.example"),
        new ServerEntry("de", "Германия", "eu.blockhall.example"),
        new ServerEntry("edge", "Ближайший узел", "play.blockhall.example")
    );
    /**
     * One pinger per screen instance. method_25393 polls it every tick, and the close, removal and
     * join paths all call method_3004 on it.
     */
    private final class_644 pinger = new class_644();
    /**
     * Cleared at the start of every render and refilled by the draw helpers, so a click is tested
     * against the regions of the last frame drawn.
     */
    private final List<ClickRegion> clickRegions = new ArrayList<>();
    /**
     * Eased 0..1 animation values keyed by strings such as "card:spb", "sel:de" or "connect". A
     * missing key starts at 0.
     */
    private final Map<String, Float> hoverAnimations = new HashMap<>();
    /**
     * Start time of the 220 ms slide-in animation in method_25394.
     */
    private final long openedAt = System.currentTimeMillis();
    /**
     * Previous frame time in nanoseconds, used to compute the frame delta for easing.
     */
    private long lastFrameNanos = System.nanoTime();
    /**
     * Zero means no ping round has run yet; method_25426 checks this so the pings start only once
     * per screen instance.
     */
    private long lastRefreshTime;
    /**
     * Time and id of the last card click, kept for double-click detection in selectServer.
     */
    private long lastSelectTime;
    private String lastSelectedId = "";
    // The screen is laid out in a 640x360 design space, scaled and centred to fit the window.
    private double scale = 1.0D;
    private double offsetX;
    private double offsetY;
    private double slide;

    /**
     * Never null: it starts at servers.get(2) and is only ever set to an entry from servers.
     */
    private ServerEntry selectedServer;
    /**
     * Once true, method_25393 stops replacing the selection with the fastest server.
     */
    private boolean userSelected;
    /**
     * Set when leaving or joining. Ping threads that have not yet started their request return
     * early, and joinServer ignores further calls.
     */
    private boolean closing;

    public CursorHandler(class_437 parent) {
        super(class_2561.method_43470("Мастерская 47"));
        this.parentScreen = parent;
        this.selectedServer = this.servers.get(2);
    }

    /**
     * Resolved once, when the class loads, from the loader's config directory.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("workshop47mc-server-pick.properties");
    /**
     * Null until isAutoPack first reads the file. After that, every read and write goes through
     * this cache.
     */
    private static volatile Boolean cachedAutoPack;

    /**
     * The toggle calls this every frame, so the file is read only on the first call. A missing or
     * unreadable file leaves the Properties empty, so getProperty returns null and the result is
     * true. Only the exact value "false" turns auto-pack off.
     */
    static boolean isAutoPack() {
        if (cachedAutoPack != null) {
            return cachedAutoPack;
        }
        Properties properties = new Properties();
        try (InputStream stream = Files.newInputStream(CONFIG_PATH)) {
            properties.load(stream);
        } catch (Exception ignored) {
        }
        cachedAutoPack = !"false".equals(properties.getProperty("autoPack"));
        return cachedAutoPack;
    }

    /**
     * Updates the cache first, so the next frame shows the new state at once. The file is then
     * rewritten on the common async pool with only the autoPack key. A failed write is dropped
     * silently, and the cached value still holds for the rest of the session.
     */
    private static void setAutoPack(boolean enabled) {
        cachedAutoPack = enabled;
        Properties properties = new Properties();
        CompletableFuture.runAsync(() -> {
            synchronized (CursorHandler.class) {
                properties.setProperty("autoPack", Boolean.toString(cachedAutoPack));
                try (OutputStream stream = Files.newOutputStream(CONFIG_PATH)) {
                    properties.store(stream, null);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * -1 means unknown. Both the title-screen button and the picker header read it, and ping
     * threads write it, hence volatile. Any picker server reply that carries player data also
     * overwrites it.
     */
    private static volatile int onlineCount = -1;
    /**
     * Time of the last successful title ping that carried player data. pingTitle waits 30 s after
     * it.
     */
    private static volatile long lastPingMillis;
    /**
     * Keeps pingTitle from starting a second title ping while one is outstanding.
     */
    private static volatile boolean pingInFlight;
    /**
     * Shared by all title screens. The tick listener added in register polls it.
     */
    private static final class_644 titlePinger = new class_644();

    /**
     * Draws a 6x6 halo and a solid 4x4 dot. The halo alpha factor 0.18 + 0.22*(0.5+0.5*sin) swings
     * between 0.18 and 0.40, with a period of 2π*300 ≈ 1885 ms.
     */
    static void drawPulse(class_332 graphics, int x, int y, long now) {
        graphics.method_25294(x - 1, y - 1, x + 5, y + 5, withAlpha(GREEN_COLOR, 0.18D + (0.22D * (0.5D + (0.5D * Math.sin(now / 300.0D))))));
        graphics.method_25294(x, y, x + 4, y + 4, GREEN_COLOR);
    }

    /**
     * Runs on every tick of a hooked title screen. It returns at once while a ping is in flight or
     * within 30 s of the last success. lastPingMillis only moves on a reply that has player data,
     * so failed or empty replies let a new attempt start as soon as the flag clears.
     */
    private static void pingTitle(class_310 client) {
        long now = System.currentTimeMillis();
        if (pingInFlight || now - lastPingMillis < 30_000L) {
            return;
        }
        pingInFlight = true;
        boolean fancy = client.field_1690.method_1639();
        class_642 server = new class_642("Мастерская 47", "play.blockhall.example", class_642.class_8678.field_45611);
        Thread ping = new Thread(() -> {
            try {
                titlePinger.method_3003(server, () -> {}, () -> {
                    // Only a reply with player data updates the count and the throttle time. The
                    // in-flight flag is cleared either way.
                    if (server.field_41861 != null) {
                        onlineCount = server.field_41861.comp_1280();
                        lastPingMillis = System.currentTimeMillis();
                    }
                    pingInFlight = false;
                }, class_12239.method_75867(fancy));
            } catch (Exception exception) {
                pingInFlight = false;
            }
        }, "Workshop47 title ping");
        ping.setDaemon(true);
        ping.start();
        // Clears the in-flight flag if the ping never reports back.
        Thread guard = new Thread(() -> {
            try {
                // Sleeps 10 s and then clears the flag, whatever the ping did.
                Thread.sleep(10_000L);
            } catch (InterruptedException ignored) {
            }
            pingInFlight = false;
        }, "Workshop47 title ping watchdog");
        guard.setDaemon(true);
        guard.start();
    }

    /**
     * Listens for every screen init and acts only on class_442 instances. Each such init runs one
     * title ping, registers a tick listener for that screen, and adds a PlayButton to its button
     * list.
     */
    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!(screen instanceof class_442)) {
                return;
            }
            pingTitle(client);
            ScreenEvents.afterTick(screen).register(tickScreen -> {
                titlePinger.method_3000();
                pingTitle(client);
            });
            List<class_339> buttons = Screens.getButtons(screen);
            class_339 anchor = null;
            // Keeps the last button whose translatable key is "menu.singleplayer"; its position
            // becomes the anchor.
            for (class_339 button : buttons) {
                if (button.method_25369().method_10851() instanceof class_2588 text
                        && text.method_11022().equals("menu.singleplayer")) {
                    anchor = button;
                }
            }
            // The new button takes the anchor's width and x and sits 24 px above it. Without an
            // anchor it is 200 wide and centred: for w=427 it gets x=113 and, for h=240, y=84.
            int buttonW = anchor != null ? anchor.method_25368() : 200;
            int buttonX = anchor != null ? anchor.method_46426() : w / 2 - 100;
            int buttonY = anchor != null ? anchor.method_46427() - 24 : h / 4 + 24;
            buttons.add(new PlayButton(buttonX, buttonY, buttonW, 20, screen));
        });
    }

    /**
     * Title-screen button that opens the picker with the title screen as its parent. Once the
     * shared count is known, it also shows the count with a pulsing dot.
     */
    private static final class PlayButton extends class_4185 {
        private float hover;
        private long lastNanos = System.nanoTime();

        PlayButton(int x, int y, int w, int h, class_437 parent) {
            super(x, y, w, h, class_2561.method_43470("Зайти · Мастерская 47"),
                b -> class_310.method_1551().method_1507(new CursorHandler(parent)), class_4185.field_40754);
        }

        @Override
        protected void method_75752(class_332 graphics, int mouseX, int mouseY, float delta) {
            long nowNanos = System.nanoTime();
            // The delta is capped at 0.1 s, so a long stall moves the easing by at most one capped
            // step.
            double dt = Math.min(0.1D, (nowNanos - this.lastNanos) / 1.0E9D);
            this.lastNanos = nowNanos;
            float target = method_25367() || method_49606() ? 1.0F : 0.0F;
            // Exponential easing toward the target. At 60 fps, dt≈0.0167 gives 1-e^(-0.233)≈0.21,
            // so each frame covers about 21% of the remaining gap.
            this.hover += (float) ((target - this.hover) * (1.0D - Math.exp(-14.0D * dt)));
            LeaderboardScreen.Theme t = LeaderboardScreen.DEFAULT_THEME;
            int x = method_46426();
            int y = method_46427();
            int w = method_25368();
            int h = method_25364();
            // The local blendColor also interpolates alpha, so the fill goes from the translucent
            // base to the opaque accent mix as hover rises.
            int fill = blendColor(0xE6100D1E, LayoutMath.blendColor(t.accentColor(), 0xFF100D1E, 0.35D), this.hover);
            int edge = LayoutMath.blendColor(t.accentColor(), 0xFFFFFFFF, 0.15D + 0.4D * this.hover);
            drawFrame(graphics, x, y, w, h, fill, edge);
            // A 2-px accent stripe down the inner left edge.
            graphics.method_25294(x + 1, y + 1, x + 3, y + h - 1, t.accentColor());
            long now = System.currentTimeMillis();
            // The shine crosses from x-20 to x+w+20 every 3200 ms. For w=200 at 1600 ms into the
            // cycle: round(240*0.5)-20 = 100, so the strip starts at x+100.
            int shineX = x + (int) Math.round((w + 40) * (now % 3200L / 3200.0D)) - 20;
            graphics.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
            // Sixteen 1-px columns whose alpha follows sin(πi/16), peaking at 0.10 in the middle.
            // Full hover halves it.
            for (int i = 0; i < 16; i++) {
                graphics.method_25294(shineX + i, y + 1, shineX + i + 1, y + h - 1, withAlpha(WHITE, 0.10D * Math.sin(Math.PI * i / 16.0D) * (1.0D - this.hover * 0.5D)));
            }
            graphics.method_44380();
            drawCorners(graphics, x, y, w, h, withAlpha(t.glowColor(), 0.6D + 0.4D * this.hover), 5);
            class_327 font = class_310.method_1551().field_1772;
            int online = onlineCount;
            // While the count is unknown (negative), the label is simply centred and nothing else
            // is drawn.
            if (online < 0) {
                graphics.method_27534(font, method_25369(), x + w / 2, y + (h - 8) / 2, WHITE);
                return;
            }
            // The number is right-aligned to x+w-7, with the pulse dot 8 px to its left. The label
            // is centred in the remaining w-12-numWidth. With w=200 and a 12-px number,
            // labelW=176, so the label is centred at x+90.
            String num = Integer.toString(online);
            int numWidth = font.method_1727(num);
            int numX = x + w - 7;
            int labelW = w - 12 - numWidth;
            graphics.method_27534(font, method_25369(), x + labelW / 2 + 2, y + (h - 8) / 2, WHITE);
            drawPulse(graphics, numX - numWidth - 8, y + (h - 4) / 2, now);
            graphics.method_51439(font, class_2561.method_43470(num), numX - numWidth, y + (h - 8) / 2, WHITE, true);
        }
    }

    @Override
    protected void method_25426() {
        // Starts the first ping round only if none has run yet on this instance.
        if (this.lastRefreshTime == 0L) {
            pingAllServers();
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Left empty; method_25394 paints the background itself through drawBackground.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void method_57734(class_332 context) {
    }

    @Override
    public void method_25419() {
        // Setting closing first makes ping threads that have not yet started their request return
        // early. The client reference is checked before switching back to the parent screen.
        this.closing = true;
        this.pinger.method_3004();
        if (field_22787 != null) {
            field_22787.method_1507(this.parentScreen);
        }
    }

    @Override
    public void method_25432() {
        // Runs the same pinger call as method_25419, so it also happens when the screen is removed
        // some other way.
        this.pinger.method_3004();
    }

    /**
     * The refresh time is stamped even when every entry is skipped, which also resets the
     * six-second timer. An entry still pinging is left alone, so each server has at most one ping
     * thread. Each round gets a fresh class_642, stored in server.data so that method_25393 can
     * inspect its state.
     */
    private void pingAllServers() {
        this.lastRefreshTime = System.currentTimeMillis();
        boolean fancy = field_22787 != null && field_22787.field_1690.method_1639();
        for (ServerEntry server : this.servers) {
            if (server.pinging) {
                continue;
            }
            server.pinging = true;
            class_642 data = new class_642(server.name, server.address, class_642.class_8678.field_45611);
            server.data = data;
            server.pingStart = System.currentTimeMillis();
            Thread ping = new Thread(() -> pingServer(server, data, fancy), "Workshop47 ping " + server.id);
            ping.setDaemon(true);
            ping.start();
        }
    }

    /**
     * Runs on the ping thread. The result callback goes to onPingResult. A thrown exception marks
     * the entry as failed and answered, so the card shows it as unavailable.
     */
    private void pingServer(ServerEntry entry, class_642 data, boolean fancy) {
        try {
            if (this.closing) {
                entry.pinging = false;
                return;
            }
            this.pinger.method_3003(data, () -> {}, () -> onPingResult(entry, data), class_12239.method_75867(fancy));
        } catch (Exception exception) {
            entry.failed = true;
            entry.responded = true;
            entry.pinging = false;
        }
    }

    /**
     * A negative field_3758 counts as no measurement: failed and pingMs keep their old values. The
     * smoothed ping takes the first sample as is, then 0.6 old + 0.4 new; for example 80 then 120
     * gives 48+48 = 96.
     */
    private void onPingResult(ServerEntry entry, class_642 data) {
        if (data.field_3758 >= 0L) {
            entry.pingMs = data.field_3758;
            entry.smoothedPing = entry.smoothedPing < 0.0D ? data.field_3758 : entry.smoothedPing * 0.6D + data.field_3758 * 0.4D;
            entry.failed = false;
            if (data.field_41861 != null) {
                entry.players = data.field_41861.comp_1280();
                entry.maxPlayers = data.field_41861.comp_1279();
                // Any server reply with player data also overwrites the shared count and its
                // throttle time.
                onlineCount = entry.players;
                lastPingMillis = System.currentTimeMillis();
            }
        }
        // Both flags are always cleared, whether or not a latency was measured.
        entry.responded = true;
        entry.pinging = false;
    }

    /**
     * Polls the pinger, then ends stuck pings in two ways: by the data's method_55825 state
     * matching field_47882, or after 8 s. Either way a server counts as failed only if it has
     * never had a latency, so a server measured earlier keeps its last numbers. After that the
     * round restarts every 6 s and, unless the user chose, the fastest server is selected.
     */
    @Override
    public void method_25393() {
        this.pinger.method_3000();
        long now = System.currentTimeMillis();
        for (ServerEntry server : this.servers) {
            class_642 data = server.data;
            if (server.pinging && data != null && data.method_55825() == class_642.class_9083.field_47882) {
                server.failed = server.pingMs < 0L;
                server.responded = true;
                server.pinging = false;
            }
            if (server.pinging && now - server.pingStart > 8_000L) {
                server.failed = server.pingMs < 0L;
                server.responded = true;
                server.pinging = false;
            }
        }
        if (now - this.lastRefreshTime > 6_000L) {
            pingAllServers();
        }
        if (!this.userSelected) {
            ServerEntry best = pickFastest();
            if (best != null) {
                this.selectedServer = best;
            }
        }
    }

    /**
     * Skips servers that are unmeasured (negative) or marked failed. The strict less-than keeps
     * the earlier list entry on a tie. Returns null when no server qualifies.
     */
    private ServerEntry pickFastest() {
        ServerEntry best = null;
        for (ServerEntry server : this.servers) {
            if (server.smoothedPing < 0.0D || server.failed) {
                continue;
            }
            if (best == null || server.smoothedPing < best.smoothedPing) {
                best = server;
            }
        }
        return best;
    }

    private void drawServerIcon(class_332 graphics, String id, int x, int y, long now) {
        // "edge" gets the animated globe, nudged 2 px right and 1 px up. Any other id gets a flag.
        if (id.equals("edge")) {
            drawEdgeIcon(graphics, x + 2, y - 1, now);
            return;
        }
        // Waving three-stripe flag.
        int[] colors = id.equals("spb")
            ? new int[]{0xFFF4F4F4, 0xFF1C57C7, 0xFFD52B1E}
            : new int[]{0xFF1E1E1E, 0xFFDD1F1F, 0xFFFFCE00};
        for (int i = 0; i < 16; i++) {
            // The wave amplitude grows from 0 at the pole side (i=0) to 1.2 px at i=15. Rounding
            // turns it into offsets of -1, 0 or 1.
            int wave = (int) Math.round(Math.sin(now / 260.0D - i * 0.55D) * 1.2D * (i / 15.0D));
            int px = x + i, py = y + wave;
            // A translucent 1-px shadow under each column.
            graphics.method_25294(px, py + 12, px + 1, py + 13, 0x66000000);
            for (int band = 0; band < 3; band++) {
                // Columns darken in runs of three, and the pattern shifts one column every 260 ms.
                // With now/260=0, column 4 has phase 4 and gets the 12% darker shade. shade is 0
                // for the base color and 16 for the darker one.
                int phase = (i + (int) (now / 260.0D)) % 6;
                int shade = phase < 3 ? 0 : 16;
                int color = shade == 0 ? colors[band] : LayoutMath.blendColor(colors[band], 0xFF000000, 0.12D);
                graphics.method_25294(px, py + band * 4, px + 1, py + band * 4 + 4, color);
            }
        }
        // A 1-px pole just left of the flag, 2 px taller at the top.
        graphics.method_25294(x - 1, y - 2, x, y + 14, 0xFF9A9AA8);
    }

    /**
     * Fills a 13x13 grid with a radius-6 disc. Pixels within 0.8 of the edge form a rim in the
     * base colour, the interior is dark, and rows cy and cy±3 are tinted. Three moving sine lanes
     * are drawn in the glow colour over the interior.
     */
    private void drawEdgeIcon(class_332 graphics, int x, int y, long now) {
        int cx = 6, cy = 6, r = 6;
        // The angle cycles from 0 to 12 every 4000 ms. The lane offset of 4 puts the three lanes a
        // third of a cycle apart.
        double angle = (now % 4000L) / 4000.0D * 12.0D;
        for (int py = 0; py < 13; py++) {
            for (int px = 0; px < 13; px++) {
                double dx = px - cx, dy = py - cy;
                double d = Math.sqrt(dx * dx + dy * dy);
                if (d > r + 0.4D) {
                    continue;
                }
                int color = d > r - 0.8D ? this.theme.baseColor() : 0xFF1B2850;
                if (d <= r - 0.8D) {
                    if (py == cy || py == cy - 3 || py == cy + 3) {
                        color = withAlpha(this.theme.baseColor(), 0.55D);
                    }
                    // Scales each lane to the half-width of the disc at that row: 6 at dy=0,
                    // sqrt(11)≈3.3 at dy=±5. This keeps the lanes inside the disc.
                    double halfChord = Math.sqrt(Math.max(0, r * r - dy * dy));
                    for (int lane = 0; lane < 3; lane++) {
                        double laneX = cx + Math.sin((angle + lane * 4) / 12.0D * Math.PI * 2.0D) * halfChord;
                        if (Math.abs(px - laneX) < 0.6D) {
                            color = withAlpha(this.theme.glowColor(), 0.8D);
                        }
                    }
                }
                graphics.method_25294(x + px, y + py, x + px + 1, y + py + 1, color);
            }
        }
    }

    /**
     * Same easing as PlayButton, per key. The value persists in hoverAnimations between frames,
     * and each key should be eased once per frame.
     */
    private float smoothToward(String key, boolean shouldBeOn, double dt) {
        float value = this.hoverAnimations.getOrDefault(key, 0.0F);
        value += (float) (((shouldBeOn ? 1.0F : 0.0F) - value) * (1.0D - Math.exp(-14.0D * dt)));
        this.hoverAnimations.put(key, value);
        return value;
    }

    /**
     * Scales the existing alpha by a factor clamped to 0..1 and leaves RGB untouched. Alpha 255 at
     * 0.5 gives round(127.5) = 128.
     */
    private static int withAlpha(int color, double factor) {
        return (int) Math.round((color >>> 24 & 0xFF) * Math.clamp(factor, 0.0D, 1.0D)) << 24 | color & 0x00FFFFFF;
    }

    /**
     * Interpolates alpha here and takes RGB from LayoutMath.blendColor. Alphas 128 and 255 at
     * t=0.5 give round(191.5) = 192.
     */
    private static int blendColor(int left, int right, double t) {
        return (int) Math.round((left >>> 24 & 0xFF) + ((right >>> 24 & 0xFF) - (left >>> 24 & 0xFF)) * Math.clamp(t, 0.0D, 1.0D)) << 24
            | LayoutMath.blendColor(left, right, t) & 0x00FFFFFF;
    }

    private static void drawFrame(class_332 graphics, int x, int y, int w, int h, int fill, int edge) {
        LeaderboardScreen.drawFrame(graphics, x, y, w, h, fill, edge);
    }

    private static void drawCorners(class_332 graphics, int x, int y, int w, int h, int color, int notch) {
        LeaderboardScreen.drawCorners(graphics, x, y, w, h, color, notch);
    }

    /**
     * 69 ms is green, 70 is amber, and 140 or more is red.
     */
    private static int pingColor(long ping) {
        return ping < 70L ? GREEN_COLOR : ping < 140L ? AMBER_COLOR : RED_COLOR;
    }

    /**
     * Negative means no bars. For example, 95 ms falls under 110 and lights 3 bars; 170 ms or more
     * lights just one.
     */
    private static int pingBars(long ping) {
        if (ping < 0L) {
            return 0;
        }
        if (ping < 40L) {
            return 5;
        }
        if (ping < 70L) {
            return 4;
        }
        if (ping < 110L) {
            return 3;
        }
        if (ping < 170L) {
            return 2;
        }
        return 1;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        long nowNanos = System.nanoTime();
        // Frame delta for easing, capped at 0.1 s.
        double dt = Math.min(0.1D, (nowNanos - this.lastFrameNanos) / 1.0E9D);
        this.lastFrameNanos = nowNanos;
        long now = System.currentTimeMillis();
        // Fits the design space by the tighter axis and centres it. For a 1280x800 screen, scale =
        // min(2, 2.22) = 2, offsetX = 0 and offsetY = (800-720)/2 = 40.
        this.scale = Math.min(field_22789 / (double) DESIGN_WIDTH, field_22790 / (double) DESIGN_HEIGHT);
        this.offsetX = (field_22789 - DESIGN_WIDTH * this.scale) / 2.0D;
        this.offsetY = (field_22790 - DESIGN_HEIGHT * this.scale) / 2.0D;
        // Must happen before any draw helper, because each helper adds its region during this
        // pass.
        this.clickRegions.clear();
        drawBackground(graphics, field_22789, field_22790, now);
        // Cubic ease-out over 220 ms. The content starts 10 design units low and slides up; at 110
        // ms, life is 0.5, reveal is 0.875 and slide is 1.25.
        double life = Math.min(1.0D, (now - this.openedAt) / 220.0D);
        double reveal = 1.0D - Math.pow(1.0D - life, 3.0D);
        this.slide = (1.0D - reveal) * 10.0D;
        // Converts the mouse position into design units. The slide is subtracted because the
        // content is drawn shifted down by it.
        double localMouseX = (mouseX - this.offsetX) / this.scale;
        double localMouseY = (mouseY - this.offsetY) / this.scale - slide;
        Matrix3x2fStack matrices = graphics.method_51448();
        matrices.pushMatrix();
        // The slide is multiplied by the scale because the translate happens before scaling.
        // Everything drawn afterwards uses design units.
        matrices.translate((float) this.offsetX, (float) (this.offsetY + slide * this.scale));
        matrices.scale((float) this.scale, (float) this.scale);
        graphics.method_27534(field_22793, class_2561.method_43470("Мастерская 47"), DESIGN_WIDTH / 2, 58, this.theme.baseColor());
        if (onlineCount >= 0) {
            String online = "Онлайн: " + onlineCount;
            int onlineWidth = this.field_22793.method_1727(online) + 10;
            int onlineX = DESIGN_WIDTH / 2 - onlineWidth / 2;
            drawPulse(graphics, onlineX, 76, now);
            graphics.method_51439(this.field_22793, class_2561.method_43470(online), onlineX + 10, 74, this.theme.textColor(), true);
        }
        graphics.method_27534(field_22793, class_2561.method_43470("Выберите сервер — самый быстрый для вас уже отмечен"), DESIGN_WIDTH / 2, 90, this.theme.mutedColor());
        // Computed every frame on its own; it decides only the badge, not the selection.
        ServerEntry fastest = pickFastest();
        int totalWidth = this.servers.size() * CARD_WIDTH + (this.servers.size() - 1) * CARD_GAP;
        int x = (DESIGN_WIDTH - totalWidth) / 2;
        for (ServerEntry server : this.servers) {
            drawServerCard(graphics, server, x, CARDS_Y, server == fastest, localMouseX, localMouseY, dt, now);
            x += CARD_WIDTH + CARD_GAP;
        }
        String pickedLabel = this.selectedServer.id.equals("edge") ? "ближайший узел" : this.selectedServer.name;
        // actionY = 112+120+22 = 254. The row is 92+8+272+8+26 = 406 wide, so actionX =
        // (640-406)/2 = 117.
        int actionY = CARDS_Y + CARD_HEIGHT + 22;
        int backWidth = 92, connectWidth = 272, refreshWidth = 26, actionHeight = 26, gap = 8;
        int actionX = (DESIGN_WIDTH - (backWidth + gap + connectWidth + gap + refreshWidth)) / 2;
        drawBackButton(graphics, actionX, actionY, backWidth, actionHeight, localMouseX, localMouseY, dt);
        drawConnectButton(graphics, actionX + backWidth + gap, actionY, connectWidth, actionHeight, pickedLabel, localMouseX, localMouseY, dt, now);
        drawRefreshButton(graphics, actionX + backWidth + gap + connectWidth + gap, actionY, refreshWidth, actionHeight, localMouseX, localMouseY, dt, now);
        graphics.method_27534(field_22793, class_2561.method_43470("Двойной клик — сразу подключиться · Enter — подключиться · Esc — назад"), DESIGN_WIDTH / 2, actionY + 42, withAlpha(this.theme.mutedColor(), 0.7D));
        drawAutoPackToggle(graphics, actionY + 60, localMouseX, localMouseY, dt);
        // Restores the matrix pushed above, so later drawing is back in screen pixels.
        matrices.popMatrix();
    }

    /**
     * Hover is tested against the unlifted rectangle. Hover and selection are eased separately:
     * hover lifts the card by up to 3 units, and selection fades in the accent border and top
     * strip.
     */
    private void drawServerCard(class_332 graphics, ServerEntry server, int x, int y, boolean fastest, double localMouseX, double localMouseY, double dt, long now) {
        boolean hovered = localMouseX >= x && localMouseX < x + CARD_WIDTH && localMouseY >= y && localMouseY < y + CARD_HEIGHT;
        boolean selected = server == this.selectedServer;
        float hoverAmount = smoothToward("card:" + server.id, hovered, dt);
        float selectAmount = smoothToward("sel:" + server.id, selected, dt);
        int lift = Math.round(-3.0F * hoverAmount);
        int borderColor = LayoutMath.blendColor(LayoutMath.blendColor(this.theme.surfaceColor(), this.theme.baseColor(), hoverAmount * 0.6D), this.theme.accentColor(), selectAmount);
        // The fill moves toward the bottom gradient by the larger of hover and 0.6 times
        // selection.
        int fillColor = blendColor(this.theme.cardTop(), this.theme.cardBottom(), Math.max(hoverAmount, selectAmount * 0.6D));
        drawFrame(graphics, x, y + lift, CARD_WIDTH, CARD_HEIGHT, fillColor, borderColor);
        graphics.method_25294(x + 1, y + lift + 1, x + CARD_WIDTH - 1, y + lift + 3, withAlpha(this.theme.accentColor(), selectAmount));
        if (selected) {
            drawCorners(graphics, x, y + lift, CARD_WIDTH, CARD_HEIGHT, this.theme.accentColor(), 12);
        }
        drawServerIcon(graphics, server.id, x + 14, y + 14 + lift, now);
        graphics.method_51439(this.field_22793, class_2561.method_43470(server.name), x + 38, y + 16 + lift, this.theme.textColor(), true);
        graphics.method_51439(this.field_22793, class_2561.method_43470(server.address), x + 14, y + 30 + lift, this.theme.mutedColor(), true);
        int pingSep = y + 46 + lift;
        graphics.method_25294(x + 14, pingSep, x + CARD_WIDTH - 14, pingSep + 1, this.theme.surfaceColor());
        int pingBaseline = y + 76 + lift;
        // -1 marks unmeasured. It picks the waiting or unavailable branch below.
        long rounded = server.smoothedPing < 0.0D ? -1L : Math.round(server.smoothedPing);
        if (rounded >= 0L) {
            int color = pingColor(rounded);
            int lit = pingBars(rounded);
            for (int bar = 0; bar < 5; bar++) {
                // Bar heights are 4, 7, 10, 13 and 16. The bars are 3 wide, 5 apart, and
                // bottom-aligned at pingBaseline.
                int height = 4 + bar * 3;
                int barX = x + 14 + bar * 5;
                graphics.method_25294(barX, pingBaseline - height, barX + 3, pingBaseline, bar < lit ? color : withAlpha(this.theme.surfaceColor(), 0.9D));
            }
            Matrix3x2fStack matrices = graphics.method_51448();
            matrices.pushMatrix();
            // The number is drawn at double size, so its measured width is doubled below to place
            // the unit label after it.
            matrices.translate(x + 46, y + 60 + lift);
            matrices.scale(2.0F, 2.0F);
            graphics.method_51439(this.field_22793, class_2561.method_43470(Long.toString(rounded)), 0, 0, color, true);
            matrices.popMatrix();
            int numberWidth = this.field_22793.method_1727(Long.toString(rounded)) * 2;
            graphics.method_51439(this.field_22793, class_2561.method_43470("мс"), x + 50 + numberWidth, y + 67 + lift, this.theme.mutedColor(), true);
        } else if (server.failed && server.responded) {
            graphics.method_51439(this.field_22793, class_2561.method_43470("Недоступен"), x + 14, y + 64 + lift, RED_COLOR, true);
        } else {
            // Cycles through 0 to 3 trailing dots, one step every 350 ms.
            int dots = (int) ((now / 350L) % 4L);
            graphics.method_51439(this.field_22793, class_2561.method_43470("Проверяем пинг" + ".".repeat(dots)), x + 14, y + 64 + lift, this.theme.mutedColor(), true);
        }
        if (fastest) {
            String tag = "★ Лучший для вас";
            int tagWidth = this.field_22793.method_1727(tag) + 12;
            int tagX = x + 14;
            int tagY = y + CARD_HEIGHT - 26 + lift;
            drawFrame(graphics, tagX, tagY, tagWidth, 16, withAlpha(this.theme.accentColor(), 0.25D + 0.1D * Math.sin(now / 400.0D)), this.theme.accentColor());
            graphics.method_51439(this.field_22793, class_2561.method_43470(tag), tagX + 6, tagY + 4, WHITE, true);
        }
        // The region uses the lifted y, so the clickable area moves with the card.
        this.clickRegions.add(new ClickRegion(x, y + lift, CARD_WIDTH, CARD_HEIGHT, () -> selectServer(server)));
    }

    /**
     * Plays the click sound only when the selection actually changes. Selecting also turns off
     * auto-picking for good.
     */
    private void selectServer(ServerEntry server) {
        long now = System.currentTimeMillis();
        // A second click on the same card within 350 ms joins right away.
        boolean doubleClick = server.id.equals(this.lastSelectedId) && now - this.lastSelectTime < 350L;
        this.lastSelectedId = server.id;
        this.lastSelectTime = now;
        this.userSelected = true;
        if (this.selectedServer != server) playClickSound();
        this.selectedServer = server;
        if (doubleClick) {
            joinServer();
        }
    }

    /**
     * Eases hover to lift the button by up to 1 unit and slide the arrow by up to 4. The whole
     * button is a single click region that joins.
     */
    private void drawConnectButton(class_332 graphics, int x, int y, int w, int h, String pickedLabel, double localMouseX, double localMouseY, double dt, long now) {
        boolean hovered = localMouseX >= x && localMouseX < x + w && localMouseY >= y && localMouseY < y + h;
        float hover = smoothToward("connect", hovered, dt);
        int lift = Math.round(-1.0F * hover);
        int ty = y + lift;
        int accent = this.theme.accentColor();
        int accentDark = LayoutMath.blendColor(accent, 0xFF000000, 0.35D);
        int accentLight = LayoutMath.blendColor(accent, 0xFFFFFFFF, 0.18D * hover);
        // ty+h-lift always equals y+h, so this dark strip stays at the resting bottom edge while
        // the face rises.
        graphics.method_25294(x, ty + h - lift, x + w, ty + h + 2, withAlpha(accentDark, 0.9D));
        graphics.method_25296(x, ty, x + w, ty + h, LayoutMath.blendColor(accentLight, 0xFFFFFFFF, 0.12D), LayoutMath.blendColor(accent, 0xFF000000, 0.12D));
        graphics.method_25294(x, ty, x + w, ty + 1, LayoutMath.blendColor(accent, 0xFFFFFFFF, 0.5D));
        // The shine crosses from x-30 to x+w+30 every 2600 ms. It is 24 columns wide with alpha
        // peaking at 0.16.
        int shineX = x + (int) Math.round((w + 60) * (now % 2600L / 2600.0D)) - 30;
        graphics.method_44379(x, ty, x + w, ty + h);
        for (int i = 0; i < 24; i++) {
            graphics.method_25294(shineX + i, ty, shineX + i + 1, ty + h, withAlpha(WHITE, 0.16D * Math.sin(Math.PI * i / 24.0D)));
        }
        graphics.method_44380();
        class_5250 label = class_2561.method_43470("Подключиться")
            .method_54663(0xFFFFFF)
            .method_10852(class_2561.method_43470("  ·  " + pickedLabel).method_54663(0xFFE9F6));
        int labelWidth = this.field_22793.method_27525(label);
        int arrowShift = Math.round(4.0F * hover);
        // The label and arrow are centred as one group of width labelWidth+14. The arrow starts 8
        // units past the label's right end, plus the hover shift.
        graphics.method_51439(this.field_22793, label, x + (w - labelWidth - 14) / 2, ty + (h - 8) / 2, WHITE, true);
        drawArrow(graphics, x + (w + labelWidth - 14) / 2 + 8 + arrowShift, ty + h / 2, WHITE);
        this.clickRegions.add(new ClickRegion(x, ty, w, h, () -> { playClickSound(); joinServer(); }));
    }

    /**
     * A 6x2 shaft plus four columns of height 8, 6, 4 and 2 that form a head pointing right.
     */
    private static void drawArrow(class_332 graphics, int x, int y, int color) {
        graphics.method_25294(x, y - 1, x + 6, y + 1, color);
        for (int t = 0; t < 4; t++) {
            graphics.method_25294(x + 3 + t, y - 4 + t, x + 4 + t, y + 4 - t, color);
        }
    }

    /**
     * Mirrors the connect arrow to point left. On hover, the arrow moves 3 units further left and
     * the colour brightens toward white.
     */
    private void drawBackButton(class_332 graphics, int x, int y, int w, int h, double localMouseX, double localMouseY, double dt) {
        boolean hovered = localMouseX >= x && localMouseX < x + w && localMouseY >= y && localMouseY < y + h;
        float hover = smoothToward("back", hovered, dt);
        int top = blendColor(withAlpha(this.theme.cardTop(), 0.75D), this.theme.cardBottom(), hover);
        int edge = LayoutMath.blendColor(this.theme.surfaceColor(), this.theme.baseColor(), hover);
        drawFrame(graphics, x, y, w, h, top, edge);
        // Skips the corner glow while hover is still negligible.
        if (hover > 0.02D) {
            drawCorners(graphics, x, y, w, h, withAlpha(this.theme.glowColor(), hover), 5);
        }
        int color = LayoutMath.blendColor(this.theme.mutedColor(), WHITE, hover);
        int arrowX = x + w / 2 - this.field_22793.method_1727("Назад") / 2 - 6 - Math.round(3.0F * hover);
        graphics.method_25294(arrowX, y + h / 2 - 1, arrowX + 6, y + h / 2 + 1, color);
        for (int t = 0; t < 4; t++) {
            graphics.method_25294(arrowX - t + 3, y + h / 2 - 4 + t, arrowX - t + 4, y + h / 2 + 4 - t, color);
        }
        graphics.method_51439(this.field_22793, class_2561.method_43470("Назад"), arrowX + 12, y + (h - 8) / 2, color, true);
        this.clickRegions.add(new ClickRegion(x, y, w, h, () -> { playClickSound(); this.method_25419(); }));
    }

    /**
     * Reads the cached setting every frame. The hit area pads the box and label by 4 units
     * sideways and 3 above. The check mark fades through its own eased key, "packOn".
     */
    private void drawAutoPackToggle(class_332 graphics, int y, double localMouseX, double localMouseY, double dt) {
        boolean autoPack = isAutoPack();
        String label = "Автоматически загрузить ресурс-пак сервера";
        int labelW = 16 + this.field_22793.method_1727(label);
        int boxX = DESIGN_WIDTH / 2 - labelW / 2;
        boolean hovered = localMouseX >= boxX - 4 && localMouseX < boxX + labelW + 4 && localMouseY >= y - 3 && localMouseY < y + 13;
        float hover = smoothToward("pack", hovered, dt);
        float check = smoothToward("packOn", autoPack, dt);
        int edge = LayoutMath.blendColor(LayoutMath.blendColor(this.theme.surfaceColor(), this.theme.baseColor(), hover), this.theme.accentColor(), check);
        drawFrame(graphics, boxX, y, 10, 10, blendColor(withAlpha(this.theme.cardTop(), 0.75D), this.theme.cardBottom(), hover), edge);
        if (check > 0.02D) {
            int mark = withAlpha(this.theme.accentColor(), check);
            // Two small squares form the short stroke; the loop adds four rising steps for the
            // long stroke.
            graphics.method_25294(boxX + 2, y + 5, boxX + 4, y + 7, mark);
            graphics.method_25294(boxX + 3, y + 6, boxX + 5, y + 8, mark);
            for (int t = 0; t < 4; t++) {
                graphics.method_25294(boxX + 5 + t, y + 5 - t, boxX + 6 + t, y + 7 - t, mark);
            }
        }
        graphics.method_51439(this.field_22793, class_2561.method_43470(label), boxX + 16, y + 1, LayoutMath.blendColor(this.theme.mutedColor(), this.theme.textColor(), Math.max(hover, check * 0.5F)), true);
        if (hovered) {
            // Shown only while hovered; the wording depends on the current state.
            String hint = autoPack ? "Снимите, если пак сервера у вас уже установлен вручную" : "Пак сервера не будет скачиваться при входе";
            graphics.method_27534(this.field_22793, class_2561.method_43470(hint), DESIGN_WIDTH / 2, y + 16, withAlpha(this.theme.mutedColor(), 0.85D));
        }
        // Reads the setting again at click time rather than reusing this frame's autoPack value.
        this.clickRegions.add(new ClickRegion(boxX - 4, y - 3, labelW + 8, 16, () -> { playClickSound(); setAutoPack(!isAutoPack()); }));
    }

    private void drawRefreshButton(class_332 graphics, int x, int y, int w, int h, double localMouseX, double localMouseY, double dt, long now) {
        boolean hovered = localMouseX >= x && localMouseX < x + w && localMouseY >= y && localMouseY < y + h;
        float hover = smoothToward("refresh", hovered, dt);
        boolean loading = false;
        // The icon spins if any server is still pinging.
        for (ServerEntry server : this.servers) {
            loading |= server.pinging;
        }
        int top = blendColor(withAlpha(this.theme.cardTop(), 0.75D), this.theme.cardBottom(), hover);
        int edge = LayoutMath.blendColor(this.theme.surfaceColor(), this.theme.baseColor(), hover);
        drawFrame(graphics, x, y, w, h, top, edge);
        if (hover > 0.02D) {
            drawCorners(graphics, x, y, w, h, withAlpha(this.theme.glowColor(), hover), 5);
        }
        int color = LayoutMath.blendColor(loading ? this.theme.glowColor() : this.theme.mutedColor(), WHITE, hover);
        // Spins continuously while any ping is in progress.
        double phase = loading ? now / 160.0D : hover * 0.6D;
        double cx = x + w / 2.0D;
        double cy = y + h / 2.0D;
        int segments = 34;
        // Draws 34 of 40 steps around a 6-unit circle, leaving a 6-step (54°) gap. Alpha rises
        // from 0.35 to 1 along the arc, and a plus-shaped tip marks the last dot. When idle, the
        // phase is hover*0.6 rad, so the icon turns slightly as hover eases in.
        for (int i = 0; i < segments; i++) {
            double angle = phase + (i / 40.0D) * Math.PI * 2.0D;
            int sx = (int) Math.floor(cx + Math.cos(angle) * 6.0D);
            int sy = (int) Math.floor(cy + Math.sin(angle) * 6.0D);
            graphics.method_25294(sx, sy, sx + 1, sy + 1, withAlpha(color, 0.35D + 0.65D * i / (segments - 1)));
        }
        double tipAngle = phase + ((segments - 1) / 40.0D) * Math.PI * 2.0D;
        int tipX = (int) Math.floor(cx + Math.cos(tipAngle) * 6.0D);
        int tipY = (int) Math.floor(cy + Math.sin(tipAngle) * 6.0D);
        graphics.method_25294(tipX - 2, tipY - 1, tipX + 2, tipY + 1, color);
        graphics.method_25294(tipX - 1, tipY - 2, tipX + 1, tipY + 2, color);
        if (hovered) {
            graphics.method_27534(this.field_22793, class_2561.method_43470("Обновить пинг"), x + w / 2, y - 12, this.theme.textColor());
        }
        this.clickRegions.add(new ClickRegion(x, y, w, h, () -> { playClickSound(); pingAllServers(); }));
    }

    /**
     * Shared by other screens too. The dark fill goes under everything. When CognitionTextures
     * reports that it drew the texture, particles are added on top; otherwise LeaderboardScreen's
     * theme background is used.
     */
    static void drawBackground(class_332 graphics, int w, int h, long now) {
        graphics.method_25294(0, 0, w, h, 0xFF080714);
        if (CognitionTextures.drawTexture(graphics, "cognition/v2/background.png", 0, 0, w, h)) {
            ParticleRenderer.render(graphics, w, h, now);
        } else {
            LeaderboardScreen.drawBackground(graphics, LeaderboardScreen.DEFAULT_THEME, w, h, now);
        }
    }

    private void playClickSound() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
        }
    }

    /**
     * The closing flag makes the first call win, so a double click followed by a key press
     * connects only once. The auto-pack setting picks field_3768 or field_3764 for the target
     * entry, and the parent screen is passed on to class_412.method_36877.
     */
    private void joinServer() {
        if (this.field_22787 == null || this.closing) {
            return;
        }
        WorkshopLoadingScreen.enable();
        this.closing = true;
        this.pinger.method_3004();
        class_642 target = new class_642("Мастерская 47 · " + this.selectedServer.name, this.selectedServer.address, class_642.class_8678.field_45611);
        target.method_2995(isAutoPack() ? class_642.class_643.field_3768 : class_642.class_643.field_3764);
        class_639 address = class_639.method_2950(this.selectedServer.address);
        class_412.method_36877(this.parentScreen, this.field_22787, address, target, false, null);
    }

    /**
     * Only button 0 is handled, but every click returns true. The position is mapped into design
     * units, regions are checked on a snapshot in draw order, and the first match runs.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (click.method_74245() != 0) {
            return true;
        }
        double localMouseX = (click.comp_4798() - this.offsetX) / this.scale;
        double localMouseY = (click.comp_4799() - this.offsetY) / this.scale - this.slide;
        for (ClickRegion region : List.copyOf(this.clickRegions)) {
            if (region.contains(localMouseX, localMouseY)) {
                region.onClick().run();
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 keyInput) {
        int key = keyInput.comp_4795();
        // Enter and keypad Enter both join the selected server.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            joinServer();
            return true;
        }
        // Left steps back and Right forward, wrapping with floorMod: from index 0, Left gives
        // floorMod(-1, 3) = 2. Stepping also turns off auto-picking.
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT) {
            int index = this.servers.indexOf(this.selectedServer);
            this.selectedServer = this.servers.get(Math.floorMod(index + (key == GLFW.GLFW_KEY_LEFT ? -1 : 1), this.servers.size()));
            this.userSelected = true;
            playClickSound();
            return true;
        }
        // All other keys go to the superclass handler.
        return super.method_25404(keyInput);
    }

    /**
     * Half-open rectangle in design units: the left and top edges are inside, the right and bottom
     * edges are not.
     */
    private record ClickRegion(double x, double y, double width, double height, Runnable onClick) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX < this.x + this.width && mouseY >= this.y && mouseY < this.y + this.height;
        }
    }

    /**
     * Ping state for one server. Ping threads and the tick thread both write the volatile fields.
     * data and pingStart are set only in pingAllServers before its thread starts.
     */
    private static final class ServerEntry {
        final String id;
        final String name;
        final String address;
        /**
         * -1 means no measurement or player data yet.
         */
        volatile long pingMs = -1L;
        volatile int players = -1;
        volatile int maxPlayers = -1;
        volatile boolean failed;
        volatile boolean pinging;
        volatile boolean responded;
        /**
         * Stays negative until the first measured reply; pickFastest and the card drawing both
         * treat negative as unmeasured.
         */
        volatile double smoothedPing = -1.0D;
        class_642 data;
        long pingStart;

        ServerEntry(String id, String name, String address) {
            this.id = id;
            this.name = name;
            this.address = address;
        }
    }
}
