/* Stand-in for the host game (Minecraft): class_1011, an image held in memory (ARGB pixels). Only members the mod uses. */
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class class_1011 implements AutoCloseable {
	private final int width;
	private final int height;
	private int[] pixels;

	public class_1011(int width, int height, boolean useStb) {
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
		}
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	/** Decodes a PNG image from the stream. */
	public static class_1011 method_4309(InputStream stream) throws IOException {
		BufferedImage decoded = ImageIO.read(stream);
		if (decoded == null) {
			throw new IOException("Could not load image: not a supported image");
		}
		class_1011 image = new class_1011(decoded.getWidth(), decoded.getHeight(), false);
		decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
		return image;
	}

	/** Decodes a PNG image from the bytes. */
	public static class_1011 method_49277(byte[] bytes) throws IOException {
		return method_4309(new ByteArrayInputStream(bytes));
	}

	public int method_4307() {
		return this.width;
	}

	public int method_4323() {
		return this.height;
	}

	/** Pixel color as ARGB. */
	public int method_61940(int x, int y) {
		checkBounds(x, y);
		return this.pixels[y * this.width + x];
	}

	/** Sets a pixel from an ARGB color. */
	public void method_61941(int x, int y, int color) {
		checkBounds(x, y);
		this.pixels[y * this.width + x] = color;
	}

	private void checkBounds(int x, int y) {
		if (this.pixels == null) {
			throw new IllegalStateException("Image is not allocated.");
		}
		if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
			throw new IllegalArgumentException(String.format(java.util.Locale.ROOT, "(%s, %s) outside of image bounds (%s, %s)", x, y, this.width, this.height));
		}
	}

	@Override
	public void close() {
		this.pixels = null;
	}
}
