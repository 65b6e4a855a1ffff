/*
 * Replaces the ZipFile.entries() call inside class_3258.method_14408 with an enumeration from
 * ZipEntryIndex. That enumeration is limited to the requested type, namespace and path. When the
 * index gives nothing, the full original enumeration is used, so the result is never worse than
 * the unwrapped call. require = 0 lets the game start even when that call site is not found.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3258;
import net.minecraft.class_3264;

import org.solneren.workshop47mc.ZipEntryIndex;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Отдаёт записи ZIP по индексу для запрошенного пути, иначе — как обычно. */
@Environment(EnvType.CLIENT)
@Mixin(class_3258.class)
public abstract class PackZipIndexMixin {

    /**
     * Passed to the index together with the ZipFile, alongside the requested type, namespace and
     * path.
     */
    @Shadow @Final private String field_45039;

    @WrapOperation(
            method = "method_14408",
            require = 0,
            at = @At(value = "INVOKE",
                    target = "Ljava/util/zip/ZipFile;entries()Ljava/util/Enumeration;"))
    private Enumeration<? extends ZipEntry> workshop47mc$index(ZipFile zipFile,
                                                               Operation<Enumeration<? extends ZipEntry>> original,
                                                               @Local(argsOnly = true) class_3264 type,
                                                               @Local(argsOnly = true, ordinal = 0) String namespace,
                                                               @Local(argsOnly = true, ordinal = 1) String path) {
        // A null zipFile skips the index and goes straight to the original call.
        // type.method_14413() supplies the string form of the type, which the index uses along
        // with namespace and path.
        Enumeration<? extends ZipEntry> fast = zipFile == null ? null : ZipEntryIndex.openIndexedEntries(
                zipFile, field_45039, type.method_14413(), namespace, path);
        // The index returns null when it cannot answer, and then the original enumeration of all
        // entries is used.
        return fast != null ? fast : original.call(zipFile);
    }
}
