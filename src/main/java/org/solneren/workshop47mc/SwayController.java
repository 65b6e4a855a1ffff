/*
 * Feeds wall-clock seconds from System.nanoTime into a RecoilController and turns its offset into
 * a method_5872 call on client.field_1724, resetting the controller whenever client.field_1687
 * changes identity.
 */
package org.solneren.workshop47mc;

/** Applies the recoil controller's offset to the local player's view. */
public final class SwayController {
    private static final RecoilController sway = new RecoilController();
    private static Object world;

    private SwayController() {}

    public static void reset() {
        sway.clear();
        world = null;
    }

    public static void update(float yaw, float pitch) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (world != client.field_1687) {
            sway.clear();
            world = client.field_1687;
        }
        sway.push(System.nanoTime() / 1_000_000_000.0, yaw, pitch);
    }

    public static void applySway() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        // Any missing reference, a true method_29504, or a field_1687 changed since update resets
        // the controller and skips turning for this call.
        if (client.field_1724 == null || client.field_1687 == null || client.field_1724.method_29504() || world != client.field_1687) {
            reset();
            world = client.field_1687;
            return;
        }
        RecoilController.Offset recoil = sway.sample(System.nanoTime() / 1_000_000_000.0);
        if (recoil.yaw() != 0.0 || recoil.pitch() != 0.0) {
            // Each delta is divided by 0.15 before being passed, so a yaw of 0.3 becomes 2.0.
            client.field_1724.method_5872(recoil.yaw() / 0.15, recoil.pitch() / 0.15);
        }
    }
}
