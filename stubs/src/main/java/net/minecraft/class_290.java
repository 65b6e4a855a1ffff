/* Stand-in for the host game (Minecraft): class_290, the built-in vertex formats. Only members the mod uses. */
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

public final class class_290 {
	public static final VertexFormat field_60033 = new VertexFormat("EMPTY");
	public static final VertexFormat field_1584 = new VertexFormat("POSITION_TEXTURE_COLOR_LIGHT");
	public static final VertexFormat field_1580 = new VertexFormat("POSITION_COLOR_TEXTURE_OVERLAY_LIGHT_NORMAL");

	private class_290() {
	}
}
