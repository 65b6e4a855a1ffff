/* Stand-in for the host game (Minecraft): class_4618, the vertex source for entity outlines. Only members the mod uses. */
package net.minecraft;

public class class_4618 implements class_4597 {
	private final class_4597.Discard discard = new class_4597.Discard();

	@Override
	public class_4588 method_73477(class_1921 layer) {
		return this.discard;
	}
}
