/* Stand-in for the host game (Minecraft): class_5609, the root of a model's part tree. Only members the mod uses. */
package net.minecraft;

public class class_5609 {
	private final class_5610 root = new class_5610(new java.util.ArrayList<>(), class_5603.method_32090(0.0F, 0.0F, 0.0F));

	public class_5610 method_32111() {
		return this.root;
	}
}
