/*
 * Adds Plastic bundle namespaces to the client resource manager while it is constructed. It
 * changes both the manager's overall namespace list and the per-pack namespace sets it reads. Both
 * hooks act only when the manager's type is field_14188, and both ask each pack that is a
 * NamespaceProvider for its bundle namespaces.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_6861;

import org.solneren.workshop47mc.plastic.NamespaceProvider;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Makes the client resource manager see the namespaces that Plastic bundles add to
 * their packs.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_6861.class)
abstract class PlasticResourceManagerMixin {
    /**
     * Adds the bundle namespaces of every pack to the manager's namespace list,
     * keeping the original order first.
     */
    @ModifyExpressionValue(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/stream/Stream;toList()Ljava/util/List;"
            )
    )
    private List<String> workshop47mc$allNamespaces(
            List<String> namespaces,
            class_3264 type,
            List<class_3262> packs
    ) {
        // Other types keep the list exactly as the constructor built it.
        if (type != class_3264.field_14188) {
            return namespaces;
        }

        // A LinkedHashSet drops repeats and appends bundle names after the existing ones in pack
        // order. For example, [minecraft, a] plus a bundle {a, b} gives [minecraft, a, b].
        LinkedHashSet<String> merged = new LinkedHashSet<>(namespaces);
        for (class_3262 pack : packs) {
            if (pack instanceof NamespaceProvider provider) {
                merged.addAll(provider.workshop47mc$bundleNamespaces());
            }
        }
        // List.copyOf returns an unmodifiable list, as Stream.toList does.
        return List.copyOf(merged);
    }

    @WrapOperation(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_3262;method_14406(Lnet/minecraft/class_3264;)Ljava/util/Set;"
            )
    )
    private Set<String> workshop47mc$packNamespaces(
            class_3262 pack,
            class_3264 type,
            Operation<Set<String>> original
    ) {
        // The pack's own method_14406 always runs first. The bundle is consulted only for
        // field_14188 and NamespaceProvider packs.
        Set<String> namespaces = original.call(pack, type);
        if (type != class_3264.field_14188
                || !(pack instanceof NamespaceProvider provider)) {
            return namespaces;
        }

        Set<String> bundle = provider.workshop47mc$bundleNamespaces();
        // Packs whose method_14406 already merged the bundle, as PlasticJsonPackMixin does, pass
        // this check and keep their own set object.
        if (namespaces.containsAll(bundle)) {
            return namespaces;
        }

        // A new HashSet holds the union, so the pack's set is never modified.
        HashSet<String> merged = new HashSet<>(namespaces);
        merged.addAll(bundle);
        return merged;
    }
}
