/* Stand-in for the host game (Minecraft): class_10442, the item model manager. Only the members the mod uses. */
package net.minecraft;

public class class_10442 {
	public void method_65597(class_10444 state, class_1799 stack, class_811 displayContext, class_1309 entity) {
	}

	public void method_65598(class_10444 state, class_1799 stack, class_811 displayContext, class_1937 world, class_1309 entity, int seed) {
	}

	public void method_65596(class_10444 state, class_1799 stack, class_811 displayContext, class_1937 world, class_1309 entity, int seed) {
	}
}
