/*
 * Draws a small toggle button near the bottom-left corner of the screen. When open, it also draws
 * a panel above the button with an 8-column grid of EmojiRegistry entries, scrolled one row at a
 * time. Left-clicking a filled cell passes the text from EmojiRegistry.chooseText to the given box
 * and records usage. The host screen forwards mouseClicked, mouseScrolled and render, always
 * passing the screen height, because every position is measured up from the bottom edge. The only
 * state is the open flag, the row scroll offset and a snapshot of the sorted entries, taken each
 * time the panel opens. Whenever EmojiRegistry reports no font, render and mouseClicked force the
 * panel closed.
 */
package org.solneren.workshop47mc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

public final class EmojiPanel {
    private static final int COLUMNS = 8;
    /**
     * GRID_ROWS controls how many rows are drawn, while VISIBLE_ROWS controls hit-testing and the
     * scroll limit; both are 5, and changing only one would make clicks land on different cells
     * than the ones drawn.
     */
    private static final int GRID_ROWS = 5;
    private static final int CELL_SIZE = 20;
    private static final int ICON_SIZE = 16;
    private static final int BUTTON_SIZE = 16;
    private static final int TITLE_HEIGHT = 14;
    private static final int MARGIN = 4;
    private static final int VISIBLE_ROWS = 5;
    /**
     * Horizontal budget: 4 margin, 8 cells of 20 (160), a 3 px gap, a 5 px scrollbar and 4 px of
     * right edge add up to 176. Vertically, 16 px of header, 5 rows of 20 and the footer fill the
     * 132.
     */
    private static final int PANEL_WIDTH = 176;
    private static final int PANEL_HEIGHT = 132;

    private static final int BACKGROUND_COLOR = 0xFA102630;
    private static final int BORDER_COLOR = 0xFF61D8ED;
    private static final int SLOT_COLOR = 0xFFB8F5FF;
    private static final int CELL_COLOR = 0x90204756;
    private static final int CELL_BORDER_COLOR = 0xFF32869B;
    private static final int HOVERED_CELL_COLOR = 0xC0306A80;
    private static final int TEXT_GRAY = 0xFF8FB8C8;
    private static final int WHITE = 0xFFFFFFFF;
    private static final float CELL_SCALE = 1.5F;

    private boolean open;
    /**
     * Counts rows, not pixels; it is clamped to 0..getMaxScroll() after every scroll.
     */
    private int scrollOffset;
    /**
     * Empty until toggle opens the panel, so a closed or reset panel never indexes stale entries.
     */
    private List<EmojiRegistry.EmojiEntry> entries = List.of();

    public void reset() {
        open = false;
        scrollOffset = 0;
        entries = List.of();
    }

    public boolean isVisible() {
        // A set open flag alone is not enough: without the emoji font the panel counts as hidden.
        return open && EmojiRegistry.isFontAvailable();
    }

    public void close() {
        open = false;
    }

    private static int getIconX() {
        return MARGIN - 2;
    }

    private static int getIconY(int screenHeight) {
        // Example: with a screen height of 240 the icon top is 240 - 14 - 16 - 4 + 2 = 208, and
        // getPanelY then gives 208 - 132 - 3 = 73.
        return screenHeight - TITLE_HEIGHT - ICON_SIZE - MARGIN + 2;
    }

    private static int getPanelX() {
        return MARGIN - 2;
    }

    private static int getPanelY(int screenHeight) {
        return getIconY(screenHeight) - PANEL_HEIGHT - 3;
    }

    private static boolean isOverIcon(double mouseX, double mouseY, int screenHeight) {
        // Uses half-open ranges. BUTTON_SIZE equals ICON_SIZE, so the clickable square matches the
        // drawn 16 px icon.
        return mouseX >= getIconX()
            && mouseX < getIconX() + BUTTON_SIZE
            && mouseY >= getIconY(screenHeight)
            && mouseY < getIconY(screenHeight) + BUTTON_SIZE;
    }

    private static boolean isOverPanel(double mouseX, double mouseY, int screenHeight) {
        return mouseX >= getPanelX()
            && mouseX < getPanelX() + PANEL_WIDTH
            && mouseY >= getPanelY(screenHeight)
            && mouseY < getPanelY(screenHeight) + PANEL_HEIGHT;
    }

