/* Stand-in for the host game (Minecraft): class_3298, one resource of a pack. Only members the mod uses. */
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

public class class_3298 {
	private final class_3262 pack;
	private final class_7367<InputStream> inputSupplier;

	public class_3298(class_3262 pack, class_7367<InputStream> inputSupplier) {
		this.pack = pack;
		this.inputSupplier = inputSupplier;
	}

	/** Opens the resource's content. */
	public InputStream method_14482() throws IOException {
		return this.inputSupplier.get();
	}
}
