/* Stand-in for the host game (Minecraft): class_10225, a view that can schedule block and fluid ticks. Only members the mod uses. */
package net.minecraft;

public interface class_10225 {
	void method_64312(class_2338 pos, class_3611 fluid, int delay);
}
