/* Stand-in for the host game's renderer (com.mojang.blaze3d): a GPU buffer. Draws nothing. */
package com.mojang.blaze3d.buffers;

public class GpuBuffer implements AutoCloseable {
	private final int usage;
	private final int size;

	public GpuBuffer(int usage, int size) {
		this.usage = usage;
		this.size = size;
	}

	public int size() {
		return size;
	}

	public int usage() {
		return usage;
	}

	public GpuBufferSlice slice() {
		return new GpuBufferSlice(this, 0, size);
	}

	@Override
	public void close() {
	}
}
