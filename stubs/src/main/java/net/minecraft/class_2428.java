/* Stand-in for the host game (Minecraft): class_2428, the note block. Only members the mod uses. */
package net.minecraft;

import java.util.Arrays;

public class class_2428 extends class_2248 {
	/** "instrument". */
	public static final class_2769<class_2766> field_11325 = class_2769.ofEnum("instrument", class_2766.class, Arrays.asList(class_2766.values()));
	/** "note", 0 to 24. */
	public static final class_2769<Integer> field_11324 = class_2769.ofInt("note", 0, 24);
	/** "powered". */
	public static final class_2769<Boolean> field_11326 = class_2769.ofBoolean("powered");

	public class_2428(class_4970.class_2251 settings) {
		super(settings);
		this.method_9590(this.field_10647.method_11662().get(0)
				.method_11657(field_11325, class_2766.field_18284)
				.method_11657(field_11324, 0)
				.method_11657(field_11326, false));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(field_11325, field_11326, field_11324);
	}
}
