/* Stand-in for the host game (Minecraft): class_7833, a rotation axis that turns angles into quaternions. Only members the mod uses. */
package net.minecraft;

import org.joml.Quaternionf;

@FunctionalInterface
public interface class_7833 {
	class_7833 field_40714 = rad -> new Quaternionf().rotationX(rad);
	class_7833 field_40716 = rad -> new Quaternionf().rotationY(rad);
	class_7833 field_40718 = rad -> new Quaternionf().rotationZ(rad);

	Quaternionf rotation(float rad);

	default Quaternionf rotationDegrees(float deg) {
		return this.rotation(deg * (float) (Math.PI / 180.0));
	}
}
