/* Stand-in for the host game (Minecraft): class_2741, the shared block state properties. Only members the mod uses. */
package net.minecraft;

import java.util.Arrays;
import java.util.List;

public class class_2741 {
	/** "facing", all six directions. */
	public static final class_2769<class_2350> field_12525 = class_2769.ofEnum("facing", class_2350.class, Arrays.asList(class_2350.values()));
	/** "facing", the four horizontal directions. */
	public static final class_2769<class_2350> field_12481 = class_2769.ofEnum("facing", class_2350.class,
			List.of(class_2350.field_11043, class_2350.field_11034, class_2350.field_11035, class_2350.field_11039));
	/** "waterlogged". */
	public static final class_2769<Boolean> field_12508 = class_2769.ofBoolean("waterlogged");
	/** "type" of a slab. */
	public static final class_2769<class_2771> field_12485 = class_2769.ofEnum("type", class_2771.class, Arrays.asList(class_2771.values()));
}
