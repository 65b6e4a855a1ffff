/*
 * Appends a titled group of weapon sensitivity options after everything method_60325 builds into
 * field_51824. The header is added first through method_75365 with a translated title. Each option
 * from WeaponSensitivity.createSettings() is then added with method_20406, in the order the list
 * gives.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_315;
import net.minecraft.class_4288;
import net.minecraft.class_437;
import net.minecraft.class_4667;
import net.minecraft.class_7172;

import org.solneren.workshop47mc.WeaponSensitivity;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4288.class)
@Environment(EnvType.CLIENT)
public abstract class WeaponMouseOptionsMixin extends class_4667 {
    /**
     * Needed so the mixin compiles as a subclass of class_4667 and can reach its field_51824.
     */
    protected WeaponMouseOptionsMixin(class_437 parent, class_315 options, class_2561 title) {
        super(parent, options, title);
    }

    /**
     * Injecting at TAIL places these entries after all the entries the original method added.
     */
    @Inject(method = "method_60325", at = @At("TAIL"))
    private void workshop47mc$weaponOptions(CallbackInfo info) {
        field_51824.method_75365(class_2561.method_43471("workshop47mc.sensitivity.title"));
        for (class_7172<?> option : WeaponSensitivity.createSettings()) {
            field_51824.method_20406(option);
        }
    }
}
