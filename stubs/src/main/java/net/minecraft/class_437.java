/* Stand-in for the host game (Minecraft): class_437, a screen. Only the members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public abstract class class_437 {
	protected final class_2561 field_22785;
	protected final class_310 field_22787;
	protected final class_327 field_22793;
	public int field_22789;
	public int field_22790;
	private final List<class_339> children = new ArrayList<>();

	protected class_437(class_2561 title) {
		this.field_22785 = title;
		this.field_22787 = class_310.method_1551();
		this.field_22793 = field_22787.field_1772;
	}

	public class_2561 method_25440() {
		return field_22785;
	}

	/** Sets the size, drops the old widgets and builds the screen again (then Fabric's AFTER_INIT). */
	public void method_25423(int width, int height) {
		this.field_22789 = width;
		this.field_22790 = height;
		children.clear();
		method_25426();
		ScreenEvents.fireInit(field_22787, this, width, height);
	}

	protected void method_25426() {
	}

	protected <T extends class_339> T method_37063(T widget) {
		children.add(widget);
		return widget;
	}

	/** The screen's widgets (what Fabric's Screens.getButtons hands out). */
	public List<class_339> fabricButtons() {
		return children;
	}

	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		method_25420(context, mouseX, mouseY, delta);
		for (class_339 child : children) child.method_25394(context, mouseX, mouseY, delta);
	}

	public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
		method_57734(context);
	}

	protected void method_57734(class_332 context) {
	}

	public void method_25393() {
	}

	public void method_25432() {
	}

	public boolean method_25421() {
		return true;
	}

	public boolean method_25422() {
		return true;
	}

	public void method_25419() {
		field_22787.method_1507(null);
	}

	public boolean method_25404(class_11908 input) {
		// Only Escape is handled here; Minecraft's screen also passes keys to the focused widget
		// and moves focus with Tab and the arrow keys.
		if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE && method_25422()) {
			method_25419();
			return true;
		}
		return false;
	}

	public boolean method_16803(class_11908 input) {
		return false;
	}

	public boolean method_25400(class_11905 input) {
		return false;
	}

	public boolean method_25402(class_11909 click, boolean doubled) {
		for (class_339 child : children) {
			if (child.method_25402(click, doubled)) return true;
		}
		return false;
	}

	public boolean method_25406(class_11909 click) {
		return false;
	}

	public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
		return false;
	}

	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		return false;
	}

	public static List<class_2561> method_25408(class_310 client, class_1799 stack) {
		// Only the item's name in this stub, while Minecraft returns every line of the item's
		// tooltip.
		return new ArrayList<>(List.of(stack.method_7964()));
	}
}
