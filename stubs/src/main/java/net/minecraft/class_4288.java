/* Stand-in for the host game (Minecraft): class_4288, the mouse settings screen. Only members the mod uses. */
package net.minecraft;

public class class_4288 extends class_4667 {
	public class_4288(class_437 parent, class_315 options) {
		super(parent, options, class_2561.method_43471("options.mouse_settings.title"));
	}

	@Override
	protected void method_60325() {
	}
}
