/*
 * Gives access to class_922's field_4738 list and to field_4737 for reading and replacing.
 * @Mutable lets the setter write field_4737 even if it is final.
 */
package org.solneren.workshop47mc.mixin;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3887;
import net.minecraft.class_583;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_922.class)
@Environment(EnvType.CLIENT)
public interface LivingEntityRendererAccessor {
    /**
     * The accessor returns the field's own list, so the feature loop in
     * InventoryAvatarRendererMixin walks the renderer's live features.
     */
    @Accessor("field_4738") List<class_3887<?, ?>> workshop47mc$getFeatures();

    @Accessor("field_4737") class_583<?> workshop47mc$getModel();

    @Mutable
    @Accessor("field_4737") void workshop47mc$setModel(class_583<?> model);
}
