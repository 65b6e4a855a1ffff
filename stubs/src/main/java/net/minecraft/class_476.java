/* Stand-in for the host game (Minecraft): class_476, the chest-style container screen. Only members the mod uses. */
package net.minecraft;

public class class_476 extends class_465<class_1707> {
	public class_476(class_1707 handler, class_1661 inventory, class_2561 title) {
		super(handler, inventory, title);
		this.field_2779 = 114 + handler.method_17388() * 18;
	}

	/** Draws the chest background; the stand-in draws nothing. */
	@Override
	protected void method_2389(class_332 context, float deltaTicks, int mouseX, int mouseY) {
	}
}
