/*
 * Draws a pannable, zoomable tree of nodes described by JSON, with a card for each node, arrows to
 * parent nodes, hover tooltips and a purchase confirmation. loadTree turns the raw entries into
 * immutable Node records. Each node's position comes from the fixed table, from
 * CognitionTextures.getPosition, or from a fallback ring. Each frame eases zoom and pan toward
 * their targets, rebuilds the tree whenever CognitionTextures.generation changes, redoes
 * hit-testing and draws everything. Input handlers move the targets, track dragging and send
 * clicks to StudyConfirmPanel first; a confirmed purchase is checked against the current nodes
 * before ServerClient.sendAction("buy") is sent.
 *
 * When WorkshopState.isWorkshopV2() holds at construction, the v2 layout and look take over:
 * loadTreeV2 places each node from the saved layout file, the automatic radial layout,
 * CognitionTextures.getPosition or the ring; updateHoverV2, clampPanV2, renderV2 and drawCardV2
 * handle 40 by 40 cards with straight links, tier pips and a bounding-box pan limit.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import net.minecraft.class_1041;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

import org.joml.Matrix3x2fStack;

public class CognitionScreen extends class_437 {
   /**
    * Top-left corner of each card in tree units, keyed by node id. An id missing here gets its
    * position from CognitionTextures.getPosition, using its icon key, or else from the ring layout
    * in loadTree.
    */
   private static final Map<String, double[]> FIXED_POSITIONS = Map.ofEntries(Map.entry("BARRACK", new double[] { -371.0, 67.0 }), Map.entry("CALCULATION", new double[] { 688.0, -452.0 }), Map.entry("CELLTOWER", new double[] { 180.0, -138.0 }), Map.entry("CONTEMPLATION", new double[] { -580.0, 150.0 }), Map.entry("EFIR_SBOR", new double[] { 274.0, -592.0 }), Map.entry("EIDOS_SBOR", new double[] { 527.0, -660.0 }), Map.entry("FILIAL_STORAGE", new double[] { 757.0, 750.0 }), Map.entry("FORMIX_BASE", new double[] { -2.0, -285.0 }), Map.entry("HEAD_ON_SHOULDERS", new double[] { -984.0, -112.0 }), Map.entry("HOUSE", new double[] { 388.0, -244.0 }), Map.entry("LEAP_OF_DEVELOPMENT", new double[] { -639.0, 379.0 }), Map.entry("LIBRARY", new double[] { -899.0, 166.0 }), Map.entry("MEJDY_PORTAL", new double[] { -556.0, -741.0 }), Map.entry("PORTAL", new double[] { -279.0, -622.0 }), Map.entry("PROFIT_SEEKER", new double[] { 1022.0, -448.0 }), Map.entry("REGION_CANYON", new double[] { 697.0, 383.0 }), Map.entry("REGION_FLAT_MOUNTAINS", new double[] { 927.0, 527.0 }), Map.entry("REGION_GLACIER", new double[] { 891.0, 105.0 }), Map.entry("RF", new double[] { 60.0, 324.0 }), Map.entry("SHOP", new double[] { 676.0, -22.0 }), Map.entry("SMALL_BUT_MIGHTY", new double[] { -729.0, 602.0 }), Map.entry("SMITHY", new double[] { -232.0, -149.0 }), Map.entry("SPEC_ARCHER", new double[] { -651.0, -192.0 }), Map.entry("SPEC_BERSERK", new double[] { -452.0, 735.0 }), Map.entry("SPEC_CARPENTER", new double[] { 574.0, 250.0 }), Map.entry("SPEC_CROSSBOWMAN", new double[] { -978.0, -383.0 }), Map.entry("SPEC_EFIRER", new double[] { 166.0, -459.0 }), Map.entry("SPEC_FARMER", new double[] { 291.0, 612.0 }), Map.entry("SPEC_FISHER", new double[] { -55.0, -610.0 }), Map.entry("SPEC_HEALER", new double[] { -1012.0, 493.0 }), Map.entry("SPEC_MINER", new double[] { 151.0, -864.0 }), Map.entry("SPEC_BUILDER", new double[] { 430.0, -930.0 }), Map.entry("SPEC_RECRUIT", new double[] { -369.0, 344.0 }), Map.entry("SPEC_SAMURAI", new double[] { -147.0, 548.0 }), Map.entry("SPEC_SPEARMAN", new double[] { -142.0, 353.0 }), Map.entry("SPEC_TARAN", new double[] { -258.0, -371.0 }), Map.entry("SPEC_TRADER", new double[] { 953.0, -212.0 }), Map.entry("SPEC_YASHER", new double[] { 261.0, 833.0 }), Map.entry("STORAGE", new double[] { 328.0, 286.0 }), Map.entry("TH", new double[] { -55.0, 69.0 }), Map.entry("TOWER", new double[] { -714.0, -514.0 }), Map.entry("VERSIFORM_SBOR", new double[] { -196.0, -980.0 }), Map.entry("WALL", new double[] { -470.0, -435.0 }), Map.entry("WEIGHTED_CHOICE", new double[] { 1271.0, -115.0 }), Map.entry("WORKER_SELL", new double[] { 551.0, -170.0 }), Map.entry("WORKSHOP", new double[] { 354.0, 0.0 }), Map.entry("YASHER_HOUSE", new double[] { -13.0, 677.0 }));
   /**
    * Maps a node id to the key used in icon file names. An id missing here uses its own id in
    * lower case. TOURNAMENT and TOURNEY have a key but no fixed position.
    */
   private static final Map<String, String> NODE_ICONS = Map.ofEntries(Map.entry("MEJDY_PORTAL", "portal"), Map.entry("VERSIFORM_SBOR", "auto_collector"), Map.entry("EIDOS_SBOR", "auto_collector_eidos"), Map.entry("EFIR_SBOR", "auto_collector_efir"), Map.entry("TH", "city_hall"), Map.entry("STORAGE", "warehouse"), Map.entry("BARRACK", "barracks"), Map.entry("RF", "rice_field"), Map.entry("WORKSHOP", "carpentry_workshop"), Map.entry("SHOP", "market"), Map.entry("HOUSE", "heavenly_estate"), Map.entry("YASHER_HOUSE", "lizard_nest"), Map.entry("SMITHY", "forge"), Map.entry("FILIAL_STORAGE", "warehouse_branch"), Map.entry("CELLTOWER", "communication_tower"), Map.entry("LIBRARY", "library"), Map.entry("FORMIX_BASE", "worker"), Map.entry("SPEC_FARMER", "specialization_farmer"), Map.entry("SPEC_MINER", "specialization_miner"), Map.entry("SPEC_EFIRER", "specialization_ether_collector"), Map.entry("SPEC_FISHER", "specialization_fisherman"), Map.entry("SPEC_CARPENTER", "specialization_carpenter"), Map.entry("SPEC_ARCHER", "archer"), Map.entry("SPEC_SAMURAI", "samurai"), Map.entry("SPEC_TRADER", "specialization_merchant"), Map.entry("SPEC_RECRUIT", "recruit"), Map.entry("SPEC_SPEARMAN", "specialization_spearman"), Map.entry("SPEC_CROSSBOWMAN", "crossbowman"), Map.entry("SPEC_HEALER", "healer"), Map.entry("SPEC_TARAN", "ram"), Map.entry("SPEC_YASHER", "Militarist_icon"), Map.entry("SPEC_BERSERK", "specialization_berserker"), Map.entry("SPEC_BUILDER", "specialization_builder"), Map.entry("REGION_GLACIER", "edrov_glacier"), Map.entry("REGION_CANYON", "epilith_canyon"), Map.entry("REGION_FLAT_MOUNTAINS", "flat_mountains"), Map.entry("CONTEMPLATION", "reflection"), Map.entry("HEAD_ON_SHOULDERS", "head_on_shoulders"), Map.entry("CALCULATION", "calculativeness"), Map.entry("LEAP_OF_DEVELOPMENT", "leap_in_development"), Map.entry("SMALL_BUT_MIGHTY", "small_but_bold"), Map.entry("PROFIT_SEEKER", "profit_seeker"), Map.entry("WEIGHTED_CHOICE", "balanced_choice"), Map.entry("WORKER_SELL", "invisible_hand"), Map.entry("TOURNAMENT", "Militarist_icon"), Map.entry("TOURNEY", "Militarist_icon"));
   /**
    * Maps node ids to icon file names. An id that is not listed falls back to its own lower-cased
    * form in loadTree.
    */
   private static final Map<String, String> NODE_ICONS_V2 = Map.ofEntries(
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
   private List<CognitionScreen.Node> nodes = List.of();
   /**
    * Kept so the render pass can rebuild the tree from the same entries when the texture
    * generation changes.
    */
   private List<JsonObject> rawNodes = List.of();
   private boolean treeLoaded;
   /**
    * Generation the current nodes were built for; the render pass compares it with
    * CognitionTextures.generation.
    */
   private int loadedGeneration = -1;
   private JsonObject stats = new JsonObject();
   private final Map<String, Integer> statCache = new HashMap<>();
   /**
    * Eases toward targetZoom each frame; the scroll handler keeps targetZoom between 1.0 and 2.5.
    */
   private double zoom = 2.5;
   private double targetZoom = 2.5;
   /**
    * Pan offsets are in tree units. The target values are limited by clampPan, and the current
    * ones ease toward them.
    */
   private double panX;
   private double panY;
   private double targetPanX;
   private double targetPanY;
   /**
    * Tree units to screen pixels, equal to computeUiScale() times zoom and recomputed every frame
    * before anything is drawn.
    */
   private double uiScale = 1.0;
   private long lastFrameTime = System.nanoTime();
   /**
    * Time the hovered id or tier last changed. It drives the 500 ms fill bar and the delay before
    * the tooltip shows.
    */
   private long selectedTime;
   private long messageUntil;
   /**
    * Stored as "id:tier", so moving to another bar of the same card counts as a new hover.
    */
   private String hoverKey = "";
   private String message = "";
   private CognitionScreen.Node selected;
   /**
    * 0 means the card body. 1 and 2 are the first two bars, and the third bar stands for tier
    * max(3, level + 1).
    * In v2 it is always the hovered node's level plus one, so it is the next tier to unlock.
    */
   private int selectedTier;
   private boolean dragging;
   private final StudyConfirmPanel overlay = new StudyConfirmPanel();
   private boolean shiftHeld;
   private boolean closed;
   /**
    * Fixed at construction from WorkshopState.isWorkshopV2(). It selects the v2 layout and look.
    */
   private final boolean modernLayout;

   /**
    * Node id to saved {x, y}. Filled only by loadLayout, and takes priority over the automatic
    * layout.
    */
   private final Map<String, double[]> NODE_POSITIONS = new HashMap<>();
   private final Path layoutPath = FabricLoader.getInstance().getConfigDir().resolve("workshop47mc/cognition-v2-layout.json");

   public CognitionScreen() {
      super(class_2561.method_43470("Познания"));
      this.modernLayout = WorkshopState.isWorkshopV2();
      if (this.modernLayout) {
         loadLayout();
      }
   }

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

   public void setPaused(boolean paused) {
   }

   /**
    * Each entry needs id, name, description, current and tiers. If one of these is missing, the
    * Gson get call returns null and the chained call throws. Any open confirmation is closed
    * before the nodes are replaced.
    */
   public void loadTree(List<JsonObject> entries, JsonObject stats) {
      if (this.modernLayout) {
         this.loadTreeV2(entries, stats);
         return;
      }

      this.overlay.close();
      this.rawNodes = List.copyOf(entries);
      this.stats = stats;
      List<CognitionScreen.Node> built = new ArrayList<>();
      // Holds rounded "x:y" cells. A node whose known position lands on a cell already taken is
      // moved to the fallback ring.
      Set<String> usedCells = new HashSet<>();
      int fallbackIndex = 0;

      for(JsonObject node : entries) {
         String id = node.get("id").getAsString();
         String key = NODE_ICONS.getOrDefault(id, id.toLowerCase(Locale.ROOT));
         double[] pos = FIXED_POSITIONS.get(id);
         if (pos == null) {
            pos = CognitionTextures.getPosition(key);
         }

         // Nodes without a free known position are laid out on rings of 16 around the center
         if (pos == null || !usedCells.add(Math.round(pos[0]) + ":" + Math.round(pos[1]))) {
            // Example: fallbackIndex 0 gives angle 0 and radius 1100, so (1100, 0). Index 17 gives
            // angle π/8 (17 % 16 = 1) and radius 1260 (17 / 16 = 1).
            double angle = (double)(fallbackIndex % 16) * Math.PI / 8.0;
            double radius = (double)(1100 + fallbackIndex / 16 * 160);
            fallbackIndex++;
            pos = new double[]{Math.cos(angle) * radius, Math.sin(angle) * radius};
         }

         List<JsonObject> tiers = new ArrayList<>();

         for(JsonElement element : node.getAsJsonArray("tiers")) {
            tiers.add(element.getAsJsonObject());
         }

         List<String> lore = node.has("lore") ? parseLines(node.getAsJsonArray("lore")) : List.of();
         // The level comes from "current". tooltipTitle falls back to name and itemModel falls
         // back to 0. Coordinates are rounded so cards sit on whole tree units.
         built.add(
            new CognitionScreen.Node(
               id,
               node.get("name").getAsString(),
               key,
               node.get("description").getAsString(),
               node.has("tooltipTitle") ? node.get("tooltipTitle").getAsString() : node.get("name").getAsString(),
               lore,
               node.has("itemModel") ? node.get("itemModel").getAsInt() : 0,
               node.get("current").getAsInt(),
               List.copyOf(tiers),
               Math.rint(pos[0]),
               Math.rint(pos[1])
            )
         );
      }

      this.nodes = List.copyOf(built);
   }

   private void loadTreeV2(List<JsonObject> nodeArray, JsonObject statsObject) {
      // A rebuild invalidates whatever the purchase dialog was showing, so the dialog is closed
      // first.
      overlay.close();
      rawNodes = List.copyOf(nodeArray);
      stats = statsObject;
      var auto = buildPositions(nodeArray);
      var built = new ArrayList<Node>();
      var usedCells = new HashSet<String>();
      int index = 0;
      for (JsonObject n : nodeArray) {
         String id = n.get("id").getAsString();
         String iconName = NODE_ICONS_V2.getOrDefault(id, id.toLowerCase(Locale.ROOT));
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
         built.add(new Node(id, n.get("name").getAsString(), iconName, n.get("description").getAsString(), n.has("tooltipTitle") ? n.get("tooltipTitle").getAsString() : n.get("name").getAsString(), lore, n.has("itemModel") ? n.get("itemModel").getAsInt() : 0, n.get("current").getAsInt(), List.copyOf(tiers), Math.rint(pos[0]), Math.rint(pos[1])));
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

   // Adds an arrow from the edge of one card to the edge of the other
   private static void addConnector(List<ShapeRenderer.Segment> segments, CognitionScreen.Node from, CognitionScreen.Node to) {
      // A card is 96 by 44 units, so adding 48 and 22 gives its center.
      double fromX = from.posX + 48.0;
      double fromY = from.posY + 22.0;
      double toX = to.posX + 48.0;
      double toY = to.posY + 22.0;
      double dx = toX - fromX;
      double dy = toY - fromY;
      double length = Math.hypot(dx, dy);
      // Centers less than one unit apart get no arrow, which also avoids dividing by a near-zero
      // length.
      if (!(length < 1.0)) {
         double ux = dx / length;
         double uy = dy / length;
         // Distance from the center to the edge of a 50 by 24 half-box along the direction,
         // slightly larger than the card's half-size so the line starts just outside it. For a
         // horizontal link, ux = 1 and uy = 0, which gives min(50, huge) = 50.
         double toEdge = Math.min(50.0 / Math.max(1.0E-8, Math.abs(ux)), 24.0 / Math.max(1.0E-8, Math.abs(uy)));
         // No arrow is drawn when the cards overlap or the gap between their edges is 4 units or
         // less.
         if (!(length <= 2.0 * toEdge + 4.0)) {
            ShapeRenderer.Point start = new ShapeRenderer.Point(fromX + ux * toEdge, fromY + uy * toEdge);
            ShapeRenderer.Point end = new ShapeRenderer.Point(toX - ux * toEdge, toY - uy * toEdge);
            segments.add(new ShapeRenderer.Segment(start, end));
            // The arrowhead is at most 8 long and shrinks to 35% of the visible line. Example:
            // length 120 horizontal gives toEdge 50, a visible 20, head min(8, 7) = 7 and side
            // 3.5.
            double head = Math.min(8.0, (length - 2.0 * toEdge) * 0.35);
            double side = head * 0.5;
            // Each barb starts one head length back from the tip and is shifted sideways by ±side
            // along the perpendicular (-uy, ux).
            segments.add(new ShapeRenderer.Segment(new ShapeRenderer.Point(end.x() - ux * head - uy * side, end.y() - uy * head + ux * side), end));
            segments.add(new ShapeRenderer.Segment(new ShapeRenderer.Point(end.x() - ux * head + uy * side, end.y() - uy * head - ux * side), end));
         }
      }
   }

   public void setMessage(String text) {
      this.message = text;
      // Messages stay visible for 4.5 seconds after the last call.
      this.messageUntil = System.currentTimeMillis() + 4500L;
   }

   public boolean method_25421() {
      return false;
   }

   /**
    * Takes the smaller of width/1920 and height/1080, rounds it to one decimal, keeps it at 0.1 or
    * more, then divides it by method_4495. Example: 1280 by 720 gives 0.667, rounded to 0.7.
    */
   private double computeUiScale() {
      class_1041 window = this.field_22787.method_22683();
      double factor = Math.round(Math.min((double)window.method_4480() / 1920.0, (double)window.method_4507() / 1080.0) * 10.0) / 10.0;
      return Math.max(0.1, factor) / window.method_4495();
   }

   private int getUnlockCost(CognitionScreen.Node node) {
      return 1;
   }

   private void updateHover(double mouseX, double mouseY) {
      if (this.modernLayout) {
         this.updateHoverV2(mouseX, mouseY);
         return;
      }

      // Undoes the translate and scale used for the cards: subtract half the screen size, divide
      // by uiScale, subtract the pan.
      double x = (mouseX - (double)this.field_22789 / 2.0) / this.uiScale - this.panX;
      double y = (mouseY - (double)this.field_22790 / 2.0) / this.uiScale - this.panY;
      this.selected = null;
      this.selectedTier = 0;

      // Walks backwards so that where cards overlap, the one drawn last, which is on top, wins.
      for(int i = this.nodes.size() - 1; i >= 0; --i) {
         CognitionScreen.Node node = this.nodes.get(i);
         if (x >= node.posX && x < node.posX + 96.0 && y >= node.posY && y < node.posY + 44.0) {
            this.selected = node;
            this.selectedTier = 0;

            // The bars are 28 wide with a 29 step, starting 5 units in, and lie between y + 33 and
            // y + 39. They don't overlap, so at most one matches.
            for(int tier = 0; tier < 3; ++tier) {
               if (x >= node.posX + 5.0 + (double)(tier * 29)
                  && x < node.posX + 33.0 + (double)(tier * 29)
                  && y >= node.posY + 33.0
                  && y < node.posY + 39.0) {
                  // Example: a node at level 4 gets tier 5 for the third bar, and at level 0 to 2
                  // it gets tier 3.
                  this.selectedTier = tier < 2 ? tier + 1 : Math.max(3, node.level + 1);
               }
            }
            break;
         }
      }

      // selectedTime resets only when the key changes, so staying on the same bar keeps the
      // progress.
      String hover = this.selected == null ? "" : this.selected.id + ":" + this.selectedTier;
      if (!hover.equals(this.hoverKey)) {
         this.hoverKey = hover;
         this.selectedTime = System.currentTimeMillis();
      }
   }

   private void updateHoverV2(double mouseX, double mouseY) {
      // Converts the cursor from screen to world units, inverting the translate and scale used
      // when the cards are drawn.
      double worldX = (mouseX - field_22789 / 2.0) / uiScale - panX;
      double worldY = (mouseY - field_22790 / 2.0) / uiScale - panY;
      selected = null;
      selectedTier = 0;
      // Walks backwards so that, where cards overlap, the one drawn last (on top) wins.
      for (int i = nodes.size() - 1; i >= 0; i--) {
         var node = nodes.get(i);
         if (worldX >= node.posX && worldX < node.posX + 40 && worldY >= node.posY && worldY < node.posY + 40) {
            selected = node;
            selectedTier = node.level + 1;
            break;
         }
      }
      String key = selected == null ? "" : selected.id + ":" + selectedTier;
      // Resetting the time only when the node or tier changes keeps the 500 ms tooltip delay
      // from restarting while the cursor moves within one card.
      if (!key.equals(hoverKey)) {
         hoverKey = key;
         selectedTime = System.currentTimeMillis();
      }
   }

   @Override
   public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
      if (this.modernLayout) {
         this.renderV2(context, mouseX, mouseY, delta);
         return;
      }

      // dt is capped at 0.1 s, so a long gap between frames doesn't snap the view in one step.
      long now = System.nanoTime();
      double dt = Math.min(0.1, (double)(now - this.lastFrameTime) / 1.0E9);
      this.lastFrameTime = now;
      // Frame-rate independent easing. At 60 fps, dt ≈ 0.0167 gives blend ≈ 0.1, so each frame
      // covers about 10% of the remaining distance.
      double blend = 1.0 - Math.exp(-6.3216 * dt);
      this.zoom += (this.targetZoom - this.zoom) * blend;
      this.panX += (this.targetPanX - this.panX) * blend;
      this.panY += (this.targetPanY - this.panY) * blend;
      this.uiScale = this.computeUiScale() * this.zoom;
      context.method_25294(0, 0, this.field_22789, this.field_22790, -16251116);
      // Until the texture index loads, only a notice is drawn. treeLoaded is cleared so the tree
      // is rebuilt once the index loads.
      if (!CognitionTextures.loadIndex()) {
         this.treeLoaded = false;
         context.method_25300(this.field_22793, "Для древа познаний нужен актуальный серверный ресурспак", this.field_22789 / 2, this.field_22790 / 2, -17477);
         context.method_25300(this.field_22793, "После загрузки пака экран обновится автоматически. Esc — закрыть", this.field_22789 / 2, this.field_22790 / 2 + 16, -3355444);
      } else {
         // A new generation may change the positions that getPosition returns, so the nodes are
         // rebuilt from rawNodes.
         if (!this.treeLoaded || this.loadedGeneration != CognitionTextures.generation) {
            this.treeLoaded = true;
            this.loadedGeneration = CognitionTextures.generation;
            this.loadTree(this.rawNodes, this.stats);
         }

         double windowScale = this.field_22787.method_22683().method_4495();
         // The background has its own scale, which grows with the square root of the overall
         // scale. It is moved by a third of the pan at that scale, so it shifts differently from
         // the cards.
         double bgScale = Math.sqrt(this.computeUiScale() * windowScale * this.zoom / 36.0) * 3.0 / windowScale;
         Matrix3x2fStack matrix = context.method_51448();
         matrix.pushMatrix();
         matrix.translate((float)((double)(this.field_22789 / 2) + bgScale * this.panX / 3.0), (float)((double)(this.field_22790 / 2) + bgScale * this.panY / 3.0));
         matrix.scale((float)bgScale, (float)bgScale);
         CognitionTextures.drawTexture(context, "cognition/background4.png", -5120, -2880, 10240, 5760);
         matrix.popMatrix();
         // Hit-testing runs after easing so it uses the same pan and scale this frame is drawn
         // with.
         this.updateHover((double)mouseX, (double)mouseY);
         matrix.pushMatrix();
         matrix.translate((float)((double)(this.field_22789 / 2) + this.uiScale * this.panX), (float)((double)(this.field_22790 / 2) + this.uiScale * this.panY));
         matrix.scale((float)this.uiScale, (float)this.uiScale);
         CognitionTextures.drawTexture(context, "cognition/circle2.png", -1500, -1500, 3000, 3000);
         List<ShapeRenderer.Segment> normalLines = new ArrayList<>();
         List<ShapeRenderer.Segment> activeLines = new ArrayList<>();

         // Links come from tier 1's "parent". They go into the active list only when both the
         // parent and the child have a level above 0.
         for(CognitionScreen.Node node : this.nodes) {
            JsonObject tier = node.getTier(1);
            if (tier != null) {
               String parentId = tier.get("parent").getAsString();
               if (!parentId.isBlank()) {
                  this.nodes
                     .stream()
                     .filter(n -> n.id.equals(parentId))
                     .findFirst()
                     .ifPresent(p -> addConnector(p.level > 0 && node.level > 0 ? activeLines : normalLines, p, node));
               }
            }
         }

         ShapeRenderer.strokeSegments(context, normalLines, -1063479119, 1.25);
         // Active links are drawn after the normal ones so they sit on top where they cross.
         ShapeRenderer.strokeSegments(context, activeLines, -3185153, 1.25);

         // Cards are drawn after the connectors, which keeps the arrows underneath.
         for(CognitionScreen.Node node : this.nodes) {
            this.drawCard(context, node);
         }

         if (this.selected != null) {
            // The fill grows from 0 to 96 over 500 ms. For example, 250 ms gives 48, and the
            // tooltip appears once the bar is full.
            int fillWidth = (int)Math.min(96L, (System.currentTimeMillis() - this.selectedTime) * 96L / 500L);
            context.method_25294((int)this.selected.posX, (int)this.selected.posY + 47, (int)this.selected.posX + fillWidth, (int)this.selected.posY + 50, -52259);
         }

         matrix.popMatrix();
         // The tooltip is held back while the confirmation overlay is open.
         if (!this.overlay.isOpen() && this.selected != null && System.currentTimeMillis() - this.selectedTime >= 500L) {
            this.drawSelectionTooltip(context, mouseX, mouseY);
         }

         String header = "Эйдосы: "
            + this.getStat("eidos")
            + "   Уровень: "
            + this.getStat("level")
            + "   Тело: "
            + this.getStat("body")
            + "   Разум: "
            + this.getStat("mind")
            + "   Воля: "
            + this.getStat("will");
         context.method_25303(this.field_22793, this.field_22793.method_27523(header, this.field_22789 - 20), 10, 10, -1779214);
         if (System.currentTimeMillis() < this.messageUntil) {
            context.method_25300(this.field_22793, this.message, this.field_22789 / 2, 28, -8790);
         }

         // The overlay is drawn last so it covers the tree, tooltip and header.
         this.overlay.render(context, this.field_22793, this.field_22789, this.field_22790, mouseX, mouseY, delta);
      }
   }

   private void renderV2(class_332 ctx, int mouseX, int mouseY, float delta) {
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
      if (!treeLoaded || loadedGeneration != CognitionTextures.generation) {
         treeLoaded = true;
         loadedGeneration = CognitionTextures.generation;
         // Rebuilds from the stored input, because the icon names and fallback positions may
         // come from the new textures.
         loadTree(rawNodes, stats);
      }

      double windowScale = field_22787.method_22683().method_4495();
      // The background scales with roughly the square root of card scale. It is panned by a
      // third of backgroundScale × pan, so it moves more slowly than the cards, which gives a
      // parallax effect.
      double backgroundScale = Math.sqrt(computeUiScale() * windowScale * zoom / 36.0) * 3.0 / windowScale;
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
         var tier = from.getTier(1); if (tier == null) continue; String parent = tier.get("parent").getAsString();
         if (parent.isBlank()) continue;
         // Links run from the parent's card centre to the child's. Links to unlocked children
         // are collected separately so they can be drawn over the locked ones. The parent
         // lookup is a linear scan per node.
         nodes.stream().filter(a -> a.id.equals(parent)).findFirst().ifPresent(to -> (from.level > 0 ? openLines : lockedLines).add(new ShapeRenderer.Segment(new ShapeRenderer.Point(to.posX + 20, to.posY + 20), new ShapeRenderer.Point(from.posX + 20, from.posY + 20))));
      }

      double thickness = 2 * field_22787.method_22683().method_4495();
      ShapeRenderer.strokeSegments(ctx, lockedLines, 0xFF494650, thickness);
      ShapeRenderer.strokeSegments(ctx, openLines, 0xFFD1C5ED, thickness);
      for (var node : nodes) drawCardV2(ctx, node);
      matrices.popMatrix();
      // The tooltip needs a hovered card held for 500 ms and is suppressed while the purchase
      // dialog is open.
      if (!overlay.isOpen() && selected != null && System.currentTimeMillis() - selectedTime >= 500) {
         drawSelectionTooltip(ctx, mouseX, mouseY);
      }

      String header = "Эйдосы: " + getStat("eidos") + "   Уровень: " + getStat("level") + "   Тело: " + getStat("body") + "   Разум: " + getStat("mind") + "   Воля: " + getStat("will");
      // The header is trimmed to the screen width minus 20 so long stat values cannot overflow.
      ctx.method_25303(field_22793, field_22793.method_27523(header, field_22789 - 20), 10, 10, 0xFFE4D9F2);
      if (System.currentTimeMillis() < messageUntil)
         ctx.method_25300(field_22793, message, field_22789 / 2, 28, 0xFFFFDDAA);
      overlay.render(ctx, field_22793, field_22789, field_22790, mouseX, mouseY, delta);
   }

   private int getStat(String stat) {
      // A stat missing from the JSON reads as 0.
      return this.stats.has(stat) ? this.stats.get(stat).getAsInt() : 0;
   }

   private void drawCard(class_332 context, CognitionScreen.Node node) {
      int x = (int)node.posX;
      int y = (int)node.posY;
      JsonObject nextTier = node.getTier(node.level + 1);
      boolean canBuy = nextTier != null && nextTier.get("reason").getAsString().isEmpty();
      // When the base texture can't be drawn, a plain filled rectangle takes its place.
      if (!CognitionTextures.drawTexture(context, "cognition/card/base_" + (node.level > 0 ? "res" : "blocked") + ".png", x, y, 96, 44)) {
         context.method_25294(x, y, x + 96, y + 44, -13622212);
      }

      if (node.level > 0) {
         int shape = node.getSector();
         if (shape > 0) {
            // The sector decides the frame texture. Sector 1 uses upgraded_4, sector 4 uses
            // upgraded_1, and sector 2 keeps upgraded_2.
            CognitionTextures.drawTexture(context, "cognition/card/upgraded_" + (shape == 1 ? 4 : (shape == 4 ? 1 : shape)) + ".png", x - 8, y - 14, 112, 72);
         }
      }

      // These ids are drawn from itemModel with drawItemIcon instead of a PNG from the icons
      // folder.
      Set<String> itemIconIds = Set.of("SPEC_YASHER", "SPEC_TARAN", "SPEC_EFIRER", "SHOP", "HOUSE", "MEJDY_PORTAL");
      boolean iconDrawn = itemIconIds.contains(node.id)
         ? CognitionTextures.drawItemIcon(context, node.itemModel, x + 9, y + 9)
         : CognitionTextures.drawTexture(context, "cognition/icons/" + node.iconKey + ".png", x + 9, y + 9, 16, 16);
      if (!iconDrawn) {
         context.method_25303(this.field_22793, "?", x + 13, y + 12, -1);
      }

      // Indexed by bit. getSector only returns 1, 2 or 4, so each card gets exactly one outline: 1
      // gives willpower, 2 mind, 4 body.
      String[] attributeNames = new String[]{"willpower", "mind", "body"};

      for(int bit = 0; bit < 3; ++bit) {
         if ((node.getSector() & 1 << bit) != 0) {
            CognitionTextures.drawTexture(context, "cognition/card/icon_outline_" + attributeNames[bit] + ".png", x + 6, y + 6, 22, 22);
         }
      }

      var matrix = context.method_51448();
      matrix.pushMatrix();
      // The name is drawn at 0.7 scale and wrapped at 80 units, with at most three lines spaced 9
      // apart.
      matrix.translate(x + 36, y + 6);
      matrix.scale(0.7F, 0.7F);
      List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(node.name), 80);

      for(int i = 0; i < Math.min(3, lines.size()); ++i) {
         context.method_35720(this.field_22793, lines.get(i), 0, i * 9, -861190);
      }

      matrix.popMatrix();

      for(int i = 0; i < 3; ++i) {
         // Same tier mapping as updateHover, so the highlighted bar matches what a click would
         // buy.
         int tier = i < 2 ? i + 1 : Math.max(3, node.level + 1);
         JsonObject tierData = node.getTier(tier);
         String texture = node.level >= tier ? "upgrade_" + (i + 1) + "_outline_can" : "upgrade_" + (i + 1);
         CognitionTextures.drawTexture(context, "cognition/upgrades/" + texture + ".png", x + 5 + i * 29, y + 33, 28, 6);
         if (node == this.selected && this.selectedTier == tier) {
            // The bar's own texture marks an existing tier with an empty reason; any other case
            // gets the generic outline.
            String border = tierData != null && tierData.get("reason").getAsString().isEmpty() ? "upgrade_" + (i + 1) + "_outline_can" : "upgrade_outline";
            CognitionTextures.drawTexture(context, "cognition/upgrades/" + border + ".png", x + 4 + i * 29, y + 32, 30, 8);
         }
      }

      if (node == this.selected) {
         CognitionTextures.drawTexture(context, "cognition/card/base_hover_outline.png", x - 2, y - 2, 100, 48);
      }
   }

   private void drawCardV2(class_332 ctx, Node node) {
      // A card uses the branch frame when at least two nodes name it as their tier 1 parent.
      // limit(2) stops counting at two.
      boolean branch = nodes.stream().filter(a -> {
         var tier = a.getTier(1);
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
      else CognitionTextures.drawTexture(ctx, "cognition/icons/" + node.iconKey + ".png", x + 12, y + 12, 16, 16);
      // One pip is drawn per tier up to the highest tier number, capped at 8. Pips are 5 wide on
      // a 7 unit pitch and centred under the card. For 3 tiers the row is 19 wide, and the pips
      // sit at x + 11, 18 and 25, at y + 43.
      int count = Math.min(8, node.tiers.stream().mapToInt(a -> a.get("tier").getAsInt()).max().orElse(1));
      for (int i = 0; i < count; i++)
         CognitionTextures.drawTexture(ctx, "cognition/v2/upgrade_icon_" + (node.level > i ? "unlock" : "lock") + ".png", x + 20 - (count * 7 - 2) / 2 + i * 7, y + 43, 5, 5);
   }

   private static String stateSuffix(Node node) {
      var next = node.getTier(node.level + 1);
      // The next tier counts as available only when it exists and carries an empty reason. A
      // missing reason field does not count.
      if (next != null && next.has("reason") && next.get("reason").getAsString().isEmpty()) return "_available";
      return node.level > 0 ? "_upgraded" : "";
   }

   private void drawSelectionTooltip(class_332 context, int mouseX, int mouseY) {
      CognitionScreen.Node hoveredNode = this.selected;
      // The title can be overridden per tier. Lore on the tier, or else on the node, replaces the
      // description and the requirement lines.
      JsonObject tier = hoveredNode.getTier(this.selectedTier);
      List<class_2561> tooltip = new ArrayList<>();
      tooltip.add(toColoredText(tier != null && tier.has("tooltipTitle") ? tier.get("tooltipTitle").getAsString() : hoveredNode.tooltipTitle));
      boolean hasTierLore = tier != null && tier.has("lore") && tier.getAsJsonArray("lore").size() > 0;
      boolean richDescription = hasTierLore || !hoveredNode.lore.isEmpty();
      if (richDescription) {
         List<String> loreLines = hasTierLore ? parseLines(tier.getAsJsonArray("lore")) : hoveredNode.lore;

         for(String line : loreLines) {
            // On the card body (tier 0), lines that contain "нажмите" once § codes are removed are
            // left out.
            if (this.selectedTier != 0 || !line.replaceAll("§.", "").toLowerCase(Locale.ROOT).contains("нажмите")) {
               tooltip.add(toColoredText(line));
            }
         }
      } else {
         for(class_5481 line : this.field_22793.method_1728(class_2561.method_43470(hoveredNode.description), Math.min(340, this.field_22789 - 32))) {
            tooltip.add(class_2561.method_43470(toPlainText(line)));
         }
      }

      // The checks run in order: already learned, then tier missing, then the full requirement
      // list. Tier 0 always meets the first check, since level is never below it.
      if (!richDescription && hoveredNode.level >= this.selectedTier) {
         tooltip.add(class_2561.method_43470("Изучено").method_54663(10151343));
      } else if (!richDescription && tier == null) {
         tooltip.add(class_2561.method_43470("Этот уровень недоступен").method_54663(15174300));
      } else if (!richDescription) {
         // Requirements of 0 add no line, as addRequirementLine skips them.
         this.addRequirementLine(tooltip, "Уровень", this.getStat("level"), tier.get("level").getAsInt());
         this.addRequirementLine(tooltip, "Эйдосы", this.getStat("eidos"), tier.get("cost").getAsInt());
         this.addRequirementLine(tooltip, "Тело", this.getStat("body"), tier.get("body").getAsInt());
         this.addRequirementLine(tooltip, "Разум", this.getStat("mind"), tier.get("mind").getAsInt());
         this.addRequirementLine(tooltip, "Воля", this.getStat("will"), tier.get("will").getAsInt());
         String parentId = tier.get("parent").getAsString();
         if (!parentId.isEmpty()) {
            CognitionScreen.Node parentNode = this.nodes.stream().filter(n -> n.id.equals(parentId)).findFirst().orElse(null);
            int needParentLevel = tier.get("parentLevel").getAsInt();
            tooltip.add(
               class_2561.method_43470("Связь: " + (parentNode == null ? parentId : parentNode.name) + " · " + needParentLevel)
                  .method_54663(parentNode != null && parentNode.level >= needParentLevel ? 10151343 : 15174300)
            );
         }

         // An empty reason means the tier can be bought now.
         String reason = tier.get("reason").getAsString();
         tooltip.add(class_2561.method_43470(reason.isEmpty() ? "ЛКМ — изучить" : reason)
            .method_54663(reason.isEmpty() ? 10151343 : 15174300));
      }

      context.method_51434(this.field_22793, tooltip, mouseX, mouseY);
   }

   // Turns a string with § formatting codes into styled text
   private static class_2561 toColoredText(String s) {
      // Text gathered so far is flushed with the current style at each § code, then the style
      // changes. Codes 0 to f pick from colors and reset the other flags. "r" resets, and l, o, n
      // and m add a flag to the current style. Unknown codes are dropped. A § as the last
      // character is kept as plain text, because i + 1 < length fails.
      class_5250 root = class_2561.method_43473();
      class_2583 style = class_2583.field_24360;
      StringBuilder builder = new StringBuilder();
      String digits = "0123456789abcdef";
      int[] colors = new int[]{2105387, 7831221, 52292, 7714495, 15610675, 11438271, 13415307, 12302282, 7828359, 10659805, 5635925, 10735829, 16733525, 13610206, 14471331, 15131118};

      for(int i = 0; i < s.length(); ++i) {
         char currentChar = s.charAt(i);
         // 167 is the char value of '§', the same character compared with below.
         if (currentChar == 167 && i + 1 < s.length()) {
            root.method_10852(class_2561.method_43470(builder.toString()).method_10862(style));
            builder.setLength(0);
            char code = Character.toLowerCase(s.charAt(++i));
            int index = digits.indexOf(code);
            // After 'x' at index i, positions i+1, i+3 … i+11 must be '§', and i+2, i+4 … i+12
            // give six hex digits. Only when all of them parse are those twelve characters
            // skipped.
            if (code == 'x' && i + 12 < s.length()) {
               StringBuilder hex = new StringBuilder();
               boolean ok = true;

               for(int j = 1; j <= 6; ++j) {
                  if (s.charAt(i + j * 2 - 1) != '§') {
                     ok = false;
                     break;
                  }

                  hex.append(s.charAt(i + j * 2));
               }

               if (ok) {
                  try {
                     style = class_2583.field_24360.method_36139(Integer.parseInt(hex.toString(), 16));
                     i += 12;
                  } catch (NumberFormatException ignored) {
                  }
               }
            } else if (index >= 0) {
               style = class_2583.field_24360.method_36139(colors[index]);
            } else if (code == 'r') {
               style = class_2583.field_24360;
            } else if (code == 'l') {
               style = style.method_10982(true);
            } else if (code == 'o') {
               style = style.method_10978(true);
            } else if (code == 'n') {
               style = style.method_30938(true);
            } else if (code == 'm') {
               style = style.method_36140(true);
            }
         } else {
            builder.append(currentChar);
         }
      }

      // Flushes whatever text is left after the last code.
      return root.method_10852(class_2561.method_43470(builder.toString()).method_10862(style));
   }

   private static List<String> parseLines(JsonArray array) {
      List<String> lines = new ArrayList<>();

      for(JsonElement element : array) {
         lines.add(element.getAsString());
      }

      return lines;
   }

   private static String toPlainText(class_5481 text) {
      StringBuilder builder = new StringBuilder();
      // Collects only the code points, so the wrapped line loses its styling.
      text.accept((index, style, codePoint) -> {
         builder.appendCodePoint(codePoint);
         return true;
      });
      return builder.toString();
   }

   private void addRequirementLine(List<class_2561> list, String label, int have, int need) {
      // A need of 0 adds no line. A negative need shows "?" and is always drawn in the unmet
      // color.
      if (need != 0) {
         list.add(
            class_2561.method_43470(label + ": " + have + " / " + (need < 0 ? "?" : need))
               .method_54663(need >= 0 && have >= need ? 10151343 : 15174300)
         );
      }
   }

   public boolean method_25402(class_11909 event, boolean initialPress) {
      // The overlay gets the click first, and everything here returns true so no click passes
      // through.
      if (this.overlay.mouseClicked(event, initialPress)) {
         return true;
      } else {
         this.updateHover(event.comp_4798(), event.comp_4799());
         // Acts only when method_74245 returns 0 and initialPress is false.
         if (event.method_74245() == 0 && !initialPress) {
            if (this.selected != null) {
               if (this.selectedTier == 0) {
                  return true;
               }

               JsonObject tier = this.selected.getTier(this.selectedTier);
               // A tier that is already learned does nothing. Only the tier right after the
               // current level, with an empty reason, starts a purchase; any other tier shows its
               // reason as a message.
               if (tier != null && this.selected.level < this.selectedTier) {
                  String reason = tier.get("reason").getAsString();
                  if (reason.isEmpty() && this.selectedTier == this.selected.level + 1) {
                     this.purchase(this.selected, this.selectedTier, tier);
                  } else {
                     this.setMessage(reason);
                  }
               }

               return true;
            } else {
               // Clicking empty space starts a pan, which method_25406 ends.
               this.dragging = true;
               return true;
            }
         } else {
            return true;
         }
      }
   }

   private void purchase(CognitionScreen.Node node, int tier, JsonObject data) {
      // Stops any drag so the pointer doesn't keep moving the map while the overlay is up.
      this.dragging = false;
      int cost = data.get("cost").getAsInt();
      // A negative cost shows a message and never opens the confirmation.
      if (cost < 0) {
         this.setMessage("Стоимость познания недоступна");
      } else {
         this.overlay.open(node.name, tier, cost, () -> {
            // The tree may have been reloaded while the confirmation was open
            CognitionScreen.Node currentNode = this.nodes.stream().filter(n -> n.id.equals(node.id)).findFirst().orElse(null);
            JsonObject currentData = currentNode == null ? null : currentNode.getTier(tier);
            // Nothing is sent unless the node still exists, is exactly one level below the tier,
            // and still has the same cost.
            if (currentNode == null || currentNode.level + 1 != tier || currentData == null || currentData.get("cost").getAsInt() != cost) {
               this.setMessage("Познание изменилось. Выберите его заново.");
            } else {
               String reason = currentData.get("reason").getAsString();
               if (!reason.isEmpty()) {
                  this.setMessage(reason);
               } else if (this.getStat("eidos") < cost) {
                  this.setMessage("Недостаточно эйдосов");
               } else {
                  ServerClient.sendAction("buy", node.id, tier);
               }
            }
         });
      }
   }

   @Override
   public boolean method_25403(class_11909 event, double deltaX, double deltaY) {
      if (this.overlay.isOpen()) {
         return true;
      } else {
         if (this.dragging) {
            // Dividing by uiScale moves the map by the same number of screen pixels the mouse
            // moved.
            this.targetPanX += deltaX / this.uiScale;
            this.targetPanY += deltaY / this.uiScale;
            this.clampPan();
         }

         return true;
      }
   }

   @Override
   public boolean method_25406(class_11909 event) {
      this.dragging = false;
      return true;
   }

   private void clampPan() {
      if (this.modernLayout) {
         this.clampPanV2();
         return;
      }

      // The limits grow with targetZoom. At 2.5, x is held within ±9216 × 2.48 = ±22855.68; at
      // 1.0, within ±9031.68.
      this.targetPanX = Math.max(-9216.0 * (this.targetZoom - 0.02), Math.min(9216.0 * (this.targetZoom - 0.02), this.targetPanX));
      this.targetPanY = Math.max(-5184.0 * (this.targetZoom - 0.02), Math.min(5184.0 * (this.targetZoom - 0.02), this.targetPanY));
   }

   // Keeps the target pan inside the nodes' bounding box plus a margin; centres it when the tree is smaller than the screen.
   private void clampPanV2() {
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
   public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
      if (this.overlay.isOpen()) {
         return true;
      } else {
         this.updateHover(mouseX, mouseY);
         double oldZoom = this.targetZoom;
         // One scroll unit changes zoom by 0.05, kept within 1.0 to 2.5.
         this.targetZoom = Math.max(1.0, Math.min(2.5, this.targetZoom + scrollY / 20.0));
         // Only zooming in adjusts the pan; zooming out keeps it. Example: going from 1.0 to 1.05
         // gives ratio 1.05, and each offset changes by the cursor's tree distance times (1/1.05 −
         // 1) ≈ −0.048.
         if (this.targetZoom > oldZoom) {
            // Keep the point under the cursor in place while zooming in
            double ratio = this.targetZoom / oldZoom;
            this.targetPanX += ((double)mouseX - (double)this.field_22789 / 2.0) / (this.computeUiScale() * oldZoom) * (1.0 / ratio - 1.0);
            this.targetPanY += ((double)mouseY - (double)this.field_22790 / 2.0) / (this.computeUiScale() * oldZoom) * (1.0 / ratio - 1.0);
         }

         this.clampPan();
         return true;
      }
   }

   @Override
   public boolean method_25404(class_11908 event) {
      // The overlay sees the key first. Key code 69 closes the screen; other keys update shiftHeld
      // from bit 1 of comp_4797 and go to super.
      if (this.overlay.keyPressed(event.comp_4795())) {
         return true;
      } else if (event.comp_4795() == 69) {
         this.method_25419();
         return true;
      } else {
         this.shiftHeld = (event.comp_4797() & 1) != 0;
         return super.method_25404(event);
      }
   }

   @Override
   public boolean method_16803(class_11908 event) {
      this.shiftHeld = (event.comp_4797() & 1) != 0;
      return super.method_16803(event);
   }

   @Override
   public void method_25419() {
      this.overlay.close();
      ServerClient.sendAction("close", "", 0);
      closed = true;
      super.method_25419();
   }

   public void method_25432() {
      // Sends the same close action as method_25419, unless that already sent it.
      this.overlay.close();
      if (!closed) ServerClient.sendAction("close", "", 0);
      closed = true;
   }

   private static record Node(
      String id,
      String name,
      String iconKey,
      String description,
      String tooltipTitle,
      List<String> lore,
      int itemModel,
      int level,
      List<JsonObject> tiers,
      double posX,
      double posY
   ) {
      JsonObject getTier(int tier) {
         // Linear search by the "tier" field. It returns the first match, or null when that tier
         // doesn't exist.
         return this.tiers.stream().filter(t -> t.get("tier").getAsInt() == tier).findFirst().orElse(null);
      }

      // Map sector of the card's center: 1 for the lower wedge, else 2 left and 4 right
      int getSector() {
         double x = this.posX + 48.0;
         double y = this.posY + 22.0;
         // 0.577 is about tan 30°, so sector 1 covers centers whose direction is more than 30°
         // below the horizontal, a 120° wedge. Example: center (100, 100) gives 100 > 57.7, so 1.
         if (y > Math.abs(x) * 0.577) {
            return 1;
         } else {
            return x < 0.0 ? 2 : 4;
         }
      }
   }
}
