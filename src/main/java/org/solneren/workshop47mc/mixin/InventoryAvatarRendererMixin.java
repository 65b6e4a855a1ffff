/*
 * Changes how class_922 draws class_10055 states that AvatarRenderer knows about. For these
 * states, method_24302 returns a layer built by class_12249.method_76000 from the avatar texture.
 * method_4054 is replaced by a submission of the BlockbenchPlayerModel plus the first class_970
 * feature, all inside one pushed matrix. States with no texture or no model fall through to the
 * original code.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_922;
import net.minecraft.class_970;

import org.solneren.workshop47mc.AvatarRenderer;
import org.solneren.workshop47mc.BlockbenchPlayerModel;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_922.class)
@Environment(EnvType.CLIENT)
public abstract class InventoryAvatarRendererMixin {
    @Inject(method = "method_24302", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$avatarTransparency(class_10042 state, boolean opaque, boolean tag, boolean translucent, CallbackInfoReturnable<class_1921> callback) {
        // A non-player state, or a player with a null texture, keeps the original result, because
        // setReturnValue is only reached when a texture exists.
        if (state instanceof class_10055 player) {
            class_2960 texture = AvatarRenderer.getTexture(player);
            if (texture != null) callback.setReturnValue(class_12249.method_76000(texture));
        }
    }

    @WrapMethod(method = "method_4054(Lnet/minecraft/class_10042;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V")
    private void workshop47mc$inventoryOnly(class_10042 state, class_4587 stack, class_11659 collector, class_12075 camera, Operation<Void> method) {
        // A state that is not a class_10055 never gets a model, so it always takes the original
        // path below.
        BlockbenchPlayerModel model = state instanceof class_10055 player ? AvatarRenderer.getPlayerModel(player) : null;
        if (model == null) {
            method.call(state, stack, collector, camera);
            return;
        }
        // The push comes before the try and the pop sits in finally, so the matrix stack stays
        // balanced even if submission throws.
        stack.method_22903();
        try {
            // The scale is applied before the translation, so the -1.501 Y offset is measured in
            // the flipped space.
            stack.method_22905(-1.0F, -1.0F, 1.0F);
            stack.method_46416(0.0F, -1.501F, 0.0F);
            // Uses the same class_12249.method_76000 layer factory as method_24302, with the
            // state's field_61820 and class_4608.field_21444.
            collector.method_73490(model, (class_10055) state, stack, class_12249.method_76000(AvatarRenderer.getTexture((class_10055) state)), state.field_61820, class_4608.field_21444, -1, null, 0, null);
            // Only the first feature whose exact class is class_970 is drawn; subclasses fail the
            // getClass() test, and every other feature is skipped on this path.
            for (class_3887<?, ?> feature : ((LivingEntityRendererAccessor) this).workshop47mc$getFeatures()) {
                if (feature.getClass() == class_970.class) {
                    ((class_970) feature).method_17157(stack, collector, state.field_61820, (class_10055) state, 0.0F, 0.0F);
                    break;
                }
            }
        }
        finally {
            stack.method_22909();
        }
    }
}
