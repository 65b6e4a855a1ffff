/* Stand-in for the host game (Minecraft): class_374, the toast manager. Only the members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_374 {
	/** The toasts on screen, oldest first. */
	public final List<class_368> toasts = new ArrayList<>();

	public void method_1999(class_368 toast) {
		toasts.add(toast);
	}
}
