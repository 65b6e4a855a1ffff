/* Stand-in for the host game's renderer (com.mojang.blaze3d): a std140 uniform block writer. Draws nothing. */
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryStack;

public class Std140Builder {
	private final ByteBuffer buffer;

	private Std140Builder(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	/**
	 * Ignores the stack and allocates on the heap; the game's builder takes memory from the stack.
	 */
	public static Std140Builder onStack(MemoryStack stack, int size) {
		return new Std140Builder(ByteBuffer.allocate(size).order(ByteOrder.nativeOrder()));
	}

	public Std140Builder putFloat(float value) {
		buffer.position(Std140SizeCalculator.align(buffer.position(), 4));
		buffer.putFloat(value);
		return this;
	}

	public Std140Builder putVec4(float x, float y, float z, float w) {
		buffer.position(Std140SizeCalculator.align(buffer.position(), 16));
		buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
		return this;
	}

	public ByteBuffer get() {
		return buffer.flip();
	}
}
