/*
 * Lets ResourcePackKeeper take over pack reloads in class_1066 and follow how they end. Before
 * method_55517 runs, applyPacks gets the manager, and if it returns true the original body is
 * skipped. Entry into method_55536 reports whether field_47597 is set. Entry into method_55530 or
 * method_55535 resets the keeper instead. The drop hook puts back the default pack source and then
 * calls method_1521, so the keeper can go back to normal loading.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1066;
import net.minecraft.class_310;
import net.minecraft.class_3285;
import net.minecraft.class_9041;

import org.solneren.workshop47mc.ResourcePackKeeper;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1066.class)
public abstract class PackKeepLoaderMixin implements ResourcePackKeeper.PackDropHook {

    @Shadow @Final class_310 field_47595;
    @Shadow private class_3285 field_47596;
    @Shadow @Final private static class_3285 field_47593;
    /**
     * Read only in the success handler, where its null check is passed to the keeper.
     */
    @Shadow private class_9041.class_9042 field_47597;

    @Inject(method = "method_55517", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$reload(class_9041.class_9042 manager, CallbackInfo ci) {
        if (ResourcePackKeeper.applyPacks(manager)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_55536", at = @At("HEAD"))
    private void workshop47mc$success(CallbackInfo ci) {
        // Reads field_47597 at HEAD, so the flag shows the state before method_55536's own body
        // runs.
        ResourcePackKeeper.onPacksUnloaded(field_47597 != null);
    }

    @Inject(method = {"method_55530", "method_55535"}, at = @At("HEAD"))
    private void workshop47mc$failure(CallbackInfo ci) {
        ResourcePackKeeper.reset();
    }

    @Override
    public void workshop47mc$drop() {
        // Возвращает стандартный источник паков и перезагружает ресурсы.
        this.field_47596 = field_47593;
        this.field_47595.method_1521();
    }
}
