/*
 * Draws a second bottom-left button whose face cycles randomly through the player's non-empty
 * slots, plus a panel with one row of ten slots: nine hotbar slots and the off hand. Left-clicking
 * a non-empty slot passes the item's bracketed name and a slot token to
 * ItemTextEditor.insertToken, then closes the panel. isAvailable is re-checked on every click and
 * frame, and failing it clears the open flag. The button shifts right when EmojiRegistry has its
 * font, so the emoji button and this one sit side by side at the same height. Callers forward
 * mouseClicked and render with the screen height.
 */
package org.solneren.workshop47mc;

import java.util.Random;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_746;

import org.joml.Matrix3x2fStack;

/**
 * Панель показа предмета из хотбара и левой руки. В поле ввода вставляется название
 * предмета, связанное с токеном [i1]…[i9] (слоты хотбара) или [i10] (левая рука).
 */
public final class HotbarItemPanel {
    private static final int SLOT_COUNT = 10;
    private static final int SLOT_SIZE = 20;
    private static final int ICON_SIZE = 16;
    private static final int BUTTON_SIZE = ICON_SIZE;
    private static final int TITLE_HEIGHT = 14;
    private static final int MARGIN = 4;
    private static final int SPACING = 6; // визуальный разрыв между хотбаром и левой рукой
    /**
     * 4 + 9 * 20 + 6 + 20 + 4 = 214 px.
     */
    private static final int PANEL_WIDTH = MARGIN + 9 * SLOT_SIZE + SPACING + SLOT_SIZE + MARGIN;
    /**
     * Slots occupy panel rows 16..35 and the footer text starts at 52 - 14 + 2 = 40.
     */
    private static final int PANEL_HEIGHT = 52;

    private static final int BACKGROUND_COLOR = 0xFA102630;
    private static final int BORDER_COLOR = 0xFF61D8ED;
    private static final int SLOT_BORDER_COLOR = 0xFFB8F5FF;
    private static final int SLOT_COLOR = 0x90204756;
    private static final int CELL_BORDER_COLOR = 0xFF32869B;
    private static final int SELECTED_CELL_COLOR = 0xC0306A80;
    private static final int EMPTY_CELL_COLOR = 0x50102630;
    private static final int TEXT_GRAY = 0xFF8FB8C8;
    private static final int WHITE = 0xFFFFFFFF;
    private static final long REFRESH_INTERVAL_MS = 1_000L;

    /**
     * Used only by getDisplayStack to pick which item the button shows.
     */
    private final Random random = new Random();

    private boolean open;
    /**
     * The slot shown on the button, not the player's selected hotbar slot (that comes from
     * getSelectedSlot); -1 means nothing is shown.
     */
    private int shownSlot = -1;
    /**
     * Wall-clock milliseconds; 0 forces a new pick on the next frame.
     */
    private long nextRefreshTime;

    /** true, если панель должна быть доступна: включена опция, игрок в мире и есть хоть один предмет. */
    public static boolean isAvailable() {
        if (!WorkshopState.isItemShareEnabled()) {
            return false;
        }
        // Read fresh on each call, so availability changes as soon as the option, the player or
        // the inventory changes.
        class_310 minecraft = class_310.method_1551();
        return minecraft.field_1724 != null && hasAnyItem();
    }