    private int getRowCount() {
        // The number of grid rows needed, rounded up: 41 entries give (41 + 7) / 8 = 6 rows, and
        // no entries give 0.
        return (entries.size() + COLUMNS - 1) / COLUMNS;
    }

    private int getMaxScroll() {
        // With 6 rows and 5 visible the offset can reach 1; with 5 or fewer rows it stays 0.
        return Math.max(0, getRowCount() - VISIBLE_ROWS);
    }

    private int getSlotIndexAt(double mouseX, double mouseY, int screenHeight) {
        int gridX = getPanelX() + MARGIN;
        // The grid origin here must match innerX/innerY in render, or the hovered highlight and
        // the clicked entry drift apart.
        int gridY = getPanelY(screenHeight) + 16;
        // Negative offsets are rejected before dividing, because the int cast truncates toward
        // zero and would turn -0.5 into column 0.
        if (mouseX < gridX || mouseY < gridY) {
            return -1;
        }
        // Hit cells are the full 20 px, although only 19 px are drawn, so the 1 px gutter belongs
        // to the cell on its left or above.
        int column = (int) ((mouseX - gridX) / CELL_SIZE);
        int row = (int) ((mouseY - gridY) / CELL_SIZE);
        if (column < 0 || column >= COLUMNS || row < 0 || row >= VISIBLE_ROWS) {
            return -1;
        }
        // Example: 30 px right and 45 px down from the origin is column 1, row 2; with
        // scrollOffset 1 that gives (1 + 2) * 8 + 1 = 25, and -1 if there are fewer than 26
        // entries.
        int index = (scrollOffset + row) * COLUMNS + column;
        return index < entries.size() ? index : -1;
    }

    private void toggle() {
        open = !open;
        if (open) {
            // The sorted list is read only when the panel opens, so usage recorded while it is
            // open does not reorder the grid until it is reopened.
            entries = EmojiRegistry.getSortedEmojis();
            scrollOffset = 0;
        }
    }

