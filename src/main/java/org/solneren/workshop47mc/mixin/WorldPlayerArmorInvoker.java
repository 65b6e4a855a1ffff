/*
 * Exposes two methods of class_970 to other code, which casts a class_970 instance to this
 * interface and calls them directly. One returns a class_572 model for a state and slot, and the
 * other is given a stack, slot, light value and state.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10034;
import net.minecraft.class_11659;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_970.class)
public interface WorldPlayerArmorInvoker {
    @Invoker("method_4172")
    class_572<class_10034> workshop47mc$equipmentModel(class_10034 state, class_1304 slot);

    /**
     * Parameters must keep method_4169's own order and types, since the invoker forwards them
     * positionally.
     */
    @Invoker("method_4169")
    void workshop47mc$renderArmor(class_4587 poseStack, class_11659 commandQueue, class_1799 stack,
            class_1304 slot, int light, class_10034 state);
}
