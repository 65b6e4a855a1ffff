/*
 * Queries the optional Iris shader mod through reflection, so this code loads and runs whether or
 * not Iris is present. The hand renderer handles are looked up eagerly in the static initializer
 * and stored in final fields. The IrisApi handle is looked up lazily on the first
 * isShaderPackActive call. A missing mod or any failed lookup or invocation makes both queries
 * return false.
 */
package org.solneren.workshop47mc;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Runtime compatibility helpers for the optional Iris shader mod.
 */
public final class IrisCompat {

    /**
     * All three stay null when Iris is not loaded or the lookup fails.
     */
    private static final Object handRendererInstance;
    private static final Method isActiveMethod;
    private static final Method isRenderingSolidMethod;

    /**
     * Set only by the first isShaderPackActive call.
     */
    private static Object irisApiInstance;
    private static Method shaderPackInUseMethod;
    /**
     * Set before the lookup is attempted, so a failed lookup is never retried.
     */
    private static boolean irisApiLoaded;

    static {
        // Results are collected in locals so each final field is assigned exactly once, even after
        // an exception. A partial result, such as an instance without its methods, can still be
        // stored, which is why every caller checks all three fields.
        Object instance = null;
        Method active = null;
        Method solid = null;
        try {
            if (FabricLoader.getInstance().isModLoaded("iris")) {
                Class<?> handRendererClass = Class.forName("net.irisshaders.iris.pathways.HandRenderer");
                instance = handRendererClass.getField("INSTANCE").get(null);
                active = handRendererClass.getMethod("isActive");
                solid = handRendererClass.getMethod("isRenderingSolid");
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        handRendererInstance = instance;
        isActiveMethod = active;
        isRenderingSolidMethod = solid;
    }

    private IrisCompat() {
    }

    /**
     * The state is read fresh on each call; only the handles are cached. The cast unboxes the
     * Boolean returned by the reflective call.
     */
    public static boolean isShaderPackActive() {
        if (!irisApiLoaded) {
            irisApiLoaded = true;
            try {
                if (FabricLoader.getInstance().isModLoaded("iris")) {
                    Class<?> irisApiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    irisApiInstance = irisApiClass.getMethod("getInstance").invoke(null);
                    shaderPackInUseMethod = irisApiClass.getMethod("isShaderPackInUse");
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        if (irisApiInstance == null || shaderPackInUseMethod == null) {
            return false;
        }
        try {
            return (boolean) shaderPackInUseMethod.invoke(irisApiInstance);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * True only while the hand renderer is active and not in its solid pass; both methods are
     * invoked on every call.
     */
    public static boolean isHandRenderingTranslucent() {
        if (handRendererInstance == null || isActiveMethod == null || isRenderingSolidMethod == null) {
            return false;
        }
        try {
            return (boolean) isActiveMethod.invoke(handRendererInstance)
                    && !(boolean) isRenderingSolidMethod.invoke(handRendererInstance);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }
}
