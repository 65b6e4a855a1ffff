/* Stand-in for the host game (Minecraft): class_265, a voxel shape (kept here as a list of boxes). Only members the mod uses. */
package net.minecraft;

import java.util.List;
import java.util.Optional;

public abstract class class_265 {
	private final List<class_238> boxes;

	protected class_265(List<class_238> boxes) {
		this.boxes = List.copyOf(boxes);
	}

	List<class_238> boxes() {
		return this.boxes;
	}

	public boolean method_1110() {
		return this.boxes.isEmpty();
	}

	public class_265 method_1097() {
		// Returns an equal copy with its boxes unmerged, unlike the game's version, which merges
		// the boxes into fewer.
		return this.boxes.isEmpty() ? class_259.method_1073() : new class_265(this.boxes) {};
	}

	/** Ray cast from start to end against this shape placed at pos; null when nothing is hit. */
	public class_3965 method_1092(class_243 start, class_243 end, class_2338 pos) {
		if (this.boxes.isEmpty()) {
			return null;
		}
		class_243 offsetStart = start.method_1020(new class_243(pos.method_10263(), pos.method_10264(), pos.method_10260()));
		class_243 offsetEnd = end.method_1020(new class_243(pos.method_10263(), pos.method_10264(), pos.method_10260()));
		for (class_238 box : this.boxes) {
			if (box.method_1006(offsetStart)) {
				// A start inside any box reports the up side here, whatever the ray's direction;
				// the game reports the side facing back along the ray.
				return new class_3965(start, class_2350.field_11036, pos, true);
			}
		}
		class_243 best = null;
		class_238 bestBox = null;
		double bestDistance = Double.MAX_VALUE;
		for (class_238 box : this.boxes) {
			Optional<class_243> hit = box.method_992(offsetStart, offsetEnd);
			if (hit.isPresent()) {
				double distance = hit.get().method_1025(offsetStart);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = hit.get();
					bestBox = box;
				}
			}
		}
		if (best == null) {
			return null;
		}
		return new class_3965(best.method_1031(pos.method_10263(), pos.method_10264(), pos.method_10260()), sideOf(bestBox, best), pos, false);
	}

	private static class_2350 sideOf(class_238 box, class_243 point) {
		double eps = 1.0E-7;
		if (Math.abs(point.field_1352 - box.field_1323) < eps) return class_2350.field_11039;
		if (Math.abs(point.field_1352 - box.field_1320) < eps) return class_2350.field_11034;
		if (Math.abs(point.field_1351 - box.field_1322) < eps) return class_2350.field_11033;
		if (Math.abs(point.field_1351 - box.field_1325) < eps) return class_2350.field_11036;
		if (Math.abs(point.field_1350 - box.field_1321) < eps) return class_2350.field_11043;
		return class_2350.field_11035;
	}
}
