/*
 * Exposes setters for class_1735's field_7873 and field_7872 so a slot's coordinates can be moved.
 * @Mutable lets each setter write its field even if the field is final.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1735;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1735.class)
@Environment(EnvType.CLIENT)
public interface InventorySlotAccessor {
    @Mutable
    @Accessor("field_7873") void workshop47mc$x(int x);

    @Mutable
    @Accessor("field_7872") void workshop47mc$y(int y);
}
