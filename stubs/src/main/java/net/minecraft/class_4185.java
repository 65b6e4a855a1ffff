/* Stand-in for the host game (Minecraft): class_4185, a push button widget. Only members the mod uses. */
package net.minecraft;

import java.util.function.Supplier;

public class class_4185 extends class_339 {
	/** The default narration: the button's message. */
	public static final class_7841 field_40754 = Supplier::get;

	protected final class_4241 field_22767;
	protected final class_7841 field_40755;

	protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narrationSupplier) {
		super(x, y, width, height, message);
		this.field_22767 = onPress;
		this.field_40755 = narrationSupplier;
	}

	/** A builder of a button with a message and a press action. */
	public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
		return new class_7840(message, onPress);
	}

	/** A click runs the press action. */
	@Override
	public void method_25348(class_11909 click, boolean doubled) {
		this.field_22767.method_25495(this);
	}

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		this.method_75752(context, mouseX, mouseY, deltaTicks);
	}

	/** Draws the button's face; a plain button draws nothing here. */
	protected void method_75752(class_332 context, int mouseX, int mouseY, float deltaTicks) {
	}

	/** What a button does when pressed. */
	@FunctionalInterface
	public interface class_4241 {
		void method_25495(class_4185 button);
	}

	/** Builds the narration of a button from its default narration. */
	@FunctionalInterface
	public interface class_7841 {
		class_5250 method_46437(Supplier<class_5250> textSupplier);
	}

	/** Builder of a button. */
	public static class class_7840 {
		private final class_2561 message;
		private final class_4241 onPress;
		private int x;
		private int y;
		private int width = 150;
		private int height = 20;
		private class_7841 narrationSupplier = field_40754;

		public class_7840(class_2561 message, class_4241 onPress) {
			this.message = message;
			this.onPress = onPress;
		}

		/** Sets position and size. */
		public class_7840 method_46434(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			return this;
		}

		/** Builds the button. */
		public class_4185 method_46431() {
			return new class_4185(this.x, this.y, this.width, this.height, this.message, this.onPress, this.narrationSupplier);
		}
	}
}
