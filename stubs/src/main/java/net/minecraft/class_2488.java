/* Stand-in for the host game (Minecraft): class_2488, the snow layer block. Only members the mod uses. */
package net.minecraft;

public class class_2488 extends class_2248 {
	/** "layers", 1 to 8. */
	public static final class_2769<Integer> field_11518 = class_2769.ofInt("layers", 1, 8);

	public class_2488(class_4970.class_2251 settings) {
		super(settings);
		this.method_9590(this.field_10647.method_11662().get(0).method_11657(field_11518, 1));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(field_11518);
	}
}
