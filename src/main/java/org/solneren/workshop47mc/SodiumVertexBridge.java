/*
 * Looks up Sodium's vertex buffer writer once through reflection and, when it exists, pushes
 * blocks of pre-built vertex data straight from a native address into a vertex consumer. The
 * static initializer resolves both method handles or leaves both null, and isAvailable reports the
 * outcome. writeVertices returns false whenever the handles or a writer for the given consumer are
 * missing, so the caller can fall back. The writer for the most recent consumer is kept in static
 * fields and reused on the next call with the same consumer.
 */
package org.solneren.workshop47mc;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.class_290;
import net.minecraft.class_4588;

import org.lwjgl.system.MemoryStack;
import org.slf4j.LoggerFactory;

/// Необязательный путь Sodium для копирования готовых вершин в буфер.
/// Если Sodium отсутствует или изменил API, вершины пишутся по одной.
final class SodiumVertexBridge {
	private static final MethodHandle TRY_OF;
	private static final MethodHandle PUSH;
	private static Object lastConsumer;
	private static Object lastWriter;

	static {
		MethodHandle tryOf = null;
		MethodHandle push = null;
		try {
			var writerType = Class.forName("net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter");
			var lookup = MethodHandles.publicLookup();
			// Both handles are adapted to an Object receiver and result, so they can be called
			// with invokeExact without the Sodium type being known at compile time.
			tryOf = lookup
					.findStatic(writerType, "tryOf", MethodType.methodType(writerType, class_4588.class))
					.asType(MethodType.methodType(Object.class, class_4588.class));
			push = lookup.findVirtual(writerType, "push",
							MethodType.methodType(void.class, MemoryStack.class, long.class, int.class, VertexFormat.class))
					.asType(MethodType.methodType(void.class, Object.class, MemoryStack.class, long.class, int.class, VertexFormat.class));
		} catch (ReflectiveOperationException | LinkageError e) {
			LoggerFactory.getLogger("Workshop47MC").info(
					"Sodium vertex writer unavailable, unit models use the vertex-by-vertex path: {}", e.toString());
			tryOf = null;
			push = null;
		}
		TRY_OF = tryOf;
		PUSH = push;
	}

	private SodiumVertexBridge() {
	}

	static boolean isAvailable() {
		return PUSH != null;
	}

	/// Возвращает `false`, если конкретный consumer не поддаётся записи.
	static boolean writeVertices(class_4588 consumer, long address, int count) {
		if (PUSH == null) {
			return false;
		}
		try {
			Object writer;
			// Consumers are compared by identity. A consumer for which tryOf returned null is not
			// cached, so it is asked again on the next call.
			if (consumer == lastConsumer) {
				writer = lastWriter;
			} else {
				writer = (Object) TRY_OF.invokeExact(consumer);
				if (writer == null) {
					return false;
				}
				lastConsumer = consumer;
				lastWriter = writer;
			}
// Пишем порциями по 452 вершины (по 36 байт), каждую в своём кадре MemoryStack.
			var batch = 452;
			var stack = MemoryStack.stackGet();
			VertexFormat format = class_290.field_1580;
			// Example: count 1000 gives pushes of 452, 452 and 96 vertices at byte offsets 0,
			// 16272 and 32544 from address.
			for (var offset = 0; offset < count; offset += batch) {
				// Each batch gets a fresh stack frame that is popped after the push, so stack
				// memory used by one batch does not pile up across batches.
				try (var frame = stack.push()) {
					PUSH.invokeExact(writer, frame, address + offset * 36L,
							Math.min(batch, count - offset), format);
				}
			}
			return true;
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable e) {
			throw new IllegalStateException(e);
		}
	}
}
