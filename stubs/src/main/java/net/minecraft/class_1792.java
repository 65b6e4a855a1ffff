/* Stand-in for the host game (Minecraft): class_1792, an item type. Only members the mod uses. */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1792 implements class_1935 {
	/** The item of each block that has one. */
	static final Map<class_2248, class_1792> field_8003 = new HashMap<>();

	@Override
	public class_1792 method_8389() {
		return this;
	}
}
