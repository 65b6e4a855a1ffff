/* Stand-in for the host game (Minecraft): class_11246, the GUI elements collected during one frame. Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_11246 {
	private final List<class_11244> simpleElements = new ArrayList<>();
	private final List<class_11256> specialElements = new ArrayList<>();

	public void method_70919(class_11244 element) {
		this.simpleElements.add(element);
	}

	public void method_70922(class_11256 element) {
		this.specialElements.add(element);
	}
}
