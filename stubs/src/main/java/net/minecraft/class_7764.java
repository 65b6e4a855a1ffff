/* Stand-in for the host game (Minecraft): class_7764, the contents (id, size, pixels, animation) of one sprite. Only members the mod uses. */
package net.minecraft;

public class class_7764 {
	private final class_2960 field_40538;
	private final class_1011 field_40539;
	private final int width;
	private final int height;
	private final boolean animated;

	class_7764(class_2960 id, int width, int height, class_1011 image, boolean animated) {
		this.field_40538 = id;
		this.width = width;
		this.height = height;
		this.field_40539 = image;
		this.animated = animated;
	}

	public class_2960 method_45816() {
		return this.field_40538;
	}

	public int method_45807() {
		return this.width;
	}

	public int method_45815() {
		return this.height;
	}

	public boolean method_73020() {
		return this.animated;
	}

	public static class class_12298 {
	}
}
