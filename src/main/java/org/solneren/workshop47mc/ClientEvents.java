/*
 * Registers the client events that no other part of the mod registers: the HUD layer that draws
 * ZoneBorderRenderer's count label over the zone while its border is shown in the RTS view.
 */
package org.solneren.workshop47mc;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class ClientEvents {
    private ClientEvents() {
    }

    public static void register() {
        // The label is projected into the scaled GUI space, so it takes the context's size.
        HudElementRegistry.attachElementBefore(VanillaHudElements.BOSS_BAR,
                class_2960.method_60655("workshop47mc", "zone_count_label"),
                (context, tickCounter) -> ZoneBorderRenderer.renderCountLabel(context,
                        class_310.method_1551().field_1772, context.method_51421(), context.method_51443()));
    }
}