    /**
     * Returns true when the click is consumed. Any button over the icon is consumed, but only the
     * left button toggles. Clicks inside an open panel are consumed even on empty cells. Clicks
     * outside return false without closing the panel.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button, int screenHeight, class_342 box) {
        if (!EmojiRegistry.isFontAvailable()) {
            open = false;
            return false;
        }

        if (isOverIcon(mouseX, mouseY, screenHeight)) {
            if (button == 0) {
                toggle();
            }
            return true;
        }

        if (!open) {
            return false;
        }

        if (!isOverPanel(mouseX, mouseY, screenHeight)) {
            return false;
        }

        int index = getSlotIndexAt(mouseX, mouseY, screenHeight);
        if (index >= 0 && button == 0 && box != null) {
            EmojiRegistry.EmojiEntry entry = entries.get(index);
            box.method_1867(EmojiRegistry.chooseText(entry, box.method_1882()));
            // Usage is recorded after the text reaches the box; the new count shows in the tooltip
            // right away, but the order only changes on the next open.
            EmojiRegistry.recordUsage(entry);
        }
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double amount, int screenHeight) {
        if (!isVisible() || !isOverPanel(mouseX, mouseY, screenHeight)) {
            return false;
        }
        // Each event moves exactly one row, whatever the magnitude; a positive amount scrolls
        // toward the top.
        if (amount > 0) {
            scrollOffset--;
        } else if (amount < 0) {
            scrollOffset++;
        }
        // Clamping after the step keeps the offset in 0..getMaxScroll(), so an amount of 0 or an
        // already-clamped offset leaves it valid.
        scrollOffset = Math.max(0, Math.min(getMaxScroll(), scrollOffset));
        return true;
    }

    public void render(class_332 graphics, class_327 font, int mouseX, int mouseY, int screenWidth, int screenHeight) {
        if (!EmojiRegistry.isFontAvailable()) {
            open = false;
            return;
        }

        // The icon is drawn whenever the font exists; the panel body only while open.
        renderIcon(graphics, font, mouseX, mouseY, screenHeight);
        if (!open) {
            return;
        }

        int panelX = getPanelX();
        int panelY = getPanelY(screenHeight);
        graphics.method_25294(panelX, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, BACKGROUND_COLOR);
        graphics.method_73198(panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, BORDER_COLOR);

        graphics.method_25303(font, "Эмодзи", panelX + MARGIN + 1, panelY + MARGIN, WHITE);
        String hint = "частые — первыми";
        // Right-aligned by subtracting the hint's measured width from the inner right edge.
        graphics.method_25303(font, hint, panelX + PANEL_WIDTH - MARGIN - font.method_1727(hint), panelY + MARGIN, TEXT_GRAY);

        int innerX = panelX + MARGIN;
        int innerY = panelY + 16;
        // Hover uses the same hit-test as clicks, so the highlighted cell is exactly the one a
        // click would insert.
        int hoveredSlot = getSlotIndexAt(mouseX, mouseY, screenHeight);

        for (int row = 0; row < GRID_ROWS; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                int index = (scrollOffset + row) * COLUMNS + col;
                int cellX = innerX + col * CELL_SIZE;
                int cellY = innerY + row * CELL_SIZE;
                // All 40 cells are drawn even past the end of entries; only cells with an entry
                // get an emoji, enlarged from 1.5 to 1.7 when hovered, subject to renderEntry's
                // size cap.
                boolean hovered = index == hoveredSlot && index >= 0;
                graphics.method_25294(cellX, cellY, cellX + CELL_SIZE - 1, cellY + CELL_SIZE - 1, hovered ? HOVERED_CELL_COLOR : CELL_COLOR);
                graphics.method_73198(cellX, cellY, CELL_SIZE - 1, CELL_SIZE - 1, hovered ? BORDER_COLOR : CELL_BORDER_COLOR);

                if (index < entries.size()) {
                    renderEntry(graphics, font, entries.get(index), cellX + (CELL_SIZE - 1) / 2.0F, cellY + (CELL_SIZE - 1) / 2.0F, hovered ? 1.7F : CELL_SCALE, 16.0F);
                }
            }
        }

        // This reduces to innerX + 163, which places the 5 px track 3 px right of the 160 px grid.
        int scrollX = innerX + COLUMNS * CELL_SIZE - CELL_SIZE + CELL_SIZE + 3;
        int scrollHeight = GRID_ROWS * CELL_SIZE - 1;
        graphics.method_25294(scrollX, innerY, scrollX + 5, innerY + scrollHeight, 0x60204756);
        // Example: 8 rows give a track of 99, a thumb of max(10, 99 * 5 / 8) = 61 and a max scroll
        // of 3; at offset 2 the thumb top is innerY + 38 * 2 / 3 = innerY + 25.
        int thumbHeight = getRowCount() <= VISIBLE_ROWS ? scrollHeight : Math.max(10, scrollHeight * VISIBLE_ROWS / getRowCount());
        int thumbY = innerY + (getMaxScroll() == 0 ? 0 : (scrollHeight - thumbHeight) * scrollOffset / getMaxScroll());
        graphics.method_25294(scrollX, thumbY, scrollX + 5, thumbY + thumbHeight, getMaxScroll() == 0 ? CELL_BORDER_COLOR : BORDER_COLOR);

        // The longer hint is used only if it fits within 176 - 8 = 168 px; otherwise the shorter
        // one is used.
        String footer = font.method_1727("ЛКМ — вставить · колесо — листать") <= PANEL_WIDTH - MARGIN * 2
            ? "ЛКМ — вставить · колесо — листать"
            : "ЛКМ — вставить";
        graphics.method_25303(font, footer, panelX + MARGIN + 1, panelY + PANEL_HEIGHT - TITLE_HEIGHT + 2, 0xFFDCCDE6);

        // Drawn last so the tooltip sits above the grid; hoveredSlot is already bounded by
        // entries.size().
        if (hoveredSlot >= 0) {
            renderTooltip(graphics, font, entries.get(hoveredSlot), mouseX, mouseY, screenWidth);
        }
    }

    private void renderIcon(class_332 graphics, class_327 font, int mouseX, int mouseY, int screenHeight) {
        int iconX = getIconX();
        int iconY = getIconY(screenHeight);
        boolean hovered = isOverIcon(mouseX, mouseY, screenHeight);

        graphics.method_25294(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE, 0xFF050D17);
        graphics.method_25294(iconX + 1, iconY + 1, iconX + ICON_SIZE - 1, iconY + ICON_SIZE - 1, !open && !hovered ? 0xFF36C8EE : SLOT_COLOR);
        graphics.method_25294(iconX + 2, iconY + 2, iconX + ICON_SIZE - 2, iconY + ICON_SIZE - 2, open ? 0xEF1E5A72 : 0xEF173D55);
        graphics.method_25294(iconX + 2, iconY + 2, iconX + ICON_SIZE - 2, iconY + 3, 0xFFD3FCFF);
        // The icon shows the entry named slightly_smiling_face if present, otherwise the first
        // sorted entry, and the list is fetched from EmojiRegistry on every frame.
        EmojiRegistry.EmojiEntry iconEntry = EmojiRegistry.getSortedEmojis().stream().filter(emoji -> emoji.getName().equals("slightly_smiling_face")).findFirst()
            .orElse(EmojiRegistry.getSortedEmojis().get(0));
        renderEntry(graphics, font, iconEntry, iconX + ICON_SIZE / 2.0F, iconY + ICON_SIZE / 2.0F, hovered ? 1.2F : 1.1F, 11.0F);
    }

    /**
     * The scale is min(baseScale, maxSize / max(width - 1, 10)). A 9 px glyph gives 16 / 10 = 1.6,
     * which is capped to 1.5; a 21 px glyph gives 16 / 20 = 0.8. The glyph is then centred on (x,
     * y) by shifting half its width and 4 px up.
     */
    private static void renderEntry(class_332 graphics, class_327 font, EmojiRegistry.EmojiEntry entry, float x, float y, float baseScale, float maxSize) {
        class_5250 component = EmojiRegistry.toComponent(entry);
        int glyphWidth = Math.max(1, font.method_27525(component) - 1);
        float scale = Math.min(baseScale, maxSize / Math.max(glyphWidth, 10));

        graphics.method_51448().pushMatrix();
        // The try/finally always pops the pushed matrix, even if drawing throws, so later drawing
        // is not scaled.
        try {
            graphics.method_51448().translate(x, y);
            graphics.method_51448().scale(scale, scale);
            graphics.method_51448().translate(-glyphWidth / 2.0F, -4.0F);
            graphics.method_51439(font, component, 0, 0, WHITE, false);
        } finally {
            graphics.method_51448().popMatrix();
        }
    }

