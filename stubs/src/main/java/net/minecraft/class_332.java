/* Stand-in for the host game (Minecraft): class_332, the GUI draw context; it draws nothing and records the text drawn. Only the members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_332 {
	/** Every string drawn, in order (the host prints them). */
	public final List<String> texts = new ArrayList<>();
	/** Every entity render state drawn into a rectangle, in order. */
	public final List<class_10017> entities = new ArrayList<>();
	private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
	/** The GUI elements of this frame (the game renders them after the screen has drawn). */
	private final class_11246 field_59826 = new class_11246();
	private final int width;
	private final int height;

	public class_332(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Strings with no visible characters are left out of texts, and plain() below drops all
	 * styling, so only the visible characters of each call are recorded.
	 */
	private void record(String text) {
		if (!text.isBlank()) texts.add(text);
	}

	private static String plain(class_5481 text) {
		StringBuilder builder = new StringBuilder();
		text.accept((index, style, codePoint) -> {
			builder.appendCodePoint(codePoint);
			return true;
		});
		return builder.toString();
	}

	public Matrix3x2fStack method_51448() {
		return matrices;
	}

	public int method_51421() {
		return width;
	}

	public int method_51443() {
		return height;
	}

	public void method_25294(int x1, int y1, int x2, int y2, int color) {
	}

	public void method_73198(int x, int y, int width, int height, int color) {
	}

	public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
	}

	/**
	 * Scissoring is a no-op here, unlike the game, which clips drawing to the rectangle, so text
	 * drawn outside it is still recorded in texts.
	 */
	public void method_44379(int x1, int y1, int x2, int y2) {
	}

	public void method_44380() {
	}

	public void method_71048() {
	}

	public void method_25303(class_327 renderer, String text, int x, int y, int color) {
		record(text);
	}

	public void method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
		record(text.getString());
	}

	public void method_35720(class_327 renderer, class_5481 text, int x, int y, int color) {
		record(plain(text));
	}

	public void method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
		record(text);
	}

	public void method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
		record(text.getString());
	}

	public void method_51430(class_327 renderer, class_5481 text, int x, int y, int color, boolean shadow) {
		record(plain(text));
	}

	public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
		record(text);
	}

	public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
		record(text.getString());
	}

	public void method_35719(class_327 renderer, class_5481 text, int centerX, int y, int color) {
		record(plain(text));
	}

	public void method_51438(class_327 renderer, class_2561 text, int x, int y) {
		record(text.getString());
	}

	public void method_51434(class_327 renderer, List<class_2561> lines, int x, int y) {
		for (class_2561 line : lines) record(line.getString());
	}

	/**
	 * The tooltip data and background are ignored and only the lines are recorded; the game also
	 * draws the tooltip's extra component, such as item contents.
	 */
	public void method_51437(class_327 renderer, List<class_2561> lines, Optional<class_5632> data, int x, int y, class_2960 background) {
		method_51434(renderer, lines, x, y);
	}

	public void method_51427(class_1799 stack, int x, int y) {
	}

	public void method_51431(class_327 renderer, class_1799 stack, int x, int y) {
	}

	public void method_51446(class_327 renderer, class_1799 stack, int x, int y) {
	}

	public void method_70856(class_10017 state, float scale, Vector3f translation, Quaternionf rotation, Quaternionf overrideCameraAngle, int x1, int y1, int x2, int y2) {
		entities.add(state);
	}

	public void method_25290(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
	}

	public void method_25302(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
	}

	public void method_25293(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
	}

	public void method_52706(RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height) {
	}

	public void method_52708(RenderPipeline pipeline, class_2960 sprite, int textureWidth, int textureHeight, int u, int v, int x, int y, int width, int height, int color) {
	}
}
