/*
 * Rewrites the screen argument of class_310.method_1507 before the method body runs, so every
 * screen swap passes through here. A matching class_476 becomes a RadioScreen that inherits state
 * from the current one. A null argument while a RadioScreen is open becomes an OverlayScreen
 * wrapping it. A class_490 becomes a WorkshopInventoryScreen. Any other argument passes through
 * unchanged.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1707;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_476;
import net.minecraft.class_490;

import org.solneren.workshop47mc.ConfigReset;
import org.solneren.workshop47mc.WorkshopState;
import org.solneren.workshop47mc.RadioScreen;
import org.solneren.workshop47mc.RadioImages;
import org.solneren.workshop47mc.OverlayScreen;
import org.solneren.workshop47mc.ChatUtils;
import org.solneren.workshop47mc.WorkshopInventoryScreen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_310.class)
@Environment(EnvType.CLIENT)
public abstract class InventoryScreenMixin {
    @ModifyVariable(method = "method_1507", at = @At("HEAD"), argsOnly = true)
    private class_437 workshop47mc$inventory(class_437 screen) {
        class_310 client = (class_310) (Object) this;
        // The handler must be the player's field_7512, so only the open container is replaced.
        // RadioImages.ensureLoaded() comes last, so it runs only once everything else already
        // matches; if it returns false, the original screen is kept.
        if (screen instanceof class_476 inventory
            && WorkshopState.active
            && !WorkshopState.isWorkshopV2()
            && client.field_1724 != null
            && inventory.method_17577() == client.field_1724.field_7512
            && ChatUtils.isCoalitionScreen(screen.method_25440().getString())
            && RadioImages.ensureLoaded()) {
            RadioScreen next = new RadioScreen((class_1707) inventory.method_17577(), client.field_1724.method_31548(), screen.method_25440());
            // State is copied from the RadioScreen being replaced, or from the one an
            // OverlayScreen wraps, so reopening keeps it.
            if (client.field_1755 instanceof RadioScreen current) next.inheritFrom(current);
            else if (client.field_1755 instanceof OverlayScreen overlay) next.inheritFrom(overlay.getScreen());
            return next;
        }
        // A null argument normally closes the current screen. While a RadioScreen is open and not
        // closing, that screen is kept behind an OverlayScreen instead. The isClosing() check lets
        // a deliberate close go through.
        if (screen == null && client.field_1724 != null && client.field_1687 != null && client.field_1755 instanceof RadioScreen current && !current.isClosing()) return new OverlayScreen(current);
        // Replaced only when field_7512 is field_7498, method_56992() is false and
        // ConfigReset.isAvailable() returns true.
        if (screen instanceof class_490 && WorkshopState.active && client.field_1724 != null && client.field_1724.field_7512 == client.field_1724.field_7498 && !client.field_1724.method_56992() && ConfigReset.isAvailable()) return new WorkshopInventoryScreen(client.field_1724);
        return screen;
    }
}
