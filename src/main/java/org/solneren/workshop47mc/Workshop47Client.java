/*
 * Keeps a client-side copy of a server-driven control session and turns player input into JSON
 * commands for the server. Incoming JSON arrives as ServerPayload messages and is handled in
 * receive on the client thread. Snapshots of units, structures, structure menus and the roster
 * come in numbered parts that are staged in pending collections and only copied into the public
 * maps once the last part arrives. Outgoing commands are built by command() and pass through
 * send(), which checks unit ids and the channel before handing the payload to ChannelRegistry. The
 * tick handler drives timeouts, exit retries, screen reopening and throttled camera updates, and
 * reset restores the client settings that activation overrode.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_408;
import net.minecraft.class_490;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

import org.lwjgl.glfw.GLFW;
import org.solneren.workshop47mc.WorkshopPayloads.ClientPayload;
import org.solneren.workshop47mc.WorkshopPayloads.ServerPayload;
import org.solneren.workshop47mc.plastic.ClientHooks;
import org.solneren.workshop47mc.research.ModelLoader;
import org.solneren.workshop47mc.research.TextureCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds all session state in the shared RTS instance. Every handler registered in
 * onInitializeClient routes to RTS, so the fields below are read and written only through that
 * object.
 */
@Environment(EnvType.CLIENT)
public final class Workshop47Client implements ClientModInitializer {

	/**
	 * Used only for warnings about payloads that fail to parse or apply.
	 */
	private static final Logger LOG = LoggerFactory.getLogger("Workshop47MC");

	/**
	 * Single shared instance that all registered callbacks, screens and helpers use.
	 */
	public static final Workshop47Client RTS = new Workshop47Client();

	/**
	 * One unit from a state snapshot. selectedUnit also builds these from roster entries, using
	 * entityId -1, an empty entityUuid, no destination and "AUTO" combat mode. When the server
	 * omits controllable, the value is the opposite of hostile.
	 */
	public record UnitState(
			int id,
			class_243 position,
			double hp,
			double maxHp,
			String spec,
			String task,
			int group,
			boolean movable,
			class_1799 icon,
			double width,
			double height,
			List<UnitAction> actions,
			int entityId,
			String entityUuid,
			boolean hostile,
			class_243 destination,
			boolean canBuild,
			boolean canRepair,
			String combatMode,
			int queuedOrders,
			boolean controllable
	) {
	}

	/**
	 * A button for a unit. For loaded units, ticket is the server-issued value that order() must
	 * send back for DELETE_UNIT. Roster-built actions always carry an empty ticket and no lore.
	 */
	public record UnitAction(String task, boolean enabled, class_1799 stack, List<String> lore, String ticket) {
	}
	/**
	 * Filled from a "professions" message only when professionSelectionValid holds at that moment.
	 * chooseProfession clears it.
	 */
	public final List<ProfessionChoice> professions = new ArrayList<>();
	/**
	 * Unit named by the last "professions" message. It becomes the only member of professionUnits
	 * when that message has no "units" array.
	 */
	public int professionUnit;
	/**
	 * Ids the current profession offer applies to. These ids, not the live selection, are what
	 * chooseProfession sends.
	 */
	public final Set<Integer> professionUnits = new java.util.LinkedHashSet<>();

	public boolean professionSelectionValid() {
		// Compares sets, so order is ignored. A selection of {5, 3} matches units {3, 5}, but {3}
		// does not match {3, 5}, and an empty units set never matches.
		return !professionUnits.isEmpty() && new HashSet<>(selected).equals(professionUnits);
	}

	public record ProfessionChoice(String choiceId, String displayName, class_1799 icon, boolean enabled, boolean current, String description, List<String> lore) {
	}
	/**
	 * Specs treated as non-combat outside battle mode.
	 */
	public static final Set<String> PEACEFUL_SPECS = Set.of("DEFAULT", "FARMER", "MINER", "EFIRER", "FISHER", "CARPENTER", "TRADER", "BUILDER");

	/**
	 * Counts roster-only units too, because selectedUnit falls back to the roster. In battle mode
	 * any friendly selected unit counts. Outside battle mode only units whose spec is not in
	 * PEACEFUL_SPECS count.
	 */
	public boolean hasCombatUnit() {
		return selected.stream().map(this::selectedUnit).filter(Objects::nonNull)
				.anyMatch(unit -> !unit.hostile() && (battleMode || !PEACEFUL_SPECS.contains(unit.spec())));
	}

	public void chooseProfession(String profession) {
		// Nothing is sent unless the selection still matches the offer. This stops a choice made
		// for one set of units from being applied after the player has changed the selection.
		if (!active || !professionSelectionValid())
			return;
		JsonObject command = command("profession_choose");
		JsonArray ids = new JsonArray();
		professionUnits.forEach(ids::add);
		command.add("ids", ids);
		command.addProperty("profession", profession);
		// The ticket from the offer is sent once and then cleared, together with the choices, so
		// the same offer cannot be submitted twice.
		command.addProperty("ticket", professionTicket);
		send(command);
		professionTicket = "";
		professions.clear();
	}

	/**
	 * A unit group. id is the key used in groups and in UnitState.group. number is the label that
	 * groupByNumber searches. members breaks the group down by type.
	 */
	public record UnitGroup(int id, int number, int count, boolean military, class_1799 icon, List<GroupMember> members) {
		/**
		 * Shorthand for groups without a separate label or member breakdown. It uses id as the
		 * number as well.
		 */
		UnitGroup(int id, int count, boolean military, class_1799 icon) {
			this(id, id, count, military, icon, List.of());
		}
	}

	public record GroupMember(class_1799 icon, int count, String label) {
	}

	/**
	 * A building that can be placed. min, max and center come from the build catalog. A moving
	 * building gets a Blueprint built from the structure_ui message instead.
	 */
	public record Blueprint(String key, String name, class_1799 icon, boolean enabled, String reason,
			List<String> tooltip, class_243 min, class_243 max, class_243 center) {
	}

	/**
	 * A unit from the roster list, which can include units in other regions. distance is
	 * Double.MAX_VALUE when the server omits it. x, y and z default to 0 when missing.
	 */
	public record RosterUnit(int id, String spec, String task, double hp, double maxHp, class_1799 icon,
			int region, boolean available, double distance, class_243 position, boolean canBuild, boolean canRepair,
			boolean movable, int group, class_243 destination, class_243 via, List<UnitAction> actions) {
	}

	public record StructureInfo(String key, String name, String title, int level, class_243 min, class_243 max,
			double hp, double maxHp, class_1799 icon, boolean repairing, boolean constructing) {
	}

	public record StructureAction(int slot, String name, class_1799 icon, boolean enabled, List<String> tooltip,
			boolean hireable, boolean summon) {
		/**
		 * Older form of the constructor that leaves summon false.
		 */
		public StructureAction(int slot, String name, class_1799 icon, boolean enabled, List<String> tooltip,
				boolean hireable) {
			this(slot, name, icon, enabled, tooltip, hireable, false);
		}
	}

	/**
	 * portal falls back to the enabled flag when the server omits it. See the "state" case.
	 */
	public record RegionChoice(int id, String name, class_1799 icon, boolean enabled, boolean current, String reason,
			boolean portal) {
	}

	/**
	 * Movement of a unit between two snapshots. position() blends from "from" to "to" over 150 ms,
	 * counted from startNanos.
	 */
	private record Motion(class_243 from, class_243 to, long startNanos) {
	}
	/**
	 * Committed unit snapshot, in the order the parts listed the units. It is replaced only when
	 * every part of a state revision has arrived.
	 */
	public final Map<Integer, UnitState> units = new LinkedHashMap<>();
	public final Map<String, StructureInfo> structures = new LinkedHashMap<>();
	/**
	 * Staging area for a multipart "structures" message. It is copied into structures only after
	 * the final part.
	 */
	private final Map<String, StructureInfo> pendingStructures = new LinkedHashMap<>();
	/**
	 * Staging area for a multipart "structure_ui" message.
	 */
	private final List<StructureAction> pendingActions = new ArrayList<>();
	/**
	 * Always replaced by a whole immutable list and never changed in place, so callers can iterate
	 * it while messages arrive.
	 */
	public List<StructureAction> structureActions = List.of();
	public String selectedStructure = "";
	public String hoveredStructure = "";
	/**
	 * Sent with every structure_action. While it is empty, structureAction sends nothing.
	 */
	public String menuNonce = "";
	String tutorialObjective = "";
	int tutorialWorkersNeeded;
	public int hoveredUnit;
	/**
	 * Countdown of temporary units, keyed by unit id. Entries are removed when the id is in
	 * neither units nor roster.
	 */
	final Map<Integer, TempLifetime> tempUnits = new ConcurrentHashMap<>();
	record TempLifetime(int seconds, long startNanos) {
		int remainingSeconds(long now) {
			// Remaining time uses whole elapsed seconds and never goes below zero. For example,
			// seconds = 90 and 30.5 s elapsed gives 90 - 30 = 60.
			return (int) Math.max(0L, seconds - (now - startNanos) / 1_000_000_000L);
		}
	}
	/**
	 * Maps a unit id to the System.nanoTime() value at which its ability becomes usable. Entries
	 * with no deadline are removed.
	 */
	final Map<Integer, Long> abilityReady = new ConcurrentHashMap<>();
	/**
	 * Same form as abilityReady, for the instinct cooldown. It is filled by readTimer from
	 * "instinctIn".
	 */
	final Map<Integer, Long> instinctReady = new ConcurrentHashMap<>();
	/**
	 * Deadline until which the instinct effect is active, filled from "instinctOn".
	 */
	final Map<Integer, Long> instinctUntil = new ConcurrentHashMap<>();
	/**
	 * Every add passes through the 128-unit cap. A new id is rejected once 128 are held. Re-adding
	 * an id already present passes the cap check, but super.add returns false because it is a
	 * duplicate.
	 */
	public final Set<Integer> selected = new LinkedHashSet<Integer>() {
		public boolean addWithinCap(Integer id) {
			return (contains(id) || size() < 128) && super.add(id);
		}
		@Override public boolean add(Integer id) { return addWithinCap(id); }
	};
	/**
	 * Mirrors the server's "moving" flag from structure_ui. While it is true, placement moves an
	 * existing building instead of building a new one.
	 */
	public boolean moving;
	/**
	 * Set when a build commit is sent. It is cleared by feedback, build_result, session resets and
	 * cancelPlacement. While it is set, placeBuilding sends nothing.
	 */
	public boolean placementPending;
	public Blueprint movingBlueprint;
	/**
	 * A value of -1 means no revision has been started yet.
	 */
	private long structureRevision = -1, uiRevision = -1;
	/**
	 * Index of the next expected part for the structures and structure_ui messages.
	 */
	private int structurePart, uiPart;
	public final Map<Integer, UnitGroup> groups = new LinkedHashMap<>();
	/**
	 * Per-unit interpolation for units without a usable client entity. Entries are dropped for
	 * units missing from the newest snapshot.
	 */
	private final Map<Integer, Motion> motions = new HashMap<>();
	private final ModReportSender modInventory = new ModReportSender();
	public final StorageSession storage = new StorageSession(this);
	/**
	 * camera is the target position. renderCamera follows it smoothly in cameraForFrame.
	 * sentCamera is the last position reported to the server, and it moves at most 56 units per
	 * report.
	 */
	public class_243 camera = class_243.field_1353;
	public class_243 renderCamera = class_243.field_1353;
	private class_243 sentCamera = class_243.field_1353;
	/**
	 * A value of 0 tells cameraForFrame that there is no previous frame, so it uses a fixed step.
	 */
	private long frameTime;
	/**
	 * Incremented for each command built. It is reset to 0 on a new session or on reset, so "seq"
	 * counts within one session.
	 */
	private long commandSequence;
	/**
	 * Tickets issued by the server. previewTicketKey records the placementKey the preview ticket
	 * was issued for, so a commit is only allowed for that exact placement.
	 */
	private String professionTicket = "", previewTicket = "", previewTicketKey = "";
	/**
	 * Reference point for the pan and rotate distance limits. Snapshots, unit focus and portal
	 * transitions update it.
	 */
	public class_243 anchor = class_243.field_1353;
	public String session = "";
	public String world = "";
	/**
	 * Message shown to the player. It expires at feedbackUntil, which note() sets.
	 */
	public String feedback = "";
	public int zone;
	public boolean serverHudPass;
	public boolean serverHudPopupsOnly;
	public final Set<String> popupFonts = new HashSet<>();
	public double zoom = IsometricProjection.SCALE;
	public float yaw = IsometricProjection.YAW;
	public float pitch = IsometricProjection.PITCH;
	public float initialYaw = IsometricProjection.YAW;
	public float initialPitch = IsometricProjection.PITCH;
	public final Map<String, Blueprint> buildings = new LinkedHashMap<>();
	public String placing = "";
	public String previewKey = "";
	public String previewReason = "";
	public boolean previewAllowed;
	public int buildRotation;
	public long feedbackUntil;
	/**
	 * Millisecond timestamp until which a region-change cover is shown. Every setter uses now +
	 * 1250 ms.
	 */
	public long regionCoverUntil;
	/**
	 * True from the first complete state snapshot until reset.
	 */
	private boolean active;
	/**
	 * Saved at activation and written back by reset, only while active, because only then do these
	 * fields hold values that were really saved.
	 */
	private boolean previousHudHidden;
	private boolean previousChunkCulling;
	/**
	 * True after exit() has sent "exit". It blocks most commands, and tick resends "exit" every 2
	 * s until a state with active=false arrives.
	 */
	private boolean exiting;
	/**
	 * Time of the last "state" message. tick resets the session if more than 5 s pass without one.
	 */
	private long lastState;
	private long lastCameraSend;
	private long exitAt;
	private RtsScreen screen;
	/**
	 * Units collected from the parts of the current state revision, committed when the last part
	 * arrives.
	 */
	private final Map<Integer, UnitState> pending = new LinkedHashMap<>();
	private long revision = -1;
	private int nextPart;
	public String contextReplyKey = "";
	public String contextKind = "";
	public int contextIcon;
	/**
	 * Limits context_hover requests to one per 180 ms.
	 */
	private long lastContextQuery;
	/**
	 * Latest key produced by queryContext. "context" replies with any other key are ignored, so a
	 * slow reply cannot overwrite a newer hover.
	 */
	private String requestedContextKey = "";
	/**
	 * Non-empty while the region menu was opened from a portal structure. It holds that
	 * structure's key.
	 */
	private String portalSource = "";
	/**
	 * Copy of the selection taken when the portal menu opened. Later selection changes do not
	 * affect what chooseRegion sends.
	 */
	private final Set<Integer> portalSelection = new LinkedHashSet<>();
	/**
	 * Capability level sent by the server. Profession changes need at least 3. Move, stop and
	 * attack switch to combat_order at 6 or more.
	 */
	public int serverFeatures;
	public boolean battleMode, battlePreparation, arenaReady;
	public boolean queueOrders;
	public boolean canReady = true;
	public class_243 arenaCenter = class_243.field_1353;
	public class_243 placementMin, placementMax;
	/**
	 * Challenge string from the last "hello". Every challenge-checked message is compared with it,
	 * and an empty value disables those paths.
	 */
	private String battleChallenge = "";

