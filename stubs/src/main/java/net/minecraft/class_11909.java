/* Stand-in for the host game (Minecraft): class_11909, one mouse click (position plus button and modifiers). Only members the mod uses. */
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, class_11910 comp_4800) {
	public int method_74245() {
		return this.comp_4800.comp_4801();
	}
}
