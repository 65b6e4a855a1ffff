/* Stand-in for the host game (Minecraft): class_4667, the base of option screens. Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_4667 extends class_437 {
	/** The list of option rows. */
	protected class_353 field_51824 = new class_353();

	public class_4667(class_437 parent, class_315 options, class_2561 title) {
		super(title);
	}

	/** Adds the screen's options to field_51824. */
	protected abstract void method_60325();

	/**
	 * Stands in for the game's top-level class_353 (the option list widget), which the mod only
	 * reaches through field_51824. Rows are kept in order; nothing is drawn.
	 */
	public static class class_353 {
		private final List<Object> rows = new ArrayList<>();

		/** Adds a header row. */
		public void method_75365(class_2561 title) {
			this.rows.add(title);
		}

		/** Adds a row with one option. */
		public void method_20406(class_7172<?> option) {
			this.rows.add(option);
		}
	}
}
