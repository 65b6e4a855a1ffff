/*
 * Shows a pannable, zoomable tree of upgrade nodes that the player can unlock, and sends a buy
 * request when one is confirmed. loadTree turns the JSON nodes and player stats into positioned
 * cards. A saved layout file, an automatic radial layout and an outer ring fallback decide where
 * each card goes. Each frame eases zoom and pan towards their targets, reloads the tree when
 * CognitionTextures reports a new generation, and draws the background, the links, the cards, a
 * delayed tooltip, a stats footer and the modal overlay. Mouse handlers share the selected node,
 * hoverLevel and target pan and zoom, and every target change passes through clampPan.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_332;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

import org.joml.Matrix3x2fStack;

public final class CognitionScreen extends BaseScreen {

    /**
     * Maps node ids to icon file names. An id that is not listed falls back to its own lower-cased
     * form in loadTree.
     */
    private static final Map<String, String> NODE_ICONS = Map.ofEntries(
            Map.entry("MEJDY_PORTAL", "portal"),
            Map.entry("VERSIFORM_SBOR", "auto_collector"),
            Map.entry("EIDOS_SBOR", "auto_collector_eidos"),
            Map.entry("EFIR_SBOR", "auto_collector_efir"),
            Map.entry("TH", "city_hall"),
            Map.entry("STORAGE", "warehouse"),
            Map.entry("BARRACK", "barracks"),
            Map.entry("RF", "rice_field"),
            Map.entry("WORKSHOP", "carpentry_workshop"),
            Map.entry("SHOP", "market"),
            Map.entry("HOUSE", "heavenly_estate"),
            Map.entry("YASHER_HOUSE", "lizard_nest"),
            Map.entry("SMITHY", "forge"),
            Map.entry("FILIAL_STORAGE", "warehouse_branch"),
            Map.entry("CELLTOWER", "communication_tower"),
            Map.entry("LIBRARY", "library"),
            Map.entry("FORMIX_BASE", "worker"),
            Map.entry("SPEC_FARMER", "specialization_farmer"),
            Map.entry("SPEC_MINER", "specialization_miner"),
            Map.entry("SPEC_EFIRER", "auto_collector_efir"),
            Map.entry("SPEC_FISHER", "specialization_fisherman"),
            Map.entry("SPEC_CARPENTER", "specialization_carpenter"),
            Map.entry("SPEC_ARCHER", "archer"),
            Map.entry("SPEC_SAMURAI", "samurai"),
            Map.entry("SPEC_TRADER", "specialization_merchant"),
            Map.entry("SPEC_RECRUIT", "recruit"),
            Map.entry("SPEC_SPEARMAN", "specialization_spearman"),
            Map.entry("SPEC_CROSSBOWMAN", "crossbowman"),
            Map.entry("SPEC_HEALER", "healer"),
            Map.entry("SPEC_TARAN", "ram"),
            Map.entry("SPEC_YASHER", "Militarist_icon"),
            Map.entry("SPEC_BERSERK", "specialization_berserker"),
            Map.entry("SPEC_BUILDER", "specialization_builder"),
            Map.entry("REGION_GLACIER", "edrov_glacier"),
            Map.entry("REGION_CANYON", "epilith_canyon"),
            Map.entry("REGION_FLAT_MOUNTAINS", "flat_mountains"),
            Map.entry("CONTEMPLATION", "reflection"),
            Map.entry("HEAD_ON_SHOULDERS", "head_on_shoulders"),
            Map.entry("CALCULATION", "calculativeness"),
            Map.entry("LEAP_OF_DEVELOPMENT", "leap_in_development"),
            Map.entry("SMALL_BUT_MIGHTY", "small_but_bold"),
            Map.entry("PROFIT_SEEKER", "profit_seeker"),
            Map.entry("WEIGHTED_CHOICE", "balanced_choice"),
            Map.entry("WORKER_SELL", "invisible_hand"),
            Map.entry("TOURNAMENT", "Militarist_icon"),
            Map.entry("TOURNEY", "Militarist_icon"));
    /**
     * One laid-out node. posX and posY are the top-left corner of a 40x40 card in world units,
     * already rounded with rint. level is the current tier, and tiers holds the raw per-tier JSON.
     */
    private record ICON_NAMES(String id, String name, String icon, String description, String tooltipTitle, List<String> lore, int itemModel, int level, List<JsonObject> tiers, double posX, double posY) {
        JsonObject tierEntry(int tier) {
            // Does a linear search for the tier with this number and returns null when there is
            // none. Callers rely on that null to tell a missing or maxed-out tier apart.
            return tiers.stream().filter(a -> a.get("tier").getAsInt() == tier).findFirst().orElse(null);
        }
        // Sector of the map the node lies in: 1 above the two diagonals, otherwise 2 on the left or 4 on the right.
        int zone() {
            // Worked example: a node at (52, 0) gives angle 100. The slope test needs 22 > 57.7,
            // which fails, and angle is positive, so the zone is 4.
            double angle = posX + 48;
            return posY + 22 > Math.abs(angle) * 0.577 ? 1 : angle < 0 ? 2 : 4;
        }
    }

    /**
     * Replaced wholesale by loadTree and never mutated, so handlers and the frame code can iterate
     * it while a reload swaps in a new list.
     */
    private List<ICON_NAMES> nodes = List.of();
    /**
     * The last input passed to loadTree, kept so the tree can be rebuilt from it when the texture
     * generation changes.
     */
    private List<JsonObject> rawNodes = List.of();

    /**
     * Node id to saved {x, y}. Filled only by loadLayout, and takes priority over the automatic
     * layout.
     */
    private final Map<String, double[]> NODE_POSITIONS = new HashMap<>();
    private final Path layoutPath = FabricLoader.getInstance().getConfigDir().resolve("workshop47mc/cognition-v2-layout.json");

    private void loadLayout() {
        try {
            // A missing layout file is not an error: the automatic layout is used instead.
            if (!Files.isRegularFile(layoutPath)) return;
            JsonObject root = JsonParser.parseString(Files.readString(layoutPath)).getAsJsonObject();
            // Expects a JSON object whose values are [x, y] arrays. Non-finite points, or points
            // with either coordinate at 10000 or more in magnitude, are skipped.
            for (var entry : root.entrySet()) {
                var array = entry.getValue().getAsJsonArray();
                double x = array.get(0).getAsDouble(), y = array.get(1).getAsDouble();
                if (Double.isFinite(x) && Double.isFinite(y) && Math.abs(x) < 10000 && Math.abs(y) < 10000) {
                    NODE_POSITIONS.put(entry.getKey(), new double[]{x, y});
                }
            }
        } catch (Exception exception) {
            // Any parse or shape error stops the loop and shows a message. Entries stored before
            // the error stay in effect.
            setMessage("Не удалось загрузить раскладку v2");
        }
    }

    /**
     * Together with loadedVersion, this forces a rebuild on the first drawn frame and after every
     * change of CognitionTextures.generation.
     */
    private boolean treeLoaded;
    private int loadedVersion = -1;

    @Override
    public void setPaused(boolean paused) {
    }

    private JsonObject stats = new JsonObject();
    private final Map<String, Integer> statCache = new HashMap<>();
    private double zoom = 2.5;
    private double targetZoom = 2.5;
    private double panX;
    private double panY;
    private double targetPanX;
    private double targetPanY;
    private double uiScale = 1;
    private long lastFrameTime = System.nanoTime();
    /**
     * Time at which hoverKey last changed. The tooltip waits 500 ms after this before it appears.
     */
    private long selectedTime;
    private long messageUntil;
    private String hoverKey = "";
    private String message = "";

    /**
     * The card currently under the cursor, recomputed by updateHover. It is not a persistent
     * selection.
     */
    private ICON_NAMES selected;
    /**
     * The tier the tooltip and a click refer to. It is always the hovered node's level plus one,
     * so it is the next tier to unlock.
     */
    private int hoverLevel;
    private boolean dragging;
    private final ModalOverlay overlay = new ModalOverlay();
    private boolean shiftHeld;

    public CognitionScreen() {
        loadLayout();
    }

    @Override
    public void loadTree(List<JsonObject> nodeArray, JsonObject statsObject) {
        // A rebuild invalidates whatever the purchase dialog was showing, so the dialog is closed
        // first.
        overlay.close();
        rawNodes = List.copyOf(nodeArray);
        stats = statsObject;
        var auto = buildPositions(nodeArray);
        var built = new ArrayList<ICON_NAMES>();
        var usedCells = new HashSet<String>();
        int index = 0;
        for (JsonObject n : nodeArray) {
            String id = n.get("id").getAsString();
            String iconName = NODE_ICONS.getOrDefault(id, id.toLowerCase(Locale.ROOT));
            // Picks a position in priority order: the saved layout, then the automatic radial
            // layout, then a position from CognitionTextures.
            double[] pos = NODE_POSITIONS.containsKey(id) ? NODE_POSITIONS.get(id) : auto.get(id);
            if (pos == null) pos = CognitionTextures.getPosition(iconName);
            // Nodes without a free position are spread over outer rings of 16 slots each.
            if (pos == null || !usedCells.add(Math.round(pos[0]) + ":" + Math.round(pos[1]))) {
                double ring = 1100 + (index / 16) * 160;
                double angle = (index++ % 16) * Math.PI / 8;
                pos = new double[]{Math.cos(angle) * ring, Math.sin(angle) * ring};
            }

            var tiers = new ArrayList<JsonObject>();
            for (var element : n.getAsJsonArray("tiers")) tiers.add(element.getAsJsonObject());
            var lore = n.has("lore") ? parseLines(n.getAsJsonArray("lore")) : List.<String>of();
            // A node without tooltipTitle reuses its name, and a missing itemModel becomes 0,
            // which means the icon texture is drawn instead.
            built.add(new ICON_NAMES(id, n.get("name").getAsString(), iconName, n.get("description").getAsString(), n.has("tooltipTitle") ? n.get("tooltipTitle").getAsString() : n.get("name").getAsString(), lore, n.has("itemModel") ? n.get("itemModel").getAsInt() : 0, n.get("current").getAsInt(), List.copyOf(tiers), Math.rint(pos[0]), Math.rint(pos[1])));
        }

        nodes = List.copyOf(built);
    }

    // Radial tree layout: roots share the full circle, children split their parent's arc by subtree size.
    private static Map<String, double[]> buildPositions(List<JsonObject> nodeArray) {
        var nodesById = new TreeMap<String, JsonObject>();
        // A TreeMap keeps iteration in id order, so the same input always produces the same
        // layout.
        for (var n : nodeArray) nodesById.put(n.get("id").getAsString(), n);
        var childrenByParent = new TreeMap<String, List<String>>();
        for (var n : nodeArray) {
            String id = n.get("id").getAsString();
            for (var t : n.getAsJsonArray("tiers")) {
                var tier = t.getAsJsonObject();
                // Only the tier 1 parent defines the tree edge. A parent that does not exist, or a
                // node that names itself, is ignored.
                if (tier.get("tier").getAsInt() != 1) continue;
                String parent = tier.get("parent").getAsString();
                if (nodesById.containsKey(parent) && !parent.equals(id)) childrenByParent.computeIfAbsent(parent, p -> new ArrayList<>()).add(id);
            }
        }

        // Sorting children makes sibling order, and so their angular order, independent of input
        // order.
        childrenByParent.values().forEach(Collections::sort);
        var childSet = new HashSet<String>();
        childrenByParent.values().forEach(childSet::addAll);
        var roots = new ArrayList<String>();
        // GUN_MASTER, when present, is always the first root. That puts it at the centre, because
        // root 0 uses base radius 0.
        if (nodesById.containsKey("GUN_MASTER")) roots.add("GUN_MASTER");
        for (String id : nodesById.keySet()) if (!childSet.contains(id) && !roots.contains(id)) roots.add(id);

        var out = new HashMap<String, double[]>(); var placed = new HashSet<String>();
        for (int i = 0; i < roots.size(); i++) {
            // Roots are spread evenly from the top. With 4 roots the centres are -π/2, 0, π/2 and
            // π, and each gets 2π/4 × 0.85 ≈ 1.34 rad of arc, which leaves gaps between groups.
            double centre = -Math.PI / 2 + Math.PI * 2 * i / Math.max(1, roots.size());
            double arc = roots.size() == 1 ? Math.PI * 2 : Math.PI * 2 / roots.size() * .85;
            placeNode(roots.get(i), centre, arc, 0, i == 0 ? 0 : 420, childrenByParent, out, placed);
        }

        int orphanIndex = 0;
        // Nodes still unplaced here are ones unreachable from any root, such as members of a
        // parent cycle. Each one starts a spiral at radius 900, stepped by 2.399 rad per orphan.
        for (String id : nodesById.keySet()) if (!placed.contains(id)) placeNode(id, orphanIndex++ * 2.399, 1, 0, 900, childrenByParent, out, placed);
        return out;
    }

    private static int countSubtree(String id, Map<String, List<String>> map, Set<String> visiting) {
        // Counts leaves rather than nodes: a leaf counts 1, and a node counts the sum of its
        // children but at least 1. A node seen again on the current path also counts 1, which
        // stops cycles. Each child gets its own copy of the visited set so siblings do not block
        // each other.
        if (!visiting.add(id)) return 1; int sum = 0; for (String child : map.getOrDefault(id, List.of())) sum += countSubtree(child, map, new HashSet<>(visiting)); return Math.max(1, sum);
    }

    private static void placeNode(String id, double centre, double arc, int depth, double base, Map<String, List<String>> map, Map<String, double[]> out, Set<String> placed) {
        // Each node is placed once. A second path to it, through a shared parent or a cycle, is
        // ignored.
        if (!placed.add(id)) return;
        // Rings are 175 units apart per depth. Non-root nodes get a deterministic jitter from -14
        // to +14 based on the id hash, so neighbours on a ring do not line up exactly.
        double radius = base + depth * 175.0 + (depth == 0 ? 0 : Math.floorMod(id.hashCode(), 29) - 14);
        // Subtracting 20 makes the computed point the centre of the 40x40 card instead of its
        // corner.
        out.put(id, new double[]{Math.rint(Math.cos(centre) * radius) - 20, Math.rint(Math.sin(centre) * radius) - 20});
        List<String> children = map.getOrDefault(id, List.of()); int total = 0; for (String child : children) total += countSubtree(child, map, new HashSet<>(placed));
        double cursor = centre - arc / 2;
        for (String child : children) {
            // Each child gets a share of the parent arc proportional to its leaf count, then
            // shrinks it to 88% to leave gaps. Example: with child counts 1 and 3 and an arc of 1
            // rad, the children get 0.25 and 0.75 rad, narrowed to 0.22 and 0.66.
            double childArc = arc * countSubtree(child, map, new HashSet<>(placed)) / Math.max(1, total);
            placeNode(child, cursor + childArc / 2, childArc * .88, depth + 1, base, map, out, placed);
            cursor += childArc;
        }
    }

    @Override
    public void setMessage(String value) {
        message = value;
        // The footer line shows the message for 4.5 seconds from the latest call. A newer message
        // replaces an older one.
        messageUntil = System.currentTimeMillis() + 4500;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private double computeUiScale() {
        var window = field_22787.method_22683();
        // Fits a 1920x1080 reference into the window, rounds to one decimal with a floor of 0.1,
        // then divides by the window's method_4495 value. Example: at 2560x1440 both ratios are
        // 1.33, which rounds to 1.3; with method_4495 returning 2 the result is 0.65.
        return Math.max(.1, Math.round(Math.min(window.method_4480() / 1920.0, window.method_4507() / 1080.0) * 10.0) / 10.0) / window.method_4495();
    }

    private int getUnlockCost(ICON_NAMES node) {
        return 1;
    }

    private void updateHover(double mouseX, double mouseY) {
        // Converts the cursor from screen to world units, inverting the translate and scale used
        // when the cards are drawn.
        double worldX = (mouseX - field_22789 / 2.0) / uiScale - panX;
        double worldY = (mouseY - field_22790 / 2.0) / uiScale - panY;
        selected = null;
        hoverLevel = 0;
        // Walks backwards so that, where cards overlap, the one drawn last (on top) wins.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            var node = nodes.get(i);
            if (worldX >= node.posX && worldX < node.posX + 40 && worldY >= node.posY && worldY < node.posY + 40) {
                selected = node;
                hoverLevel = node.level + 1;
                break;
            }
        }
        String key = selected == null ? "" : selected.id + ":" + hoverLevel;
        // Resetting the time only when the node or tier changes keeps the 500 ms tooltip delay
        // from restarting while the cursor moves within one card.
        if (!key.equals(hoverKey)) {
            hoverKey = key;
            selectedTime = System.currentTimeMillis();
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        long now = System.nanoTime();
        // Caps the frame time at 0.1 s, so a stall does not make the view jump.
        double dt = Math.min(.1, (now - lastFrameTime) / 1_000_000_000.0);
        lastFrameTime = now;
        // Makes the easing independent of frame rate. At 60 fps, dt ≈ 0.0167 gives blend ≈ 0.1, so
        // zoom and pan cover about 10% of the remaining distance each frame.
        double blend = 1.0 - Math.exp(-6.3216 * dt);
        clampPan();
        zoom += (targetZoom - zoom) * blend;
        panX += (targetPanX - panX) * blend;
        panY += (targetPanY - panY) * blend;
        uiScale = computeUiScale() * zoom;
        ctx.method_25294(0, 0, field_22789, field_22790, 0xFF080714);
        // Without the texture index nothing is laid out. The tree is marked unloaded so it is
        // rebuilt once textures arrive.
        if (!CognitionTextures.loadIndex()) {
            treeLoaded = false;
            ctx.method_25300(field_22793, "Для древа познаний нужен актуальный серверный ресурспак", field_22789 / 2, field_22790 / 2, 0xFFFFBBBB);
            ctx.method_25300(field_22793, "После загрузки пака экран обновится автоматически. Esc — закрыть", field_22789 / 2, field_22790 / 2 + 16, 0xFFCCCCCC);
            return;
        }
        if (!treeLoaded || loadedVersion != CognitionTextures.generation) {
            treeLoaded = true;
            loadedVersion = CognitionTextures.generation;
            // Rebuilds from the stored input, because the icon names and fallback positions may
            // come from the new textures.
            loadTree(rawNodes, stats);
        }

        double resources = field_22787.method_22683().method_4495();
        // The background scales with roughly the square root of card scale. It is panned by a
        // third of backgroundScale × pan, so it moves more slowly than the cards, which gives a
        // parallax effect.
        double backgroundScale = Math.sqrt(computeUiScale() * resources * zoom / 36.0) * 3.0 / resources;
        Matrix3x2fStack matrices = ctx.method_51448();
        matrices.pushMatrix();
        matrices.translate((float) (field_22789 / 2 + backgroundScale * panX / 3), (float) (field_22790 / 2 + backgroundScale * panY / 3));
        matrices.scale((float) backgroundScale, (float) backgroundScale);
        CognitionTextures.drawTexture(ctx, "cognition/v2/background.png", -3000, -3000, 6000, 6000);
        matrices.popMatrix();
        updateHover(mouseX, mouseY);

        matrices.pushMatrix();
        matrices.translate((float) (field_22789 / 2 + uiScale * panX), (float) (field_22790 / 2 + uiScale * panY));
        matrices.scale((float) uiScale, (float) uiScale);
        var openLines = new ArrayList<ShapeRenderer.Segment>();
        var lockedLines = new ArrayList<ShapeRenderer.Segment>();
        for (var from : nodes) {
            var tier = from.tierEntry(1); if (tier == null) continue; String parent = tier.get("parent").getAsString();
            if (parent.isBlank()) continue;
            // Links run from the parent's card centre to the child's. Links to unlocked children
            // are collected separately so they can be drawn over the locked ones. The parent
            // lookup is a linear scan per node.
            nodes.stream().filter(a -> ((ICON_NAMES) a).id.equals(parent)).findFirst().ifPresent(to -> { var length = new ShapeRenderer.Segment(new ShapeRenderer.Point(to.posX + 20, to.posY + 20), new ShapeRenderer.Point(from.posX + 20, from.posY + 20)); (from.level > 0 ? openLines : lockedLines).add(length); });
        }

        double thickness = 2 * field_22787.method_22683().method_4495();
        ShapeRenderer.strokeSegments(ctx, lockedLines, 0xFF494650, thickness);
        ShapeRenderer.strokeSegments(ctx, openLines, 0xFFD1C5ED, thickness);
        for (var node : nodes) drawCard(ctx, node);
        matrices.popMatrix();
        // The tooltip needs a hovered card held for 500 ms and is suppressed while the purchase
        // dialog is open.
        if (!overlay.isOpen() && selected != null && System.currentTimeMillis() - selectedTime >= 500) {
            drawSelectionTooltip(ctx, mouseX, mouseY);
        }

        String footer = "Эйдосы: " + getStat("eidos") + "   Уровень: " + getStat("level") + "   Тело: " + getStat("body") + "   Разум: " + getStat("mind") + "   Воля: " + getStat("will");
        // The footer is trimmed to the screen width minus 20 so long stat values cannot overflow.
        ctx.method_25303(field_22793, field_22793.method_27523(footer, field_22789 - 20), 10, 10, 0xFFE4D9F2);
        if (System.currentTimeMillis() < messageUntil)
            ctx.method_25300(field_22793, message, field_22789 / 2, 28, 0xFFFFDDAA);
        overlay.render(ctx, field_22793, field_22789, field_22790, mouseX, mouseY, delta);
    }

    private int getStat(String key) {
        // Missing stats read as 0, so requirement checks against absent data compare with zero.
        return stats.has(key) ? stats.get(key).getAsInt() : 0;
    }

    private void drawCard(class_332 ctx, ICON_NAMES node) {
        // A card uses the branch frame when at least two nodes name it as their tier 1 parent.
        // limit(2) stops counting at two.
        boolean branch = nodes.stream().filter(a -> {
            var tier = a.tierEntry(1);
            return tier != null && tier.get("parent").getAsString().equals(node.id);
        }).limit(2).count() >= 2;
        String prefix = "cognition/v2/" + (branch ? "branch" : "leaf");
        int x = (int) node.posX, y = (int) node.posY;
        String suffix = stateSuffix(node);
        String hover = node == selected ? "_hover" : "";
        // Tries textures from most to least specific: state plus hover, then state alone, then the
        // base frame plus hover. An empty state suffix goes straight to the last option, and a
        // false result from drawTexture moves on to the next one.
        if (suffix.isEmpty() || (!CognitionTextures.drawTexture(ctx, prefix + suffix + hover + ".png", x, y, 40, 40) && !CognitionTextures.drawTexture(ctx, prefix + suffix + ".png", x, y, 40, 40))) CognitionTextures.drawTexture(ctx, prefix + hover + ".png", x, y, 40, 40);
        if (node.itemModel > 0) CognitionTextures.drawItemIcon(ctx, node.itemModel, x + 12, y + 12);
        else CognitionTextures.drawTexture(ctx, "cognition/icons/" + node.icon + ".png", x + 12, y + 12, 16, 16);
        // One pip is drawn per tier up to the highest tier number, capped at 8. Pips are 5 wide on
        // a 7 unit pitch and centred under the card. For 3 tiers the row is 19 wide, and the pips
        // sit at x + 11, 18 and 25, at y + 43.
        int count = Math.min(8, node.tiers.stream().mapToInt(a -> a.get("tier").getAsInt()).max().orElse(1));
        for (int i = 0; i < count; i++)
            CognitionTextures.drawTexture(ctx, "cognition/v2/upgrade_icon_" + (node.level > i ? "unlock" : "lock") + ".png", x + 20 - (count * 7 - 2) / 2 + i * 7, y + 43, 5, 5);
    }

    private static String stateSuffix(ICON_NAMES node) {
        var next = node.tierEntry(node.level + 1);
        // The next tier counts as available only when it exists and carries an empty reason. A
        // missing reason field does not count.
        if (next != null && next.has("reason") && next.get("reason").getAsString().isEmpty()) return "_available";
        return node.level > 0 ? "_upgraded" : "";
    }

    private void drawSelectionTooltip(class_332 context, int mouseX, int mouseY) {
        ICON_NAMES node = selected;
        JsonObject tier = node.tierEntry(hoverLevel);
        List<class_2561> lines = new ArrayList<>();
        // The title of the hovered tier overrides the node's title.
        lines.add(toColoredText(tier != null && tier.has("tooltipTitle") ? tier.get("tooltipTitle").getAsString() : node.tooltipTitle));
        // Lore from the hovered tier wins over node lore, and plain description text is used only
        // when neither has lines.
        boolean hasLore = tier != null && tier.has("lore") && tier.getAsJsonArray("lore").size() > 0; boolean descriptionOnly = !hasLore && node.lore.isEmpty();
        // The description is wrapped to at most 340 pixels and flattened back to plain strings, so
        // any styling inside it is dropped.
        if (descriptionOnly) for (var line : field_22793.method_1728(class_2561.method_43470(node.description), Math.min(340, field_22789 - 32))) lines.add(class_2561.method_43470(toPlainText(line)));
        else { for (var line : (hasLore ? parseLines(tier.getAsJsonArray("lore")) : node.lore)) if (!(hoverLevel == 0 && line.replaceAll("§.", "").toLowerCase(Locale.ROOT).contains("нажмите"))) lines.add(toColoredText(line)); }
        // Requirement and status lines are only shown when there is no lore text.
        if (descriptionOnly && node.level >= hoverLevel) lines.add(class_2561.method_43470("Изучено").method_54663(0x9AE5AF));
        else if (descriptionOnly && tier == null) lines.add(class_2561.method_43470("Этот уровень недоступен").method_54663(0xE78A9C));
        else if (descriptionOnly) { addRequirementLine(lines, "Уровень", getStat("level"), tier.get("level").getAsInt()); addRequirementLine(lines, "Эйдосы", getStat("eidos"), tier.get("cost").getAsInt()); addRequirementLine(lines, "Тело", getStat("body"), tier.get("body").getAsInt()); addRequirementLine(lines, "Разум", getStat("mind"), tier.get("mind").getAsInt()); addRequirementLine(lines, "Воля", getStat("will"), tier.get("will").getAsInt()); String parent = tier.get("parent").getAsString(); if (!parent.isEmpty()) { var parentNode = nodes.stream().filter(a -> a.id.equals(parent)).findFirst().orElse(null); int needed = tier.get("parentLevel").getAsInt(); lines.add(class_2561.method_43470("Связь: " + (parentNode == null ? parent : parentNode.name) + " · " + needed).method_54663(parentNode != null && parentNode.level >= needed ? 0x9AE5AF : 0xE78A9C)); } String reason = tier.get("reason").getAsString(); lines.add(class_2561.method_43470(reason.isEmpty() ? "ЛКМ — изучить" : reason).method_54663(reason.isEmpty() ? 0x9AE5AF : 0xE78A9C)); }
        context.method_51434(field_22793, lines, mouseX, mouseY);
    }

    // Converts legacy § formatting codes (colours, §x hex colours, bold, italic, underline, strikethrough, reset) into styled text.
    private static class_2561 toColoredText(String value) { class_5250 root = class_2561.method_43473(); class_2583 style = class_2583.field_24360; StringBuilder chunk = new StringBuilder(); String codes = "0123456789abcdef"; int[] colors = new int[] { 0x20202B, 0x777EB5, 0x00CC44, 0x75B6BF, 0xEE3333, 0xAE88BF, 0xCCB38B, 0xBBB7CA, 0x777387, 0xA2A7DD, 0x55FF55, 0xA3D0D5, 0xFF5555, 0xCFACDE, 0xDCD0A3, 0xE6E1EE };
        // Each § flushes the text gathered so far with the current style. A § at the very end is
        // kept as plain text. A colour or §r starts a fresh style, while §l, §o, §n and §m add to
        // the current one, and unknown codes are dropped. §x needs six §-digit pairs (12 more
        // characters). If a pair lacks its §, only the x is consumed and the style is unchanged.
        for (int i = 0; i < value.length(); i++) { char current = value.charAt(i); if (current != '§' || i + 1 >= value.length()) { chunk.append(current); continue; } root.method_10852(class_2561.method_43470(chunk.toString()).method_10862(style)); chunk.setLength(0); char code = Character.toLowerCase(value.charAt(++i)); int palette = codes.indexOf(code); if (code == 'x' && (i + 12) < value.length()) { StringBuilder hex = new StringBuilder(); boolean valid = true; for (int d = 1; d <= 6; d++) { if (value.charAt(i + d * 2 - 1) != '§') { valid = false; break; } hex.append(value.charAt(i + d * 2)); } if (valid) try { style = class_2583.field_24360.method_36139(Integer.parseInt(hex.toString(), 16)); i += 12; } catch (NumberFormatException ignored) { } continue; } if (palette >= 0) style = class_2583.field_24360.method_36139(colors[palette]); else if (code == 'r') style = class_2583.field_24360; else if (code == 'l') style = style.method_10982(true); else if (code == 'o') style = style.method_10978(true); else if (code == 'n') style = style.method_30938(true); else if (code == 'm') style = style.method_36140(true); }
        return root.method_10852(class_2561.method_43470(chunk.toString()).method_10862(style)); }

    private static List<String> parseLines(JsonArray array) { List<String> result = new ArrayList<>(); for (var element : array) result.add(element.getAsString()); return result; }

    /**
     * Collects code points and discards the style, turning a wrapped line back into a plain
     * string.
     */
    private static String toPlainText(class_5481 ordered) { StringBuilder out = new StringBuilder(); ordered.accept((index, style, codePoint) -> { out.appendCodePoint(codePoint); return true; }); return out.toString(); }

    /**
     * A requirement of 0 adds no line. A negative value shows "?" and is always red. Example:
     * current 3 with required 5 shows "3 / 5" in red.
     */
    private void addRequirementLine(List<class_2561> lines, String label, int current, int required) { if (required == 0) return; lines.add(class_2561.method_43470(label + ": " + current + " / " + (required < 0 ? "?" : required)).method_54663(required >= 0 && current >= required ? 0x9AE5AF : 0xE78A9C)); }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The open overlay gets first claim on clicks, so nothing behind it reacts.
        if (overlay.mouseClicked(click, doubled)) return true;
        // Hover is recomputed at the click position, so the click acts on the card under the
        // pointer even if no frame has run since the mouse moved.
        updateHover(click.comp_4798(), click.comp_4799());
        // Only a single click where click.method_74245() returns 0 can buy or start a drag. Other
        // clicks are consumed with no effect.
        if (click.method_74245() != 0 || doubled) return true;
        if (selected != null) {
            if (hoverLevel == 0) return true;
            var tier = selected.tierEntry(hoverLevel);
            if (tier != null && selected.level < hoverLevel) {
                String reason = tier.get("reason").getAsString();
                // A purchase needs an empty reason and must target exactly the next tier.
                // Otherwise the reason is shown as a message.
                if (reason.isEmpty() && hoverLevel == selected.level + 1) purchase(selected, hoverLevel, tier);
                else setMessage(reason);
            }
            return true;
        }
        // A click on empty space starts panning, which the drag handler performs until release.
        dragging = true;
        return true;
    }

    /**
     * Opens a confirmation dialog. When confirmed, the callback re-checks the node against the
     * current node list: it must still exist, its next tier must still be this tier at the same
     * cost with an empty reason, and enough eidos must be available. Only then does it send the
     * buy action. Nothing local changes here, so the view updates only through a later loadTree.
     */
    private void purchase(ICON_NAMES node, int tier, JsonObject data) { dragging = false; int cost = data.get("cost").getAsInt(); if (cost < 0) { setMessage("Стоимость познания недоступна"); return; } overlay.open(node.name, tier, cost, () -> { var current = nodes.stream().filter(a -> a.id.equals(node.id)).findFirst().orElse(null); var fresh = current == null ? null : current.tierEntry(tier); if (current == null || current.level + 1 != tier || fresh == null || fresh.get("cost").getAsInt() != cost) { setMessage("Познание изменилось. Выберите его заново."); return; } String reason = fresh.get("reason").getAsString(); if (!reason.isEmpty()) { setMessage(reason); return; } if (getStat("eidos") < cost) { setMessage("Недостаточно эйдосов"); return; } TelemetryLogger.sendAction("buy", node.id, tier); }); }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        if (overlay.isOpen()) return true;
        if (dragging) {
            // Drag offsets are screen pixels, so they are divided by uiScale to move the same
            // distance in world units.
            targetPanX += offsetX / uiScale;
            targetPanY += offsetY / uiScale;
            clampPan();
        }
        return true;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        dragging = false;
        return true;
    }

    // Keeps the target pan inside the nodes' bounding box plus a margin; centres it when the tree is smaller than the screen.
    private void clampPan() {
        // Returns early before the screen has been sized, or while there are no nodes, because
        // bounds and half-screen sizes would be meaningless.
        if (nodes.isEmpty() || field_22787 == null || field_22789 <= 0 || field_22790 <= 0) return;
        double minX = Double.POSITIVE_INFINITY, minY = minX, maxX = Double.NEGATIVE_INFINITY, maxY = maxX;
        // The bottom bound uses +48 rather than +40 so the pip row under each card stays
        // reachable.
        for (var node : nodes) { minX = Math.min(minX, node.posX); minY = Math.min(minY, node.posY); maxX = Math.max(maxX, node.posX + 40); maxY = Math.max(maxY, node.posY + 48); }
        // Measures with targetZoom, not the current animated zoom, so the limit matches where the
        // easing ends.
        double targetCardScale = computeUiScale() * targetZoom, halfScreenX = field_22789 / (2.0 * targetCardScale), halfScreenY = field_22790 / (2.0 * targetCardScale), margin = 80;
        double lowerX = minX + halfScreenX - margin, upperX = maxX - halfScreenX + margin, lowerY = minY + halfScreenY - margin, upperY = maxY - halfScreenY + margin;
        // Pan is the negated world point shown at the screen centre. That is why the clamp is
        // applied to -targetPanX and the result is negated again.
        targetPanX = lowerX > upperX ? -(minX + maxX) / 2 : -Math.clamp(-targetPanX, lowerX, upperX);
        targetPanY = lowerY > upperY ? -(minY + maxY) / 2 : -Math.clamp(-targetPanY, lowerY, upperY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (overlay.isOpen()) return true;
        updateHover(mouseX, mouseY);
        double previousZoom = targetZoom;
        // Zoom is kept between 1 and 2.5. One scroll unit changes it by 0.05.
        targetZoom = Math.max(1, Math.min(2.5, targetZoom + vertical / 20));
        // Zooming in moves towards the cursor.
        if (targetZoom > previousZoom) {
            double locked = targetZoom / previousZoom;
            // Shifts pan so the world point under the cursor stays fixed. Its world offset from
            // the centre, d / s, moves by d / s × (1/r − 1) for a zoom ratio r. Zooming out does
            // not move towards the cursor and only re-clamps.
            targetPanX += (mouseX - field_22789 / 2.0) / (computeUiScale() * previousZoom) * (1 / locked - 1);
            targetPanY += (mouseY - field_22790 / 2.0) / (computeUiScale() * previousZoom) * (1 / locked - 1);
        }
        clampPan();
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // The open overlay gets first claim on keys, so nothing behind it reacts.
        if (overlay.keyPressed(input.comp_4795())) return true;
        // Bit 1 of comp_4797 is read on both press and release, so shiftHeld follows the key
        // state.
        shiftHeld = (input.comp_4797() & 1) != 0;
        return super.method_25404(input);
    }

    @Override
    public boolean method_16803(class_11908 input) {
        shiftHeld = (input.comp_4797() & 1) != 0;
        return super.method_16803(input);
    }

    @Override
    public void method_25419() {
        overlay.close();
        // Both closing paths close the dialog and report a "close" action, but only this one also
        // calls super.
        TelemetryLogger.sendAction("close", "", 0);
        super.method_25419();
    }

    @Override
    public void method_25432() {
        overlay.close();
        TelemetryLogger.sendAction("close", "", 0);
    }
}
