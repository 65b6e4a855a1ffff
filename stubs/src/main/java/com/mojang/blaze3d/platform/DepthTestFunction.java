/* Stand-in for the host game's renderer (com.mojang.blaze3d): a depth test function. Draws nothing. */
package com.mojang.blaze3d.platform;

public enum DepthTestFunction {
	NO_DEPTH_TEST, LEQUAL_DEPTH_TEST
}
