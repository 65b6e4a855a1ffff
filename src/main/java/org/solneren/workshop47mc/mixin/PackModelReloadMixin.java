/*
 * Wraps class_1092.method_25931 so that every model parse during one reload shares a
 * ModelParseCache session. The session starts before the original method, and it ends once, when
 * the returned future completes or the call throws.
 */
package org.solneren.workshop47mc.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1092;
import net.minecraft.class_3302;

import org.solneren.workshop47mc.ModelParseCache;
import org.spongepowered.asm.mixin.Mixin;

/** Подключает кэш парсинга моделей к перезагрузке моделей. */
@Environment(EnvType.CLIENT)
@Mixin(class_1092.class)
public abstract class PackModelReloadMixin {

    @WrapMethod(method = "method_25931")
    private CompletableFuture<Void> workshop47mc$reload(class_3302.class_11558 sharedState,
            Executor prepareExecutor, class_3302.class_4045 preparationBarrier,
            Executor applyExecutor, Operation<CompletableFuture<Void>> original) {
        // A null session means caching is off for this reload, so the original runs with no timing
        // and no cleanup.
        Object session = ModelParseCache.beginSession();
        if (session == null) {
            return original.call(sharedState, prepareExecutor, preparationBarrier, applyExecutor);
        }
        // Taken before the original call, so the elapsed time passed to endSession covers the
        // whole asynchronous reload.
        long started = System.nanoTime();
        try {
            // Сессия живёт до конца reload целиком.
            return original.call(sharedState, prepareExecutor, preparationBarrier, applyExecutor)
                    .whenComplete((unused, err) -> ModelParseCache.endSession(session, started));
        } catch (RuntimeException | Error thrown) {
            // A synchronous throw means no future exists to close the session, so it ends here and
            // the same throwable is rethrown.
            ModelParseCache.endSession(session, started);
            throw thrown;
        }
    }
}
