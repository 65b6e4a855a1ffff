/* Stand-in for the host game (Minecraft): class_1922, a read-only view of blocks. Only members the mod uses. */
package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Function;

public interface class_1922 {
	/** Block state at a position. */
	class_2680 method_8320(class_2338 pos);

	/** Fluid state at a position. */
	class_3610 method_8316(class_2338 pos);

	/** Casts a ray through the blocks and returns the first block hit, or a miss at the end point. */
	default class_3965 method_17742(class_3959 context) {
		return method_17744(context.method_17750(), context.method_17747(), context, (ctx, pos) -> {
			class_2680 state = this.method_8320(pos);
			class_265 shape = ctx.method_17748(state, this, pos);
			return shape.method_1110() ? null : shape.method_1092(ctx.method_17750(), ctx.method_17747(), pos);
		}, ctx -> {
			class_243 start = ctx.method_17750();
			class_243 end = ctx.method_17747();
			return class_3965.method_17778(end, facing(start.field_1352 - end.field_1352, start.field_1351 - end.field_1351,
					start.field_1350 - end.field_1350), class_2338.method_49638(end));
		});
	}

	/**
	 * Walks the blocks on the segment from start to end in order and returns the first non-null
	 * result of blockHitFactory, or missFactory's result when every block gives null.
	 */
	static <T, C> T method_17744(class_243 start, class_243 end, C context, BiFunction<C, class_2338, T> blockHitFactory, Function<C, T> missFactory) {
		if (start.field_1352 == end.field_1352 && start.field_1351 == end.field_1351 && start.field_1350 == end.field_1350) {
			return missFactory.apply(context);
		}
		double endX = lerp(-1.0E-7, end.field_1352, start.field_1352);
		double endY = lerp(-1.0E-7, end.field_1351, start.field_1351);
		double endZ = lerp(-1.0E-7, end.field_1350, start.field_1350);
		double startX = lerp(-1.0E-7, start.field_1352, end.field_1352);
		double startY = lerp(-1.0E-7, start.field_1351, end.field_1351);
		double startZ = lerp(-1.0E-7, start.field_1350, end.field_1350);
		int x = (int) Math.floor(startX);
		int y = (int) Math.floor(startY);
		int z = (int) Math.floor(startZ);
		class_2338.class_2339 mutable = new class_2338.class_2339().method_10103(x, y, z);
		T first = blockHitFactory.apply(context, mutable);
		if (first != null) {
			return first;
		}
		double dx = endX - startX;
		double dy = endY - startY;
		double dz = endZ - startZ;
		int stepX = (int) Math.signum(dx);
		int stepY = (int) Math.signum(dy);
		int stepZ = (int) Math.signum(dz);
		double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
		double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
		double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
		double nextX = deltaX * (stepX > 0 ? 1.0 - fraction(startX) : fraction(startX));
		double nextY = deltaY * (stepY > 0 ? 1.0 - fraction(startY) : fraction(startY));
		double nextZ = deltaZ * (stepZ > 0 ? 1.0 - fraction(startZ) : fraction(startZ));
		while (nextX <= 1.0 || nextY <= 1.0 || nextZ <= 1.0) {
			if (nextX < nextY) {
				if (nextX < nextZ) {
					x += stepX;
					nextX += deltaX;
				} else {
					z += stepZ;
					nextZ += deltaZ;
				}
			} else if (nextY < nextZ) {
				y += stepY;
				nextY += deltaY;
			} else {
				z += stepZ;
				nextZ += deltaZ;
			}
			T result = blockHitFactory.apply(context, mutable.method_10103(x, y, z));
			if (result != null) {
				return result;
			}
		}
		return missFactory.apply(context);
	}

	private static double lerp(double delta, double start, double end) {
		return start + delta * (end - start);
	}

	private static double fraction(double value) {
		return value - Math.floor(value);
	}

	private static class_2350 facing(double x, double y, double z) {
		class_2350 best = class_2350.field_11043;
		double bestDot = Double.NEGATIVE_INFINITY;
		for (class_2350 direction : class_2350.values()) {
			double dot = x * direction.method_10148() + y * direction.method_10164() + z * direction.method_10165();
			if (dot > bestDot) {
				bestDot = dot;
				best = direction;
			}
		}
		return best;
	}
}
