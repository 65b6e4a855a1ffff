/* Stand-in for the host game's renderer (com.mojang.blaze3d): a slice of a GPU buffer. Draws nothing. */
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, int offset, int length) {
}
