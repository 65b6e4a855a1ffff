/* Stand-in for the host game (Minecraft): class_11473, the base screen that shows a server dialog. Only members the mod uses. */
package net.minecraft;

public abstract class class_11473<T> extends class_437 {
	protected class_11473(class_2561 title) {
		super(title);
	}
}
