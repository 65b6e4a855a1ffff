/*
 * Draws a world map on which the player picks one of a fixed set of regions, then either sends a
 * "tp" action through ActionSender or, in game mode, passes the choice to Workshop47Client.RTS.
 * Regions come from a JSON payload through loadRegions, or in game mode are rebuilt every frame
 * from the client's region choices; only ids with an entry in REGION_LAYOUTS are kept. Each frame
 * fits a 640x360 canvas to the screen, draws region overlays, icons and labels, then the side
 * panel for the selected region, and rebuilds the ClickArea list that the next mouse press is
 * tested against. Every transition is driven by elapsed time, using animationValues and a few
 * stored timestamps.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public final class MapScreen extends class_437 {
    /**
     * All drawing and hit testing use base units of this 640x360 canvas. Source units are 480x270,
     * which SOURCE_SCALE (4/3) maps onto it exactly: 480 * 4/3 = 640 and 270 * 4/3 = 360.
     */
    private static final int BASE_WIDTH = 640;
    private static final int BASE_HEIGHT = 360;
    private static final int SOURCE_WIDTH = 480;
    private static final int SOURCE_HEIGHT = 270;
    // Region layouts are given in source-map units and scaled up to the base size.
    private static final float SOURCE_SCALE = 4f / 3f;
    /**
     * The side panel covers x 404 to 624 and y 34 to 334 in base units. While a region is
     * selected, icons are only hovered left of PANEL_X.
     */
    private static final int PANEL_X = 404;
    private static final int PANEL_Y = 34;
    private static final int PANEL_WIDTH = 220;
    private static final int PANEL_HEIGHT = 300;
    /**
     * Status colours for enabled and not enabled regions in the panel; the current region uses the
     * theme colour instead.
     */
    private static final int COLOR_GREEN = -8_588_646;
    private static final int COLOR_RED = -38_006;

    /**
     * x, y, width and height place the region overlay in source units and are also its texture
     * size. centerX and centerY are the icon centre in source units. iconWidth and iconHeight are
     * one row of the icon sheet.
     */
    private record RegionLayout(int x, int y, int width, int height,
                                double centerX, double centerY,
                                int iconWidth, int iconHeight) {
    }

    /**
     * Fixed map layout; only ids 1, 3, 4 and 8 can appear, because both loaders skip any other id.
     */
    private static final Map<Integer, RegionLayout> REGION_LAYOUTS = Map.of(
            1, new RegionLayout(62, 71, 86, 66, 86.0, 81.75, 32, 35),
            3, new RegionLayout(112, 55, 82, 84, 144.5, 109.0, 36, 32),
            4, new RegionLayout(94, 106, 84, 72, 128.5, 153.75, 32, 35),
            8, new RegionLayout(123, 159, 57, 52, 157.75, 175.5, 35, 32)
    );

    /**
     * One region as received. open marks it as drawn lit, enabled decides whether the travel
     * button works, and reason is the status line shown in the panel.
     */
    record MapRegion(int id,
                     String name,
                     String description,
                     boolean current,
                     boolean open,
                     boolean enabled,
                     String reason) {
    }

    /**
     * Hit rectangle in base units; the ranges are half-open, so touching rectangles never both
     * contain a point.
     */
    private record ClickArea(double x, double y, double width, double height,
                             Runnable onClick) {
        boolean contains(double px, double py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    /**
     * Static, so descriptions from loadDescriptions or loadRegions persist across screens and
     * supply the text for regions built by syncRegionsFromClient.
     */
    static final Map<Integer, String> descriptions = new HashMap<>();

    private final boolean inGame;
    /**
     * Replaced only by loadRegions, so in game mode the default theme stays unless regions are
     * loaded.
     */
    private LeaderboardScreen.Theme theme = LeaderboardScreen.DEFAULT_THEME;
    private final List<MapRegion> regions = new ArrayList<>();
    /**
     * Rebuilt on every render; mouse presses are tested against the areas from the last drawn
     * frame.
     */
    private final List<ClickArea> clickAreas = new ArrayList<>();
    /**
     * Eased values keyed by "lit:<id>", "icon:<id>" and button keys such as "back" and "go".
     * Entries start at 0 and are never removed.
     */
    private final Map<String, Float> animationValues = new HashMap<>();
    /**
     * -1 means none. closingRegion holds a region whose panel is still animating closed;
     * selectRegion and clearSelection keep at most one of the two set.
     */
    private int selectedRegion = -1;
    private int closingRegion = -1;
    /**
     * Frame timing for easing. It starts at construction, so the first frame's delta is hit by the
     * 0.1 s cap in method_25394.
     */
    private long lastFrameNanos = System.nanoTime();
    /**
     * Start of the map fade-in; set at construction and again by each loadRegions.
     */
    private long lastUpdateMillis = System.currentTimeMillis();
    private long selectTimeMillis;
    private long deselectTimeMillis;
    /**
     * Screen-to-canvas transform from the latest render, reused by toMapX and toMapY for mouse
     * events.
     */
    private double scale = 1;
    private double offsetX;
    private double offsetY;

    public MapScreen() {
        this(false);
    }

    /**
     * inGame changes the region source, the button labels, what travelTo and goBack do, and
     * whether method_25432 sends "close".
     */
    private MapScreen(boolean inGame) {
        super(class_2561.method_43470("Карта"));
        this.inGame = inGame;
    }

    static MapScreen createInGame() {
        return new MapScreen(true);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Overridden with empty bodies, so nothing from the superclass runs for method_25420 or
     * method_57734; the full-screen fill in method_25394 is the only backdrop.
     */
    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY,
                             float delta) {
    }

    @Override
    protected void method_57734(class_332 graphics) {
    }

    /**
     * Entries whose key is not an integer, or whose value getAsString rejects, are skipped one at
     * a time without stopping the loop. Existing ids are overwritten.
     */
    static void loadDescriptions(JsonObject object) {
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            try {
                descriptions.put(Integer.parseInt(entry.getKey()),
                        entry.getValue().getAsString());
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Absent keys give "" and false, so partial region objects still load with empty text and
     * every flag off.
     */
    private static String getString(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    private static boolean getBoolean(JsonObject object, String key) {
        return object.has(key) && object.get(key).getAsBoolean();
    }

    /**
     * The theme is "v2" only on an exact match; any other or missing value selects the default
     * theme.
     */
    public void loadRegions(JsonObject object) {
        theme = getString(object, "theme").equals("v2")
                ? LeaderboardScreen.THEME_V2
                : LeaderboardScreen.DEFAULT_THEME;
        regions.clear();

        // Expects a "regions" array whose objects each have an integer "id".
        for (JsonElement element : object.getAsJsonArray("regions")) {
            JsonObject regionObject = element.getAsJsonObject();
            int regionId = regionObject.get("id").getAsInt();
            if (!REGION_LAYOUTS.containsKey(regionId)) {
                continue;
            }
            // An empty "desc" leaves any earlier description in the static map, but the region
            // itself still carries the empty string.
            String description = getString(regionObject, "desc");
            if (!description.isEmpty()) {
                descriptions.put(regionId, description);
            }
            regions.add(new MapRegion(
                    regionId,
                    getString(regionObject, "name"),
                    description,
                    getBoolean(regionObject, "current"),
                    getBoolean(regionObject, "open"),
                    getBoolean(regionObject, "enabled"),
                    getString(regionObject, "reason")));
        }

        // A selection whose region vanished from the new list is dropped. closingRegion is left
        // alone, and drawSidePanel resets it if its region is gone.
        if (selectedRegion != -1 && findRegion(selectedRegion) == null) {
            selectedRegion = -1;
        }

        // Restarting this clock makes the map fade in again after every load.
        lastUpdateMillis = System.currentTimeMillis();
    }

    /**
     * Runs every frame in game mode, so the list always mirrors client.regionChoices. Selections
     * are then validated in drawSidePanel rather than here.
     */
    private void syncRegionsFromClient() {
        Workshop47Client client = Workshop47Client.RTS;
        regions.clear();

        for (Workshop47Client.RegionChoice choice : client.regionChoices) {
            if (!REGION_LAYOUTS.containsKey(choice.id())) {
                continue;
            }

            boolean available = choice.enabled();
            // The current region is drawn as open even when it cannot be chosen, while enabled
            // still mirrors choice.enabled for the travel button.
            boolean open = available || choice.current();

            regions.add(new MapRegion(choice.id(), choice.name(),
                    descriptions.getOrDefault(choice.id(), ""),
                    choice.current(), open, available,
                    choice.reason()));
        }
    }

    /**
     * Linear search; with duplicate ids the first match wins. Returns null when absent, which both
     * callers check.
     */
    private MapRegion findRegion(int regionId) {
        for (MapRegion region : regions) {
            if (region.id == regionId) {
                return region;
            }
        }
        return null;
    }

    private void playClickSound() {
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(
                    class_1109.method_4757(
                            class_3414.method_47908(class_2960.method_60655(
                                    "workshop47",
                                    "menu_button_1")
                            ), 1F, 0.5F));
        }
    }

    // Exponentially eases the stored value for the key towards 1 or 0.
    private float smoothValue(String key, boolean active, double delta) {
        float current = animationValues.getOrDefault(key, 0F);
        // The gap to the target shrinks by the factor 1 - e^(-14*delta), so speed does not depend
        // on frame rate. At 60 fps (delta 0.0167) the factor is about 0.208, so a value starts at
        // 0 → 0.208. At the 0.1 s cap it is about 0.753.
        float next = current + (float) (((active ? 1 : 0) - current)
                * (1 - Math.exp(-14 * delta)));
        animationValues.put(key, next);
        return next;
    }

    /**
     * Scales only the existing alpha byte and keeps the low 24 bits. For example, color -1 (alpha
     * 255) with alpha 0.5 gives round(127.5) = 128 as the new alpha.
     */
    private static int withAlpha(int color, double alpha) {
        int source = color >>> 24 & 255;
        int target = (int) Math.round(source
                * Math.clamp(alpha, 0, 1));
        return target << 24 | color & 16_777_215;
    }

    /**
     * Interpolates each of the four bytes, alpha included, separately and rounds. A channel going
     * from 0 to 255 at t = 0.5 gives 128. t is clamped to 0..1.
     */
    private static int blendColor(int from, int to, double t) {
        double ratio = Math.clamp(t, 0, 1);
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int fromChannel = from >>> shift & 255;
            int toChannel = to >>> shift & 255;
            int channel = (int) Math.round(fromChannel
                    + (toChannel - fromChannel) * ratio);
            result |= (channel & 255) << shift;
        }
        return result;
    }

    /**
     * Starts fast and flattens near 1. For example, t = 0.5 → 1 - 0.125 = 0.875, and t = 0.9
     * already gives 0.999.
     */
    private static double easeOutCubic(double t) {
        return 1 - Math.pow(1 - Math.clamp(t, 0, 1), 3);
    }

    /**
     * Passes the whole rectangle with fill, then four one-unit strips along the edges with border,
     * so the edges are drawn last over the fill.
     */
    private static void drawFrame(class_332 graphics, int x, int y,
                                  int width, int height, int fill,
                                  int border) {
        graphics.method_25294(x, y, x + width, y + height, fill);
        graphics.method_25294(x, y, x + width, y + 1, border);
        graphics.method_25294(x, y + height - 1, x + width,
                y + height, border);
        graphics.method_25294(x, y + 1, x + 1, y + height - 1,
                border);
        graphics.method_25294(x + width - 1, y + 1, x + width,
                y + height - 1, border);
    }

    /**
     * Draws L-shaped brackets one unit thick, placed two units outside each corner, with arms
     * reaching len units past the corner into the rectangle.
     */
    private static void drawCorners(class_332 graphics, int x, int y,
                                    int width, int height,
                                    int color, int len) {
        graphics.method_25294(x - 2, y - 2, x + len, y - 1, color);
        graphics.method_25294(x - 2, y - 2, x - 1, y + len, color);
        graphics.method_25294(x + width - len, y - 2,
                x + width + 2, y - 1, color);
        graphics.method_25294(x + width + 1, y - 2,
                x + width + 2, y + len, color);
        graphics.method_25294(x - 2, y + height + 1,
                x + len, y + height + 2, color);
        graphics.method_25294(x - 2, y + height - len, x - 1,
                y + height + 2, color);
        graphics.method_25294(x + width - len, y + height + 1,
                x + width + 2, y + height + 2, color);
        graphics.method_25294(x + width + 1,
                y + height - len, x + width + 2,
                y + height + 2, color);
    }

    // align: negative = left, 0 = centered, positive = right.
    private void drawAlignedText(class_332 graphics, class_2561 text,
                                 double x, double y, int color,
                                 int align) {
        // Width comes from the text's measured width. For example, a 40-wide text centred at x 100
        // starts at 80, and right-aligned it starts at 60.
        int width = field_22793.method_27525(text);
        int renderedX;
        if (align < 0) {
            renderedX = (int) Math.round(x);
        } else if (align == 0) {
            renderedX = (int) Math.round(x - width / 2.0);
        } else {
            renderedX = (int) Math.round(x - width);
        }
        graphics.method_27535(field_22793, text, renderedX,
                (int) Math.round(y), color);
    }

    /**
     * Converts the layout centre from source units to base units. For example, region 1 gives 86 *
     * 4/3 ≈ 114.7 and 81.75 * 4/3 = 109.
     */
    private static double regionCenterX(RegionLayout layout) {
        return layout.centerX * SOURCE_SCALE;
    }

    private static double regionCenterY(RegionLayout layout) {
        return layout.centerY * SOURCE_SCALE;
    }

    /**
     * Each frame: refresh the in-game regions, compute timing and the fit transform, draw the map
     * and regions, then the chrome and back button, then the side panel. Click areas are appended
     * in that same order.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX,
                             int mouseY, float delta) {
        if (inGame) {
            // When RTS is not active, the frame hands null to method_1507 of field_22787 and draws
            // nothing.
            if (!Workshop47Client.RTS.active()) {
                if (field_22787 != null) {
                    field_22787.method_1507(null);
                }
                return;
            }

            syncRegionsFromClient();
        }

        long nanoTime = System.nanoTime();
        // The delta is capped at 0.1 s, so a stall does not make the easing jump all the way.
        double frameDelta = Math.min(0.1,
                (nanoTime - lastFrameNanos) / 1_000_000_000.0);
        lastFrameNanos = nanoTime;
        long now = System.currentTimeMillis();
        // Fits the canvas inside field_22789 by field_22790 and keeps the aspect ratio. For
        // example, 1000 by 720 gives min(1.5625, 2) = 1.5625, offsetX 0 and offsetY (720 - 562.5)
        // / 2 = 78.75.
        scale = Math.min((double) field_22789 / BASE_WIDTH,
                (double) field_22790 / BASE_HEIGHT);
        offsetX = (field_22789 - BASE_WIDTH * scale) / 2;
        offsetY = (field_22790 - BASE_HEIGHT * scale) / 2;
        // Cleared before any drawing so only areas drawn this frame can receive the next click.
        clickAreas.clear();
        graphics.method_25294(0, 0, field_22789,
                field_22790, -16_317_158);
        // Fades in over 220 ms after lastUpdateMillis; 110 ms in gives 0.875.
        double openProgress = easeOutCubic((now - lastUpdateMillis)
                / 220.0);
        // The inverse of the transform pushed below, so hover tests compare base units with base
        // units.
        double mapX = (mouseX - offsetX) / scale;
        double mapY = (mouseY - offsetY) / scale;
        Matrix3x2fStack stack = graphics.method_51448();
        stack.pushMatrix();
        stack.translate((float) offsetX, (float) offsetY);
        stack.scale((float) scale, (float) scale);
        graphics.method_44379(0, 0, BASE_WIDTH, BASE_HEIGHT);

        // When drawTexture returns false for the map image, the theme's drawn background is used
        // instead.
        if (!CognitionTextures.drawTexture(graphics,
                "worldmap/map.png",
                0, 0, BASE_WIDTH, BASE_HEIGHT)) {
            LeaderboardScreen.drawBackground(graphics, theme,
                    BASE_WIDTH, BASE_HEIGHT, now);
        }

        // Also true while a panel is closing, which keeps the hint hidden and the click-away area
        // active during the close animation.
        boolean hasSelection = selectedRegion != -1
                || closingRegion != -1;
        drawRegions(graphics, mapX, mapY, frameDelta, now,
                openProgress, hasSelection);
        graphics.method_44380();
        drawFrame(graphics, 0, 0, BASE_WIDTH, BASE_HEIGHT, 0,
                withAlpha(theme.borderColor(), 0.9));
        drawCorners(graphics, 2, 2, BASE_WIDTH - 4,
                BASE_HEIGHT - 4, theme.surface(), 12);
        // Its click area is added after the region areas, so where they overlap the back button
        // wins.
        drawButton(graphics, "back", 14, 12, 96, 20,
                inGame ? "‹ К армии" : "‹ Назад",
                mapX, mapY, frameDelta, false, true,
                this::goBack);
        if (!hasSelection) {
            String hint = "Выберите регион на карте";
            // The hint box is 16 units wider than the text, centred on x 320, and spans y 330 to
            // 346.
            int hintWidth = field_22793.method_1727(hint) + 16;
            graphics.method_25294((BASE_WIDTH / 2) - (hintWidth / 2),
                    330, (BASE_WIDTH / 2) + (hintWidth / 2),
                    346, -1_341_651_180);
            drawAlignedText(graphics,
                    class_2561.method_43470(hint),
                    BASE_WIDTH / 2.0, 334, theme.textColor(), 0);
        }

        graphics.method_71048();
        // Drawn last so the panel and its click areas sit above everything else.
        drawSidePanel(graphics, mapX, mapY, frameDelta, now);
        stack.popMatrix();
    }

    private void drawRegions(class_332 graphics, double mapX,
                             double mapY, double frameDelta,
                             long now, double openProgress,
                             boolean hasSelection) {
        Matrix3x2fStack stack = graphics.method_51448();
        stack.pushMatrix();
        // Overlays are drawn under SOURCE_SCALE, so the layout values can stay in source units.
        stack.scale(SOURCE_SCALE, SOURCE_SCALE);

        for (MapRegion region : regions) {
            RegionLayout layout = REGION_LAYOUTS.get(region.id);
            boolean available = region.open || region.current;
            // The key eases towards 1 for open or current regions and towards 0 otherwise, so a
            // region that becomes locked fades out instead of vanishing. Below 0.01 the overlay is
            // skipped.
            float areaValue = smoothValue("lit:" + region.id,
                    available, frameDelta);
            if (areaValue > 0.01) {
                CognitionTextures.drawTextureRegion(graphics,
                        "worldmap/region_" + region.id + ".png",
                        layout.x, layout.y,
                        layout.width, layout.height,
                        0, 0, layout.width, layout.height,
                        withAlpha(-1,
                                areaValue * openProgress));
            }
        }

        stack.popMatrix();
        // The hover box is half the resting icon size plus a 2-unit margin. For region 1, 32 / 2 *
        // 4/3 / 2 ≈ 10.7, so the box is ±12.7 around (114.7, 109). When several boxes match, the
        // last region in the list wins.
        MapRegion hovered = null;
        for (MapRegion region : regions) {
            RegionLayout layout = REGION_LAYOUTS.get(region.id);
            double centerX = regionCenterX(layout);
            double centerY = regionCenterY(layout);
            double halfWidth = layout.iconWidth / 2.0
                    * SOURCE_SCALE / 2;
            double halfHeight = layout.iconHeight / 2.0
                    * SOURCE_SCALE / 2;
            // While a region is selected, points right of PANEL_X never hover, so icons under the
            // panel stay inactive.
            if (mapX >= centerX - halfWidth - 2
                    && mapX < centerX + halfWidth + 2
                    && mapY >= centerY - halfHeight - 2
                    && mapY < centerY + halfHeight + 2
                    && (selectedRegion == -1 || mapX < PANEL_X)) {
                hovered = region;
            }
        }

        // Hovered and selected regions are drawn last so they stay on top.
        List<MapRegion> ordered =
                new ArrayList<>(regions);
        final MapRegion hoveredFinal = hovered;
        // List.sort is stable, so regions keep their order and only the hovered or selected one
        // moves to the end, where it is drawn last.
        ordered.sort(Comparator.comparingInt(region ->
                region == hoveredFinal
                        || region.id == selectedRegion ? 1 : 0));
        // Text is collected and run after every icon is drawn, so no icon covers a label.
        List<Runnable> labels = new ArrayList<>();

        for (MapRegion region : ordered) {
            RegionLayout layout = REGION_LAYOUTS.get(region.id);
            double centerX = regionCenterX(layout);
            double centerY = regionCenterY(layout);
            boolean selected = region.id == selectedRegion;
            float iconValue = smoothValue("icon:" + region.id,
                    region == hovered || selected, frameDelta);
            // Icons grow from 0.5 to 0.85 of SOURCE_SCALE as iconValue goes from 0 to 1, that is
            // from about 0.667 to 1.133.
            double iconScale = (0.5 + 0.35 * iconValue) * SOURCE_SCALE;

            // The current region gets a pulsing bar under its icon and a label above it. The pulse
            // follows sin(now / 260), a cycle of about 1.63 s.
            if (region.current) {
                double pulse = 0.5 + 0.5 * Math.sin(now / 260.0);
                int rippleRadius = (int) Math.round(
                        layout.iconWidth * iconScale / 2
                                + 2 + pulse * 3);
                int rippleY = (int) Math.round(centerY
                        + layout.iconHeight * iconScale / 2
                        + 1);
                graphics.method_25294((int) centerX - rippleRadius,
                        rippleY, (int) centerX + rippleRadius,
                        rippleY + 2, withAlpha(theme.highlight(),
                                (0.55 + 0.45 * pulse) * openProgress));
                double labelY = centerY - layout.iconHeight
                        * iconScale / 2 - 12;
                labels.add(() -> drawAlignedText(graphics,
                        class_2561.method_43470("Вы здесь"),
                        centerX, labelY,
                        withAlpha(-1, openProgress), 0));
            }

            // Icon sheet row: 0 = locked, 1 = available, 2 = highlighted.
            int state = region.open || region.current
                    ? (iconValue > 0.5 ? 2 : 1) : 0;
            // The icon is drawn centred on the origin after translating to the region centre. The
            // sheet's v offset of state * iconHeight picks the row.
            stack.pushMatrix();
            stack.translate((float) centerX, (float) centerY);
            stack.scale((float) iconScale, (float) iconScale);
            CognitionTextures.drawTextureRegion(
                    graphics,
                    "worldmap/icon_" + region.id + ".png",
                    -layout.iconWidth / 2,
                    -layout.iconHeight / 2,
                    layout.iconWidth, layout.iconHeight,
                    0, state * layout.iconHeight,
                    layout.iconWidth, layout.iconHeight,
                    withAlpha(region.open || region.current ? -1
                                    : -5_199_680, openProgress));
            stack.popMatrix();

            // Only the hovered region gets a name tag; it fades with iconValue and is hidden for
            // the selected region, whose name is shown in the panel.
            if (iconValue > 0.05 && !selected) {
                int labelWidth = field_22793.method_1727(region.name)
                        + 10;
                double labelTop = centerY + layout.iconHeight
                        * iconScale / 2 + 4;
                String text = region.name;
                labels.add(() -> {
                    graphics.method_25294((int) (centerX - labelWidth / 2.0),
                            (int) labelTop,
                            (int) (centerX + labelWidth / 2.0),
                            (int) labelTop + 14,
                            withAlpha(-536_344_812, iconValue));
                    drawAlignedText(graphics,
                            class_2561.method_43470(text),
                            centerX, labelTop + 3,
                            withAlpha(-1, iconValue), 0);
                });
            }

            // The click area follows the current animated icon size plus 2. For example, a 32-wide
            // icon at rest gives 32 * 0.667 / 2 + 2 ≈ 12.7 each side.
            double hitHalfWidth = layout.iconWidth * iconScale
                    / 2 + 2;
            double hitHalfHeight = layout.iconHeight * iconScale
                    / 2 + 2;
            int regionId = region.id;
            clickAreas.add(new ClickArea(
                    centerX - hitHalfWidth,
                    centerY - hitHalfHeight,
                    hitHalfWidth * 2, hitHalfHeight * 2,
                    () -> selectRegion(regionId)));
        }

        if (!labels.isEmpty()) {
            graphics.method_71048();
            labels.forEach(Runnable::run);
        }

        // Without a selection, a click on empty map does nothing.
        if (!hasSelection) {
            return;
        }

        // Clicking anywhere else on the map closes the side panel.
        clickAreas.addFirst(new ClickArea(0, 0,
                BASE_WIDTH, BASE_HEIGHT, this::clearSelection));
    }

    /**
     * Reselecting the same region is ignored. Setting closingRegion to -1 cancels any panel that is
     * still closing.
     */
    private void selectRegion(int regionId) {
        if (selectedRegion == regionId) {
            return;
        }
        playClickSound();
        boolean hadSelection = selectedRegion != -1;
        selectedRegion = regionId;
        closingRegion = -1;
        // When switching between regions, the start is backdated 180 ms, so the panel starts at
        // easeOutCubic(180/260) ≈ 0.97 instead of growing from the icon again.
        if (!hadSelection) {
            selectTimeMillis = System.currentTimeMillis();
        } else {
            selectTimeMillis = System.currentTimeMillis() - 180;
        }
    }

    /**
     * The region moves to closingRegion, so drawSidePanel can animate the close from
     * deselectTimeMillis.
     */
    private void clearSelection() {
        if (selectedRegion == -1) {
            return;
        }
        playClickSound();
        closingRegion = selectedRegion;
        deselectTimeMillis = System.currentTimeMillis();
        selectedRegion = -1;
    }

    private void drawSidePanel(class_332 graphics, double mapX,
                               double mapY, double frameDelta,
                               long now) {
        // A selected region takes precedence; otherwise a closing region is drawn.
        int regionId = selectedRegion != -1
                ? selectedRegion : closingRegion;
        if (regionId == -1) {
            return;
        }

        MapRegion region = findRegion(regionId);
        RegionLayout layout = REGION_LAYOUTS.get(regionId);
        // A region missing after a reload or sync clears both states with no close animation.
        if (region == null || layout == null) {
            selectedRegion = -1;
            closingRegion = -1;
            return;
        }

        // Opens over 260 ms and closes over 200 ms. Once the closing value reaches 0, closingRegion
        // is cleared and drawing stops.
        double panelProgress = closingRegion != -1
                ? 1 - easeOutCubic((now - deselectTimeMillis)
                / 200.0)
                : easeOutCubic((now - selectTimeMillis)
                / 260.0);
        if (closingRegion != -1 && panelProgress <= 0) {
            closingRegion = -1;
            return;
        }

        // The panel grows out of the region's icon towards its final position.
        double fromX = regionCenterX(layout);
        double fromY = regionCenterY(layout);
        double toX = PANEL_X + PANEL_WIDTH / 2.0;
        double toY = PANEL_Y + PANEL_HEIGHT / 2.0;
        Matrix3x2fStack stack = graphics.method_51448();
        stack.pushMatrix();
        // The panel centre moves from the icon centre to (514, 184) while it scales up from 0.01.
        // The final translate makes local (0, 0) land on (PANEL_X, PANEL_Y) at full size.
        stack.translate((float) (fromX + (toX - fromX)
                        * panelProgress),
                (float) (fromY + (toY - fromY) * panelProgress));
        stack.scale((float) Math.max(0.01, panelProgress),
                (float) Math.max(0.01, panelProgress));
        stack.translate(-PANEL_WIDTH / 2F,
                -PANEL_HEIGHT / 2F);
        // Input is used only once the panel is fully open, at about 234 ms when easeOutCubic
        // passes 0.999. Otherwise the mouse is moved to -1 so nothing hovers.
        boolean interactive = closingRegion == -1
                && panelProgress >= 0.999;
        double panelMouseX = interactive ? mapX - PANEL_X : -1;
        double panelMouseY = interactive ? mapY - PANEL_Y : -1;
        drawFrame(graphics, 0, 0, PANEL_WIDTH, PANEL_HEIGHT,
                theme.panelTop(), theme.borderColor());
        drawCorners(graphics, 0, 0, PANEL_WIDTH, PANEL_HEIGHT,
                theme.surface(), 10);
        // The content appears only after the panel passes 35%, so text is not drawn while the
        // panel is still tiny.
        if (panelProgress > 0.35) {
            drawAlignedText(graphics,
                    class_2561.method_43470(region.name),
                    12, 11, -1, -1);
            graphics.method_25294(12, 24, PANEL_WIDTH - 12,
                    25, theme.borderColor());
            graphics.method_25294(12, 23, 40, 26, theme.highlight());
            int statusColor = region.current
                    ? theme.selectedText()
                    : region.enabled
                    ? COLOR_GREEN : COLOR_RED;
            graphics.method_25294(12, 33, 16, 37,
                    statusColor);
            drawAlignedText(graphics,
                    class_2561.method_43470(region.reason),
                    21, 31, statusColor, -1);
            drawFrame(graphics, 12, 46, PANEL_WIDTH - 24,
                    92, theme.cardTop(), theme.borderColor());

            // The image fits a 184 by 80 area and keeps its aspect ratio. For region 1 (86x66)
            // this gives min(2.14, 1.21) = 1.21, so 104x80, drawn at x 58 and y 52.
            double imageScale = Math.min(
                    (PANEL_WIDTH - 24 - 12) / (double)
                            layout.width,
                    80.0 / layout.height);
            int imageWidth = (int) Math.round(
                    layout.width * imageScale);
            int imageHeight = (int) Math.round(
                    layout.height * imageScale);
            CognitionTextures.drawTextureRegion(graphics,
                    "worldmap/region_" + regionId + ".png",
                    (PANEL_WIDTH - imageWidth) / 2,
                    46 + (92 - imageHeight) / 2,
                    imageWidth, imageHeight,
                    0, 0, layout.width, layout.height,
                    region.open || region.current
                            ? -1 : -11_186_070);

            // Typewriter effect: one more code point every 12 ms after a short delay.
            int revealed = (int) Math.min(
                    Integer.MAX_VALUE,
                    Math.max(0,
                            (now - selectTimeMillis - 300)
                                    / 12));
            int renderY = 146;
            // Each wrapped line uses up part of the revealed count. For example, 600 ms after
            // selection gives (600 - 300) / 12 = 25, so a 40-code-point line shows 25 and the
            // lines after it show nothing.
            for (String line
                    : region.description.split("\n")) {
                for (class_5481 part
                        : field_22793.method_1728(
                        class_2561.method_43470(line),
                        PANEL_WIDTH - 24)) {
                    // Lines start at y 146 and step by 11, so at most ten wrapped lines, y 146 to
                    // 245, are drawn.
                    if (renderY > 250) {
                        break;
                    }
                    StringBuilder output =
                            new StringBuilder();
                    // The visible code points are gathered to count them, so text outside the
                    // Basic Multilingual Plane is cut at a code point boundary, never inside a
                    // surrogate pair.
                    part.accept((index, style,
                                 codePoint) -> {
                        output.appendCodePoint(
                                codePoint);
                        return true;
                    });
                    int length = output
                            .codePointCount(0,
                                    output.length());
                    String text = revealed >= length
                            ? output.toString()
                            : output.substring(0,
                            output.offsetByCodePoints(0,
                                    Math.max(0,
                                            revealed)));
                    revealed = Math.max(0,
                            revealed - length);
                    drawAlignedText(graphics,
                            class_2561.method_43470(text),
                            12, renderY,
                            theme.textColor(), -1);
                    renderY += 11;
                }
            }

            String label = inGame
                    ? "Перейти в регион"
                    : "Телепортироваться";
            if (interactive) {
                // Swallows clicks on the panel so they do not close it.
                clickAreas.add(new ClickArea(PANEL_X,
                        PANEL_Y, PANEL_WIDTH, PANEL_HEIGHT,
                        () -> {
                }));
            }
            // The button is hovered in panel-local coordinates, but its click area is offset by
            // PANEL_X and PANEL_Y back into base units. It is only enabled once the panel is
            // interactive and the region is enabled.
            drawButton(graphics, "go", 12, 266,
                    PANEL_WIDTH - 24, 24, label,
                    panelMouseX, panelMouseY, frameDelta,
                    true,
                    region.enabled && interactive,
                    () -> travelTo(region),
                    PANEL_X, PANEL_Y);
        }

        stack.popMatrix();
    }

    /**
     * Used for buttons drawn straight in base units, where no offset is needed.
     */
    private void drawButton(class_332 graphics, String key, int x,
                            int y, int width, int height,
                            String label, double mapX,
                            double mapY, double frameDelta,
                            boolean primary, boolean enabled,
                            Runnable onClick) {
        drawButton(graphics, key, x, y, width, height, label,
                mapX, mapY, frameDelta, primary, enabled,
                onClick, 0, 0);
    }

    // dx/dy shift the click area when the button is drawn in a translated panel.
    private void drawButton(class_332 graphics, String key, int x,
                            int y, int width, int height,
                            String label, double mapX,
                            double mapY, double frameDelta,
                            boolean primary, boolean enabled,
                            Runnable onClick,
                            int dx, int dy) {
        // Hover is tested in whatever coordinates the caller passes; a disabled button never
        // hovers, so its eased value falls back to 0.
        boolean hovered = enabled && mapX >= x && mapX < x + width
                && mapY >= y && mapY < y + height;
        float hoverValue = smoothValue(key, hovered,
                frameDelta);
        // A primary button blends its fill colour at most halfway to the second colour, while the
        // border colour blends fully with hover.
        int fillColor = !enabled
                ? withAlpha(theme.buttonColor(), 0.8)
                : primary
                ? blendColor(theme.highlight(), -29_964,
                hoverValue * 0.5)
                : blendColor(theme.buttonColor(), theme.buttonHoverColor(),
                hoverValue);
        int borderColor = !enabled
                ? theme.borderColor()
                : primary
                ? blendColor(theme.highlight(), -1, hoverValue)
                : blendColor(theme.borderColor(), theme.surface(),
                hoverValue);
        drawFrame(graphics, x, y, width, height, fillColor, borderColor);
        graphics.method_27534(field_22793,
                class_2561.method_43470(label),
                x + width / 2, y + (height - 8) / 2,
                !enabled ? theme.bodyText() : -1);
        // Disabled buttons add no click area, so clicks pass through to whatever lies below.
        if (enabled) {
            clickAreas.add(new ClickArea(x + dx, y + dy,
                    width, height, onClick));
        }
    }

    /**
     * Re-checks enabled, since a click area from the last frame can outlive a change to the
     * region. Both modes pass null to method_1507 afterwards.
     */
    private void travelTo(MapRegion region) {
        if (!region.enabled || field_22787 == null) {
            return;
        }

        playClickSound();
        if (inGame) {
            Workshop47Client.RTS.chooseRegion(region.id);
            field_22787.method_1507(null);
            return;
        }

        ActionSender.send("tp", Integer.toString(region.id));
        field_22787.method_1507(null);
    }

    /**
     * In game mode this only goes through method_1507; otherwise "back" is sent with an empty
     * value and the screen is left as is.
     */
    private void goBack() {
        playClickSound();
        if (inGame) {
            if (field_22787 != null) {
                field_22787.method_1507(null);
            }
            return;
        }

        ActionSender.send("back", "");
    }

    /**
     * Same inverse transform as in method_25394, using the scale and offsets saved by the latest
     * render.
     */
    private double toMapX(double x) {
        return (x - offsetX) / scale;
    }

    private double toMapY(double y) {
        return (y - offsetY) / scale;
    }

    @Override
    public boolean method_25402(class_11909 event,
                                boolean doubleClick) {
        // Presses with a button other than 0 are reported as handled without running any area.
        if (event.method_74245() != 0) {
            return true;
        }
        double mapX = toMapX(event.comp_4798());
        double mapY = toMapY(event.comp_4799());
        // Later areas lie on top, so they are checked first.
        for (int index = clickAreas.size() - 1;
             index >= 0; --index) {
            // Only the topmost matching area runs, so the panel's empty area stops a click from
            // reaching the click-away area under it.
            if (clickAreas.get(index).contains(mapX, mapY)) {
                clickAreas.get(index).onClick.run();
                break;
            }
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        int keyCode = event.comp_4795();
        // Escape first clears a selection and calls method_25419 only when nothing is selected.
        // E always calls method_25419, and Backspace acts like the back button.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (selectedRegion != -1) {
                clearSelection();
            } else {
                method_25419();
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_E) {
            method_25419();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            goBack();
            return true;
        }
        return super.method_25404(event);
    }

    @Override
    public void method_25432() {
        // Only the payload-driven mode reports "close"; in game mode nothing is sent.
        if (!inGame) {
            ActionSender.send("close", "");
        }
    }
}
