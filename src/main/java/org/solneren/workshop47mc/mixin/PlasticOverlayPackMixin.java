/*
 * Makes an overlay pack report bundle namespaces from the packs it wraps in field_45037. Code that
 * tests packs for NamespaceProvider therefore also sees Plastic namespaces held by nested packs.
 */
package org.solneren.workshop47mc.mixin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3262;
import net.minecraft.class_8614;

import org.solneren.workshop47mc.plastic.NamespaceProvider;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Collects the bundle namespaces of the packs wrapped by an overlay pack.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_8614.class)
abstract class PlasticOverlayPackMixin implements NamespaceProvider {

    @Shadow
    @Final
    private List<class_3262> field_45037;

    @Override
    @Unique
    public Set<String> workshop47mc$bundleNamespaces() {
        final Set<String> namespaces = new HashSet<>();
        // Wrapped packs that are not NamespaceProvider add nothing. Each call returns a new set,
        // empty when no wrapped pack contributes, with duplicates across packs merged.
        for (final class_3262 pack : this.field_45037) {
            if (pack instanceof NamespaceProvider provider) {
                namespaces.addAll(provider.workshop47mc$bundleNamespaces());
            }
        }
        return namespaces;
    }
}