	private final BoundView inventorySession = new BoundView();
	private boolean inventoryOnly;
	public boolean stageOne;
	/**
	 * State of F6 on the previous tick, so holding the key triggers only once.
	 */
	private boolean f6Pressed;
	/**
	 * Polygons as arrays of {x, z} points. regionPolygons bound the current region, and
	 * regionTunnels are extra areas the camera may enter outside battle mode.
	 */
	private final List<double[][]> regionPolygons = new ArrayList<>(), regionTunnels = new ArrayList<>();
	public final Map<Integer, RosterUnit> roster = new LinkedHashMap<>();
	private final Map<Integer, RosterUnit> pendingRoster = new LinkedHashMap<>();
	private int rosterPart;
	/**
	 * Specs that can use ability(). instinctCasters narrows this to ELITE_MERCENARY.
	 */
	public static final Set<String> ABILITY_SPECS = Set.of("YASHER", "ELITE_MERCENARY");
	public final Set<String> ignoredPlacementBlocks = new HashSet<>();
	public final List<RegionChoice> regionChoices = new ArrayList<>();
	public boolean regionMenu;
	public int raidZone;
	/**
	 * Tip lines grouped by the keys the server sends, at most 24 lines per group.
	 */
	public final Map<String, List<String>> hudTips = new HashMap<>();
	private long hudRequestAt;
	/**
	 * Snap points per building name, from the build catalog. snapPlacement uses them.
	 */
	private final Map<String, List<class_243>> collectorPoints = new HashMap<>();

	/**
	 * A missing field clears the timer. A value is clamped to 0..600000 ms first. For example,
	 * 1500 stores now + 1.5e9 ns, while 0 or a negative value removes the entry.
	 */
	private static void readTimer(Map<Integer, Long> target, int id, JsonObject object, String field) {
		if (!object.has(field)) {
			target.remove(id);
			return;
		}
		long milliseconds = Math.max(0L, Math.min(600_000L, object.get(field).getAsLong()));
		if (milliseconds > 0L) target.put(id, System.nanoTime() + milliseconds * 1_000_000L);
		else target.remove(id);
	}
	public List<UnitState> instinctCasters() {
		return abilityCasters().stream().filter(unit -> unit.spec().equals("ELITE_MERCENARY")).toList();
	}

	/**
	 * Only casters whose cooldown has finished are sent, and the first ready unit's position
	 * serves as the command's anchor point.
	 */
	public void instinct() {
		if (!active || exiting || selected.isEmpty()) return;
		if (battlePreparation) { note("Способности доступны после начала боя."); return; }
		var casters = instinctCasters();
		if (casters.isEmpty()) { note("В выделении нет Элитных наёмников."); return; }
		var ready = casters.stream().filter(unit -> instinctLeft(unit.id()) == 0L).toList();
		if (ready.isEmpty()) {
			// Reports the shortest remaining cooldown, rounded up to whole seconds and never below
			// 1. For example, 1200 ms gives (1200 + 999) / 1000 = 2.
			long seconds = Math.max(1L, (casters.stream().mapToLong(unit -> instinctLeft(unit.id())).min().orElse(0L) + 999L) / 1000L);
			note("Хищный инстинкт перезаряжается: ещё " + seconds + " с.");
			return;
		}
		var command = command("ability");
		var ids = new JsonArray();
		for (var unit : ready) ids.add(unit.id());
		command.add("ids", ids);
		var anchor = ready.getFirst().position();
		command.addProperty("x", anchor.field_1352); command.addProperty("y", anchor.field_1351); command.addProperty("z", anchor.field_1350);
		command.addProperty("kind", "instinct");
		send(command);
	}

	/**
	 * Roster units count as casters too, since selectedUnit builds controllable, non-hostile
	 * UnitStates for them.
	 */
	public List<UnitState> abilityCasters() {
		return selected.stream().map(this::selectedUnit).filter(Objects::nonNull)
				.filter(unit -> !unit.hostile() && unit.controllable() && unit.hp() > 0.0 && ABILITY_SPECS.contains(unit.spec())).toList();
	}

	/**
	 * @return 0 when ready, otherwise remaining milliseconds for the next activation
	 */
	public long instinctLeft(int id) {
		Long end = instinctReady.get(id);
		// Nanoseconds are turned into whole milliseconds and clamped at zero. An expired entry
		// that is still in the map therefore reads as ready.
		return end == null ? 0L : Math.max(0L, (end - System.nanoTime()) / 1_000_000L);
	}

	/**
	 * Remaining milliseconds of the active instinct effect, or 0 when there is none.
	 */
	public long instinctActive(int id) {
		Long end = instinctUntil.get(id);
		return end == null ? 0L : Math.max(0L, (end - System.nanoTime()) / 1_000_000L);
	}

	/**
	 * Sends only ready casters. The anchor is given by the caller, and targetUuid is added only
	 * when it is non-empty.
	 */
	public void ability(class_243 anchor, String targetUuid) {
		if (!active || exiting || selected.isEmpty() || anchor == null) return;
		if (battlePreparation) {
			note("Способности доступны после начала боя.");
			return;
		}
		var casters = abilityCasters();
		if (casters.isEmpty()) {
			note("В выделении нет юнитов со способностью.");
			return;
		}
		var ready = casters.stream()
				.filter(unit -> abilityLeft(unit.id()) == 0L)
				.toList();
		if (ready.isEmpty()) {
			long seconds = Math.max(1L, (casters.stream().mapToLong(unit -> abilityLeft(unit.id())).min().orElse(0L) + 999L) / 1000L);
			note("Способность перезаряжается: ещё " + seconds + " с.");
			return;
		}
		var command = command("ability");
		var ids = new JsonArray();
		for (var unit : ready) ids.add(unit.id());
		command.add("ids", ids);
		command.addProperty("x", anchor.field_1352); command.addProperty("y", anchor.field_1351); command.addProperty("z", anchor.field_1350);
		if (targetUuid != null && !targetUuid.isEmpty()) command.addProperty("target", targetUuid);
		send(command);
	}

	public long abilityLeft(int id) {
		Long end = abilityReady.get(id);
		return end == null ? 0L : Math.max(0L, (end - System.nanoTime()) / 1_000_000L);
	}

	/** Starts the countdown of a temporary unit, or keeps it while the server sends the same lifetime. */
	private void readTemporaryLifetime(int id, JsonObject unit) {
		if (!unit.has("temp")) return;
		int seconds = unit.get("temp").getAsInt();
		// Keeps the existing entry when the same number of seconds is resent, so the countdown is
		// not restarted by every snapshot. A different value starts a new countdown from now. A
		// unit without "temp" keeps its old entry until it is pruned.
		tempUnits.compute(id, (ignored, old) ->
			old != null && old.seconds() == seconds ? old : new TempLifetime(seconds, System.nanoTime()));
	}

	String temporaryTime(int id) {
		TempLifetime lifetime = tempUnits.get(id);
		if (lifetime == null) return null;
		int remaining = lifetime.remainingSeconds(System.nanoTime());
		// Formats remaining time as m:ss. For example, 125 s gives 125 / 60 = 2 and 125 % 60 = 5,
		// which becomes "2:05".
		return (remaining / 60) + ":" + ((remaining % 60) < 10 ? "0" : "") + (remaining % 60);
	}

	private void pruneTemporaryLifetimes() {
		tempUnits.keySet().removeIf(id -> !units.containsKey(id) && !roster.containsKey(id));
	}

	/** Builds a storage command, lets the caller fill it in and sends it. */
	public void storageRequest(String operation, Consumer<JsonObject> fill) {
		// Storage commands are never sent in battle mode or while exiting.
		if (!active || exiting || battleMode) return;
		var command = command(operation);
		fill.accept(command);
		send(command);
	}

