/*
 * The screen that stays open while an RTS session runs. Workshop47Client opens it with the first
 * complete state snapshot, reopens it whenever every screen is closed, calls update on each tick
 * and closes it on reset. It draws no backdrop, so the world stays visible, and joins the parts
 * that belong to it: the RtsMinimap with its raid icon, the StorageWidget with a button that opens
 * the selected building's storage, the placement preview and placement through placeBuilding, and
 * the in-game MapScreen when the region menu is requested. All input goes to the public commands
 * of Workshop47Client.RTS.
 */
package org.solneren.workshop47mc;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3959;
import net.minecraft.class_437;
import net.minecraft.class_7923;

public final class RtsScreen extends class_437 {
	private final class_1799 storageIcon = RadioScreen.iconFor(11987);
	private final StorageWidget storage = new StorageWidget(Workshop47Client.RTS.storage);
	/**
	 * Pointer position from the last frame, used by update and by key presses, which carry no
	 * position of their own.
	 */
	private int mouseX, mouseY;
	/**
	 * Placement key of the last build_preview sent, so a preview is requested only when the
	 * pointed spot changes.
	 */
	private String previewSent = "";

	public RtsScreen() {
		super(class_2561.method_43473());
	}

	/**
	 * The 20×20 base under an icon button: a dark fill framed in the given colour.
	 */
	static void drawButtonBase(class_332 graphics, int x, int y, int color) {
		graphics.method_25294(x, y, x + 20, y + 20, 0xC0102630);
		graphics.method_73198(x, y, 20, 20, color);
	}

	/**
	 * A stack of the item with this raw registry id; an unknown id gives an empty stack.
	 */
	static class_1799 iconForItemId(Integer itemRawId) {
		return new class_1799(class_7923.field_41178.method_10200(itemRawId));
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	@Override
	public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
	}

	/**
	 * Called by Workshop47Client.tick while this screen is shown. A region menu request replaces
	 * the screen with the in-game map, which hands back by closing. While a building is being
	 * placed, the preview follows the pointer and a preview is requested for each new spot.
	 */
	public void update() {
		Workshop47Client rts = Workshop47Client.RTS;
		if (rts.regionMenu) {
			rts.regionMenu = false;
			field_22787.method_1507(MapScreen.createInGame());
			return;
		}
		class_243 hit = rts.placing.isEmpty() || RtsMinimap.insideMinimap(mouseX, mouseY, field_22789, field_22790)
			? null : pointedBlock(mouseX, mouseY);
		StructurePreview.previewOrigin = hit == null ? null : rts.snapPlacement(hit);
		if (rts.placing.isEmpty()) {
			previewSent = "";
		} else if (hit != null && !rts.placementPending && !rts.placementKey(hit).equals(previewSent)) {
			previewSent = rts.placementKey(hit);
			rts.placeBuilding(hit, false);
		}
	}

	/**
	 * Casts the view ray through a screen point against the world's blocks. The view is
	 * orthographic, so every ray runs along the camera's forward direction and the point only
	 * moves its start. Returns null when nothing is hit.
	 */
	private class_243 pointedBlock(double x, double y) {
		Workshop47Client rts = Workshop47Client.RTS;
		if (field_22787.field_1687 == null) {
			return null;
		}
		IsometricProjection.Vector3 forward = rts.basis().forward();
		IsometricProjection.Vector3 offset = IsometricProjection.unprojectWithAngles(x, y, field_22789, field_22790, rts.zoom, rts.yaw, rts.pitch);
		class_243 start = rts.renderCamera.method_1031(offset.x(), offset.y(), offset.z());
		class_243 end = start.method_1031(forward.x() * 512.0, forward.y() * 512.0, forward.z() * 512.0);
		class_239 hit = field_22787.field_1687.method_17742(new class_3959(start, end,
			class_3959.class_3960.field_17558, class_3959.class_242.field_1348, field_22787.field_1724));
		return hit.method_17783() == class_239.class_240.field_1333 ? null : hit.method_17784();
	}

	/**
	 * The storage button sits at the right edge just above the minimap, where RtsMinimap.clampY
	 * leaves room, and shows only while a building is selected outside battle mode.
	 */
	private boolean storageButtonShown() {
		Workshop47Client rts = Workshop47Client.RTS;
		return !rts.selectedStructure.isEmpty() && !rts.storage.open && !rts.battleMode;
	}

	private boolean insideStorageButton(double x, double y) {
		int buttonX = field_22789 - 23;
		int buttonY = RtsMinimap.clampY(field_22790) - 20;
		return storageButtonShown() && x >= buttonX && x < buttonX + 20 && y >= buttonY && y < buttonY + 20;
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
		this.mouseX = mouseX;
		this.mouseY = mouseY;
		RtsMinimap.render(graphics, field_22789, field_22790, delta);
		if (storageButtonShown()) {
			int buttonX = field_22789 - 23;
			int buttonY = RtsMinimap.clampY(field_22790) - 20;
			drawButtonBase(graphics, buttonX, buttonY, insideStorageButton(mouseX, mouseY) ? 0xFFB8F5FF : 0xFF36C8EE);
			graphics.method_51427(storageIcon, buttonX + 2, buttonY + 2);
		}
		storage.render(graphics, field_22793, mouseX, mouseY, field_22789, field_22790);
		// Drawn last, since its tooltip goes over everything else.
		RtsMinimap.renderRaidIcon(graphics, field_22789, field_22790, mouseX, mouseY);
	}

	/**
	 * The storage panel, the storage button and the minimap take a click first. Any other left
	 * click places the building being placed, and a right click cancels the placement.
	 */
	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		Workshop47Client rts = Workshop47Client.RTS;
		double x = click.comp_4798(), y = click.comp_4799();
		int button = click.method_74245();
		if (storage.mouseClicked(x, y, button, field_22790)) {
			return true;
		}
		if (button == 0 && insideStorageButton(x, y)) {
			rts.storage.open(rts.selectedStructure);
			return true;
		}
		if (RtsMinimap.clickRaidIcon(x, y, field_22789, field_22790)
			|| RtsMinimap.mouseClicked(x, y, button, field_22789, field_22790)) {
			return true;
		}
		if (!rts.placing.isEmpty() && button == 0) {
			class_243 hit = pointedBlock(x, y);
			if (hit != null) {
				rts.placeBuilding(hit, true);
			}
			return true;
		}
		if (!rts.placing.isEmpty() && button == 1) {
			rts.cancelPlacement();
			return true;
		}
		return super.method_25402(click, doubled);
	}

	@Override
	public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
		return RtsMinimap.mouseDragged(click.comp_4798(), click.comp_4799(), field_22789, field_22790)
			|| super.method_25403(click, offsetX, offsetY);
	}

	@Override
	public boolean method_25406(class_11909 click) {
		return RtsMinimap.mouseReleased() || super.method_25406(click);
	}

	@Override
	public boolean method_25404(class_11908 input) {
		// The storage panel gets the modifier keys, since its delete needs Shift.
		return storage.keyPressed(input.comp_4795(), input.comp_4797(), mouseX, mouseY, field_22790)
			|| super.method_25404(input);
	}
}
