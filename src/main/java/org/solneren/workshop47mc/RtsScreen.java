/*
 * The screen that stays open while an RTS session runs. Workshop47Client opens it with the first
 * complete state snapshot, reopens it whenever every screen is closed, calls update on each tick
 * and closes it on reset. It draws no backdrop, so the world stays visible, and joins the parts
 * that belong to it: the RtsMinimap with its raid icon, the StorageWidget with a button that opens
 * the selected building's storage, the placement preview and placement through placeBuilding, and
 * the in-game MapScreen when the region menu is requested. All input goes to the public commands
 * of Workshop47Client.RTS: clicks in the world (the pointer ray tested against the units' boxes,
 * the structures' bounds and the ground), keys, and the panel, which is text rows on the left and
 * rows of 20×20 buttons with their labels. README's table of the RTS screen lists them all.
 */
package org.solneren.workshop47mc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3959;
import net.minecraft.class_437;
import net.minecraft.class_7923;

import org.lwjgl.glfw.GLFW;

public final class RtsScreen extends class_437 {
	private final class_1799 storageIcon = RadioScreen.iconFor(11987);
	private final StorageWidget storage = new StorageWidget(Workshop47Client.RTS.storage);
	/**
	 * Pointer position from the last frame or click, used by update and by key presses, which
	 * carry no position of their own.
	 */
	private int mouseX, mouseY;
	/**
	 * Placement key of the last build_preview sent, so a preview is requested only when the
	 * pointed spot changes.
	 */
	private String previewSent = "";
	/**
	 * Key of the last context query for the pointed spot. A context reply with this key and the
	 * kind "gather" turns a right click on the ground into a gather order.
	 */
	private String contextKey = "";
	/**
	 * Set by the ability button or F: the next left or right click in the world casts the ability
	 * there.
	 */
	private boolean abilityArmed;

	/**
	 * One row of the panel: a 20×20 button with its label to the right. A click on the row presses
	 * it while it is enabled, with the mouse button and whether Shift is held.
	 */
	private record Button(class_1799 icon, String label, boolean enabled, BiConsumer<Integer, Boolean> press) {
	}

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
	 * the screen with the in-game map, which hands back by closing. It asks for the HUD tips, tests
	 * what the pointer is over and queries the context of the pointed spot for a selection. While a
	 * building is being placed, the preview follows the pointer and a preview is requested for each
	 * new spot.
	 */
	public void update() {
		Workshop47Client rts = Workshop47Client.RTS;
		if (rts.regionMenu) {
			rts.regionMenu = false;
			field_22787.method_1507(MapScreen.createInGame());
			return;
		}
		rts.requestHudInfo();
		hover(mouseX, mouseY);
		class_243 spot = groundAt(mouseX, mouseY);
		if (spot != null && !rts.selected.isEmpty()) {
			contextKey = rts.queryContext(spot, rts.placing);
		}
		class_243 hit = rts.placing.isEmpty() || RtsMinimap.insideMinimap(mouseX, mouseY, field_22789, field_22790)
			? null : spot;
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
		if (field_22787.field_1687 == null) {
			return null;
		}
		class_243[] ray = ray(x, y);
		class_239 hit = field_22787.field_1687.method_17742(new class_3959(ray[0], ray[1],
			class_3959.class_3960.field_17558, class_3959.class_242.field_1348, field_22787.field_1724));
		return hit.method_17783() == class_239.class_240.field_1333 ? null : hit.method_17784();
	}

	/**
	 * The view ray through a screen point: its start, and its end 512 blocks along the camera's
	 * forward direction.
	 */
	private class_243[] ray(double x, double y) {
		Workshop47Client rts = Workshop47Client.RTS;
		IsometricProjection.Vector3 forward = rts.basis().forward();
		IsometricProjection.Vector3 offset = IsometricProjection.unprojectWithAngles(x, y, field_22789, field_22790, rts.zoom, rts.yaw, rts.pitch);
		class_243 start = rts.renderCamera.method_1031(offset.x(), offset.y(), offset.z());
		return new class_243[] {start, start.method_1031(forward.x() * 512.0, forward.y() * 512.0, forward.z() * 512.0)};
	}

