/* Stand-in for the host game's renderer (com.mojang.blaze3d): a texture filter mode. Draws nothing. */
package com.mojang.blaze3d.textures;

public enum FilterMode {
	NEAREST, LINEAR
}
