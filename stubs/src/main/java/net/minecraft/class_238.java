/* Stand-in for the host game (Minecraft): class_238, an axis-aligned bounding box. Only members the mod uses. */
package net.minecraft;

import java.util.Optional;

/**
 * Holds a box as six coordinates sorted into its minimum and maximum corners, with sizes, centre,
 * a half-open containment test and a slab test of a segment against the box; a segment that starts
 * strictly inside the box gives an empty result.
 */
public class class_238 {
	public final double field_1323;
	public final double field_1322;
	public final double field_1321;
	public final double field_1320;
	public final double field_1325;
	public final double field_1324;

	public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
		this.field_1323 = Math.min(x1, x2);
		this.field_1322 = Math.min(y1, y2);
		this.field_1321 = Math.min(z1, z2);
		this.field_1320 = Math.max(x1, x2);
		this.field_1325 = Math.max(y1, y2);
		this.field_1324 = Math.max(z1, z2);
	}

	public double method_17939() {
		return this.field_1320 - this.field_1323;
	}

	public double method_17940() {
		return this.field_1325 - this.field_1322;
	}

	public double method_17941() {
		return this.field_1324 - this.field_1321;
	}

	public class_243 method_1005() {
		return new class_243((this.field_1323 + this.field_1320) / 2.0, (this.field_1322 + this.field_1325) / 2.0,
			(this.field_1321 + this.field_1324) / 2.0);
	}

	public boolean method_1006(class_243 pos) {
		return pos.field_1352 >= this.field_1323 && pos.field_1352 < this.field_1320
			&& pos.field_1351 >= this.field_1322 && pos.field_1351 < this.field_1325
			&& pos.field_1350 >= this.field_1321 && pos.field_1350 < this.field_1324;
	}

	/** Segment test from min to max; returns the entry point on the box surface, if any. */
	public Optional<class_243> method_992(class_243 min, class_243 max) {
		double[] from = {min.field_1352, min.field_1351, min.field_1350};
		double[] d = {max.field_1352 - min.field_1352, max.field_1351 - min.field_1351, max.field_1350 - min.field_1350};
		double[] lo = {this.field_1323, this.field_1322, this.field_1321};
		double[] hi = {this.field_1320, this.field_1325, this.field_1324};
		double tMin = 0.0;
		double tMax = 1.0;
		for (int axis = 0; axis < 3; axis++) {
			if (Math.abs(d[axis]) < 1.0E-7) {
				if (from[axis] < lo[axis] || from[axis] > hi[axis]) return Optional.empty();
				continue;
			}
			double t1 = (lo[axis] - from[axis]) / d[axis];
			double t2 = (hi[axis] - from[axis]) / d[axis];
			if (t1 > t2) {
				double t = t1;
				t1 = t2;
				t2 = t;
			}
			tMin = Math.max(tMin, t1);
			tMax = Math.min(tMax, t2);
			if (tMin > tMax) return Optional.empty();
		}
		if (tMin <= 0.0 && method_1006(min)) {
			// The real game only reports hits on the box surface when starting outside.
			return tMin == 0.0 && !strictlyInside(from, lo, hi) ? Optional.of(min) : Optional.empty();
		}
		return Optional.of(new class_243(from[0] + d[0] * tMin, from[1] + d[1] * tMin, from[2] + d[2] * tMin));
	}

	private static boolean strictlyInside(double[] p, double[] lo, double[] hi) {
		for (int i = 0; i < 3; i++) {
			if (p[i] <= lo[i] || p[i] >= hi[i]) return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "AABB[" + field_1323 + ", " + field_1322 + ", " + field_1321 + "] -> [" + field_1320 + ", " + field_1325 + ", " + field_1324 + "]";
	}
}
