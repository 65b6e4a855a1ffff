/*
 * Draws an interactive flow graph inside a rectangle taken from a JSON object. Nodes carry titles,
 * badges and labelled ports, and right-angled edges join them over a dot grid that pans and zooms.
 * render reloads the nodes whenever it is handed a different JsonObject instance, then draws edges
 * before nodes so the boxes cover the lines. Graph coordinates map to the screen through offX,
 * offY and zoom, which fitToView, zoomAt, drag and the focus step all adjust. Mouse input runs as
 * startDrag, drag, endDrag, and the string endDrag returns tells the caller whether a node was
 * clicked, moved or neither.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

final class NodeGraph {

    /**
     * One vertex in graph units; x and y stay mutable so a drag can move it until the next load
     * replaces it.
     */
    private static final class Node {
        final String id;
        final int color;
        final int width;
        final int height;
        final String title;
        final String subtitle;
        final String badge;
        final boolean selected;
        final boolean warning;
        boolean disabled;
        /**
         * Badge colour; a vertex's "bc" value overrides it.
         */
        int badgeColor = 0xFFFFB13B;
        final List<String> portLabels = new ArrayList<>();
        final List<Integer> portColors = new ArrayList<>();
        double x;
        double y;

        Node(String id, double x, double y, int width, int height, int color, String title, String subtitle, String badge,
             boolean selected, boolean warning) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
            this.title = title;
            this.subtitle = subtitle;
            this.badge = badge;
            this.selected = selected;
            this.warning = warning;
        }

        /**
         * Port rows sit 13 units apart starting 45 below the top: index 0 at y+45, index 2 at
         * y+71. An index outside the list, such as the -1 used for edges without "port", falls
         * back to the vertical middle.
         */
        double portY(int index) {
            return index < 0 || index >= portLabels.size() ? y + height / 2.0 : y + 40.0 + index * 13 + 5.0;
        }
    }

    /**
     * Insertion order is draw order, and hit tests keep the last match, so the node drawn on top
     * wins.
     */
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    /**
     * Per-node hover amount from 0 to 1, kept by id across reloads.
     */
    private final Map<String, Float> hoverAnim = new HashMap<>();
    private JsonArray edges = new JsonArray();
    /**
     * render compares by reference, so an equal but newly built object still triggers a reload.
     */
    private JsonObject lastObject;
    private String hoverId = "";
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    /**
     * Pan offset in screen pixels from the view's top-left corner; toScreenX adds it to x * zoom.
     */
    private double offX = 8.0;
    private double offY = 8.0;
    private double zoom = 1.0;
    private double dragStartX;
    private double dragStartY;
    private Node dragNode;
    private boolean panning;
    /**
     * Sum of |dx| + |dy| since startDrag; a total above 3 pixels turns a click into a drag.
     */
    private double dragDistance;
    /**
     * Stays false while loads bring no nodes, so the first non-empty graph is still fitted.
     */
    private boolean initialized;

    void render(class_332 g, class_327 textRenderer, JsonObject obj, LeaderboardScreen.Theme theme,
                double mouseX, double mouseY, double frameSeconds, long timeMs) {
        // The view rectangle is read every frame before loadGraph, so fitting and focus centring
        // use the current size.
        viewX = JsonNodeTree.getInt(obj, "x");
        viewY = JsonNodeTree.getInt(obj, "y");
        viewW = JsonNodeTree.getInt(obj, "w");
        viewH = JsonNodeTree.getInt(obj, "h");
        if (lastObject != obj) {
            loadGraph(obj);
        }

        LeaderboardScreen.drawFrame(g, viewX, viewY, viewW, viewH, 0xFF09081A, theme.border());
        g.method_44379(viewX + 1, viewY + 1, viewX + viewW - 1, viewY + viewH - 1);

        // Spacing follows zoom but never drops below 8 pixels: zoom 0.5 gives 12, and zoom 0.3
        // gives round(7.2) = 7, raised to 8.
        int spacing = (int) Math.max(8L, Math.round(24.0 * zoom));
        // floorMod keeps the first dot inside the view while the grid slides with the pan; offX
        // -30 with spacing 24 starts 18 pixels in.
        int dotStartX = viewX + (int) Math.floorMod(Math.round(offX), (long) spacing);
        int dotStartY = viewY + (int) Math.floorMod(Math.round(offY), (long) spacing);
        for (int x = dotStartX; x < viewX + viewW; x += spacing) {
            for (int y = dotStartY; y < viewY + viewH; y += spacing) {
                g.method_25294(x, y, x + 1, y + 1, 0x22FFFFFF);
            }
        }

        boolean hovered = contains(mouseX, mouseY);
        hoverId = "";
        if (hovered) {
            for (Node node : nodes.values()) {
                if (mouseX >= toScreenX(node.x) && mouseX < toScreenX(node.x + node.width)
                    && mouseY >= toScreenY(node.y) && mouseY < toScreenY(node.y + node.height)) {
                    hoverId = node.id;
                }
            }
        }
        // Hover wins over the dragged node; with neither, selected nodes decide which edges stand
        // out.
        String focusId = !hoverId.isEmpty() ? hoverId : dragNode != null ? dragNode.id : "";
        int edgeIndex = 0;
        for (JsonElement element : edges) {
            if (!(element instanceof JsonObject edge)) {
                continue;
            }
            Node from = nodes.get(JsonNodeTree.getString(edge, "from"));
            Node to = nodes.get(JsonNodeTree.getString(edge, "to"));
            if (from == null || to == null) {
                continue;
            }
            // JSON colours are RGB; OR-ing with 0xFF000000 forces them opaque.
            int color = edge.has("color") ? (int) edge.get("color").getAsLong() | 0xFF000000 : theme.accent();
            boolean active = focusId.isEmpty() ? from.selected || to.selected : from.id.equals(focusId) || to.id.equals(focusId);
            if (active) {
                color = LayoutMath.blendColor(color, 0xFFFFFFFF, 0.30);
            } else if (!focusId.isEmpty()) {
                // While something has focus, unrelated edges keep their RGB but drop to alpha
                // 0x38.
                color = (color & 0x00FFFFFF) | 0x38000000;
            }
            // edgeIndex advances only for edges actually drawn and picks the lane offset in
            // drawEdge.
            drawEdge(g, textRenderer, from, to, edge.has("port") ? edge.get("port").getAsInt() : -1, edgeIndex++,
                edge.has("dashed") && edge.get("dashed").getAsBoolean(), color, JsonNodeTree.getString(edge, "label"), active);
        }

        for (Node node : nodes.values()) {
            int x1 = toScreenX(node.x);
            int y1 = toScreenY(node.y);
            int x2 = toScreenX(node.x + node.width);
            int y2 = toScreenY(node.y + node.height);
            // Nodes wholly outside the view are skipped, and their hover value is not advanced
            // meanwhile.
            if (x2 <= viewX || y2 <= viewY || x1 >= viewX + viewW || y1 >= viewY + viewH) {
                continue;
            }
            boolean hovering = node.id.equals(hoverId);
            float eased = hoverAnim.getOrDefault(node.id, 0.0F);
            // Eases toward 1 while hovered and 0 otherwise, independent of frame rate. At
            // frameSeconds 0.05 the factor is 1 - e^-0.7 ≈ 0.50, so half the remaining gap closes.
            eased += (float) (((hovering ? 1 : 0) - eased) * (1.0 - Math.exp(-14.0 * frameSeconds)));
            hoverAnim.put(node.id, eased);
            if (node.selected) {
                g.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, 0x30FF50EC);
            }
            // Selected beats warning, which beats the node colour lightened by up to 30% as hover
            // eases in.
            int outline = node.selected ? theme.accent()
                : node.warning ? 0xFFFFCF73 : LayoutMath.blendColor(node.disabled ? 0xFF3A3648 : node.color, 0xFFFFFFFF, 0.30 * eased);
            int fill = LayoutMath.blendColor(node.disabled ? 0xFF0B0915 : 0xFF120F22, 0xFF1E1838, eased);
            LeaderboardScreen.drawFrame(g, x1, y1, x2 - x1, y2 - y1, fill, outline);
            g.method_25294(x1 + 1, y1 + 1, x1 + 4, y2 - 1, node.disabled ? 0xFF4A4558 : node.color);
            int contentWidth = x2 - x1 - 10;
            // Text is skipped below zoom 0.55 or with fewer than 13 pixels to spare; the port dots
            // below are drawn either way, so edges still meet a marker.
            if (zoom >= 0.55 && contentWidth > 12) {
                g.method_27535(textRenderer, class_2561.method_43470(textRenderer.method_27523(node.title, contentWidth)), x1 + 7,
                    y1 + 4, node.selected ? 0xFFFFFFFF : node.disabled ? theme.mutedText() : theme.text());
                // The subtitle needs at least 26 on-screen pixels of node height to sit under the
                // title.
                if (y2 - y1 >= 26 && !node.subtitle.isEmpty()) {
                    g.method_27535(textRenderer, class_2561.method_43470(ellipsize(textRenderer, node.subtitle, contentWidth)),
                        x1 + 7, y1 + 16, theme.mutedText());
                }
                if (!node.badge.isEmpty()) {
                    int badgeWidth = textRenderer.method_1727(node.badge) + 6;
                    // Right-aligned 3 pixels from the node edge, using badgeColor both at alpha
                    // 0x40 and at full alpha.
                    LeaderboardScreen.drawFrame(g, x2 - badgeWidth - 3, y1 + 3, badgeWidth, 11, (node.badgeColor & 0x00FFFFFF) | 0x40000000, node.badgeColor);
                    g.method_27535(textRenderer, class_2561.method_43470(node.badge), x2 - badgeWidth, y1 + 5,
                        LayoutMath.blendColor(node.badgeColor, 0xFFFFFFFF, 0.55));
                }
                for (int i = 0; i < node.portLabels.size(); i++) {
                    int py = toScreenY(node.portY(i));
                    int portColor = node.portColors.get(i);
                    // Each port row gets a faint band 12 pixels tall centred on its y.
                    g.method_25294(x1 + 6, py - 6, x2 - 1, py + 6, 0x18FFFFFF);
                    g.method_27535(textRenderer, class_2561.method_43470(ellipsize(textRenderer, node.portLabels.get(i), contentWidth - 10)),
                        x1 + 8, py - 4, LayoutMath.blendColor(portColor, 0xFFFFFFFF, 0.45));
                }
            }
            for (int i = 0; i < node.portLabels.size(); i++) {
                int py = toScreenY(node.portY(i));
                // A 4x4 dot on the right edge, where drawEdge starts edges for that port.
                g.method_25294(x2 - 2, py - 2, x2 + 2, py + 2, node.portColors.get(i));
            }
        }
        // Ends the pairing with method_44379 above, so the help line is drawn after it.
        g.method_44380();

        // An object's "hint" replaces the default help text; either is cut to the view width minus
        // 10.
        String help = obj.has("hint") ? JsonNodeTree.getString(obj, "hint")
            : "Наведите на этап — подсветятся его связи · колёсико — масштаб · ПКМ — двигать поле · F — показать всё";
        g.method_27535(textRenderer, class_2561.method_43470(textRenderer.method_27523(help, viewW - 10)), viewX + 5,
            viewY + viewH - 11, 0x808F86A8);
    }

    private static String ellipsize(class_327 renderer, String text, int maxWidth) {
        // Returns the text unchanged when it fits; otherwise it trims to leave room for the
        // ellipsis, which leaves just "…" when maxWidth is tiny.
        if (renderer.method_1727(text) <= maxWidth) {
            return text;
        }
        return renderer.method_27523(text, Math.max(0, maxWidth - renderer.method_1727("…"))) + "…";
    }

    private void loadGraph(JsonObject obj) {
        lastObject = obj;
        // Used only to tell whether the graph was empty before. Positions always come fresh from
        // the JSON, so local drags are lost on the next load unless the new object carries them.
        Map<String, Node> previous = new HashMap<>(nodes);
        nodes.clear();
        if (obj.get("vertices") instanceof JsonArray vertices) {
            for (JsonElement element : vertices) {
                // Non-object entries are skipped, and vertices stop being added once 512 distinct
                // ids exist.
                if (!(element instanceof JsonObject vertex) || nodes.size() >= 512) {
                    continue;
                }
                String id = JsonNodeTree.getString(vertex, "id");
                // Width is clamped to 30..260 and height to 16..240 graph units; a vertex without
                // "color" gets a fixed default.
                Node node = new Node(id, JsonNodeTree.getInt(vertex, "x"), JsonNodeTree.getInt(vertex, "y"),
                    Math.clamp(JsonNodeTree.getInt(vertex, "w"), 30, 260), Math.clamp(JsonNodeTree.getInt(vertex, "h"), 16, 240),
                    vertex.has("color") ? (int) vertex.get("color").getAsLong() | 0xFF000000 : 0xFFD1C5ED,
                    JsonNodeTree.getString(vertex, "text"), JsonNodeTree.getString(vertex, "sub"),
                    JsonNodeTree.getString(vertex, "badge"), vertex.has("sel") && vertex.get("sel").getAsBoolean(),
                    vertex.has("warn") && vertex.get("warn").getAsBoolean());
                node.disabled = vertex.has("off") && vertex.get("off").getAsBoolean();
                if (vertex.has("bc")) {
                    node.badgeColor = (int) vertex.get("bc").getAsLong() | 0xFF000000;
                }
                if (vertex.get("ports") instanceof JsonArray ports) {
                    for (JsonElement portElement : ports) {
                        if (portElement instanceof JsonObject port) {
                            node.portLabels.add(JsonNodeTree.getString(port, "t"));
                            node.portColors.add(port.has("c") ? (int) port.get("c").getAsLong() | 0xFF000000 : 0xFFFF50EC);
                        }
                    }
                }
                nodes.put(id, node);
            }
        }
        edges = obj.get("edges") instanceof JsonArray array ? array : new JsonArray();
        // Fits the whole graph on the first load that has nodes, or when the graph before was
        // empty; other loads keep the current pan and zoom.
        if (!initialized || previous.isEmpty()) {
            fitToView();
            initialized = !nodes.isEmpty();
        }
        // Center the focused node if it lies outside the visible area
        Node focusNode = nodes.get(JsonNodeTree.getString(obj, "focus"));
        // Outside means any side closer than 10 pixels to the view border.
        if (focusNode != null && (toScreenX(focusNode.x) < viewX + 10 || toScreenX(focusNode.x + focusNode.width) > viewX + viewW - 10
            || toScreenY(focusNode.y) < viewY + 10 || toScreenY(focusNode.y + focusNode.height) > viewY + viewH - 10)) {
            // Puts the node's centre at the view centre: viewW 400, x 500, width 100 and zoom 1
            // give offX = 200 - 550 = -350, so the centre lands at viewX + 200.
            offX = viewW / 2.0 - (focusNode.x + focusNode.width / 2.0) * zoom;
            offY = viewH / 2.0 - (focusNode.y + focusNode.height / 2.0) * zoom;
        }
    }

    private void drawEdge(class_332 g, class_327 textRenderer, Node from, Node to, int port, int edgeIndex,
                          boolean dashed, int color, String label, boolean active) {
        // Edges leave the source's right side at the port row and enter the target's left side 20
        // units down, or halfway down for nodes under 40 tall.
        int x1 = toScreenX(from.x + from.width);
        int y1 = toScreenY(from.portY(port));
        int x2 = toScreenX(to.x);
        int y2 = toScreenY(to.y + Math.min(20.0, to.height / 2.0));
        // Cycles edges through five lanes of 4, 8, 12, 16 and 20 pixels, shrunk when zoomed out.
        // Edge index 7 gives 12 at zoom 1 and 6 at zoom 0.5.
        int lane = (int) Math.round((4 + edgeIndex % 5 * 4) * Math.min(1.0, zoom));
        // Taken when the target starts at most 12 pixels right of the source's right edge, targets
        // to its left included.
        if (x2 <= x1 + 12) {
            // Backward edge: route it below both nodes
            int lowerY = Math.max(toScreenY(from.y + from.height), toScreenY(to.y + to.height)) + 8 + lane;
            int startX = x1 + 8 + lane / 2;
            int endX = x2 - 8 - lane / 2;
            drawHSegment(g, x1, startX, y1, dashed, color);
            drawVSegment(g, startX, y1, lowerY, dashed, color);
            drawHSegment(g, endX, startX, lowerY, dashed, color);
            drawVSegment(g, endX, lowerY, y2, dashed, color);
            drawHSegment(g, endX, x2, y2, dashed, color);
            drawArrow(g, x2, y2, color);
            if (active) {
                // When active, backward edges always show this fixed label, whatever the zoom or
                // the edge's own label.
                drawEdgeLabel(g, textRenderer, "↺ назад", (endX + startX) / 2, lowerY + 6, color);
            }
            return;
        }
        // The elbow column sits 10 pixels plus the lane past the source, but never closer than 8
        // pixels to the target, so the arrow keeps a straight run in.
        int midX = Math.min(x2 - 8, x1 + 10 + lane);
        drawHSegment(g, x1, midX, y1, dashed, color);
        drawVSegment(g, midX, y1, y2, dashed, color);
        drawHSegment(g, midX, x2, y2, dashed, color);
        drawArrow(g, x2, y2, color);
        // Forward labels appear only on highlighted edges at zoom 0.6 or more, centred over the
        // last horizontal run.
        if (!label.isEmpty() && zoom >= 0.6 && active) {
            drawEdgeLabel(g, textRenderer, label, (midX + x2) / 2, y2 - 7, color);
        }
    }

    private void drawEdgeLabel(class_332 g, class_327 textRenderer, String text, int centerX, int y, int color) {
        // The width limit scales with zoom but stays at least 30 pixels: 90 at zoom 1, 30 at zoom
        // 0.3.
        String clipped = ellipsize(textRenderer, text, (int) Math.max(30.0, 90.0 * zoom));
        int width = textRenderer.method_1727(clipped) + 6;
        LeaderboardScreen.drawFrame(g, centerX - width / 2, y - 5, width, 11, 0xF0100D1E, (color & 0x00FFFFFF) | 0xA0000000);
        g.method_27535(textRenderer, class_2561.method_43470(clipped), centerX - width / 2 + 3, y - 3, LayoutMath.blendColor(color, 0xFFFFFFFF, 0.5));
    }

    private void drawArrow(class_332 g, int x, int y, int color) {
        // Three columns 7, 5 and 3 pixels tall, ending one pixel left of x, form a right-pointing
        // head against the target.
        g.method_25294(x - 4, y - 3, x - 3, y + 4, color);
        g.method_25294(x - 3, y - 2, x - 2, y + 3, color);
        g.method_25294(x - 2, y - 1, x - 1, y + 2, color);
    }

    private void drawHSegment(class_332 g, int x1, int x2, int y, boolean dashed, int color) {
        // Endpoints may come in either order; the +1 makes both ends inclusive.
        int left = Math.min(x1, x2);
        int right = Math.max(x1, x2);
        if (!dashed) {
            g.method_25294(left, y, right + 1, y + 1, color);
            return;
        }
        // Dashes run 3 pixels on and 3 off, and the last one is cut at the right end.
        for (int x = left; x <= right; x += 6) {
            g.method_25294(x, y, Math.min(x + 3, right + 1), y + 1, color);
        }
    }

    private void drawVSegment(class_332 g, int x, int y1, int y2, boolean dashed, int color) {
        int top = Math.min(y1, y2);
        int bottom = Math.max(y1, y2);
        if (!dashed) {
            g.method_25294(x, top, x + 1, bottom + 1, color);
            return;
        }
        for (int y = top; y <= bottom; y += 6) {
            g.method_25294(x, y, x + 1, Math.min(y + 3, bottom + 1), color);
        }
    }

    boolean contains(double mouseX, double mouseY) {
        // False until render has loaded a graph.
        return lastObject != null && mouseX >= viewX && mouseX < viewX + viewW && mouseY >= viewY && mouseY < viewY + viewH;
    }

    /**
     * Returns the last node under the point, which is the one drawn on top, or null.
     */
    private Node nodeAt(double mouseX, double mouseY) {
        Node found = null;
        for (Node node : nodes.values()) {
            if (mouseX >= toScreenX(node.x) && mouseX < toScreenX(node.x + node.width)
                && mouseY >= toScreenY(node.y) && mouseY < toScreenY(node.y + node.height)) {
                found = node;
            }
        }
        return found;
    }

    void startDrag(double mouseX, double mouseY, int button) {
        dragStartX = mouseX;
        dragStartY = mouseY;
        dragDistance = 0.0;
        // Only button 0 can grab a node; any other button, or button 0 on empty space, pans.
        dragNode = button == 0 ? nodeAt(mouseX, mouseY) : null;
        panning = button != 0 || dragNode == null;
    }

    void drag(double deltaX, double deltaY) {
        dragDistance += Math.abs(deltaX) + Math.abs(deltaY);
        // A node moves only once total motion passes 3 pixels; dividing by zoom turns screen
        // pixels into graph units.
        if (dragNode != null && dragDistance > 3.0) {
            dragNode.x += deltaX / zoom;
            dragNode.y += deltaY / zoom;
        } else if (panning) {
            offX += deltaX;
            offY += deltaY;
        }
    }

    /**
     * Returns "" after a pan and the node id after a click of 3 pixels or less. After a drag it
     * returns "move:<id>|<x>,<y>" with rounded graph coordinates, e.g. "move:a|120,-40".
     */
    String endDrag(double mouseX, double mouseY) {
        Node node = dragNode;
        dragNode = null;
        panning = false;
        if (node == null) {
            return "";
        }
        if (dragDistance > 3.0) {
            return "move:" + node.id + "|" + Math.round(node.x) + "," + Math.round(node.y);
        }
        return node.id;
    }

    void zoomAt(double mouseX, double mouseY, double amount) {
        // Each step scales by 1.15, negative amounts zooming out, and the result is clamped to
        // 0.3..2.0.
        double nextZoom = Math.clamp(zoom * Math.pow(1.15, amount), 0.3, 2.0);
        // Keeps the graph point under the cursor fixed. With the cursor 100 pixels into the view,
        // offX 0 and zoom going 1 to 1.15, offX = 100 - 115 = -15, and graph x 100 still maps to
        // -15 + 115 = 100.
        offX = mouseX - viewX - (mouseX - viewX - offX) * nextZoom / zoom;
        offY = mouseY - viewY - (mouseY - viewY - offY) * nextZoom / zoom;
        zoom = nextZoom;
    }

    void fitToView() {
        // Does nothing without nodes or before render has set a positive width, which is why
        // render reads the view before calling loadGraph.
        if (nodes.isEmpty() || viewW <= 0) {
            return;
        }
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (Node node : nodes.values()) {
            minX = Math.min(minX, node.x);
            minY = Math.min(minY, node.y);
            maxX = Math.max(maxX, node.x + node.width);
            maxY = Math.max(maxY, node.y + node.height);
        }
        // Fits the bounding box inside 30 pixels of horizontal and 40 of vertical margin, clamped
        // to 0.3..1.2. A 200-unit-wide graph in a 430-pixel view would get 2.0 from width alone,
        // capped to 1.2.
        zoom = Math.clamp(Math.min((viewW - 30.0) / Math.max(1.0, maxX - minX), (viewH - 40.0) / Math.max(1.0, maxY - minY)), 0.3, 1.2);
        offX = (viewW - (maxX - minX) * zoom) / 2.0 - minX * zoom;
        // Vertical centring uses the height minus 12 pixels, keeping the bottom strip for the help
        // line.
        offY = (viewH - 12 - (maxY - minY) * zoom) / 2.0 - minY * zoom;
    }

    private int toScreenX(double x) {
        // Rounding to whole pixels means a node's drawn width can differ by a pixel from width *
        // zoom.
        return viewX + (int) Math.round(offX + x * zoom);
    }

    private int toScreenY(double y) {
        return viewY + (int) Math.round(offY + y * zoom);
    }
}
