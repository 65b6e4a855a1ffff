/* Stand-in for the host game (Minecraft): class_3417, the sound event constants. Only members the mod uses. */
package net.minecraft;

public class class_3417 {
	/** The button click sound. */
	public static final class_6880.class_6883<class_3414> field_15015 = new class_6880.class_6883<>(
			class_5321.method_29179(new class_5321<class_2378<class_3414>>(class_2960.method_60656("root"), class_2960.method_60656("sound_event")),
					class_2960.method_60656("ui.button.click")),
			class_3414.method_47908(class_2960.method_60656("ui.button.click")));
	/** The book page turn sound. */
	public static final class_3414 field_17481 = class_3414.method_47908(class_2960.method_60656("item.book.page_turn"));
}
