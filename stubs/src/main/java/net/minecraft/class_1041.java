/* Stand-in for the host game (Minecraft): class_1041, the game window (sizes, GUI scale, handle). Only members the mod uses. */
package net.minecraft;

public final class class_1041 implements AutoCloseable {
	private final long handle;
	private int width;
	private int height;
	private int framebufferWidth;
	private int framebufferHeight;
	private int scaledWidth;
	private int scaledHeight;
	private int scaleFactor;

	/** A window of the given size in pixels on a native (GLFW) window handle, GUI scale 1. */
	public class_1041(long handle, int width, int height) {
		this.handle = handle;
		this.width = width;
		this.height = height;
		this.framebufferWidth = width;
		this.framebufferHeight = height;
		method_4475(1);
	}

	public void method_4475(int scaleFactor) {
		this.scaleFactor = scaleFactor;
		int scaledWidth = (int) ((double) this.framebufferWidth / scaleFactor);
		this.scaledWidth = (double) this.framebufferWidth / scaleFactor > scaledWidth ? scaledWidth + 1 : scaledWidth;
		int scaledHeight = (int) ((double) this.framebufferHeight / scaleFactor);
		this.scaledHeight = (double) this.framebufferHeight / scaleFactor > scaledHeight ? scaledHeight + 1 : scaledHeight;
	}

	public long method_4490() {
		return this.handle;
	}

	public int method_4489() {
		return this.framebufferWidth;
	}

	public int method_4506() {
		return this.framebufferHeight;
	}

	public int method_4480() {
		return this.width;
	}

	public int method_4507() {
		return this.height;
	}

	public int method_4486() {
		return this.scaledWidth;
	}

	public int method_4502() {
		return this.scaledHeight;
	}

	public int method_4495() {
		return this.scaleFactor;
	}

	/** Line width for outlines, scaled with the framebuffer width (never below 2.5). */
	public float method_75291() {
		return Math.max(2.5F, this.framebufferWidth / 1920.0F * 2.5F);
	}

	@Override
	public void close() {
	}
}
