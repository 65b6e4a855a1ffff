/*
 * Registers reload and inspect keys and turns key state into weapon ops each client tick. Ops are
 * sent only while WeaponSession controls are active, no screen is open and method_1569 holds.
 * reloadPressNanos drives reload: -1 is idle, -2 means a tap already reloaded, and a positive
 * value is the time the press began.
 */
package org.solneren.workshop47mc;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public final class WeaponKeyBindings {
    private static class_304 reloadKey;
    private static class_304 inspectKey;
    private static boolean fireWasDown;

    /**
     * A reload key held for 220 ms counts as a hold rather than a tap.
     */
    private static final long RELOAD_HOLD_NANOS = 220_000_000L;
    private static long reloadPressNanos = -1L;
    private static boolean reloadTriggered;
    private static long lastShotNanos;

    private WeaponKeyBindings() {}

    public static void registerKeys() {
        class_304.class_11900 category = class_304.class_11900.method_74698(
            class_2960.method_60655("workshop47mc", "weapons"));
        reloadKey = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.workshop47mc.reload", class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_R, category));
        inspectKey = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.workshop47mc.inspect", class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_F, category));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            boolean controlsOk = WeaponSession.isControlActive()
                    && client.field_1755 == null && client.method_1569();
            long now = System.nanoTime();

            // A tap reloads directly; holding the key opens the ammo selection when several types exist
            while (reloadKey.method_1436()) {
                // With one usable ammo type, reload fires on the press itself; -2 stops the
                // release below from reloading again.
                if (controlsOk && reloadPressNanos < 0 && !WeaponSession.hasMultipleAmmo()) {
                    WeaponSession.sendOpSimple("reload");
                    reloadPressNanos = -2L;
                } else if (controlsOk && reloadPressNanos == -1L) {
                    // Record the press so a release before the next tick still counts as a tap.
                    reloadPressNanos = now;
                }
            }
            if (controlsOk && reloadKey.method_1434()) {
                if (reloadPressNanos == -1L) {
                    reloadPressNanos = now;
                } else if (reloadPressNanos > 0 && !reloadTriggered
                        && now - reloadPressNanos >= RELOAD_HOLD_NANOS
                        && WeaponSession.hasMultipleAmmo()) {
                    // reloadTriggered stops the screen reopening every tick and suppresses the
                    // release reload.
                    reloadTriggered = true;
                    client.method_1507(new PatternSelectScreen(reloadKey));
                }
            } else {
                // Released before the threshold with several ammo types, so it counts as a plain
                // reload.
                if (reloadPressNanos > 0 && !reloadTriggered && controlsOk) {
                    WeaponSession.sendOpSimple("reload");
                }
                // Reset waits while PatternSelectScreen is open, so reloadTriggered stays set
                // until it closes.
                if (client.field_1755 == null
                        || !(client.field_1755 instanceof PatternSelectScreen)) {
                    reloadPressNanos = -1L;
                    reloadTriggered = false;
                }
            }

            while (inspectKey.method_1436()) {
                if (controlsOk) {
                    WeaponSession.sendOpSimple("inspect");
                }
            }

            boolean fireDown = controlsOk && client.field_1690.field_1886.method_1434();
            long nowNanos = System.nanoTime();
            // The first press fires at once; while held, shots repeat at most every 40 ms. Losing
            // controls sets fireDown false, so "stop" is sent then too.
            if (fireDown && (!fireWasDown || nowNanos - lastShotNanos >= 40_000_000L)) {
                WeaponSession.sendOpSimple("fire");
                lastShotNanos = nowNanos;
            } else if (!fireDown && fireWasDown) {
                WeaponSession.sendOpSimple("stop");
            }
            fireWasDown = fireDown;
        });
    }
}
