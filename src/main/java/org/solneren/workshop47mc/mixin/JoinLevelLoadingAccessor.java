/*
 * Read-only accessor for class_3928's float field_61632, exposed as workshop47mc$progress; no
 * setter exists.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3928;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3928.class)
@Environment(EnvType.CLIENT)
public interface JoinLevelLoadingAccessor {
    @Accessor("field_61632")
    float workshop47mc$progress();
}
