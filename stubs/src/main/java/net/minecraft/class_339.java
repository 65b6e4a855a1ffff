/* Stand-in for the host game (Minecraft): class_339, a clickable GUI widget (position, size, message, focus). Only members the mod uses. */
package net.minecraft;

public abstract class class_339 {
	public boolean field_22763 = true;
	public boolean field_22764 = true;
	private int x;
	private int y;
	private int width;
	private int height;
	private class_2561 message;
	private boolean hovered;
	private boolean focused;

	public class_339(int x, int y, int width, int height, class_2561 message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		if (!this.field_22764) {
			return;
		}
		this.hovered = mouseX >= this.x && mouseY >= this.y && mouseX < this.x + this.width && mouseY < this.y + this.height;
		this.method_48579(context, mouseX, mouseY, deltaTicks);
	}

	/** Draws the widget itself; draws nothing here. */
	protected void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) {
	}

	public int method_46426() {
		return this.x;
	}

	public int method_46427() {
		return this.y;
	}

	public void method_46421(int x) {
		this.x = x;
	}

	public void method_46419(int y) {
		this.y = y;
	}

	public void method_48229(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int method_25368() {
		return this.width;
	}

	public int method_25364() {
		return this.height;
	}

	public void method_25358(int width) {
		this.width = width;
	}

	public class_2561 method_25369() {
		return this.message;
	}

	public void method_25355(class_2561 message) {
		this.message = message;
	}

	public boolean method_25367() {
		return this.hovered;
	}

	public boolean method_49606() {
		return this.hovered || this.focused;
	}

	public boolean method_25370() {
		return this.focused;
	}

	public void method_25365(boolean focused) {
		this.focused = focused;
	}

	public boolean method_25405(double mouseX, double mouseY) {
		return this.field_22763 && this.field_22764 && mouseX >= this.x && mouseY >= this.y && mouseX < this.x + this.width
			&& mouseY < this.y + this.height;
	}

	public boolean method_25402(class_11909 click, boolean doubled) {
		if (!this.field_22763 || !this.field_22764 || click.method_74245() != 0 || !this.method_25405(click.comp_4798(), click.comp_4799())) {
			return false;
		}
		// Only the callback runs here; the game's widget also plays its click sound before calling
		// method_25348.
		this.method_25348(click, doubled);
		return true;
	}

	/** Called when the widget is clicked with the left button. */
	public void method_25348(class_11909 click, boolean doubled) {
	}

	public boolean method_25406(class_11909 click) {
		return click.method_74245() == 0;
	}

	/**
	 * Always false here; the game's widget handles a left-button drag and returns true.
	 */
	public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
		return false;
	}

	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		return false;
	}

	public boolean method_25404(class_11908 input) {
		return false;
	}

	public boolean method_25400(class_11905 input) {
		return false;
	}
}
