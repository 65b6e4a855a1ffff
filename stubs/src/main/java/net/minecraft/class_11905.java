/* Stand-in for the host game (Minecraft): class_11905, one typed character (code point plus modifier keys). Only members the mod uses. */
package net.minecraft;

public record class_11905(int comp_4793, int comp_4794) {
	public String method_74226() {
		return Character.toString(this.comp_4793);
	}
}
