/* Stand-in for the host game (Minecraft): class_308, the diffuse lighting set up for shaders. Only members the mod uses. */
package net.minecraft;

public class class_308 implements AutoCloseable {
	private class_308.class_11274 current;

	/** Selects the light setup the next draws use. */
	public void method_71034(class_308.class_11274 type) {
		this.current = type;
	}

	@Override
	public void close() {
	}

	public static enum class_11274 {
		field_60026,
		field_60027,
		field_60028;
	}
}
