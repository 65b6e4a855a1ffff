/* Stand-in for the host game (Minecraft): class_3726, the context a block shape is asked for. Only members the mod uses. */
package net.minecraft;

public interface class_3726 {
	/** The context of no entity. */
	static class_3726 method_16194() {
		return Absent.INSTANCE;
	}

	/** The shared context with no entity. */
	final class Absent implements class_3726 {
		private static final Absent INSTANCE = new Absent();

		private Absent() {
		}
	}
}
