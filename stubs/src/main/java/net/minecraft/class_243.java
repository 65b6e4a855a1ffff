/* Stand-in for the host game (Minecraft): class_243, an immutable 3D double vector. Only members the mod uses. */
package net.minecraft;

/**
 * Immutable double vector whose arithmetic methods each return a new instance; equals and hashCode
 * compare coordinates through Double, so 0.0 and -0.0 differ and NaN equals itself.
 */
public class class_243 {
	public static final class_243 field_1353 = new class_243(0.0, 0.0, 0.0);
	public final double field_1352;
	public final double field_1351;
	public final double field_1350;

	public class_243(double x, double y, double z) {
		this.field_1352 = x;
		this.field_1351 = y;
		this.field_1350 = z;
	}

	public class_243 method_1019(class_243 other) {
		return method_1031(other.field_1352, other.field_1351, other.field_1350);
	}

	public class_243 method_1020(class_243 other) {
		return method_1031(-other.field_1352, -other.field_1351, -other.field_1350);
	}

	public class_243 method_1031(double x, double y, double z) {
		return new class_243(this.field_1352 + x, this.field_1351 + y, this.field_1350 + z);
	}

	public class_243 method_1021(double factor) {
		return new class_243(this.field_1352 * factor, this.field_1351 * factor, this.field_1350 * factor);
	}

	public double method_1026(class_243 other) {
		return this.field_1352 * other.field_1352 + this.field_1351 * other.field_1351 + this.field_1350 * other.field_1350;
	}

	public double method_1033() {
		return Math.sqrt(method_1027());
	}

	public double method_1027() {
		return this.field_1352 * this.field_1352 + this.field_1351 * this.field_1351 + this.field_1350 * this.field_1350;
	}

	public double method_1022(class_243 other) {
		return Math.sqrt(method_1025(other));
	}

	public double method_1025(class_243 other) {
		return method_1028(other.field_1352, other.field_1351, other.field_1350);
	}

	public double method_1028(double x, double y, double z) {
		double dx = x - this.field_1352;
		double dy = y - this.field_1351;
		double dz = z - this.field_1350;
		return dx * dx + dy * dy + dz * dz;
	}

	public class_243 method_35590(class_243 to, double delta) {
		return new class_243(
			this.field_1352 + (to.field_1352 - this.field_1352) * delta,
			this.field_1351 + (to.field_1351 - this.field_1351) * delta,
			this.field_1350 + (to.field_1350 - this.field_1350) * delta);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof class_243 v)) return false;
		return Double.compare(v.field_1352, field_1352) == 0 && Double.compare(v.field_1351, field_1351) == 0
			&& Double.compare(v.field_1350, field_1350) == 0;
	}

	@Override
	public int hashCode() {
		long x = Double.doubleToLongBits(field_1352);
		int h = (int) (x ^ (x >>> 32));
		long y = Double.doubleToLongBits(field_1351);
		h = 31 * h + (int) (y ^ (y >>> 32));
		long z = Double.doubleToLongBits(field_1350);
		return 31 * h + (int) (z ^ (z >>> 32));
	}

	@Override
	public String toString() {
		return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")";
	}
}
