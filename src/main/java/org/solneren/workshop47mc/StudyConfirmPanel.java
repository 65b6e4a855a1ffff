/*
 * A modal confirmation dialog that shows a title, a level and a cost, and runs a callback only
 * when the study button is pressed. It counts as open exactly while onConfirm is set. open stores
 * the data and discards the buttons, render draws the dimmed backdrop and panel and builds the
 * buttons lazily, and mouseClicked and keyPressed route input to it while absorbing everything
 * else. A 350 ms delay after opening stops an early click from confirming.
 */
package org.solneren.workshop47mc;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

import org.lwjgl.glfw.GLFW;

final class StudyConfirmPanel {
    private String title;
    private int level;
    private int cost;
    private Runnable onConfirm;
    private class_4185 studyButton;
    private class_4185 cancelButton;
    private long openedAt;

    boolean isOpen() {
        return onConfirm != null;
    }

    void close() {
        onConfirm = null;
        cancelButton = null;
        studyButton = null;
    }

    void open(String title, int level, int cost, Runnable onConfirm) {
        // Strips each section-sign formatting pair, so "§aName" is drawn as "Name".
        this.title = title.replaceAll("§.", "");
        this.level = level;
        this.cost = cost;
        this.onConfirm = onConfirm;
        openedAt = System.nanoTime();
        // Dropping the buttons makes the next render build fresh ones.
        cancelButton = null;
        studyButton = null;
    }

    void render(class_332 context, class_327 font, int screenWidth, int screenHeight, int mouseX, int mouseY, float delta) {
        if (!isOpen()) return;
        // The panel is 360 wide or the screen width minus 16, whichever is smaller, and 154 high,
        // centred on the screen with a one-pixel border.
        int width = Math.min(360, screenWidth - 16);
        int left = (screenWidth - width) / 2;
        int top = (screenHeight - 154) / 2;
        context.method_25294(0, 0, screenWidth, screenHeight, 0xB8000000);
        context.method_25294(left - 1, top - 1, left + width + 1, top + 155, 0xFF9575AC);
        context.method_25294(left, top, left + width, top + 154, 0xFF21172D);
        context.method_25300(font, "Подтверждение изучения", screenWidth / 2, top + 12, 0xFFF2DBFA);
        context.method_25300(font, font.method_27523(title, width - 20), screenWidth / 2, top + 34, 0xFFFFFFFF);
        context.method_25300(font, "Уровень познания: " + level, screenWidth / 2, top + 50, 0xFFE4D9F2);
        context.method_25300(font, "Стоимость: " + cost + " эйдосов", screenWidth / 2, top + 68, 0xFFFFDDAA);
        context.method_25300(font, "Потратить эйдосы и изучить?", screenWidth / 2, top + 86, 0xFFE4D9F2);
        // The two buttons share the width left after 10-pixel margins and a 10-pixel gap; at a
        // width of 360 each button is 165 wide.
        int buttonWidth = (width - 30) / 2;
        if (studyButton == null) {
            studyButton = class_4185.method_46430(class_2561.method_43470("Изучить"), button -> {
                // Ignores clicks during the first 350 ms after opening.
                if (System.nanoTime() - openedAt < 350_000_000L) return;
                // The callback is read before close() clears onConfirm and run afterwards, so a
                // callback that reopens the panel is not undone by this close.
                Runnable callback = onConfirm;
                close();
                if (callback != null) callback.run();
            }).method_46434(left + 10, top + 108, buttonWidth, 20).method_46431();
            cancelButton = class_4185.method_46430(class_2561.method_43470("Отмена"), button -> close())
                .method_46434(left + 20 + buttonWidth, top + 108, buttonWidth, 20)
                .method_46431();
        }
        // Positions and widths are reapplied every frame, so the buttons follow the panel when the
        // screen size changes.
        studyButton.method_48229(left + 10, top + 108);
        studyButton.method_25358(buttonWidth);
        cancelButton.method_48229(left + 20 + buttonWidth, top + 108);
        cancelButton.method_25358(buttonWidth);
        // field_22763 is recomputed every frame against the same 350 ms threshold that the click
        // handler checks.
        studyButton.field_22763 = System.nanoTime() - openedAt >= 350_000_000L;
        studyButton.method_25394(context, mouseX, mouseY, delta);
        cancelButton.method_25394(context, mouseX, mouseY, delta);
        context.method_25300(font, "Esc — отмена", screenWidth / 2, top + 138, 0xFFBBB7CA);
    }

    boolean mouseClicked(class_11909 click, boolean doubleClick) {
        if (!isOpen()) return false;
        // Only single left clicks reach the buttons, and only after the first render has created
        // them; every click is still reported as handled while the panel is open.
        if (click.method_74245() == 0 && !doubleClick && studyButton != null) {
            if (studyButton.method_25405(click.comp_4798(), click.comp_4799())) studyButton.method_25402(click, false);
            else if (cancelButton.method_25405(click.comp_4798(), click.comp_4799())) cancelButton.method_25402(click, false);
        }
        return true;
    }

    // Escape or E closes the panel.
    boolean keyPressed(int key) {
        if (!isOpen()) return false;
        if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_E) close();
        // While the panel is open, every key is reported as handled, not just the closing ones.
        return true;
    }
}
