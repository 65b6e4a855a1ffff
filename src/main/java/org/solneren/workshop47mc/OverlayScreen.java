/*
 * Short-lived screen that shows a frozen RadioScreen and then dismisses itself. The constructor
 * freezes the wrapped screen, and each frame renders it with the mouse at -1000, -1000. After 400
 * ms a tick calls method_1507(null) if field_1755 is still this overlay, and Escape does the same
 * at once.
 */
package org.solneren.workshop47mc;

import net.minecraft.class_11908;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public final class OverlayScreen extends class_437 {
    private final RadioScreen screen;
    private final long openedAt = System.currentTimeMillis();

    public OverlayScreen(RadioScreen screen) {
        super(screen.method_25440());
        this.screen = screen;
        screen.freeze();
    }

    public RadioScreen getScreen() {
        return screen;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25393() {
        if (System.currentTimeMillis() - openedAt > 400 && field_22787 != null && field_22787.field_1755 == this) field_22787.method_1507(null);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float partialTick) {
        screen.method_25394(context, -1000, -1000, partialTick);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean method_25404(class_11908 keyEvent) {
        if (keyEvent.comp_4795() == GLFW.GLFW_KEY_ESCAPE && field_22787 != null) {
            field_22787.method_1507(null);
            return true;
        }
        return false;
    }
}