	/**
	 * The pointed spot on the ground: the block that the ray hits or, where no loaded block is
	 * under the pointer, the point where the ray meets the floor that the minimap assumes.
	 */
	private class_243 groundAt(double x, double y) {
		Workshop47Client rts = Workshop47Client.RTS;
		class_243 hit = pointedBlock(x, y);
		if (hit != null) {
			return hit;
		}
		double floor = RtsMinimap.currentSurfaceY(rts);
		double[] point = RtsMinimap.projectToGround(rts, rts.renderCamera, x, y, field_22789, field_22790, floor);
		return point == null ? null : new class_243(point[0], floor, point[1]);
	}

	/**
	 * Tests the ray through a screen point against each unit's box (its width around its feet, its
	 * height up) and each structure's min/max, and keeps the nearest hit in hoveredUnit or
	 * hoveredStructure, clearing the other.
	 */
	private void hover(double x, double y) {
		Workshop47Client rts = Workshop47Client.RTS;
		class_243[] ray = ray(x, y);
		double nearest = Double.MAX_VALUE;
		rts.hoveredUnit = 0;
		rts.hoveredStructure = "";
		for (Workshop47Client.UnitState unit : rts.units.values()) {
			class_243 feet = rts.position(unit, 1.0F);
			double half = unit.width() / 2.0;
			var hit = new class_238(feet.field_1352 - half, feet.field_1351, feet.field_1350 - half,
				feet.field_1352 + half, feet.field_1351 + unit.height(), feet.field_1350 + half).method_992(ray[0], ray[1]);
			if (hit.isPresent() && hit.get().method_1025(ray[0]) < nearest) {
				nearest = hit.get().method_1025(ray[0]);
				rts.hoveredUnit = unit.id();
			}
		}
		for (Workshop47Client.StructureInfo structure : rts.structures.values()) {
			var hit = new class_238(structure.min().field_1352, structure.min().field_1351, structure.min().field_1350,
				structure.max().field_1352, structure.max().field_1351, structure.max().field_1350).method_992(ray[0], ray[1]);
			if (hit.isPresent() && hit.get().method_1025(ray[0]) < nearest) {
				nearest = hit.get().method_1025(ray[0]);
				rts.hoveredUnit = 0;
				rts.hoveredStructure = structure.key();
			}
		}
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

	/**
	 * The panel's buttons in their order: the session, the battle, the groups, the first selected
	 * unit's actions, the profession offer, the selected building's actions, the build catalog
	 * while a builder is selected, the free workers and the roster rows.
	 */
	private List<Button> buttons() {
		Workshop47Client rts = Workshop47Client.RTS;
		List<Button> buttons = new ArrayList<>();
		if (!rts.battleMode) {
			buttons.add(new Button(null, "Сменить регион (M)", true, (button, shift) -> rts.changeRegion()));
			buttons.add(new Button(null, "Выйти", true, (button, shift) -> rts.exit()));
		}
		if (rts.battlePreparation && rts.canReady) {
			buttons.add(new Button(null, "Готов", !rts.arenaReady, (button, shift) -> rts.readyArena()));
		}
		if (!rts.selected.isEmpty()) {
			buttons.add(new Button(null, "Стоп", rts.hasCombatUnit(), (button, shift) -> rts.order("stop", null)));
		}
		var casters = rts.abilityCasters();
		if (!casters.isEmpty()) {
			long left = casters.stream().mapToLong(unit -> rts.abilityLeft(unit.id())).min().getAsLong();
			buttons.add(new Button(null, "Способность (F)" + (abilityArmed ? ": укажите цель" : cooldown(left)), true,
				(button, shift) -> abilityArmed = true));
		}
		var hunters = rts.instinctCasters();
		if (!hunters.isEmpty()) {
			long active = hunters.stream().mapToLong(unit -> rts.instinctActive(unit.id())).max().getAsLong();
			long left = hunters.stream().mapToLong(unit -> rts.instinctLeft(unit.id())).min().getAsLong();
			buttons.add(new Button(null, "Инстинкт (G)" + (active > 0L ? ": действует" + cooldown(active) : cooldown(left)), true,
				(button, shift) -> rts.instinct()));
		}
		for (Workshop47Client.UnitGroup group : rts.groups.values()) {
			buttons.add(new Button(group.icon(), "Группа " + group.number() + ": " + group.count(), true,
				(button, shift) -> rts.selectGroup(group.id(), shift)));
		}
		Workshop47Client.UnitState first = rts.selected.isEmpty() ? null : rts.selectedUnit(rts.selected.iterator().next());
		if (first != null) {
			// Deletion and a profession change go through order, which handles their rules; every
			// other action is work.
			for (Workshop47Client.UnitAction action : first.actions()) {
				buttons.add(new Button(action.stack(), action.lore().isEmpty() ? action.task() : action.lore().getFirst(), action.enabled(),
					(button, shift) -> {
						if (Set.of("DELETE_UNIT", "PROFESSION").contains(action.task())) {
							rts.order(action.task().toLowerCase(Locale.ROOT), null);
						} else {
							rts.work(action.task());
						}
					}));
			}
		}
		if (rts.professionSelectionValid()) {
			for (Workshop47Client.ProfessionChoice choice : rts.professions) {
				buttons.add(new Button(choice.icon(), choice.displayName() + (choice.current() ? " (сейчас)" : ""), choice.enabled(),
					(button, shift) -> rts.chooseProfession(choice.choiceId())));
			}
		}
		for (Workshop47Client.StructureAction action : rts.structureActions) {
			buttons.add(new Button(action.icon(), action.name(), action.enabled(),
				(button, shift) -> rts.structureAction(action.slot(), button == 1, shift)));
		}
		if (rts.hasBuilder()) {
			for (Workshop47Client.Blueprint blueprint : rts.buildings.values()) {
				buttons.add(new Button(blueprint.icon(), blueprint.enabled() ? blueprint.name() : blueprint.name() + ": " + blueprint.reason(),
					blueprint.enabled(), (button, shift) -> rts.placing = blueprint.key()));
			}
		}
		List<Workshop47Client.UnitState> free = rts.freeWorkers();
		if (!free.isEmpty()) {
			buttons.add(new Button(null, "Свободные рабочие: " + free.size(), true, (button, shift) -> {
				rts.clearStructureSelection();
				rts.selected.clear();
				free.forEach(unit -> rts.selected.add(unit.id()));
			}));
		}
		// One row for each run of roster units with the same work; it focuses the run's first unit.
		List<Workshop47Client.RosterUnit> roster = rts.sortedRoster();
		for (int index = 0; index < roster.size(); ) {
			Workshop47Client.RosterUnit head = roster.get(index);
			int count = 0;
			for (; index < roster.size() && rts.sameRosterWork(head, roster.get(index)); index++) {
				count++;
			}
			buttons.add(new Button(head.icon(), DisplayNames.unitName(head.spec()) + ", " + head.task() + ": " + count, head.available(),
				(button, shift) -> rts.focusUnit(head.id())));
		}
		return buttons;
	}

	/** Clears both the unit selection and the structure selection. */
	private static void clearSelection() {
		Workshop47Client.RTS.selected.clear();
		Workshop47Client.RTS.clearStructureSelection();
	}

	private static String cooldown(long milliseconds) {
		return milliseconds > 0L ? " " + (milliseconds + 999L) / 1000L + " с" : "";
	}

	/**
	 * Panel rows run down from y 30 in columns 160 pixels wide, starting at x 200.
	 */
	private int rowsPerColumn() {
		return Math.max(1, (field_22790 - 60) / 22);
	}

	private int rowX(int index) {
		return 200 + index / rowsPerColumn() * 160;
	}

	private int rowY(int index) {
		return 30 + index % rowsPerColumn() * 22;
	}

	private boolean insideRow(int index, double x, double y) {
		return x >= rowX(index) && x < rowX(index) + 156 && y >= rowY(index) && y < rowY(index) + 20;
	}

	private int text(class_332 graphics, String text, int x, int y) {
		graphics.method_25303(field_22793, text, x, y, LeaderboardScreen.theme.titleText());
		return y + 10;
	}

	/**
	 * The text rows on the left: the note, the tutorial objective, the context of the pointed
	 * spot, the HUD tips, the selected units with their hp, the selected building and the building
	 * being placed.
	 */
	private void renderText(class_332 graphics) {
		Workshop47Client rts = Workshop47Client.RTS;
		int y = 4;
		if (System.currentTimeMillis() < rts.feedbackUntil) {
			y = text(graphics, rts.feedback, 4, y);
		}
		if (!rts.tutorialObjective.isEmpty()) {
			y = text(graphics, "Задание: " + rts.tutorialObjective, 4, y);
		}
		if (!rts.contextKind.isEmpty()) {
			graphics.method_51427(RadioScreen.iconFor(rts.contextIcon), 4, y);
			y = text(graphics, rts.contextKind, 22, y + 4) + 4;
		}
		for (List<String> tips : rts.hudTips.values()) {
			for (String tip : tips) {
				y = text(graphics, tip, 4, y);
			}
		}
		if (!rts.selected.isEmpty()) {
			y = text(graphics, "Выбрано: " + rts.selected.size(), 4, y);
		}
		for (int id : rts.selected.stream().limit(12).toList()) {
			Workshop47Client.UnitState unit = rts.selectedUnit(id);
			if (unit != null) {
				y = text(graphics, DisplayNames.unitName(unit.spec()) + " " + Math.round(unit.hp()) + "/" + Math.round(unit.maxHp()), 4, y);
			}
		}
		Workshop47Client.StructureInfo structure = rts.structures.get(rts.selectedStructure);
		if (structure != null) {
			y = text(graphics, structure.title() + ", ур. " + structure.level() + ": " + Math.round(structure.hp()) + "/" + Math.round(structure.maxHp()), 4, y);
		}
		if (!rts.placing.isEmpty()) {
			text(graphics, "Установка: " + DisplayNames.buildingName(rts.placing) + ", поворот " + rts.buildRotation * 90 + "° (R)", 4, y);
		}
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
		this.mouseX = mouseX;
		this.mouseY = mouseY;
		RtsMinimap.render(graphics, field_22789, field_22790, delta);
		renderText(graphics);
		List<Button> buttons = buttons();
		LeaderboardScreen.Theme theme = LeaderboardScreen.theme;
		for (int index = 0; index < buttons.size(); index++) {
			Button button = buttons.get(index);
			int x = rowX(index), y = rowY(index);
			drawButtonBase(graphics, x, y, !button.enabled() ? theme.accent() : insideRow(index, mouseX, mouseY) ? theme.highlight() : theme.selectedText());
			if (button.icon() != null) {
				graphics.method_51427(button.icon(), x + 2, y + 2);
			}
			graphics.method_25303(field_22793, button.label(), x + 24, y + 6, button.enabled() ? theme.titleText() : theme.bodyText());
		}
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
	 * The storage panel, the storage button, the minimap and the panel's rows take a click first.
	 * While a building is being placed, a left click places it and a right click cancels it. Then
	 * the click goes to the world: an armed ability is cast at the pointed unit or spot; a left
	 * click selects a unit (Shift adds it), a building, or clears both selections on the ground; a
	 * right click attacks a hostile unit, sends the selection into a portal, repairs a building or
	 * puts them to work there, or moves them (a gather order where the context says so); a middle
	 * click inspects the spot. Shift queues the orders.
	 */
	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		Workshop47Client rts = Workshop47Client.RTS;
		double x = click.comp_4798(), y = click.comp_4799();
		int button = click.method_74245();
		boolean shift = (click.comp_4800().comp_4802() & GLFW.GLFW_MOD_SHIFT) != 0;
		mouseX = (int) x;
		mouseY = (int) y;
		rts.queueOrders = shift;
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
		List<Button> buttons = buttons();
		for (int index = 0; index < buttons.size(); index++) {
			if (insideRow(index, x, y)) {
				if (buttons.get(index).enabled()) {
					buttons.get(index).press().accept(button, shift);
				}
				return true;
			}
		}
		if (!rts.placing.isEmpty() && button == 0) {
			class_243 hit = groundAt(x, y);
			if (hit != null) {
				rts.placeBuilding(hit, true);
			}
			return true;
		}
		if (!rts.placing.isEmpty() && button == 1) {
			rts.cancelPlacement();
			return true;
		}
		hover(x, y);
		Workshop47Client.UnitState unit = rts.units.get(rts.hoveredUnit);
		Workshop47Client.StructureInfo structure = rts.structures.get(rts.hoveredStructure);
		if (abilityArmed && button <= 1) {
			abilityArmed = false;
			rts.ability(unit != null ? unit.position() : groundAt(x, y), unit != null ? unit.entityUuid() : "");
		} else if (button == 0 && unit != null) {
			if (unit.controllable()) {
				rts.clearStructureSelection();
				if (!shift) {
					rts.selected.clear();
				}
				rts.selected.add(unit.id());
			}
		} else if (button == 0 && structure != null) {
			rts.selectStructure(structure.key());
		} else if (button == 0) {
			clearSelection();
		} else if (button == 1 && unit != null && unit.hostile() && rts.hasAttacker()) {
			rts.attack(unit);
		} else if (button == 1 && structure != null) {
			if (structure.name().equals("PORTAL")) {
				rts.openSelectedPortal(structure.key());
			} else if (rts.hasRepairer()) {
				rts.repair(structure);
			} else {
				rts.workInBuilding(structure.key());
			}
		} else if (button == 1) {
			class_243 ground = groundAt(x, y);
			if (ground != null && contextKey.equals(rts.contextReplyKey) && rts.contextKind.equals("gather")) {
				rts.gatherAt(ground);
			} else if (ground != null) {
				rts.order("move", ground);
			}
		} else if (button == 2) {
			rts.inspect(groundAt(x, y));
		} else {
			return super.method_25402(click, doubled);
		}
		return true;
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

	/**
	 * The storage panel gets a key first. Number keys select a group (Shift appends), WASD pans
	 * the camera, Q and E turn it about the middle of the screen, R turns the building being
	 * placed, F arms the ability, G calls the instinct, M opens the region menu, Delete deletes
	 * the selected unit, and Esc disarms the ability, else cancels the placement, else clears the
	 * selection, instead of closing the screen.
	 */
	@Override
	public boolean method_25404(class_11908 input) {
		Workshop47Client rts = Workshop47Client.RTS;
		int key = input.comp_4795();
		// The storage panel gets the modifier keys, since its delete needs Shift.
		if (storage.keyPressed(key, input.comp_4797(), mouseX, mouseY, field_22790)) {
			return true;
		}
		if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) {
			Workshop47Client.UnitGroup group = rts.groupByNumber(key - GLFW.GLFW_KEY_0);
			if (group != null) {
				rts.selectGroup(group.id(), (input.comp_4797() & GLFW.GLFW_MOD_SHIFT) != 0);
			}
			return true;
		}
		IsometricProjection.Vector3 forward = rts.basis().forward(), right = rts.basis().right();
		// Panning moves 4 blocks along the ground: forward without its height part, or right.
		double ahead = 4.0 / Math.hypot(forward.x(), forward.z());
		switch (key) {
			case GLFW.GLFW_KEY_W -> rts.pan(forward.x() * ahead, forward.z() * ahead, 0.0);
			case GLFW.GLFW_KEY_S -> rts.pan(-forward.x() * ahead, -forward.z() * ahead, 0.0);
			case GLFW.GLFW_KEY_D -> rts.pan(right.x() * 4.0, right.z() * 4.0, 0.0);
			case GLFW.GLFW_KEY_A -> rts.pan(-right.x() * 4.0, -right.z() * 4.0, 0.0);
			case GLFW.GLFW_KEY_Q, GLFW.GLFW_KEY_E -> {
				class_243 middle = groundAt(field_22789 / 2.0, field_22790 / 2.0);
				if (middle != null) {
					rts.rotate(key == GLFW.GLFW_KEY_Q ? -90.0F : 90.0F, 0.0F, middle);
				}
			}
			case GLFW.GLFW_KEY_R -> rts.buildRotation = (rts.buildRotation + 1) % 4;
			case GLFW.GLFW_KEY_F -> abilityArmed = true;
			case GLFW.GLFW_KEY_G -> rts.instinct();
			case GLFW.GLFW_KEY_M -> rts.changeRegion();
			case GLFW.GLFW_KEY_DELETE -> rts.order("delete_unit", null);
			case GLFW.GLFW_KEY_ESCAPE -> {
				if (abilityArmed) {
					abilityArmed = false;
				} else if (!rts.placing.isEmpty()) {
					rts.cancelPlacement();
				} else {
					clearSelection();
				}
			}
			default -> {
				return super.method_25404(input);
			}
		}
		return true;
	}
}
