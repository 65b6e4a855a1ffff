/* Stand-in for the host game (Minecraft): class_465, a screen showing a container menu (slots, background, title). Only members the mod uses. */
package net.minecraft;

/*
 * The game bounds T by its menu base class (class_1703), which is not part of these stand-ins;
 * the menus here (class_1707, class_1723) are plain classes, so T is unbounded.
 */
public abstract class class_465<T> extends class_437 {
	protected int field_2792 = 176;
	protected int field_2779 = 166;
	protected int field_2776;
	protected int field_2800;
	protected final T field_2797;
	private final class_1661 playerInventory;

	public class_465(T handler, class_1661 inventory, class_2561 title) {
		super(title);
		this.field_2797 = handler;
		this.playerInventory = inventory;
	}

	public T method_17577() {
		return this.field_2797;
	}

	@Override
	protected void method_25426() {
		this.field_2776 = (this.field_22789 - this.field_2792) / 2;
		this.field_2800 = (this.field_22790 - this.field_2779) / 2;
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		super.method_25394(context, mouseX, mouseY, deltaTicks);
		context.method_51448().pushMatrix();
		context.method_51448().translate((float) this.field_2776, (float) this.field_2800);
		this.method_2388(context, mouseX, mouseY);
		context.method_51448().popMatrix();
	}

	@Override
	public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		super.method_25420(context, mouseX, mouseY, deltaTicks);
		this.method_2389(context, deltaTicks, mouseX, mouseY);
	}

	protected abstract void method_2389(class_332 context, float deltaTicks, int mouseX, int mouseY);

	/** Draws the titles; the stand-in draws nothing. */
	protected void method_2388(class_332 context, int mouseX, int mouseY) {
	}

	/** Draws one slot; the stand-in draws nothing. */
	protected void method_2385(class_332 context, class_1735 slot, int mouseX, int mouseY) {
	}

	/** Draws the tooltip of the hovered slot; the stand-in draws nothing. */
	protected void method_2380(class_332 context, int mouseX, int mouseY) {
	}

	/** Handles a click on a slot: sends it through the interaction manager, as the game does. */
	protected void method_2383(class_1735 slot, int slotId, int button, class_1713 actionType) {
		if (slot != null) {
			slotId = slot.field_7874;
		}
		int syncId = this.field_2797 instanceof class_1707 menu ? menu.field_7763 : this.field_2797 instanceof class_1723 menu ? menu.field_7763 : 0;
		this.field_22787.field_1761.method_2906(syncId, slotId, button, actionType, this.field_22787.field_1724);
	}

	@Override
	public final void method_25393() {
		super.method_25393();
		this.method_37432();
	}

	protected void method_37432() {
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		return super.method_25402(click, doubled);
	}

	@Override
	public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
		return super.method_25403(click, offsetX, offsetY);
	}

	@Override
	public boolean method_25406(class_11909 click) {
		return super.method_25406(click);
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	@Override
	public boolean method_25404(class_11908 input) {
		if (super.method_25404(input)) {
			return true;
		}
		if (this.field_22787.field_1690 != null && this.field_22787.field_1690.field_1822.method_1417(input)) {
			this.method_25419();
			return true;
		}
		return false;
	}

	@Override
	public void method_25432() {
		super.method_25432();
	}
}
