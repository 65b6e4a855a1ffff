/* Stand-in for the host game (Minecraft): class_9334, the built-in item data component types. Only members the mod uses. */
package net.minecraft;

public class class_9334 {
	public static final class_9331<class_9279> field_49628 = create();
	public static final class_9331<class_2561> field_49631 = create();
	public static final class_9331<class_2561> field_50239 = create();
	public static final class_9331<class_9290> field_49632 = create();
	public static final class_9331<class_9280> field_49637 = create();
	public static final class_9331<class_9296> field_49617 = create();
	public static final class_9331<class_2960> field_54198 = create();
	public static final class_9331<class_2960> field_54199 = create();

	private static <T> class_9331<T> create() {
		return new class_9331<>();
	}
}
