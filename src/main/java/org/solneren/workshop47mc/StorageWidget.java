/*
 * Draws the open storage as a 187x163 panel near the bottom-left corner, with a 9x6 grid of stacks
 * read from StorageSession and a wrapped tooltip for the hovered stack. The mouse and key handlers
 * map the pointer to slot indices through slotAt and pass closing and deletion on to the session.
 */
package org.solneren.workshop47mc;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

public final class StorageWidget {
	private final StorageSession storage;
	private final class_1799 storageIcon = RadioScreen.iconFor(11987);

	StorageWidget(StorageSession storage) {
		this.storage = storage;
	}

	public boolean isInside(double mouseX, double mouseY, int height) {
		int x = 3;
		int y = height - 166;
		return storage.open && mouseX >= x && mouseX < x + 187 && mouseY >= y && mouseY < y + 163;
	}

	/**
	 * Slots lie on a 20-pixel pitch starting at (6, height - 146). With mouseX 50 and mouseY
	 * height - 100, column is 44 / 20 → 2 and row is 46 / 20 → 2, giving index 2 * 9 + 2 = 20. The
	 * explicit lower bounds are needed because the int cast truncates toward zero, so a pointer up
	 * to 20 pixels left of or above the grid would otherwise land in column or row 0.
	 */
	private int slotAt(double mouseX, double mouseY, int height) {
		int column = (int) ((mouseX - (3 + 3)) / 20.0);
		int row = (int) ((mouseY - (height - 166 + 20)) / 20.0);
		return mouseX >= 6 && mouseY >= height - 146 && column >= 0 && column < 9 && row >= 0 && row < 6
			? row * 9 + column : -1;
	}

	public boolean mouseClicked(double mouseX, double mouseY, int button, int height) {
		if (!isInside(mouseX, mouseY, height)) {
			return false;
		}
		int screenX = 3;
		int screenY = height - 166;
		// A click on the close button at the top right, or on the strip under the grid left of x +
		// 45 where "Назад" is drawn, closes the panel. Every click inside the panel is consumed
		// either way.
		if (mouseX >= screenX + 165 && mouseY >= screenY + 2 && mouseY < screenY + 22
			|| mouseY >= screenY + 163 - 20 && mouseX < screenX + 45) {
			close();
		}
		return true;
	}

	public boolean isHovered(double mouseX, double mouseY, int button, int height) {
		return isInside(mouseX, mouseY, height);
	}

	public boolean keyPressed(int key, int modifiers, double mouseX, double mouseY, int height) {
		if (!storage.open) {
			return false;
		}
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			close();
			return true;
		}
		// Once open, the panel consumes key 81 even when the pointer is off the grid; the delete
		// is sent only while Shift (modifier bit 1) is held.
		if (key == 81) {
			int index = isInside(mouseX, mouseY, height) ? slotAt(mouseX, mouseY, height) : -1;
			if (index >= 0 && (modifiers & 1) != 0) {
				storage.requestDelete(index);
			}
			return true;
		}
		return false;
	}

	private void close() {
		storage.close();
	}

	public void render(class_332 graphics, class_327 font, int mouseX, int mouseY, int width, int height) {
		if (!storage.open) {
			return;
		}
		int x = 3;
		int y = height - 166;
		graphics.method_25294(x, y, x + 187, y + 163, 0xFA102630);
		graphics.method_73198(x, y, 187, 163, 0xFF61D8ED);
		graphics.method_25303(font, storage.waiting ? "Склад · загрузка…" : "Склад", x + 5, y + 5, 0xFFFFFFFF);
		int closeX = x + 165;
		int closeY = y + 2;
		boolean closeHovered = mouseX >= closeX && mouseX < closeX + 20 && mouseY >= closeY && mouseY < closeY + 20;
		RtsScreen.drawButtonBase(graphics, closeX, closeY, closeHovered ? 0xFFB8F5FF : 0xFF36C8EE);
		graphics.method_51427(storageIcon, closeX + 2, closeY + 2);
		for (int index = 0; index < 54; index++) {
			// Index maps to column index % 9 and row index / 9, the same layout that slotAt
			// inverts.
			int slotX = x + 3 + 3 + (index % 9) * 20;
			int slotY = y + 20 + (index / 9) * 20;
			graphics.method_25294(slotX, slotY, slotX + 19, slotY + 19, 0x90204756);
			graphics.method_73198(slotX, slotY, 19, 19, 0xFF32869B);
			class_1799 stack = storage.slots[index];
			if (!stack.method_7960()) {
				graphics.method_51427(stack, slotX + 1, slotY + 1);
				graphics.method_51431(font, stack, slotX + 1, slotY + 1);
			}
		}
		graphics.method_25303(font, "Назад", x + 5, y + 148, 0xFFE6D8F1);
		graphics.method_25303(font, "Shift+Q: удалить", x + 55, y + 148, 0xFFDCCDE6);
		int hoveredSlot = isInside(mouseX, mouseY, height) ? slotAt(mouseX, mouseY, height) : -1;
		if (hoveredSlot >= 0 && !storage.slots[hoveredSlot].method_7960()) {
			java.util.List<String> lore = new java.util.ArrayList<>(storage.slotLore[hoveredSlot]);
			lore.add("Shift+Q: удалить стопку");
			java.util.List<class_5481> lines = new java.util.ArrayList<>();
			for (String line : lore) {
				lines.addAll(font.method_1728(class_2561.method_43470(line), Math.min(240, width - 16)));
			}
			// Width of the widest wrapped line, falling back to 80 only when there are no lines.
			int lineWidth = lines.stream().mapToInt(font::method_30880).max().orElse(80);
			// The tooltip sits 12 px right of the pointer, pulled left to stay 5 px inside the
			// right edge, and sits wholly above the pointer. For example, three 11-px lines put ty
			// at mouseY - 40, clamped to 5 at the top.
			int tx = Math.max(5, Math.min(width - lineWidth - 5, mouseX + 12));
			int ty = Math.max(5, mouseY - lines.size() * 11 - 7);
			graphics.method_25294(tx - 4, ty - 4, tx + lineWidth + 4, ty + lines.size() * 11 + 2, 0xFC23062F);
			graphics.method_73198(tx - 4, ty - 4, lineWidth + 8, lines.size() * 11 + 6, 0xFF71418C);
			for (int row = 0; row < lines.size(); row++) {
				graphics.method_35720(font, lines.get(row), tx, ty + row * 11, row == 0 ? 0xFFFFFFFF : 0xFFDCCDE6);
			}
		}
	}
}