    private static boolean hasAnyItem() {
        // Covers slots 0..9, so an item held only in the off hand also makes the panel available.
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            if (!getStack(slot).method_7960()) {
                return true;
            }
        }
        return false;
    }

    public void reset() {
        open = false;
        shownSlot = -1;
        nextRefreshTime = 0L;
    }

    public boolean isOpen() {
        return open && isAvailable();
    }

    public void close() {
        open = false;
    }

    private static int getIconX() {
        // После кнопки эмодзи, если она доступна; иначе у левого края.
        return EmojiRegistry.isFontAvailable() ? MARGIN + 16 : MARGIN - 2;
    }

    private static int getIconY(int screenHeight) {
        // Uses the same formula as the emoji button, since both sizes are 16, so the two buttons
        // line up.
        return screenHeight - TITLE_HEIGHT - BUTTON_SIZE - MARGIN + 2;
    }

    private static int getPanelX() {
        return MARGIN - 2;
    }

    private static int getPanelY(int screenHeight) {
        // Example: a screen height of 240 gives an icon top of 208 and a panel top of 208 - 52 - 3
        // = 153.
        return getIconY(screenHeight) - PANEL_HEIGHT - 3;
    }

    private static boolean isOverIcon(double mouseX, double mouseY, int screenHeight) {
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

    /**
     * X слота панели «Показать предмет». Слоты 0–8 — колонки хотбара;
     * слот 9 (левая рука) отделён от 8-го дополнительным промежутком SPACING.
     */
    private static int getSlotX(int slot) {
        int column = slot < 9 ? slot : 9; // слот 9 (левая рука) — отдельная колонка.
        // Example: slot 3 sits at 2 + 4 + 60 = 66; slot 9 sits at 2 + 4 + 180 + 6 = 192, after the
        // extra gap.
        int offsetX = slot < 9 ? column * SLOT_SIZE : 9 * SLOT_SIZE + SPACING;
        return getPanelX() + MARGIN + offsetX;
    }

    private static int getSlotY(int screenHeight) {
        return getPanelY(screenHeight) + 16;
    }

    /** Возвращает стек предмета для слота 0–9 (9 = левая рука). */
    private static class_1799 getStack(int slot) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) {
            // With no player, every slot reads as the empty stack, so hasAnyItem is false and
            // isAvailable fails.
            return class_1799.field_8037;
        }
        return slot < 9 ? player.method_31548().method_5438(slot) : player.method_6079();
    }

    /** Токен для слота: i1…i9 — хотбар, i10 — левая рука. */
    private static String getSlotToken(int slot) {
        // The token is one-based: slot 0 gives [i1] and slot 9 gives [i10].
        return "[i" + (slot + 1) + "]";
    }

    private int getSlotIndexAt(double mouseX, double mouseY, int screenHeight) {
        int slotY = getSlotY(screenHeight);
        // The hit area is 19 px, like the drawn cell, so the 1 px gutters and the 6 px off-hand
        // gap return -1.
        if (mouseY < slotY || mouseY >= slotY + SLOT_SIZE - 1) {
            return -1;
        }
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            int slotX = getSlotX(slot);
            if (mouseX >= slotX && mouseX < slotX + SLOT_SIZE - 1) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Same contract as the emoji panel: the return value tells the caller whether the click was
     * consumed. Clicks on empty slots inside the panel are consumed without effect.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button, int screenHeight,
                                class_342 box, ItemTextEditor textEditor) {
        if (!isAvailable()) {
            open = false;
            return false;
        }

        if (isOverIcon(mouseX, mouseY, screenHeight)) {
            if (button == 0) {
                open = !open;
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
        if (index >= 0 && button == 0 && box != null && !getStack(index).method_7960()) {
            // The box shows the bracketed display name, while the slot token is stored as the
            // replacement that expandTokens later substitutes.
            textEditor.insertToken(box, ItemTextEditor.formatItemName(getStack(index)), getSlotToken(index));
            // Closing right after a successful insertion means each opening inserts at most one
            // item.
            open = false;
        }
        return true;
    }

    public void render(class_332 graphics, class_327 font, int mouseX, int mouseY, int screenWidth,
                       int screenHeight) {
        if (!isAvailable()) {
            open = false;
            return;
        }

        renderIcon(graphics, mouseX, mouseY, screenHeight);
        if (!open) {
            return;
        }

        int panelX = getPanelX();
        int panelY = getPanelY(screenHeight);
        // Computed once and reused, so the cell highlight and the tooltip refer to the same slot.
        int hoveredSlot = getSlotIndexAt(mouseX, mouseY, screenHeight);
        graphics.method_25294(panelX, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, BACKGROUND_COLOR);
        graphics.method_73198(panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, BORDER_COLOR);

        graphics.method_25303(font, "Показать предмет", panelX + MARGIN + 1, panelY + MARGIN, WHITE);
        String offhandLabel = "вторая рука";
        graphics.method_25303(font, offhandLabel, panelX + PANEL_WIDTH - MARGIN - font.method_1727(offhandLabel), panelY + MARGIN, TEXT_GRAY);

        int slotY = getSlotY(screenHeight);
        // The player's current slot index gets the bright border, the same as a hovered slot.
        int selectedIndex = getSelectedSlot();
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            int slotX = getSlotX(slot);
            class_1799 stack = getStack(slot);
            // Hover only counts for a non-empty stack; empty slots always get the dim fill and no
            // item drawing.
            boolean hovered = slot == hoveredSlot && !stack.method_7960();
            graphics.method_25294(slotX, slotY, slotX + SLOT_SIZE - 1, slotY + SLOT_SIZE - 1,
                stack.method_7960() ? EMPTY_CELL_COLOR : (hovered ? SELECTED_CELL_COLOR : SLOT_COLOR));
            graphics.method_73198(slotX, slotY, SLOT_SIZE - 1, SLOT_SIZE - 1,
                hovered || slot == selectedIndex ? BORDER_COLOR : CELL_BORDER_COLOR);
            if (!stack.method_7960()) {
                // Both calls use the same 1 px inset, so the second pass lines up with the item
                // drawn inside the 19 px cell.
                graphics.method_51427(stack, slotX + 1, slotY + 1);
                graphics.method_51431(font, stack, slotX + 1, slotY + 1);
            }
        }

        String footer = "ЛКМ — вставить в сообщение";
        graphics.method_25303(font, footer, panelX + MARGIN + 1, panelY + PANEL_HEIGHT - TITLE_HEIGHT + 2,
            0xFFDCCDE6);

        // Drawn after every slot so it is not covered by later cells.
        if (hoveredSlot >= 0 && !getStack(hoveredSlot).method_7960()) {
            graphics.method_51446(font, getStack(hoveredSlot), mouseX, mouseY);
        }
    }

    /** Возвращает стек для иконки, случайно меняя показываемый слот раз в REFRESH_INTERVAL_MS. */
    private class_1799 getDisplayStack() {
        long now = System.currentTimeMillis();
        // A new pick is also forced when nothing is shown or the shown slot has become empty, not
        // only when the interval expires.
        if (now >= nextRefreshTime || shownSlot < 0 || getStack(shownSlot).method_7960()) {
            int[] eligible = new int[SLOT_COUNT];
            int count = 0;
            for (int slot = 0; slot < SLOT_COUNT; slot++) {
                // Excluding the current slot means consecutive picks differ whenever at least two
                // slots hold items.
                if (!getStack(slot).method_7960() && slot != shownSlot) {
                    eligible[count++] = slot;
                }
            }
            if (count == 0) {
                // If no other slot qualifies, the current slot is kept while it still holds an
                // item; otherwise the button goes blank with -1.
                shownSlot = shownSlot >= 0 && !getStack(shownSlot).method_7960()
                    ? shownSlot
                    : -1;
            } else {
                shownSlot = eligible[random.nextInt(count)];
            }
            // The timer restarts even when the pick stays the same, so the next check happens one
            // interval later.
            nextRefreshTime = now + REFRESH_INTERVAL_MS;
        }
        return shownSlot < 0 ? class_1799.field_8037 : getStack(shownSlot);
    }

    private static int getSelectedSlot() {
        class_746 player = class_310.method_1551().field_1724;
        return player == null ? -1 : player.method_31548().method_67532();
    }

    private void renderIcon(class_332 graphics, int mouseX, int mouseY, int screenHeight) {
        int iconX = getIconX();
        int iconY = getIconY(screenHeight);
        boolean hovered = isOverIcon(mouseX, mouseY, screenHeight);
        graphics.method_25294(iconX, iconY, iconX + BUTTON_SIZE, iconY + BUTTON_SIZE, 0xFF050D17);
        graphics.method_25294(iconX + 1, iconY + 1, iconX + BUTTON_SIZE - 1, iconY + BUTTON_SIZE - 1,
            !open && !hovered ? 0xFF36C8EE : SLOT_BORDER_COLOR);
        graphics.method_25294(iconX + 2, iconY + 2, iconX + BUTTON_SIZE - 2, iconY + BUTTON_SIZE - 2,
            open ? 0xEF1E5A72 : 0xEF173D55);
        graphics.method_25294(iconX + 2, iconY + 2, iconX + BUTTON_SIZE - 2, iconY + 3, 0xFFD3FCFF);

        class_1799 stack = getDisplayStack();
        if (stack.method_7960()) {
            return;
        }
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        try {
            // At 0.75 the 16 px item is drawn at 12 px, and at 13 px when hovered, centred inside
            // the 2 px frame.
            float scale = hovered ? 0.8F : 0.75F;
            pose.translate(iconX + BUTTON_SIZE / 2.0F, iconY + BUTTON_SIZE / 2.0F);
            pose.scale(scale, scale);
            pose.translate(-ICON_SIZE / 2.0F, -ICON_SIZE / 2.0F);
            graphics.method_51427(stack, 0, 0);
        } finally {
            pose.popMatrix();
        }
    }
}
