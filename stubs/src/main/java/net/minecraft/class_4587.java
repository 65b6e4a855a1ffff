/* Stand-in for the host game (Minecraft): class_4587, a stack of transformation matrices. Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class class_4587 {
	private final List<class_4665> stack = new ArrayList<>();

	public class_4587() {
		this.stack.add(new class_4665());
	}

	/** Moves by an offset. */
	public void method_22904(double x, double y, double z) {
		this.method_46416((float) x, (float) y, (float) z);
	}

	/** Moves by an offset. */
	public void method_46416(float x, float y, float z) {
		this.method_23760().positionMatrix.translate(x, y, z);
	}

	/** Scales along the axes; the normal matrix follows non-uniform or mirroring scales. */
	public void method_22905(float x, float y, float z) {
		class_4665 entry = this.method_23760();
		entry.positionMatrix.scale(x, y, z);
		if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z)) {
			if (x < 0.0F || y < 0.0F || z < 0.0F) {
				entry.normalMatrix.scale(Math.signum(x), Math.signum(y), Math.signum(z));
			}
		} else {
			entry.normalMatrix.scale(1.0F / x, 1.0F / y, 1.0F / z);
			entry.canSkipNormalization = false;
		}
	}

	/** Rotates. */
	public void method_22907(Quaternionfc rotation) {
		class_4665 entry = this.method_23760();
		entry.positionMatrix.rotate(rotation);
		entry.normalMatrix.rotate(rotation);
	}

	/** Multiplies the top position matrix by a matrix and updates the normal matrix. */
	public void method_34425(Matrix4fc matrix) {
		class_4665 entry = this.method_23760();
		entry.positionMatrix.mul(matrix);
		if ((matrix.properties() & Matrix4fc.PROPERTY_TRANSLATION) == 0) {
			entry.computeNormal();
		}
	}

	/** Pushes a copy of the top entry. */
	public void method_22903() {
		this.stack.add(this.method_23760().method_56822());
	}

	/** Pops the top entry. */
	public void method_22909() {
		if (this.stack.size() <= 1) {
			throw new IllegalStateException("Pose stack underflow");
		}
		this.stack.remove(this.stack.size() - 1);
	}

	/** The top entry. */
	public class_4665 method_23760() {
		return this.stack.get(this.stack.size() - 1);
	}

	/** One entry: a position matrix and the matching normal matrix. */
	public static final class class_4665 {
		final Matrix4f positionMatrix;
		final Matrix3f normalMatrix;
		boolean canSkipNormalization = true;

		class_4665() {
			this.positionMatrix = new Matrix4f();
			this.normalMatrix = new Matrix3f();
		}

		class_4665(class_4665 entry) {
			this.positionMatrix = new Matrix4f(entry.positionMatrix);
			this.normalMatrix = new Matrix3f(entry.normalMatrix);
			this.canSkipNormalization = entry.canSkipNormalization;
		}

		void computeNormal() {
			this.positionMatrix.normal(this.normalMatrix);
			this.canSkipNormalization = false;
		}

		/** The position matrix (live, not a copy). */
		public Matrix4f method_23761() {
			return this.positionMatrix;
		}

		/** The normal matrix (live, not a copy). */
		public Matrix3f method_23762() {
			return this.normalMatrix;
		}

		/** Transforms a normal into dest, normalizing unless the transform keeps lengths. */
		public Vector3f method_56821(Vector3fc vec, Vector3f dest) {
			Vector3f result = this.normalMatrix.transform(vec, dest);
			return this.canSkipNormalization ? result : result.normalize();
		}

		/** An independent copy. */
		public class_4665 method_56822() {
			return new class_4665(this);
		}
	}
}
