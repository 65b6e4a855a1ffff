/* Stand-in for the host game (Minecraft): class_1043, a texture backed by an in-memory image. Only members the mod uses. */
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 extends class_1044 {
	private final Supplier<String> nameSupplier;
	private class_1011 image;
	private int uploads;

	public class_1043(Supplier<String> nameSupplier, class_1011 image) {
		this.nameSupplier = nameSupplier;
		this.image = image;
	}

	/** Sends the image to the GPU; the stand-in only counts the uploads (a closed texture uploads nothing). */
	public void method_4524() {
		if (this.image != null) {
			this.uploads++;
		}
	}

	public class_1011 method_4525() {
		return this.image;
	}

	@Override
	public void close() {
		if (this.image != null) {
			this.image.close();
			this.image = null;
		}
		super.close();
	}
}
