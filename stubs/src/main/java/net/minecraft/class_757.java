/* Stand-in for the host game (Minecraft): class_757, the game renderer (camera, lighting, render command dispatch; draws nothing). Only members the mod uses. */
package net.minecraft;

public class class_757 implements AutoCloseable {
	private final class_4184 camera = new class_4184();
	private final class_308 diffuseLighting = new class_308();
	private final class_11684 entityRenderDispatcher = new class_11684();

	public class_4184 method_19418() {
		return this.camera;
	}

	public class_308 method_71114() {
		return this.diffuseLighting;
	}

	public class_11684 method_72911() {
		return this.entityRenderDispatcher;
	}

	@Override
	public void close() {
		this.diffuseLighting.close();
	}
}
