/* Stand-in for the host game's renderer (com.mojang.blaze3d): a vertex format and its draw modes. Draws nothing. */
package com.mojang.blaze3d.vertex;

public class VertexFormat {
	private final String name;

	public VertexFormat(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public enum class_5596 {
		field_27377, field_27379, field_27382
	}
}
