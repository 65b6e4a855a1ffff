/* Stand-in for the host game's renderer (com.mojang.blaze3d): the std140 layout size of a uniform block. Draws nothing. */
package com.mojang.blaze3d.buffers;

public class Std140SizeCalculator {
	private int size;

	public Std140SizeCalculator putVec4() {
		size = align(size, 16) + 16;
		return this;
	}

	public int get() {
		return size;
	}

	static int align(int offset, int alignment) {
		return (offset + alignment - 1) / alignment * alignment;
	}
}