	@Override
	public void onInitializeClient() {
		WorkshopNetworking.register();
		PlasticNetworking.register();
		ClientHooks.registerTabs();
		ClientHooks.registerHandlers();
		UpdateManager.registerListeners();

		WorkshopModelClient.register();

		ServerClient.register();
		ScreenRegistry.register();
		ModelLoader.register();
		ActionSender.register();
		InteractHandler.register();
		ClientEvents.register();
		PortalFadeOverlay.register();
		ZoneBorderRenderer.registerEvents();
		CompassHud.register();
		EtherEffects.registerEvents();
		RailGhostManager.registerEvents();
		CursorHandler.register();
		WorkshopLoadingScreen.registerScreenEvents();
		ResourcePackKeeper.registerJoinHook();
		SpitHealEffects.register();
		RtsMinimap.register();
		MinimapOverlay.registerEvents();
		RiddleBubbles.registerEvents();
		ItemOutlineRenderer.registerRenderer();
		PanelModelPreview.register();
		WeaponSession.register();
		WeaponKeyBindings.registerKeys();
		ChoiceGuideHud.register();
		PayloadTypeRegistry.playS2C().register(ServerPayload.ID, ServerPayload.CODEC);
		PayloadTypeRegistry.playC2S().register(ClientPayload.ID, ClientPayload.CODEC);
		// Received JSON is handled inside client().execute, so all state changes here run on the
		// client thread that also runs tick and the screen.
		ClientPlayNetworking.registerGlobalReceiver(ServerPayload.ID,
				(payload, context) -> context.client().execute(() -> RTS.receive(context.client(), payload.json())));
		// Clears workshop state before a new play session starts, so a challenge from an earlier
		// server is not reused.
		ClientConfigurationConnectionEvents.START.register((handler, client) -> {
			RTS.disableInventory(client);
			RTS.battleChallenge = "";
			RTS.stageOne = false;
			RTS.inventoryOnly = false;
			ConfigReset.reset();
		});
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			ScreenGlitch.stop();
			RTS.disableInventory(client);
			RTS.battleChallenge = "";
			RTS.stageOne = false;
			RTS.inventoryOnly = false;
			ConfigReset.reset();
			ChannelRegistry.sendInitialRegistrations(handler);
		});
		// On disconnect, also drops pending mod reports and the inventory binding before the full
		// reset.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			ScreenGlitch.stop();
			PortalFadeOverlay.cancel();
			RTS.inventorySession.unbind();
			RTS.modInventory.clearPending();
			NameRegistry.reset();
			WorkshopState.reset();
			AvatarPose.clear();
			ConfigReset.reset();
			WorkshopInventoryScreen.resetAvatarRenderer();
			RTS.battleChallenge = "";
			RTS.stageOne = false;
			RTS.reset(client);
		});
		ClientTickEvents.END_CLIENT_TICK.register(RTS::tick);
		ClientTickEvents.START_CLIENT_TICK.register(PortalTintRenderer::updateTint);
		// On each client resource reload, clears the caches built from resources so they are
		// rebuilt from the new data.
		ResourceManagerHelper.get(class_3264.field_14188)
				.registerReloadListener(new SimpleSynchronousResourceReloadListener() {
					@Override public class_2960 getFabricId() { return class_2960.method_60655("workshop47mc", "inventory_ui"); }
					@Override public void method_14491(class_3300 manager) {
						TextureCache.reset();
						CognitionTextures.reload();
						WordImageCache.clearCache();
						RadioImages.reset();
						ConfigReset.reset();
						WorkshopInventoryScreen.resetAvatarRenderer();
						RtsMinimap.clear();
					}
				});
		StructurePreview.registerRenderer();
	}

	public boolean active() {
		return active;
	}

	/** World unit and structure models belong to the RTS presentation only while it is actually visible. */
	boolean worldRtsVisible() {
		// Battle mode and battle preparation hide the world RTS models even while a session is
		// active.
		return active && !exiting && !battleMode && !battlePreparation;
	}

	public boolean rendering() {
		return active && class_310.method_1551().field_1687 != null;
	}

	public void note(String message) {
		// The text is passed through ErrorMessageFilter.maskSensitive and stays visible for 4.5 s.
		feedback = ErrorMessageFilter.maskSensitive(message);
		feedbackUntil = System.currentTimeMillis() + 4500L;
	}

	/**
	 * Common envelope for session commands: format version 1, the operation, the current session
	 * and a sequence number. The sequence is consumed even if the caller later decides not to
	 * send.
	 */
	private JsonObject command(String operation) {
		JsonObject command = new JsonObject();
		command.addProperty("v", 1);
		command.addProperty("op", operation);
		command.addProperty("session", session);
		command.addProperty("seq", ++commandSequence);
		return command;
	}

	private boolean send(JsonObject command) {
		String op = command.get("op").getAsString();
		// For operations outside the listed set, every id must belong to a unit loaded in this
		// region. Listed operations may name roster-only units. For example, "attack" on a unit
		// known only from the roster shows a note and returns false, while a failing context_hover
		// or inspect fails without a note.
		if (command.has("ids") && !java.util.Set.of("focus_unit", "move", "build", "build_preview", "repair", "inspect", "stop", "context_hover", "building_work", "portal_selected", "combat_order", "work", "profession", "profession_choose", "group", "ungroup", "tournament", "delete_unit").contains(op)) for (var id : command.getAsJsonArray("ids")) if (!units.containsKey(id.getAsInt())) {
			if (!op.equals("context_hover") && !op.equals("inspect")) note("Перейдите в регион выбранных юнитов.");
			return false;
		}
		// Nothing is sent when the channel is not available, and the caller receives false.
		if (!ClientPlayNetworking.canSend(ClientPayload.ID)) return false;
		ChannelRegistry.sendPayload(new ClientPayload(command.toString()));
		return true;
	}

	public void order(String task, class_243 target) {
		if (!active || exiting) return;
		// A profession order needs server features of at least 3.
		if (task.equals("profession") && serverFeatures < 3) { note("Смена профессии сейчас недоступна."); return; }
		if (selected.isEmpty()) {
			note("Сначала выделите формиксов.");
			return;
		}
		// From feature level 6, move turns into a MOVE combat order and stop turns into AUTO, so
		// both carry the queued flag.
		if (serverFeatures >= 6 && (task.equals("move") || task.equals("stop"))) {
			combatOrder(task.equals("move") ? "MOVE" : "AUTO", target, null);
			return;
		}
		JsonObject command = command(task);
		JsonArray ids = new JsonArray();
		selected.forEach(ids::add);
		command.add("ids", ids);
		// Deletion needs exactly one selected unit that is loaded and has an enabled DELETE_UNIT
		// action with a ticket. Otherwise nothing is sent.
		if (task.equals("delete_unit")) {
			if (selected.size() != 1) return;
			var unit = units.get(selected.iterator().next());
			if (unit == null) return;
			String ticket = unit.actions().stream()
					.filter(action -> action.task().equals("DELETE_UNIT") && action.enabled())
					.map(UnitAction::ticket).findFirst().orElse("");
			if (ticket.isEmpty()) return;
			command.addProperty("ticket", ticket);
		}
		if (target != null) {
			command.addProperty("x", target.field_1352);
			command.addProperty("y", target.field_1351);
			command.addProperty("z", target.field_1350);
		}
		send(command);
	}

	public void readyArena() { if (active && battlePreparation && !arenaReady) send(command("arena_ready")); }

	/**
	 * A point is allowed when it lies in the region polygons, or in a tunnel outside battle mode.
	 * In battle mode it must also lie within 35 blocks of arenaCenter in x/z (1225 = 35 * 35). For
	 * example, an offset of (30, 20) gives 900 + 400 = 1300, which is rejected.
	 */
	private boolean insideCamera(class_243 point) {
		return (insideRegion(point) || !battleMode && insideTunnel(point))
			&& (!battleMode || Math.pow(point.field_1352 - arenaCenter.field_1352, 2.0)
				+ Math.pow(point.field_1350 - arenaCenter.field_1350, 2.0) <= 1225.0);
	}

	public void combatOrder(String mode, class_243 target, String targetUuid) {
		if (!active || exiting || selected.isEmpty()) return;
		// During battle preparation only MOVE is allowed, so units can be positioned before the
		// player confirms ready.
		if (battlePreparation && !mode.equals("MOVE")) { note("Расставьте юнитов по ПКМ и нажмите «Готов»."); return; }
		JsonObject command = command("combat_order");
		JsonArray ids = new JsonArray();
		selected.forEach(ids::add);
		command.add("ids", ids);
		command.addProperty("mode", mode);
		command.addProperty("queued", queueOrders);
		if (target != null) {
			command.addProperty("x", target.field_1352); command.addProperty("y", target.field_1351); command.addProperty("z", target.field_1350);
		}
		if (targetUuid != null) command.addProperty("target", targetUuid);
		send(command);
	}

	public String queryContext(class_243 target, String blueprint) {
		// The key joins the blueprint, the coordinates cast to int (which truncates toward zero,
		// so -3.7 becomes -3) and the selection's toString. For example: "farm|10,64,-3|[4, 7]".
		String key = blueprint + "|" + (target == null ? "" : (int)target.field_1352 + "," + (int)target.field_1351 + "," + (int)target.field_1350) + "|" + selected;
		// The key is recorded even when the request is throttled, so replies to older requests are
		// ignored by the "context" case.
		requestedContextKey = key;
		if (!active || selected.isEmpty() || System.currentTimeMillis() - lastContextQuery < 180L) return key;
		lastContextQuery = System.currentTimeMillis();
		JsonObject command = command("context_hover");
		JsonArray ids = new JsonArray();
		selected.forEach(ids::add);
		command.add("ids", ids);
		command.addProperty("contextKey", key);
		command.addProperty("structure", blueprint);
		if (target != null) {
			command.addProperty("x", target.field_1352); command.addProperty("y", target.field_1351); command.addProperty("z", target.field_1350);
		}
		send(command);
		return key;
	}

	public void workInBuilding(String structure) {
		JsonObject command = command("building_work");
		JsonArray ids = new JsonArray();
		selected.forEach(ids::add);
		command.add("ids", ids);
		command.addProperty("structure", structure);
		send(command);
	}

	public void gatherAt(class_243 target) {
		order("resource_order", target);
	}

	/**
	 * Opens the region menu in portal mode with a copy of the current selection. The actual
	 * request is sent by chooseRegion.
	 */
	public void openSelectedPortal(String structure) {
		if (selected.isEmpty()) return;
		portalSource = structure;
		portalSelection.clear();
		portalSelection.addAll(selected);
		regionMenu = true;
	}

	public boolean hasRepairer() {
		return selected.stream().map(this::selectedUnit).anyMatch(unit ->
				unit != null && !unit.hostile() && unit.canRepair());
	}

	/**
	 * Only friendly units that can repair are sent. If none are selected, no command is built.
	 */
	public void repair(StructureInfo structure) {
		JsonArray ids = new JsonArray();
		selected.stream().map(this::selectedUnit).filter(unit -> unit != null
				&& !unit.hostile() && unit.canRepair()).forEach(unit -> ids.add(unit.id()));
		if (ids.isEmpty()) return;
		JsonObject command = command("repair");
		command.add("ids", ids);
		command.addProperty("key", structure.key());
		send(command);
	}

	public void work(String task) {
		if (!active || exiting || selected.isEmpty())
			return;
		JsonObject command = command("work");
		JsonArray ids = new JsonArray();
		selected.forEach(ids::add);
		command.add("ids", ids);
		command.addProperty("task", task);
		send(command);
	}

	/**
	 * Sends at most the first selected id, and an empty ids array when nothing is selected.
	 * Nothing is sent while a structure is selected.
	 */
	public void inspect(class_243 hit) {
		if (!active || exiting || !selectedStructure.isEmpty()) return;
		JsonObject command = command("inspect");
		var ids = new JsonArray();
		if (!selected.isEmpty()) ids.add(selected.iterator().next());
		command.add("ids", ids);
		if (hit != null) {
			command.addProperty("x", hit.field_1352); command.addProperty("y", hit.field_1351); command.addProperty("z", hit.field_1350);
		}
		send(command);
	}

	/** Sends a radio form request while a workshop profile is active outside inventory-only mode. */
	public boolean radioForm(String request, JsonObject data, boolean cancel) {
		// Requires a challenge, an active workshop profile, a connection and the payload channel.
		// The form data travels as a JSON string inside the "data" field.
		if (battleChallenge.isEmpty() || !WorkshopState.active || inventoryOnly || class_310.method_1551().method_1562() == null
				|| !ClientPlayNetworking.canSend(ClientPayload.ID)) return false;
		JsonObject command = new JsonObject();
		command.addProperty("v", 1);
		command.addProperty("op", "radio_form");
		command.addProperty("challenge", battleChallenge);
		command.addProperty("request", request);
		command.addProperty("data", data.toString());
		command.addProperty("cancel", cancel);
		ChannelRegistry.sendPayload(new ClientPayload(command.toString()));
		return true;
	}

	/**
	 * Returns "" when the avatar pose is already available or the request cannot be sent. Returns
	 * the pending request id when one already exists. Otherwise it sends a new random request id
	 * and returns it.
	 */
	public String openInventoryAvatar() {
		if (AvatarPose.isAvailable()) return "";
		if (!AvatarPose.getRequest().isEmpty()) return AvatarPose.getRequest();
		if (battleChallenge.isEmpty() || class_310.method_1551().method_1562() == null || !ClientPlayNetworking.canSend(ClientPayload.ID)) return "";
		String request = UUID.randomUUID().toString();
		JsonObject payload = new JsonObject();
		payload.addProperty("v", 1);
		payload.addProperty("op", "avatar_preview_open");
		payload.addProperty("challenge", battleChallenge);
		payload.addProperty("request", request);
		ChannelRegistry.sendPayload(new ClientPayload(payload.toString()));
		AvatarPose.setRequest(request);
		return request;
	}

	/** Resends an existing avatar preview request. */
	public void resendInventoryAvatar(String request) {
		if (battleChallenge.isEmpty() || request == null || request.isEmpty() || class_310.method_1551().method_1562() == null || !ClientPlayNetworking.canSend(ClientPayload.ID)) return;
		JsonObject payload = new JsonObject();
		payload.addProperty("v", 1);
		payload.addProperty("op", "avatar_preview_open");
		payload.addProperty("challenge", battleChallenge);
		payload.addProperty("request", request);
		ChannelRegistry.sendPayload(new ClientPayload(payload.toString()));
	}

	public void closeInventoryAvatar(String request) {
		if (battleChallenge.isEmpty() || request == null || request.isEmpty() || class_310.method_1551().method_1562() == null || !ClientPlayNetworking.canSend(ClientPayload.ID)) return;
		JsonObject payload = new JsonObject();
		payload.addProperty("v", 1);
		payload.addProperty("op", "avatar_preview_close");
		payload.addProperty("challenge", battleChallenge);
		payload.addProperty("request", request);
		ChannelRegistry.sendPayload(new ClientPayload(payload.toString()));
	}

	public double[] minimapBounds() {
		// Uses build polygons when there are any, otherwise region polygons. The result is {minX,
		// minZ, maxX, maxZ}. When there are no points, x0 stays above x1 and the method returns
		// null.
		var polygons = !StructurePreview.polygons.isEmpty() ? StructurePreview.polygons : regionPolygons;
		double x0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
		for (double[][] polygon : polygons) for (double[] point : polygon) {
			x0 = Math.min(x0, point[0]); z0 = Math.min(z0, point[1]); x1 = Math.max(x1, point[0]); z1 = Math.max(z1, point[1]);
		}
		return x0 > x1 ? null : new double[]{x0, z0, x1, z1};
	}

	private boolean insideTunnel(class_243 point) { return insidePolygons(regionTunnels, point); }

	public boolean insideRegion(class_243 point) {
		// With no region polygons, every point counts as inside.
		if (regionPolygons.isEmpty()) return true;
		return insidePolygons(regionPolygons, point);
	}

	/**
	 * Even-odd test on x/z for each polygon, returning true for the first polygon that contains
	 * the point. Each edge that crosses the point's z level to the right of the point flips
	 * inside. The first condition ensures that the edge's two z values differ, so the division is
	 * never by zero. For example, a point inside a square crosses one edge and ends up inside.
	 */
	private static boolean insidePolygons(List<double[][]> polygons, class_243 point) {
		for (double[][] polygon : polygons) {
			boolean inside = false;
			for (int a = 0, b = polygon.length - 1; a < polygon.length; b = a++) {
				double[] first = polygon[a], second = polygon[b];
				if ((first[1] > point.field_1350) != (second[1] > point.field_1350)
						&& point.field_1352 < (second[0] - first[0]) * (point.field_1350 - first[1]) / (second[1] - first[1]) + first[0])
					inside = !inside;
			}
			if (inside) return true;
		}
		return false;
	}

	/**
	 * Prefers the loaded snapshot. A roster unit is turned into a UnitState with a 0.8 × 1.8 size,
	 * no entity, not hostile and controllable.
	 */
	public UnitState selectedUnit(int id) {
		UnitState loaded = units.get(id);
		if (loaded != null) return loaded;
		RosterUnit remote = roster.get(id);
		return remote == null ? null : new UnitState(remote.id(), remote.position(), remote.hp(), remote.maxHp(),
				remote.spec(), remote.task(), remote.group(), remote.movable(), remote.icon(), 0.8, 1.8,
				remote.actions(), -1, "", false, null, remote.canBuild(), remote.canRepair(), "AUTO", 0, true);
	}

	private static List<UnitAction> rosterActions(JsonObject object) {
		if (!object.has("actions")) return List.of();
		List<UnitAction> actions = new ArrayList<>();
		for (var element : object.getAsJsonArray("actions")) {
			JsonObject action = element.getAsJsonObject();
			// Roster action icons are paper stacks carrying only the action's cmd value, with no
			// lore or ticket.
			class_1799 stack = new class_1799(class_1802.field_8407);
			stack.method_57379(class_9334.field_49637, new class_9280(
					List.of(action.get("cmd").getAsFloat()), List.of(),
					List.of(), List.of()));
			actions.add(new UnitAction(action.get("task").getAsString(), action.get("enabled").getAsBoolean(),
					stack, List.of(), ""));
		}
		return List.copyOf(actions);
	}

	public List<RosterUnit> sortedRoster() {
		// Finds the nearest distance per region, so whole regions are ordered by their closest
		// unit.
		Map<Integer, Double> nearest = new HashMap<>();
		for (RosterUnit unit : roster.values())
			nearest.merge(unit.region(), unit.distance(), Math::min);
		// Dead units are left out. The current zone comes first, then other regions by nearest
		// unit, region id, spec, task, distance and id. For example, region 2 with a unit at 10
		// comes before region 1 whose nearest unit is at 40.
		return roster.values().stream().filter(unit -> unit.hp() > 0.0).sorted(
				Comparator.<RosterUnit>comparingInt(unit -> unit.region() == zone ? 0 : 1)
						.thenComparingDouble(unit -> nearest.getOrDefault(unit.region(), Double.MAX_VALUE))
						.thenComparingInt(RosterUnit::region)
						.thenComparing(RosterUnit::spec)
						.thenComparing(RosterUnit::task)
						.thenComparingDouble(RosterUnit::distance)
						.thenComparingInt(RosterUnit::id)).toList();
	}

	public boolean sameRosterWork(RosterUnit a, RosterUnit b) {
		return a.spec().equals(b.spec()) && a.task().equals(b.task());
	}

	/**
	 * Excludes traders, healers and units busy building, repairing, crafting or posted as
	 * stationary archers.
	 */
	public boolean hasAttacker() {
		return selected.stream().map(this::selectedUnit).filter(Objects::nonNull)
				.anyMatch(unit -> !unit.hostile()
					&& unit.hp() > 0.0
					&& !java.util.Set.of("TRADER", "HEALER").contains(unit.spec())
					&& !java.util.Set.of("BUILDING", "REPAIRING", "AUTO_REPAIR",
						"CRAFTING_CARPENTRY", "STATIONARY_ARCHER").contains(unit.task()));
	}

	public void attack(UnitState target) {
		// Only hostile targets are attacked, and only when a selected unit can attack. From
		// feature level 6 the attack goes through combatOrder with the target's UUID.
		if (!target.hostile() || !hasAttacker()) return;
		if (serverFeatures >= 6) { combatOrder("ATTACK", null, target.entityUuid()); return; }
		JsonObject command = command("attack");
		JsonArray ids = new JsonArray();
		selected.forEach(ids::add);
		command.add("ids", ids);
		command.addProperty("target", target.entityUuid());
		send(command);
	}

	public void focusUnit(int id) {
		RosterUnit unit = roster.get(id);
		// Units the roster marks unavailable are ignored. A focus in another region shows the
		// region cover for 1.25 s.
		if (unit == null || !unit.available()) return;
		JsonObject command = command("focus_unit");
		JsonArray ids = new JsonArray();
		ids.add(id);
		command.add("ids", ids);
		send(command);
		if (unit.region() != zone) regionCoverUntil = System.currentTimeMillis() + 1_250L;

	}

	public void jumpToRaid() {
		// Works only when a raid zone is set and that zone appears as an enabled region choice. It
		// also leaves portal mode.
		if (!active || exiting || battleMode || raidZone == 0 || regionChoices.stream().noneMatch(region ->
				region.id() == raidZone && region.enabled())) return;
		portalSource = "";
		portalSelection.clear();
		JsonObject command = command("region");
		command.addProperty("zone", raidZone);
		send(command);
		regionMenu = false;
		regionCoverUntil = System.currentTimeMillis() + 1_250L;
		raidZone = 0;
	}

	/** True while the region menu was opened from a portal. */
	public boolean portalRegionMenu() {
		return !portalSource.isEmpty();
	}

	public boolean canChooseRegion(RegionChoice region) {
		// The normal menu follows enabled. The portal menu allows portal-enabled regions other
		// than the current one, or the current region only when every snapshotted unit is in the
		// roster and in another region. A missing roster entry blocks the choice.
		if (!portalRegionMenu()) return region.enabled();
		return region.portal() && !region.current() || region.current() && portalSelection.stream()
				.allMatch(id -> { RosterUnit roster = this.roster.get(id); return roster != null && roster.region() != zone; });
	}

	/** Asks the server for HUD tips at most once per second. */
	public void requestHudInfo() {
		long now = System.currentTimeMillis();
		// Skipped while inactive, while exiting, or within 1000 ms of the previous request.
		if (!active || exiting || now - hudRequestAt < 1_000L) return;
		hudRequestAt = now;
		send(command("hud_info"));
	}

	public void changeRegion() {
		// Opening or closing the menu this way always leaves portal mode.
		portalSource = "";
		portalSelection.clear();
		regionMenu = !regionMenu;
	}

	public void chooseRegion(int id) {
		// The id must name a region that canChooseRegion accepts in the current mode.
		if (!active || exiting || regionChoices.stream()
				.noneMatch(value -> value.id() == id && canChooseRegion(value))) return;
		// Portal mode sends the snapshotted units through the portal structure without showing the
		// region cover. The normal path moves the view and shows the cover.
		if (!portalSource.isEmpty()) {
			JsonObject payload = command("portal_selected");
			payload.addProperty("structure", portalSource);
			payload.addProperty("zone", id);
			JsonArray ids = new JsonArray();
			portalSelection.forEach(ids::add);
			payload.add("ids", ids);
			send(payload);
			portalSource = "";
			portalSelection.clear();
			regionMenu = false;
			return;
		}
		JsonObject command = command("region");
		command.addProperty("zone", id);
		send(command);
		regionMenu = false;
		regionCoverUntil = System.currentTimeMillis() + 1_250L;
	}

	public List<UnitState> freeWorkers() {
		// Friendly, alive, ungrouped, idle units with a peaceful spec.
		return units.values().stream().filter(unit -> !unit.hostile() && unit.hp() > 0.0 && unit.group() == 0
				&& unit.task().equals("IDLE") && PEACEFUL_SPECS.contains(unit.spec())).toList();
	}

	/**
	 * Sends "exit" once. The session ends when a state with active=false arrives, and tick resends
	 * every 2 s until then.
	 */
	public void exit() {
		if (!active || exiting) return;
		exiting = true;
		exitAt = System.currentTimeMillis();
		ZoneBorderRenderer.hideUnlessTournament();
		send(command("exit"));
		note("Выход из режима контроля…");
	}

	/**
	 * World models require a bound "workshop" layout for the current challenge outside
	 * inventory-only mode.
	 */
	public boolean acceptsWorldModels() { return !inventoryOnly && !battleChallenge.isEmpty() && inventorySession.matches(battleChallenge, "workshop"); }

	public boolean isWorkshopSession() {
		return inventorySession.matches(battleChallenge, "workshop") || inventorySession.matches(battleChallenge, "workshop_v2");
	}

	/** Clears Workshop-only UI and world state while preserving game-only inventory screens. */
	private void disableInventory(class_310 client) {
		inventorySession.unbind();
		WorkshopState.reset();
		AvatarPose.clear();
		NameRegistry.reset();
		WorkshopInventoryScreen.resetAvatarRenderer();
		reset(client);
		// A workshop inventory screen still open is replaced with a class_490 for the player, or
		// closed when there is no player.
		if (client.field_1755 instanceof WorkshopInventoryScreen) client.method_1507(client.field_1724 == null ? null : new class_490(client.field_1724));
	}

	private void receive(class_310 client, String json) {
		// The whole handler sits inside one try. A missing field or a wrong type throws, and the
		// catch at the end tears the session down.
		try {
		JsonObject object = JsonParser.parseString(json).getAsJsonObject();
		String type = object.get("type").getAsString();
		boolean storageMessage = type.equals("storage") || type.equals("storage_closed");
		// Messages with "v" must use version 1. Messages without it are accepted only for storage
		// and feedback.
		if (object.has("v")) {
			if (object.get("v").getAsInt() != 1) return;
		} else if (!storageMessage && !type.equals("feedback")) return;
		switch (type) {
			case "hello" -> {
				// Clears the previous challenge's state before storing the new challenge.
				disableInventory(client);
				battleChallenge = object.get("challenge").getAsString();
				inventoryOnly = object.has("inventoryOnly") && object.get("inventoryOnly").getAsBoolean();
				if (object.has("inventoryLayout")) stageOne = "workshop".equals(object.get("inventoryLayout").getAsString());
				JsonObject reply = command("hello");
				reply.addProperty("challenge", object.get("challenge").getAsString());
				reply.addProperty("version", BuildInfo.version);
				send(reply);
				// The reply, which includes the client version, is always sent. A mismatched
				// requiredVersion then disables the inventory again and skips binding.
				if (object.has("requiredVersion") && !BuildInfo.version.equals(object.get("requiredVersion").getAsString())) { disableInventory(client); return; }
				// The avatar request is sent only when the session binds to the given layout.
				if (object.has("inventoryLayout") && inventorySession.bind(battleChallenge, object.get("inventoryLayout").getAsString(), inventoryOnly))
					openInventoryAvatar();
			}
			case "inventory_profile" -> {
				if (object.has("challenge") && object.has("layout")
						&& inventorySession.matches(object.get("challenge").getAsString(), object.get("layout").getAsString())) {
					WorkshopState.load(object);
				}
			}
			case "inventory_disabled" -> disableInventory(client);
			// Challenge-checked messages are ignored when no challenge is set. A message missing
			// its challenge field throws and resets the session.
			case "portal_zone" -> { if (!battleChallenge.isEmpty() && battleChallenge.equals(object.get("challenge").getAsString())) ZoneBorderRenderer.loadZone(object); }
			case "portal_fade" -> {
				if (!battleChallenge.isEmpty() && battleChallenge.equals(object.get("challenge").getAsString())) {
					String portalPhase = object.get("phase").getAsString();
					if (portalPhase.equals("out")) PortalFadeOverlay.start(object.get("ms").getAsInt());
					else if (portalPhase.equals("in")) PortalFadeOverlay.hideAndNotify(object.get("glitch").getAsInt());
					else PortalFadeOverlay.cancel();
				}
			}
			case "world_map" -> {
				if (!battleChallenge.isEmpty() && battleChallenge.equals(object.get("challenge").getAsString())) {
					// A bad map packet is logged here and does not end the session.
					try { MinimapOverlay.applyZonePacket(object); } catch (RuntimeException exception) { LOG.warn("Invalid world map", exception); }
				}
			}
			case "riddle" -> {
				if (!battleChallenge.isEmpty() && battleChallenge.equals(object.get("challenge").getAsString())) {
					try { RiddleBubbles.upsertBubble(object); } catch (RuntimeException exception) { LOG.warn("Invalid riddle", exception); }
				}
			}
			case "riddle_hide" -> {
				if (!battleChallenge.isEmpty() && battleChallenge.equals(object.get("challenge").getAsString())) {
					try { RiddleBubbles.removeBubble(object); } catch (RuntimeException exception) { LOG.warn("Invalid riddle hide", exception); }
				}
			}
			case "world_map_units" -> { if (!battleChallenge.isEmpty() && battleChallenge.equals(object.get("challenge").getAsString())) try { MinimapOverlay.applyUnitsPacket(object); } catch (RuntimeException exception) { LOG.warn("Invalid world map units", exception); } }
			case "screen_glitch" -> {
				if (!battleChallenge.isEmpty() && battleChallenge.equals(object.get("challenge").getAsString()))
					ScreenGlitch.start(object.get("out").getAsInt(), object.get("hold").getAsInt(), object.get("in").getAsInt());
			}
			case "inventory_sponsors" -> {
				// Sponsor parts are accepted only in inventory-only mode.
				if (inventoryOnly && battleChallenge.equals(object.get("challenge").getAsString())) {
					try { NameRegistry.receivePart(object); } catch (RuntimeException exception) { LOG.warn("Invalid inventory sponsor list", exception); }
				}
			}
			case "inventory_avatar_pose" -> AvatarPose.load(object);
			case "mod_list_request" -> { if (!battleChallenge.isEmpty() && battleChallenge.equals(object.get("challenge").getAsString())) modInventory.queueModReport(object); }
			case "context" -> {
				// Ignores replies for other sessions and any key other than the latest one
				// requested.
				if (!active || !session.equals(object.get("session").getAsString()) || !requestedContextKey.equals(object.get("key").getAsString())) return;
				contextReplyKey = object.get("key").getAsString();
				contextKind = object.get("kind").getAsString();
				contextIcon = object.get("cmd").getAsInt();
			}
			case "professions" -> {
				if (!active || !session.equals(object.get("session").getAsString())) return;
				professionUnit = object.get("unit").getAsInt();
				professionTicket = object.has("ticket") ? object.get("ticket").getAsString() : "";
				// The old offer is dropped even if the new one fails the selection check, so a
				// stale offer is never shown.
				professions.clear(); professionUnits.clear();
				if (object.has("units")) for (var value : object.getAsJsonArray("units")) professionUnits.add(value.getAsInt());
				else professionUnits.add(professionUnit);
				// If the selection no longer matches, professions stays empty and no choices are
				// shown.
				if (!professionSelectionValid()) return;
				for (var element : object.getAsJsonArray("choices")) {
					JsonObject choice = element.getAsJsonObject();
					professions.add(new ProfessionChoice(choice.get("id").getAsString(), choice.get("name").getAsString(),
						icon("minecraft:paper", choice.get("cmd").getAsInt()), choice.get("enabled").getAsBoolean(),
						choice.get("current").getAsBoolean(), choice.get("description").getAsString(), lore(choice)));
				}
			}
			case "hud_info" -> {
				if (!active || !session.equals(object.get("session").getAsString()) || !object.has("tips")) return;
				hudTips.clear();
				for (var group : object.getAsJsonObject("tips").entrySet()) {
					List<String> lines = new ArrayList<>();
					for (var line : group.getValue().getAsJsonArray())
						if (lines.size() < 24) lines.add(line.getAsString());
					hudTips.put(group.getKey(), lines);
				}
			}
			case "storage" -> {
				if (!active || !session.equals(object.get("session").getAsString())) return;
				try { storage.handleResponse(object, client); }
				catch (RuntimeException exception) { LOG.warn("Invalid storage snapshot", exception); storage.close(); note("Не удалось прочитать склад. Откройте его заново."); }
			}
			case "storage_closed" -> {
				if (session.equals(object.get("session").getAsString()) && storage.requestId.equals(object.get("request").getAsString())) storage.reset();
			}
			case "feedback" -> {
				// Feedback ends a pending placement and closes storage that is waiting for an
				// answer, since no other reply will follow.
				placementPending = false;
				if (storage.waiting) storage.close();
				note(object.get("text").getAsString());
			}
			case "structures" -> {
				if (!active || !session.equals(object.get("session").getAsString())) return;
				int part = object.get("part").getAsInt();
				int parts = object.get("parts").getAsInt();
				long partRevision = object.get("revision").getAsLong();
				// Part 0 always starts a new revision, even in the middle of another one.
				if (part == 0) {
					pendingStructures.clear();
					structureRevision = partRevision;
					structurePart = 0;
				}
				// Drops a part when the count is outside 1..8, or the part is out of order, or it
				// belongs to another revision. For example, with parts=3, if part 1 is lost then
				// part 2 is dropped (structurePart is still 1), and nothing is committed until the
				// next part 0.
				if (parts < 1 || parts > 8 || part != structurePart || partRevision != structureRevision) return;
				for (var element : object.getAsJsonArray("structures")) {
					JsonObject structure = element.getAsJsonObject();
					String key = structure.get("key").getAsString();
					pendingStructures.put(key, new StructureInfo(key,
						structure.get("name").getAsString(), structure.get("title").getAsString(),
						structure.get("level").getAsInt(), vector(structure.getAsJsonArray("min")),
						vector(structure.getAsJsonArray("max")), structure.get("hp").getAsDouble(),
						structure.get("maxHp").getAsDouble(), icon("minecraft:paper", structure.get("cmd").getAsInt()),
						structure.has("repairing") && structure.get("repairing").getAsBoolean(),
						structure.has("constructing") && structure.get("constructing").getAsBoolean()));
				}
				// Commits only after the last part, so readers never see a half-filled map.
				if (++structurePart != parts) return;
				structures.clear();
				structures.putAll(pendingStructures);
			}
			case "structure_ui" -> {
				if (!active || !session.equals(object.get("session").getAsString())) return;
				int part = object.get("part").getAsInt();
				int parts = object.get("parts").getAsInt();
				long partRevision = object.get("revision").getAsLong();
				if (part == 0) {
					pendingActions.clear();
					uiRevision = partRevision;
					uiPart = 0;
				}
				if (parts < 1 || parts > 8 || part != uiPart || partRevision != uiRevision) return;
				for (var element : object.getAsJsonArray("actions")) {
					JsonObject action = element.getAsJsonObject();
					List<String> lines = new ArrayList<>();
					for (var line : action.getAsJsonArray("tooltip")) lines.add(line.getAsString());
					class_1799 stack = icon(action.get("item").getAsString(), action.get("cmd").getAsInt());
					// The model override is applied only when the matching item model file exists
					// in the loaded resources.
					if (action.has("model")) {
						class_2960 model = class_2960.method_60654(action.get("model").getAsString());
						if (client.method_1478().method_14486(class_2960.method_60655(model.method_12836(),
								"items/" + model.method_12832() + ".json")).isPresent())
							stack.method_57379(class_9334.field_54199, model);
					}
					pendingActions.add(new StructureAction(action.get("slot").getAsInt(), action.get("name").getAsString(),
						stack, action.get("enabled").getAsBoolean(), List.copyOf(lines),
						action.has("hireFormix") && action.get("hireFormix").getAsBoolean(),
						action.has("summon") && action.get("summon").getAsBoolean()));
				}
				if (++uiPart != parts) return;
				// Selection, nonce and actions change together at commit time, so actions always
				// belong to the menu they arrived with.
				selectedStructure = object.get("selected").getAsString();
				menuNonce = object.has("nonce") ? object.get("nonce").getAsString() : "";
				structureActions = List.copyOf(pendingActions);
				boolean nowMoving = object.has("moving") && object.get("moving").getAsBoolean();
				if (nowMoving) {
					placing = object.get("name").getAsString();
					StructurePreview.movingVariant = object.get("level").getAsInt();
					// Starting a move resets rotation. Ending a move, shown by moving going false,
					// also ends placement.
					if (!moving) buildRotation = 0;
					movingBlueprint = new Blueprint(placing, DisplayNames.buildingName(placing), icon("minecraft:paper", 11988), true, "",
						List.of(), vector(object.getAsJsonArray("min")), vector(object.getAsJsonArray("max")),
						vector(object.getAsJsonArray("center")));
				}
				if (moving && !nowMoving) { placing = ""; movingBlueprint = null; }
				moving = nowMoving;
			}
			case "roster" -> {
				if (!active || !session.equals(object.get("session").getAsString())) return;
				int part = object.get("part").getAsInt(), parts = object.get("parts").getAsInt();
				// Unlike structures, the count is checked before part 0 resets the staging map,
				// and there is no revision check.
				if (parts < 1 || parts > 8) return;
				if (part == 0) { pendingRoster.clear(); rosterPart = 0; }
				if (part != rosterPart) return;
				for (var element : object.getAsJsonArray("units")) {
					JsonObject unit = element.getAsJsonObject();
					int rosterId = unit.get("id").getAsInt();
					readTemporaryLifetime(rosterId, unit);
					pendingRoster.put(rosterId, new RosterUnit(rosterId, unit.get("spec").getAsString(),
						unit.get("task").getAsString(), unit.get("hp").getAsDouble(), unit.get("maxHp").getAsDouble(),
						icon("minecraft:paper", unit.get("cmd").getAsInt()), unit.get("region").getAsInt(),
						unit.get("available").getAsBoolean(), unit.has("distance") ? unit.get("distance").getAsDouble()
							: Double.MAX_VALUE, new class_243(unit.has("x") ? unit.get("x").getAsDouble() : 0,
							unit.has("y") ? unit.get("y").getAsDouble() : 0, unit.has("z") ? unit.get("z").getAsDouble() : 0),
							unit.has("canBuild") && unit.get("canBuild").getAsBoolean(),
							unit.has("canRepair") && unit.get("canRepair").getAsBoolean(),
							unit.has("movable") && unit.get("movable").getAsBoolean(),
							unit.has("group") ? unit.get("group").getAsInt() : 0,
							unit.has("destination") ? vector(unit.getAsJsonArray("destination")) : null,
							unit.has("via") ? vector(unit.getAsJsonArray("via")) : null, rosterActions(unit)));
				}
				if (++rosterPart != parts) return;
				roster.clear();
				roster.putAll(pendingRoster);
				// Temporary lifetimes of units that are now in neither map are dropped after the
				// new roster is committed.
				pruneTemporaryLifetimes();
			}
			case "unit_focus" -> {
				if (!active || !session.equals(object.get("session").getAsString())) return;
				// The camera jumps without smoothing, since renderCamera and sentCamera are set to
				// the same point, and the selection becomes that single unit.
				camera = vector(object.getAsJsonArray("camera"));
				renderCamera = camera;
				sentCamera = camera;
				anchor = camera;
				yaw = object.get("yaw").getAsFloat();
				pitch = object.get("pitch").getAsFloat();
				clearStructureSelection();
				selected.clear();
				selected.add(object.get("id").getAsInt());
				if (object.get("changed").getAsBoolean()) regionCoverUntil = System.currentTimeMillis() + 1_250L;
			}
			case "blueprint" -> {
				if (active && session.equals(object.get("session").getAsString())) {
					StructurePreview.addPart(object);
				}
			}
			case "build_catalog" -> {
				if (!active || !session.equals(object.get("session").getAsString())) return;
				// The catalog replaces buildings, collector points and ignored blocks as a whole.
				buildings.clear();
				collectorPoints.clear();
				ignoredPlacementBlocks.clear();
				if (object.has("ignoredPlacementBlocks"))
					for (var blockId : object.getAsJsonArray("ignoredPlacementBlocks")) ignoredPlacementBlocks.add(blockId.getAsString());
				if (object.has("collectorPoints"))
					for (var pointElement : object.getAsJsonArray("collectorPoints")) {
						JsonObject point = pointElement.getAsJsonObject();
						collectorPoints.computeIfAbsent(point.get("name").getAsString(), ignored -> new ArrayList<>())
							.add(new class_243(point.get("x").getAsDouble(), point.get("y").getAsDouble(), point.get("z").getAsDouble()));
					}
				for (var element : object.getAsJsonArray("buildings")) {
					JsonObject building = element.getAsJsonObject();
					class_1799 stack = new class_1799(class_1802.field_8407);
					stack.method_57379(class_9334.field_49637, new class_9280(
						List.of(building.get("cmd").getAsFloat()), List.of(), List.of(), List.of()));
					List<String> lines = new ArrayList<>();
					for (var line : building.getAsJsonArray("tooltip")) lines.add(line.getAsString());
					String key = building.get("id").getAsString();
					buildings.put(key, new Blueprint(key,
						building.get("name").getAsString(), stack, building.get("enabled").getAsBoolean(),
						building.get("reason").getAsString(), List.copyOf(lines),
						vector(building.getAsJsonArray("min")), vector(building.getAsJsonArray("max")),
						vector(building.getAsJsonArray("center"))));
				}
			}
			case "build_preview", "build_result" -> {
				if (!active || !session.equals(object.get("session").getAsString())) return;
				// The ticket is stored with the key it was issued for. placeBuilding commits only
				// while its current placementKey equals that key.
				previewTicket = object.has("ticket") ? object.get("ticket").getAsString() : "";
				previewTicketKey = object.get("key").getAsString();
				previewKey = object.get("key").getAsString();
				previewAllowed = object.get("allowed").getAsBoolean();
				previewReason = object.get("reason").getAsString();
				// A result ends the pending commit. An allowed result also ends placement, and a
				// refused one shows the reason.
				if (object.get("type").getAsString().equals("build_result")) {
					placementPending = false;
					if (previewAllowed) { placing = ""; moving = false; }
					else note(previewReason);
				}
			}
			case "state" -> {
				// Region lists, flags and zone bounds are applied before the active check, so they
				// also take effect in a state that ends the session.
				if (object.has("regionLore") && object.get("regionLore").isJsonObject())
					MapScreen.loadDescriptions(object.getAsJsonObject("regionLore"));
				if (object.has("regionChoices")) {
					regionChoices.clear();
					for (var element : object.getAsJsonArray("regionChoices")) {
						JsonObject region = element.getAsJsonObject();
						regionChoices.add(new RegionChoice(region.get("id").getAsInt(), region.get("name").getAsString(),
							icon("minecraft:paper", region.get("cmd").getAsInt()), region.get("enabled").getAsBoolean(),
							region.get("current").getAsBoolean(), region.get("reason").getAsString(),
							region.has("portal") ? region.get("portal").getAsBoolean() : region.get("enabled").getAsBoolean()));
					}
				}
				raidZone = object.has("raidZone") ? object.get("raidZone").getAsInt() : 0;
				serverFeatures = object.has("features") ? object.get("features").getAsInt() : 0;
				battleMode = object.has("battle") && object.get("battle").getAsBoolean();
				battlePreparation = battleMode && object.has("battlePreparation") && object.get("battlePreparation").getAsBoolean();
				arenaReady = object.has("arenaReady") && object.get("arenaReady").getAsBoolean();
				canReady = !object.has("canReady") || object.get("canReady").getAsBoolean();
				arenaCenter = object.has("arenaCenter") ? vector(object.getAsJsonArray("arenaCenter")) : class_243.field_1353;
				placementMin = object.has("placementMin") ? vector(object.getAsJsonArray("placementMin")) : null;
				placementMax = object.has("placementMax") ? vector(object.getAsJsonArray("placementMax")) : null;
				if (object.has("buildPolygons")) {
					StructurePreview.polygons.clear();
					for (var polygon : object.getAsJsonArray("buildPolygons")) {
						JsonArray array = polygon.getAsJsonArray();
						double[][] points = new double[array.size()][2];
						for (int index = 0; index < array.size(); index++) {
							points[index][0] = array.get(index).getAsJsonArray().get(0).getAsDouble();
							points[index][1] = array.get(index).getAsJsonArray().get(1).getAsDouble();
						}
						StructurePreview.polygons.add(points);
					}
				}
				// Tunnels are cleared every time, while region polygons are replaced only when the
				// message includes them.
				regionTunnels.clear();
				if (object.has("regionTunnels")) {
					for (var tunnel : object.getAsJsonArray("regionTunnels")) {
						JsonArray array = tunnel.getAsJsonArray();
						double[][] points = new double[array.size()][2];
						for (int index = 0; index < array.size(); index++) {
							points[index][0] = array.get(index).getAsJsonArray().get(0).getAsDouble();
							points[index][1] = array.get(index).getAsJsonArray().get(1).getAsDouble();
						}
						regionTunnels.add(points);
					}
				}
				if (object.has("regionPolygons")) {
					regionPolygons.clear();
					for (var polygon : object.getAsJsonArray("regionPolygons")) {
						JsonArray array = polygon.getAsJsonArray();
						double[][] points = new double[array.size()][2];
						for (int index = 0; index < array.size(); index++) {
							points[index][0] = array.get(index).getAsJsonArray().get(0).getAsDouble();
							points[index][1] = array.get(index).getAsJsonArray().get(1).getAsDouble();
						}
						regionPolygons.add(points);
					}
				}
				ArenaBounds packetBounds = null;
				// The arena view is applied only for an active battle that sends both corners. In
				// every other case the zone is cleared with null.
				if (battleMode && object.get("active").getAsBoolean() && object.has("arenaViewMin") && object.has("arenaViewMax")) {
					class_243 minimum = vector(object.getAsJsonArray("arenaViewMin")), maximum = vector(object.getAsJsonArray("arenaViewMax"));
					packetBounds = new ArenaBounds(minimum.field_1352, minimum.field_1351, minimum.field_1350, maximum.field_1352, maximum.field_1351, maximum.field_1350);
				}
				ActiveZone.setZone(client, packetBounds);
				// Every state part refreshes the 5 s timeout, not only the last part.
				lastState = System.currentTimeMillis();
				if (!object.get("active").getAsBoolean()) {
					reset(client);
					return;
				}
				if (client.field_1724 == null || client.field_1687 == null) return;
				if (object.has("popupFonts")) {
					popupFonts.clear();
					for (var font : object.getAsJsonArray("popupFonts")) popupFonts.add(font.getAsString());
				}
				String packetWorld = object.get("world").getAsString();
				// A state for another world than the client's current one ends the session.
				if (!client.field_1687.method_27983().method_29177().toString().equals(packetWorld)) {
					reset(client);
					return;
				}
				String incomingSession = object.get("session").getAsString();
				int part = object.get("part").getAsInt();
				int parts = object.get("parts").getAsInt();
				long packetRevision = object.get("revision").getAsLong();
				// Unlike the other lists, a bad part index throws, which resets the session
				// through the catch.
				if (parts < 1 || parts > 32 || part < 0 || part >= parts) throw new IllegalArgumentException("Snapshot parts");
				if (part == 0) {
					pending.clear();
					revision = packetRevision;
					nextPart = 0;
				}
				if (revision != packetRevision || part != nextPart) return;
				// The first snapshot while inactive counts as a new session.
				boolean newSession = !active || !incomingSession.equals(session);
				class_243 incomingCamera = new class_243(object.getAsJsonArray("camera").get(0).getAsDouble(),
						object.getAsJsonArray("camera").get(1).getAsDouble(), object.getAsJsonArray("camera").get(2).getAsDouble());
				// A changed session id while active is treated as a reconnect. It keeps the roster
				// and selection but drops other per-session data.
				boolean reconnectSession = active && !session.isEmpty() && !incomingSession.equals(session);
				// A slide marks a portal transition. In that case the camera is not reset, and
				// only the first part moves the anchor.
				boolean portalTransition = (reconnectSession || part > 0 && incomingSession.equals(session))
					&& object.has("slide") && object.get("slide").getAsBoolean();
				if (active && newSession && !portalTransition) regionCoverUntil = System.currentTimeMillis() + 1_250L;
				// A new session id invalidates tickets, storage, temporary lifetimes and the
				// sequence counter.
				if (!incomingSession.equals(session)) {
					storage.reset();
					if (!reconnectSession) { roster.clear(); pendingRoster.clear(); }
					tempUnits.clear();
					commandSequence = 0L;
					professionTicket = "";
					previewTicket = "";
					previewTicketKey = "";
				}
				if (!portalTransition || part <= 0) {
					if (portalTransition) {
						anchor = incomingCamera;
						placementPending = false;
						previewKey = "";
						structureActions = List.of();
						structures.clear();
					} else if (newSession || object.get("resetCamera").getAsBoolean()) {
						camera = incomingCamera;
						renderCamera = incomingCamera;
						sentCamera = incomingCamera;
						frameTime = 0L;
						anchor = incomingCamera;
						if (!reconnectSession) selected.clear();
						exiting = false;
						zoom = object.has("cameraZoom") ? object.get("cameraZoom").getAsDouble() : IsometricProjection.SCALE;
						// Zone 4 has its own default angles when the packet gives none.
						initialYaw = object.has("cameraYaw") ? object.get("cameraYaw").getAsFloat() : (object.get("zone").getAsInt() == 4 ? 45.0f : IsometricProjection.YAW);
						initialPitch = object.has("cameraPitch") ? object.get("cameraPitch").getAsFloat() : (object.get("zone").getAsInt() == 4 ? 65.0f : IsometricProjection.PITCH);
						yaw = initialYaw;
						pitch = initialPitch;
						placementPending = false;
						placing = "";
						moving = false;
						selectedStructure = "";
						structureActions = List.of();
						structures.clear();
						buildings.clear();
					} else if (object.get("correctCamera").getAsBoolean() || sentCamera.method_1025(incomingCamera) > 80.0 * 80.0) {
						camera = incomingCamera;
						sentCamera = incomingCamera;
					}
				}
				session = incomingSession;
				world = packetWorld;
				zone = object.get("zone").getAsInt();
				Map<Integer, UnitState> parsed = new java.util.LinkedHashMap<>();
				var unitElements = object.getAsJsonArray("units");
				// Each part may carry at most 128 units. More throws and resets the session.
				if (unitElements.size() > 128) throw new IllegalArgumentException("Too many RTS units");
				for (var element : unitElements) {
					JsonObject unit = element.getAsJsonObject();
					int unitId = unit.get("id").getAsInt();
					class_2960 itemId = class_2960.method_60654(unit.get("item").getAsString());
					class_1792 item = class_7923.field_41178.method_63535(itemId);
					class_1799 stack = new class_1799(item);
					stack.method_57379(class_9334.field_49637, new class_9280(
						List.of(unit.get("cmd").getAsFloat()), List.of(), List.of(), List.of()));
					List<UnitAction> actions = new ArrayList<>();
					if (unit.has("actions")) for (var actionElement : unit.getAsJsonArray("actions")) {
						JsonObject action = actionElement.getAsJsonObject();
						class_1799 actionStack = new class_1799(class_1802.field_8407);
						actionStack.method_57379(class_9334.field_49637, new class_9280(
							List.of(action.get("cmd").getAsFloat()), List.of(), List.of(), List.of()));
						actions.add(new UnitAction(action.get("task").getAsString(), action.get("enabled").getAsBoolean(),
								actionStack, lore(action), action.has("ticket") ? action.get("ticket").getAsString() : ""));
					}
					readTemporaryLifetime(unitId, unit);
					// Same clamping and removal rules as readTimer, written out for abilityIn.
					if (unit.has("abilityIn")) {
						long milliseconds = Math.max(0L, Math.min(600_000L, unit.get("abilityIn").getAsLong()));
						if (milliseconds > 0L) abilityReady.put(unitId, System.nanoTime() + milliseconds * 1_000_000L);
						else abilityReady.remove(unitId);
					} else abilityReady.remove(unitId);
					readTimer(instinctReady, unitId, unit, "instinctIn");
					readTimer(instinctUntil, unitId, unit, "instinctOn");
					var loadedUnit = new UnitState(unitId, new class_243(unit.get("x").getAsDouble(),
							unit.get("y").getAsDouble(), unit.get("z").getAsDouble()), unit.get("hp").getAsDouble(),
							unit.get("maxHp").getAsDouble(), unit.get("spec").getAsString(), unit.get("task").getAsString(),
							unit.get("group").getAsInt(), unit.get("movable").getAsBoolean(), stack,
							unit.has("width") ? unit.get("width").getAsDouble() : 0.8,
							unit.has("height") ? unit.get("height").getAsDouble() : 1.8, List.copyOf(actions),
							unit.has("entityId") ? unit.get("entityId").getAsInt() : -1,
							unit.has("entityUuid") ? unit.get("entityUuid").getAsString() : "",
							unit.has("hostile") && unit.get("hostile").getAsBoolean(),
							unit.has("destination") ? vector(unit.getAsJsonArray("destination")) : null,
							unit.has("canBuild") && unit.get("canBuild").getAsBoolean(),
							unit.has("canRepair") && unit.get("canRepair").getAsBoolean(),
							unit.has("combatMode") ? unit.get("combatMode").getAsString() : "AUTO",
							unit.has("queuedOrders") ? unit.get("queuedOrders").getAsInt() : 0,
							unit.has("controllable") ? unit.get("controllable").getAsBoolean() : (!unit.has("hostile") || !unit.get("hostile").getAsBoolean()));
					parsed.put(unitId, loadedUnit);
				}
				pending.putAll(parsed);
				nextPart++;
				// Everything below runs once per revision, after the last part.
				if (nextPart != parts) return;
				tutorialObjective = object.has("tutorial") ? object.get("tutorial").getAsString() : "";
				tutorialWorkersNeeded = object.has("tutorialWorkersNeeded") ? object.get("tutorialWorkersNeeded").getAsInt() : 0;
				long now = System.nanoTime();
				for (var unit : pending.values()) {
					var old = units.get(unit.id());
					// Movement starts from where the old unit is currently drawn, so a unit does
					// not jump when a new snapshot arrives. New units start at their target.
					class_243 start = old == null ? unit.position() : position(old, 1.0f);
					motions.put(unit.id(), new Motion(start, unit.position(), now));
				}
				motions.keySet().retainAll(pending.keySet());
				units.clear(); units.putAll(pending);
				pruneTemporaryLifetimes();
				// Drops selected ids that are no longer known, and loaded units that have become
				// uncontrollable.
				selected.removeIf(id -> !units.containsKey(id) && !roster.containsKey(id));
				selected.removeIf(id -> units.containsKey(id) && !units.get(id).controllable());
				groups.clear();
				if (object.has("groups")) for (var groupElement : object.getAsJsonArray("groups")) {
					JsonObject group = groupElement.getAsJsonObject();
					class_1799 groupIcon = new class_1799(class_1802.field_8407);
					groupIcon.method_57379(class_9334.field_49637, new class_9280(
							List.of(group.get("cmd").getAsFloat()), List.of(), List.of(), List.of()));
					int groupId = group.get("id").getAsInt();
					List<GroupMember> members = new ArrayList<>();
					if (group.has("members")) for (var memberElement : group.getAsJsonArray("members")) {
						JsonObject member = memberElement.getAsJsonObject();
						members.add(new GroupMember(icon("minecraft:paper", member.get("cmd").getAsInt()),
							member.get("count").getAsInt(), DisplayNames.unitName(member.get("label").getAsString())));
					}
					// Without a "number", the label is the group's position: groups.size() + 1 is
					// read before put, so the first such group gets 1.
					groups.put(groupId, new UnitGroup(groupId, group.has("number") ? group.get("number").getAsInt()
							: groups.size() + 1, group.get("count").getAsInt(), group.get("military").getAsBoolean(),
							groupIcon, List.copyOf(members)));
				} else {
					// Without a "groups" list, groups are built from the units' group fields,
					// ordered by group id, with members counted per spec and every group marked
					// military.
					Map<Integer, List<UnitState>> legacy = new TreeMap<>();
					for (UnitState unit : units.values()) if (unit.group() > 0 && unit.controllable())
						legacy.computeIfAbsent(unit.group(), ignored -> new ArrayList<>()).add(unit);
					for (var entry : legacy.entrySet()) {
						List<GroupMember> members = new ArrayList<>();
						Map<String, List<UnitState>> byType = new LinkedHashMap<>();
						for (UnitState unit : entry.getValue()) byType.computeIfAbsent(unit.spec(), ignored -> new ArrayList<>()).add(unit);
						for (var typeEntry : byType.entrySet()) members.add(new GroupMember(typeEntry.getValue().getFirst().icon(),
								typeEntry.getValue().size(), DisplayNames.unitName(typeEntry.getKey())));
						groups.put(entry.getKey(), new UnitGroup(entry.getKey(), entry.getKey(), entry.getValue().size(),
								true, entry.getValue().getFirst().icon(), List.copyOf(members)));
					}
				}
				// On first activation, saves the two client settings that reset restores,
				// overrides them, and opens the RTS screen.
				if (!active) {
					previousHudHidden = client.field_1690.field_1842;
					previousChunkCulling = client.field_1730;
					client.field_1690.field_1842 = false;
					client.field_1730 = false;
					active = true;
					screen = new RtsScreen();
					client.method_1507(screen);
				}
			}
			default -> {
			}
		}
		} catch (RuntimeException exception) {
			LOG.warn("Invalid Workshop47 RTS payload; restoring client controls", exception);
			// Tries to tell the server the session is over before dropping all local state.
			if (!session.isEmpty()) try { send(command("exit")); } catch (RuntimeException ignored) {}
			reset(client);
		}
	}

	private void tick(class_310 client) {
		modInventory.sendNext();
		if (client.method_22683() != null && client.field_1687 != null && client.method_1562() != null) {
			// F6 is read directly from GLFW each tick and acts only on the transition from
			// released to pressed. It is ignored while a class_408 screen is open.
			boolean tournamentKey = GLFW.glfwGetKey(client.method_22683().method_4490(), GLFW.GLFW_KEY_F6) == GLFW.GLFW_PRESS;
			if (tournamentKey && !f6Pressed && !(client.field_1755 instanceof class_408)) {
				if (active && battleMode) exit();
				else if (!active && !inventoryOnly && !battleChallenge.isEmpty()) {
					// battle_enter is built without command(), so it carries the challenge instead
					// of a session or sequence.
					JsonObject payload = new JsonObject();
					payload.addProperty("v", 1);
					payload.addProperty("op", "battle_enter");
					payload.addProperty("challenge", battleChallenge);
					send(payload);
				}
			}
			f6Pressed = tournamentKey;
		}
		if (!active) return;
		long now = System.currentTimeMillis();
		storage.checkTimeout(now);
		// Reapplied every tick while active, so other code cannot switch it back on during the
		// session.
		client.field_1730 = false;
		// Resets when the client is disconnected, when no state has arrived for 5 s, or when the
		// world has changed.
		if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null
				|| now - lastState > 5_000L || !client.field_1687.method_27983().method_29177().toString().equals(world)) {
			reset(client);
			return;
		}
		// Clearing exiting lets exit() pass its guard and send "exit" again.
		if (exiting && now - exitAt > 2_000L) {
			exiting = false;
			exit();
		}
		// If the player closed every screen, the RTS screen is opened again.
		if (client.field_1755 == null) {
			RtsScreen current = screen == null ? (screen = new RtsScreen()) : screen;
			client.method_1507(current);
		}
		if (client.field_1755 == screen && !exiting) screen.update();
		// Reports the camera every 200 ms, moving the reported point at most 56 units per report.
		// For example, with a 140-unit gap the reports move 56, then 56, then the remaining 28.
		if (now - lastCameraSend > 200L && !exiting) {
			lastCameraSend = now;
			class_243 packetDelta = camera.method_1020(sentCamera);
			double distance = packetDelta.method_1033();
			sentCamera = distance > 56.0 ? sentCamera.method_1019(packetDelta.method_1021(56.0 / distance)) : camera;
			JsonObject command = command("camera");
			command.addProperty("x", sentCamera.field_1352);
			command.addProperty("y", sentCamera.field_1351);
			command.addProperty("z", sentCamera.field_1350);
			command.addProperty("yaw", yaw);
			command.addProperty("pitch", pitch);
			send(command);
		}
	}

	private static List<String> lore(JsonObject target) {
		List<String> strings = new ArrayList<>();
		if (target.has("tooltip")) for (var line : target.getAsJsonArray("tooltip")) strings.add(line.getAsString());
		return List.copyOf(strings);
	}

	private static class_1799 icon(String item, int cmd) {
		class_1799 stack = new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(item)));
		// A cmd of 0 or less leaves the stack without a class_9280 component.
		if (cmd > 0) stack.method_57379(class_9334.field_49637, new class_9280(
				List.of((float) cmd), List.of(), List.of(), List.of()));
		return stack;
	}

	public void cancelPlacement() {
		placementPending = false;
		// The server is told to cancel only when something was being placed or moved.
		if (active && (!placing.isEmpty() || moving)) send(command("cancel_preview"));
		placing = "";
		moving = false;
		previewKey = "";
	}

	public void selectStructure(String key) {
		// Selecting a structure clears unit selection, storage and placement. Its actions arrive
		// later in a structure_ui message.
		storage.close();
		cancelPlacement();
		selected.clear();
		selectedStructure = key;
		structureActions = List.of();
		JsonObject command = command("select_structure");
		command.addProperty("key", key);
		send(command);
	}

	public void clearStructureSelection() {
		storage.close();
		// clear_structure is sent only when a structure was selected during an active session.
		if (!selectedStructure.isEmpty() && active) send(command("clear_structure"));
		selectedStructure = "";
		structureActions = List.of();
	}

	public void structureAction(int slot, boolean secondary, boolean shift) {
		// Slot actions need the nonce from the latest committed menu.
		if (!active || selectedStructure.isEmpty() || menuNonce.isEmpty()) return;
		JsonObject command = command("structure_action");
		command.addProperty("key", selectedStructure);
		command.addProperty("nonce", menuNonce);
		command.addProperty("slot", slot);
		command.addProperty("right", secondary);
		command.addProperty("shift", shift);
		send(command);
	}

	private static class_243 vector(JsonArray values) {
		// A null array gives class_243.field_1353. A shorter array throws.
		return values == null ? class_243.field_1353 : new class_243(values.get(0).getAsDouble(), values.get(1).getAsDouble(),
				values.get(2).getAsDouble());
	}

	public IsometricProjection.Basis basis() {
		return IsometricProjection.basis(yaw, pitch);
	}

	public boolean hasBuilder() {
		return selected.stream().map(this::selectedUnit).anyMatch(unit ->
				unit != null && !unit.hostile() && unit.canBuild());
	}

	/** Steps down through ignored blocks, then snaps to a nearby collector point of the placed building. */
	public class_243 snapPlacement(class_243 hit) {
		class_638 world = class_310.method_1551().field_1687;
		// Moves down at most 8 blocks, stopping at the first block that passes method_26215 or
		// whose registry id is not listed in ignoredPlacementBlocks.
		if (world != null && !placing.isEmpty()) for (int step = 0; step < 8; step++) {
			class_2338 block = class_2338.method_49638(hit);
			class_2680 state = world.method_8320(block);
			if (state.method_26215() || !ignoredPlacementBlocks.contains(class_7923.field_41175.method_10221(state.method_26204()).toString()))
				break;
			hit = hit.method_1031(0.0, -1.0, 0.0);
		}
		// Moved buildings are never snapped to collector points.
		if (moving) return hit;
		class_243 nearest = null;
		// Limits snapping to points within a squared distance just above 36, so a point exactly 6
		// blocks away still snaps. For example, a point 5 blocks away (25) snaps, and one 7 blocks
		// away (49) does not.
		double distance = 36.000001;
		for (class_243 point : collectorPoints.getOrDefault(placing, List.of())) {
			double candidate = point.method_1025(hit);
			if (candidate < distance) { distance = candidate; nearest = point; }
		}
		if (nearest == null) return hit;
		// Snapped placements always use rotation 0.
		buildRotation = 0;
		return nearest;
	}

	public String placementKey(class_243 hit) {
		class_243 point = snapPlacement(hit);
		// Must stay in step with the key stored from build_preview. A commit is refused unless the
		// two are equal, so rotation and the truncated coordinates all count.
		return placing + "|" + buildRotation + "|" + (int)point.field_1352 + "|" + (int)point.field_1351 + "|" + (int)point.field_1350;
	}

	public void placeBuilding(class_243 target, boolean commit) {
		// Snapping happens first, so the preview, the key and the commit all use the same point.
		target = snapPlacement(target);
		if (!active || exiting || placing.isEmpty() || placementPending) return;
		var builder = selected.stream().map(this::selectedUnit)
				.filter(unit -> unit != null && unit.canBuild() && !unit.hostile())
				.findFirst().orElse(null);
		// Moving an existing building does not need a builder.
		if (builder == null && !moving) {
			if (commit) note("Выберите свободного строителя вне группы.");
			return;
		}
		// A commit needs a preview ticket for exactly this placement. The ticket is used once and
		// then cleared.
		if (commit && (previewTicket.isEmpty() || !previewTicketKey.equals(placementKey(target)))) {
			note("Подождите проверки места и повторите установку.");
			return;
		}
		JsonObject command = command(commit ? "build" : "build_preview");
		if (commit) {
			command.addProperty("ticket", previewTicket);
			previewTicket = "";
		}
		JsonArray ids = new JsonArray();
		if (builder != null) ids.add(builder.id());
		command.add("ids", ids);
		command.addProperty("moving", moving);
		command.addProperty("building", placing);
		command.addProperty("rotation", buildRotation);
		command.addProperty("key", placementKey(target));
		command.addProperty("x", target.field_1352);
		command.addProperty("y", target.field_1351);
		command.addProperty("z", target.field_1350);
		// Marks the commit as pending, which blocks further placement until a result or feedback
		// arrives.
		if (commit) placementPending = true;
		send(command);
	}

	public void rotate(float ryaw, float rpitch, class_243 anchored) {
		IsometricProjection.Vector3 forward = basis().forward();
		// Keeps the anchored point in place by measuring its depth along the current view
		// direction, clamped to 8..220. The new camera then sits at that depth behind the point in
		// the new direction.
		double distance = Math.max(8.0, Math.min(220.0, anchored.method_1020(renderCamera)
				.method_1026(new class_243(forward.x(), forward.y(), forward.z()))));
		float nextYaw = yaw + ryaw;
		// Pitch is kept within 20..85 degrees.
		float nextPitch = Math.max(20.0f, Math.min(85.0f, pitch + rpitch));
		IsometricProjection.Vector3 nextForward = IsometricProjection.basis(nextYaw, nextPitch).forward();
		class_243 nextCamera = anchored.method_1031(-nextForward.x() * distance, -nextForward.y() * distance,
				-nextForward.z() * distance);
		// The rotation is refused when the new camera leaves insideCamera. It is also refused when
		// it is more than 240 blocks from the anchor (57600 = 240 * 240), unless the camera is in
		// a tunnel outside the region and not in battle mode.
		if (nextCamera.method_1025(anchor) > 57600.0
			&& (battleMode || insideRegion(nextCamera) || !insideTunnel(nextCamera))
			|| !insideCamera(nextCamera)) return;
		// Yaw is kept within ±360 by remainder. Pitch stays as it was clamped.
		yaw = nextYaw % 360.0f;
		pitch = nextPitch;
		camera = nextCamera;
		renderCamera = nextCamera;
	}

	private class_243 clearTerrain(class_243 point) {
		class_310 client = class_310.method_1551();
		if (client.field_1687 == null) return point;
		IsometricProjection.Vector3 forward = basis().forward();
		class_243 safe = point;
		for (int step = 0; step < 32; step++) {
			class_2338 foot = class_2338.method_49638(safe);
			if (!client.field_1687.method_8393(foot.method_10263() >> 4, foot.method_10260() >> 4)) break;
			class_2338 head = foot.method_10084();
			if (client.field_1687.method_8320(foot).method_26220(client.field_1687, foot).method_1110()
					&& client.field_1687.method_8320(head).method_26220(client.field_1687, head).method_1110()) break;
			class_243 next = safe.method_1031(-forward.x() * 2.0, -forward.y() * 2.0, -forward.z() * 2.0);
			if (next.method_1025(anchor) > 57600.0
					|| next.field_1351 > client.field_1687.method_31600() + 48) break;
			safe = next;
		}
		return safe;
	}

	/**
	 * Uses the live entity's interpolated position when the entity exists, has not been removed,
	 * and has the expected UUID. Otherwise it blends the snapshot positions over 150 ms. For
	 * example, 75 ms into a motion gives the halfway point.
	 */
	public class_243 position(UnitState unit, float partialTick) {
		class_310 client = class_310.method_1551();
		if (client.field_1687 != null && unit.entityId() > 0) {
			class_1297 entity = client.field_1687.method_8469(unit.entityId());
			if (entity != null && !entity.method_31481() && (unit.entityUuid().isEmpty()
					|| entity.method_5845().equals(unit.entityUuid())))
				return entity.method_30950(partialTick);
		}
		Motion motion = motions.get(unit.id());
		if (motion == null) return unit.position();
		double progress = Math.max(0.0, Math.min(1.0, (System.nanoTime() - motion.startNanos()) / 150_000_000.0));
		return motion.from().method_35590(motion.to(), progress);
	}

	/**
	 * Linear search by display number. Returns null when no group has that number.
	 */
	public UnitGroup groupByNumber(int number) {
		for (UnitGroup group : groups.values()) if (group.number() == number) return group;
		return null;
	}

	/**
	 * Only loaded, controllable units are selected, so group members in other regions are not
	 * included. The 128-unit cap still applies.
	 */
	public void selectGroup(int groupId, boolean append) {
		clearStructureSelection();
		if (!append) selected.clear();
		for (UnitState unit : units.values())
			if (unit.controllable() && unit.group() == groupId) selected.add(unit.id());
		if (selected.isEmpty()) note("Юниты группы находятся в другом регионе или недоступны.");
	}

	public class_243 cameraForFrame() {
		long now = System.nanoTime();
		// The frame step is limited to 0.1 s, and the first frame assumes 0.05 s.
		double seconds = frameTime == 0L ? 0.05 : Math.min(0.1, (now - frameTime) / 1_000_000_000.0);
		frameTime = now;
		// Exponential approach to the target position. At 0.05 s per frame it covers 1 - e^-1 ≈
		// 63% of the remaining gap.
		renderCamera = renderCamera.method_35590(camera, 1.0 - Math.exp(-20.0 * seconds));
		return renderCamera;
	}

	/**
	 * Arguments arrive as dx, dz, dy and are passed on as x, y, z.
	 */
	public void pan(double dx, double dz, double dy) {
		class_243 next = camera.method_1031(dx, dy, dz);
		// Moves only within insideCamera, within 240 blocks of the anchor or inside a tunnel
		// outside the region, and within 180 blocks of the anchor's height.
		if (insideCamera(next) && (next.method_1025(anchor) < 57600.0
				|| !battleMode && !insideRegion(next) && insideTunnel(next))
				&& Math.abs(next.field_1351 - anchor.field_1351) < 180.0) camera = next;
	}

	public void reset(class_310 minecraft) {
		// Clears all session state. Client settings are restored only when active, since only then
		// were they saved.
		ZoneBorderRenderer.hideUnlessTournament();
		tutorialObjective = "";
		tutorialWorkersNeeded = 0;
		storage.reset();
		ActiveZone.setZone(minecraft, null);
		StructurePreview.clearAll();
		roster.clear();
		pendingRoster.clear();
		collectorPoints.clear();
		regionTunnels.clear();
		if (active) {
			minecraft.field_1690.field_1842 = previousHudHidden;
			minecraft.field_1730 = previousChunkCulling;
		}
		commandSequence = 0L;
		professionTicket = ""; previewTicket = ""; previewTicketKey = "";
		active = false;
		battleMode = false;
		battlePreparation = arenaReady = false;
		placementMin = placementMax = null;
		queueOrders = false;
		exiting = false;
		placementPending = false;
		professions.clear();
		regionChoices.clear();
		raidZone = 0;
		hudTips.clear();
		regionMenu = false;
		contextReplyKey = ""; contextKind = "";
		portalSource = "";
		portalSelection.clear();
		popupFonts.clear();
		placing = "";
		moving = false;
		structures.clear();
		pendingStructures.clear();
		structureActions = List.of();
		selectedStructure = "";
		hoveredStructure = "";
		hoveredUnit = 0;
		tempUnits.clear();
		buildings.clear();
		groups.clear();
		motions.clear();
		units.clear();
		pending.clear();
		revision = -1;
		nextPart = 0;
		selected.clear();
		session = "";
		// Closes the RTS screen only if it is the screen currently shown.
		if (minecraft.field_1755 instanceof RtsScreen) minecraft.method_1507(null);
		screen = null;
	}
}
