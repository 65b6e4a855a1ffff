/* Stand-in for the host game (Minecraft): class_1713, the kind of a slot click. Only members the mod uses. */
package net.minecraft;

/*
 * The constants keep the game's own names, which name() returns in the game; the intermediary
 * names the mod compiles against refer to them.
 */
public enum class_1713 {
	PICKUP,
	QUICK_MOVE;

	/** A normal pick-up click. */
	public static final class_1713 field_7790 = PICKUP;
	/** A shift (quick-move) click. */
	public static final class_1713 field_7794 = QUICK_MOVE;
}
