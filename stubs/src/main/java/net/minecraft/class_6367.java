/* Stand-in for the host game (Minecraft): class_6367, a plain off-screen framebuffer. Only members the mod uses. */
package net.minecraft;

public class class_6367 extends class_276 {
	public class_6367(String name, int width, int height, boolean useDepth) {
		super(name, useDepth);
		this.method_1234(width, height);
	}
}
