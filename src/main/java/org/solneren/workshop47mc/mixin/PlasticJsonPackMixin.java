/*
 * Lets the pack also serve resources from a PlasticBundle that reads raw files through the pack's
 * own method_14391. The bundle is built on first use by any hook, shared by all later calls, and
 * closed and dropped when the pack closes, so a call after close builds a fresh one. The hooks run
 * after the pack's lookup, namespace and listing methods, and only for field_14188 requests. They
 * fill what the pack left empty rather than replace its results.
 */
package org.solneren.workshop47mc.mixin;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_3258;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_7367;

import org.solneren.workshop47mc.plastic.NamespaceProvider;
import org.solneren.workshop47mc.plastic.PlasticBundle;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serves the client assets of a Plastic json bundle through this file pack. The bundle
 * is created lazily from the pack's own file access and released when the pack closes.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_3258.class)
abstract class PlasticJsonPackMixin implements NamespaceProvider {

    /**
     * Shadow of the pack's raw path reader. Mixin binds calls to the target's method, so this body
     * never runs; the bundle and the listing predicate both read files through it.
     */
    @Shadow
    private class_7367<InputStream> method_14391(String path) {
        throw new AssertionError();
    }

    /**
     * Volatile so the unlocked read in workshop47mc$plasticJson sees a bundle only once it is
     * fully built. It is null before first use and again after close.
     */
    @Unique
    private volatile PlasticBundle workshop47mc$plasticJson;

    @Unique
    private synchronized PlasticBundle workshop47mc$loadPlasticJson() {
        // Checked again under the lock, so two threads that both saw null on the fast path still
        // create only one bundle.
        if (workshop47mc$plasticJson == null) {
            workshop47mc$plasticJson = new PlasticBundle(this::method_14391);
        }
        return workshop47mc$plasticJson;
    }

    @Unique
    private PlasticBundle workshop47mc$plasticJson() {
        // Read once into a local so the null test and the returned value agree even if close
        // clears the field in between.
        PlasticBundle bundle = workshop47mc$plasticJson;
        return bundle != null ? bundle : workshop47mc$loadPlasticJson();
    }

    /** Namespaces the bundle contributes to this pack. */
    @Override
    @Unique
    public Set<String> workshop47mc$bundleNamespaces() {
        return workshop47mc$plasticJson().getNamespaces();
    }

    @Inject(method = "method_14405", at = @At("RETURN"), cancellable = true)
    private void workshop47mc$openPlasticJson(
            class_3264 type,
            class_2960 id,
            CallbackInfoReturnable<class_7367<InputStream>> cir
    ) {
        // A file the pack returns itself always wins. The bundle is asked only for field_14188
        // lookups that came back null.
        if (type != class_3264.field_14188 || cir.getReturnValue() != null) {
            return;
        }
        class_7367<InputStream> resource = workshop47mc$plasticJson()
                .getResource(id);
        if (resource != null) {
            cir.setReturnValue(resource);
        }
    }

    /** Adds the bundle's namespaces to the pack's client namespace set. */
    @Inject(method = "method_14406", at = @At("RETURN"), cancellable = true)
    private void workshop47mc$plasticNamespaces(
            class_3264 type,
            CallbackInfoReturnable<Set<String>> cir
    ) {
        if (type != class_3264.field_14188) {
            return;
        }
        final Set<String> plastic = workshop47mc$bundleNamespaces();
        if (!plastic.isEmpty()) {
            // A new set is built only when the bundle adds something; with no bundle namespaces
            // the pack's own set is returned unchanged.
            Set<String> namespaces = new HashSet<>(cir.getReturnValue());
            namespaces.addAll(plastic);
            cir.setReturnValue(namespaces);
        }
    }

    @Inject(method = "method_14408", at = @At("RETURN"))
    private void workshop47mc$findPlasticJson(
            class_3264 type,
            String namespace,
            String path,
            class_3262.class_7664 output,
            CallbackInfo ci
    ) {
        if (type != class_3264.field_14188) {
            return;
        }
        // The predicate reports whether the pack holds a real file for an id. For namespace foo
        // and id path models/a.json, it asks method_14391 for assets/foo/models/a.json.
        workshop47mc$plasticJson()
                .listResources(
                        namespace,
                        path,
                        resourceId -> method_14391(
                                "assets/"
                                        + namespace
                                        + "/"
                                        + resourceId.method_12832()
                        ) != null,
                        output
                );
    }

    /**
     * Runs before the pack's own close and takes the loader's lock, so a bundle cannot be built
     * while this one is being released.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private synchronized void workshop47mc$closePlasticJson(CallbackInfo ci) {
        if (workshop47mc$plasticJson != null) {
            workshop47mc$plasticJson.close();
        }
        workshop47mc$plasticJson = null;
    }
}
