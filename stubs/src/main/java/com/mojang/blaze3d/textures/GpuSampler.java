/* Stand-in for the host game's renderer (com.mojang.blaze3d): a texture sampler. Draws nothing. */
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter) {
}
