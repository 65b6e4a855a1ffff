/* Stand-in for the host game (Minecraft): class_777, a baked quad (four corners, packed UVs, face, sprite). Only members the mod uses. */
package net.minecraft;

import org.joml.Vector3fc;

public record class_777(
	Vector3fc comp_5238,
	Vector3fc comp_5239,
	Vector3fc comp_5240,
	Vector3fc comp_5241,
	long comp_5242,
	long comp_5243,
	long comp_5244,
	long comp_5245,
	int comp_3722,
	class_2350 comp_3723,
	class_1058 comp_3724,
	boolean comp_3725,
	int comp_4217
) {
	public boolean method_3360() {
		return this.comp_3722 != -1;
	}

	public Vector3fc method_76648(int index) {
		return switch (index) {
			case 0 -> this.comp_5238;
			case 1 -> this.comp_5239;
			case 2 -> this.comp_5240;
			case 3 -> this.comp_5241;
			default -> throw new IndexOutOfBoundsException(index);
		};
	}

	public long method_76649(int index) {
		return switch (index) {
			case 0 -> this.comp_5242;
			case 1 -> this.comp_5243;
			case 2 -> this.comp_5244;
			case 3 -> this.comp_5245;
			default -> throw new IndexOutOfBoundsException(index);
		};
	}
}
