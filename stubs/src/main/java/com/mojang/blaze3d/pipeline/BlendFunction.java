/* Stand-in for the host game's renderer (com.mojang.blaze3d): a blend function. Draws nothing. */
package com.mojang.blaze3d.pipeline;

public record BlendFunction(String name) {
	public static final BlendFunction LIGHTNING = new BlendFunction("lightning");
	public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
}
