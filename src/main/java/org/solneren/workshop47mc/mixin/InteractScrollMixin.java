/*
 * Lets InteractHandler consume vertical scroll input at the head of class_312.method_1598,
 * cancelling the normal handling when the handler accepts it.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_312;

import org.solneren.workshop47mc.InteractHandler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
@Environment(EnvType.CLIENT)
public abstract class InteractScrollMixin {
    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$interactScroll(long window, double horizontal, double vertical, CallbackInfo callback) {
        class_310 client = class_310.method_1551();
        // All three checks must hold in order: the event's window is the client's window handle,
        // field_1755 is null, and onScroll(vertical) returns true. Short-circuiting means onScroll
        // is never called when an earlier check fails, and the horizontal value is ignored.
        if (window == client.method_22683().method_4490() && client.field_1755 == null && InteractHandler.onScroll(vertical)) callback.cancel();
    }
}
