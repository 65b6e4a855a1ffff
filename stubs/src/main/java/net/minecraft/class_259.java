/* Stand-in for the host game (Minecraft): class_259, factory helpers for voxel shapes. Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_259 {
	private static final class_265 EMPTY = new class_265(List.of()) {};

	private class_259() {
	}

	public static class_265 method_1073() {
		return EMPTY;
	}

	public static class_265 method_1081(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		if (minX > maxX || minY > maxY || minZ > maxZ) {
			throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
		}
		if (minX == maxX || minY == maxY || minZ == maxZ) {
			return EMPTY;
		}
		return new class_265(List.of(new class_238(minX, minY, minZ, maxX, maxY, maxZ))) {};
	}

	/**
	 * Combines two shapes by the function. Shapes are kept as lists of boxes, so only the
	 * functions that keep whole operands are exact: union (field_1366), first, second, nothing.
	 */
	public static class_265 method_1082(class_265 first, class_265 second, class_247 function) {
		if (function.apply(false, false)) {
			throw new IllegalArgumentException("The combine function cannot have a true value for false inputs");
		}
		boolean keepFirst = function.apply(true, false);
		boolean keepSecond = function.apply(false, true);
		List<class_238> boxes = new ArrayList<>();
		if (keepFirst) boxes.addAll(first.boxes());
		if (keepSecond) boxes.addAll(second.boxes());
		return boxes.isEmpty() ? EMPTY : new class_265(boxes) {};
	}
}