    private static void renderTooltip(class_332 graphics, class_327 font, EmojiRegistry.EmojiEntry entry, int mouseX, int mouseY, int screenWidth) {
        List<class_5481> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(entry.toShortcode()).method_30937());
        int usage = EmojiRegistry.getUsage(entry);
        // The second line shows the usage count once the entry has been used, and an insertion
        // hint otherwise.
        lines.add(class_2561.method_43470(usage > 0 ? "Использовано: " + usage : "Нажмите, чтобы вставить").method_30937());

        int width = lines.stream().mapToInt(font::method_30880).max().orElse(60);
        // Placed 12 px right of the cursor but kept at least 5 px inside both screen edges, and
        // raised above the cursor by the 11 px line height per line plus 7, but never above y = 5.
        int tooltipX = Math.max(5, Math.min(screenWidth - width - 5, mouseX + 12));
        int tooltipY = Math.max(5, mouseY - lines.size() * 11 - 7);
        graphics.method_25294(tooltipX - 4, tooltipY - 4, tooltipX + width + 4, tooltipY + lines.size() * 11 + 2, 0xFC23062F);
        graphics.method_73198(tooltipX - 4, tooltipY - 4, width + 8, lines.size() * 11 + 6, 0xFF71418C);

        for (int i = 0; i < lines.size(); i++) {
            graphics.method_35720(font, lines.get(i), tooltipX, tooltipY + i * 11, i == 0 ? WHITE : 0xFFDCCDE6);
        }
    }
}
