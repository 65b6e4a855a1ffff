/*
 * Stand-in for Fabric Loader and the game (host): the host run. It does what the loader and the
 * game do for this mod, and no more: it loads the game and the mod through HostClassLoader, which
 * applies the mod's accessor and invoker mixins, reads fabric.mod.json from the class path, creates the
 * client entrypoint and calls onInitializeClient, fires client start, resource reload,
 * configuration start and join, then plays a plain text script, one command a line:
 *   recv <channel> <json>         a play-phase server payload, handed to its receiver
 *   recv-config <channel> <json>  a configuration-phase server payload
 *   tick [n]                      n client ticks of 50 ms (default 1)
 *   key <glfw code> [ticks]       a key press (to the open screen, else to the key bindings,
 *                                 held down for the ticks, default 1)
 *   click <x> <y> [button]        a mouse click on the open screen
 *   type <text>                   characters typed into the open screen
 *   scroll <x> <y> <amount>       a mouse wheel turn over the open screen
 *   mods <bits>                   GLFW modifier bits (1 Shift) held for the keys and clicks that follow
 *   render                        one frame: prints the HUD's text, the open screen and its text
 *   disconnect                    leaves the server
 * It prints every payload the mod sends ("send <channel> <json>") and every screen change. The
 * window is a real GLFW window when a display is there (the mod reads some keys from GLFW).
 * System properties: workshop47mc.host.dir (game directory), workshop47mc.host.mods (other mod
 * ids that count as loaded), workshop47mc.host.pack (a resource pack folder with assets/).
 */
package net.fabricmc.loader.impl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.google.common.collect.ImmutableMultimap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.PropertyMap;

import org.lwjgl.glfw.GLFW;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.impl.networking.RegistrationPayload;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.HostClassLoader;
import net.minecraft.class_1041;
import net.minecraft.class_10442;
import net.minecraft.class_1060;
import net.minecraft.class_1071;
import net.minecraft.class_1144;
import net.minecraft.class_11701;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_1937;
import net.minecraft.class_2540;
import net.minecraft.class_2596;
import net.minecraft.class_2817;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_309;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_320;
import net.minecraft.class_324;
import net.minecraft.class_3264;
import net.minecraft.class_327;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_374;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_634;
import net.minecraft.class_6367;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_776;
import net.minecraft.class_7924;
import net.minecraft.class_8673;
import net.minecraft.class_8674;
import net.minecraft.class_8710;
import net.minecraft.class_898;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;
import net.minecraft.class_9779;

public final class HostRun {
	public static final int WIDTH = 854;
	public static final int HEIGHT = 480;

	public final class_310 client = class_310.method_1551();
	/** Every payload the mod sent, as "send <channel> <json>", oldest first. */
	public final List<String> sent = new ArrayList<>();
	private final PrintStream out;
	private final class_8674 configurationHandler = new class_8674();
	private class_634 playHandler;
	private final class_9779 tickCounter = ignoreFreeze -> 1.0F;
	private long lastTick = System.nanoTime();
	/** Keys held down for the key bindings, with the ticks left until their release. */
	private final Map<class_3675.class_306, Integer> held = new HashMap<>();
	/** GLFW modifier bits that key presses and clicks carry (the script's "mods"). */
	public int modifiers;

	private HostRun(PrintStream out) {
		this.out = out;
	}

	/** Loads the mod as Fabric does, sets up the game and connects, ready for a script. */
	public static HostRun start(PrintStream out) {
		HostRun host = new HostRun(out);
		host.setUpGame();
		host.loadEntrypoints();
		host.connect();
		return host;
	}

	private void setUpGame() {
		long handle = 0L;
		if (GLFW.glfwInit()) {
			handle = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "workshop47mc host", 0L, 0L);
		}
		client.window = new class_1041(handle, WIDTH, HEIGHT);
		client.field_1772 = new class_327();
		client.field_1690 = new class_315(client, FabricLoader.getInstance().getGameDir().toFile());
		client.field_1774 = new class_309();
		client.field_1761 = new class_636();
		client.resourceManager = new ResourceManager();
		client.textureManager = new class_1060(client.resourceManager);
		client.soundManager = new class_1144();
		client.toastManager = new class_374();
		client.itemModelManager = new class_10442();
		client.skinProvider = new class_1071();
		client.blockColors = new class_324();
		client.atlasManager = new class_11701();
		client.renderTickCounter = tickCounter;
		client.session = new class_320("Player");
		client.field_1773 = new class_757();
		client.field_1769 = new class_761();
		client.entityRenderDispatcher = new class_898();
		client.blockRenderManager = new class_776();
		client.framebuffer = new class_6367("Main", WIDTH, HEIGHT, true);
		client.screenListener = screen -> out.println("screen " + (screen == null ? "none" : screen.getClass().getSimpleName()));
		class_8673.outbound = this::print;
		// The game's bootstrap fills the block and item registries.
		try {
			Class.forName("net.minecraft.class_2246");
			Class.forName("net.minecraft.class_1802");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates every client entrypoint that a fabric.mod.json on the class path names. */
	private void loadEntrypoints() {
		try {
			var resources = HostRun.class.getClassLoader().getResources("fabric.mod.json");
			while (resources.hasMoreElements()) {
				try (InputStream in = resources.nextElement().openStream()) {
					JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
					if (!json.has("entrypoints") || !json.getAsJsonObject("entrypoints").has("client")) continue;
					for (JsonElement entry : json.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
						String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
						ClientModInitializer initializer = (ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance();
						initializer.onInitializeClient();
					}
				}
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("Could not start the mod", e);
		}
		ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
		ResourceManagerHelper.get(class_3264.field_14188).reload(client.resourceManager);
	}

	/** Configuration, then the join: the play handler, the world and the player. */
	private void connect() {
		ClientConfigurationConnectionEvents.START.invoker().onConfigurationStart(configurationHandler, client);
		playHandler = new class_634(client, new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player", new PropertyMap(ImmutableMultimap.of())));
		client.networkHandler = playHandler;
		ClientPlayConnectionEvents.INIT.invoker().onPlayInit(playHandler, client);
		client.field_1687 = new class_638(class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("overworld")), true, -64, 384);
		client.field_1724 = new class_746(client, client.field_1687, playHandler);
		ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(playHandler, ClientPlayNetworking::send, client);
	}

	/** Prints and keeps a payload the mod sent, in the JSON its channel's codec writes. */
	private void print(class_8673 handler, class_2596<?> packet) {
		if (!(packet instanceof class_2817 custom)) return;
		class_8710 payload = custom.comp_1647();
		String line;
		if (payload instanceof RegistrationPayload registration) {
			line = "send " + registration.id().comp_2242() + " " + registration.channels();
		} else {
			class_2960 id = payload.method_56479().comp_2242();
			var type = handler == configurationHandler ? PayloadTypeRegistry.configurationC2S().get(id) : PayloadTypeRegistry.playC2S().get(id);
			if (type == null) throw new IllegalStateException("Payload type " + id + " is not registered for sending");
			@SuppressWarnings("unchecked")
			class_9139<class_2540, class_8710> codec = (class_9139<class_2540, class_8710>) type.comp_2244();
			class_2540 buf = new class_9129();
			codec.encode(buf, payload);
			line = "send " + id + " " + class_9135.field_48554.decode(buf);
		}
		sent.add(line);
		out.println(line);
	}

	/** Decodes the JSON with the channel's registered codec and hands the payload to its receiver. */
	public void recv(String channel, String json) {
		deliver(channel, json, false);
	}

	public void recvConfig(String channel, String json) {
		deliver(channel, json, true);
	}

	private void deliver(String channel, String json, boolean configuration) {
		class_2960 id = class_2960.method_60654(channel);
		var type = configuration ? PayloadTypeRegistry.configurationS2C().get(id) : PayloadTypeRegistry.playS2C().get(id);
		if (type == null) throw new IllegalArgumentException("No payload type is registered for " + channel);
		class_2540 buf = new class_9129();
		class_9135.field_48554.encode(buf, json);
		@SuppressWarnings("unchecked")
		class_9139<class_2540, class_8710> codec = (class_9139<class_2540, class_8710>) type.comp_2244();
		class_8710 payload = codec.decode(buf);
		boolean received = configuration ? ClientConfigurationNetworking.receive(payload, configurationHandler) : ClientPlayNetworking.receive(payload);
		if (!received) throw new IllegalArgumentException("No receiver is registered for " + channel);
	}

	/** Runs client ticks, 50 ms apart as in the game. */
	public void tick(int count) {
		for (int i = 0; i < count; i++) {
			long wait = lastTick + 50_000_000L - System.nanoTime();
			if (wait > 0) {
				try {
					Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
			lastTick = System.nanoTime();
			if (client.window.method_4490() != 0L) GLFW.glfwPollEvents();
			ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
			client.runTasks();
			class_437 screen = client.field_1755;
			if (screen != null) {
				screen.method_25393();
				ScreenEvents.afterTick(screen).invoker().afterTick(screen);
			}
			ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
			held.replaceAll((key, ticks) -> ticks - 1);
			held.entrySet().removeIf(key -> {
				if (key.getValue() > 0) return false;
				class_304.method_1416(key.getKey(), false);
				return true;
			});
		}
	}

	/** A key press: the open screen gets it, else the key bindings bound to it until the next tick. */
	public void key(int code) {
		key(code, 1);
	}

	/** A key press; with no screen open, the key bindings hold it down for the given ticks. */
	public void key(int code, int ticks) {
		class_437 screen = client.field_1755;
		if (screen != null) {
			class_11908 input = new class_11908(code, 0, modifiers);
			screen.method_25404(input);
			screen.method_16803(input);
			return;
		}
		class_3675.class_306 key = class_3675.class_307.field_1668.method_1447(code);
		class_304.method_1416(key, true);
		class_304.method_1420(key);
		held.put(key, ticks);
	}

	public void click(double x, double y, int button) {
		class_437 screen = client.field_1755;
		if (screen == null) return;
		class_11909 click = new class_11909(x, y, new class_11910(button, modifiers));
		screen.method_25402(click, false);
		if (client.field_1755 == screen) screen.method_25406(click);
	}

	public void type(String text) {
		text.codePoints().forEach(codePoint -> {
			class_437 screen = client.field_1755;
			if (screen != null) screen.method_25400(new class_11905(codePoint, 0));
		});
	}

	public void scroll(double x, double y, double amount) {
		class_437 screen = client.field_1755;
		if (screen != null) screen.method_25401(x, y, 0.0, amount);
	}

	/** One frame: the HUD, then the open screen; prints and returns the text each drew. */
	public List<String> render() {
		List<String> lines = new ArrayList<>();
		class_332 hud = new class_332(client.window.method_4486(), client.window.method_4502());
		HudElementRegistry.renderAll(hud, tickCounter);
		for (String text : hud.texts) lines.add("hud: " + text);
		class_437 screen = client.field_1755;
		if (screen != null) {
			class_332 context = new class_332(client.window.method_4486(), client.window.method_4502());
			screen.method_25394(context, 0, 0, 1.0F);
			ScreenEvents.afterRender(screen).invoker().afterRender(screen, context, 0, 0, 1.0F);
			lines.add("render " + screen.getClass().getSimpleName());
			for (String text : context.texts) lines.add("text: " + text);
		} else {
			lines.add("render none");
		}
		lines.forEach(out::println);
		return lines;
	}

	public void disconnect() {
		if (playHandler == null) return;
		ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(playHandler, client);
		client.networkHandler = null;
		client.field_1687 = null;
		client.field_1724 = null;
		playHandler = null;
		client.method_1507(null);
	}

	/**
	 * Applies a server resource pack held in memory (id to file bytes) over the game's resources
	 * and reloads them, as the game does when the server sends a pack; an empty map removes it.
	 */
	public void loadServerPack(Map<class_2960, byte[]> files) {
		((ResourceManager) client.resourceManager).serverPack = Map.copyOf(files);
		ResourceManagerHelper.get(class_3264.field_14188).reload(client.resourceManager);
	}

	/** Leaves the server and joins again: a fresh configuration and play session. */
	public void reconnect() {
		disconnect();
		connect();
	}

	/** Plays a script; a line that fails is reported and the run goes on. */
	public void run(Reader script) throws IOException {
		BufferedReader reader = new BufferedReader(script);
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] words = line.split("\\s+", 3);
			try {
				switch (words[0]) {
					case "recv" -> recv(words[1], words[2]);
					case "recv-config" -> recvConfig(words[1], words[2]);
					case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
					case "key" -> key(Integer.parseInt(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1);
					case "click" -> {
						String[] xy = line.split("\\s+");
						click(Double.parseDouble(xy[1]), Double.parseDouble(xy[2]), xy.length > 3 ? Integer.parseInt(xy[3]) : 0);
					}
					case "type" -> type(line.substring(line.indexOf(' ') + 1));
					case "scroll" -> scroll(Double.parseDouble(words[1]), Double.parseDouble(words[2].split("\\s+")[0]), Double.parseDouble(words[2].split("\\s+")[1]));
					case "mods" -> modifiers = Integer.parseInt(words[1]);
					case "render" -> render();
					case "disconnect" -> disconnect();
					default -> out.println("error: unknown command " + words[0]);
				}
			} catch (RuntimeException e) {
				out.println("error: " + line + ": " + e);
			}
		}
	}

	/** Starts the mod and plays the script named by the first argument, or standard input. */
	public static void main(String[] args) throws ReflectiveOperationException, IOException {
		if (!(HostRun.class.getClassLoader() instanceof HostClassLoader)) {
			// As Fabric Loader does: the game and the mod load through the loader's class loader.
			ClassLoader loader = new HostClassLoader(HostClassLoader.classPath(HostRun.class.getClassLoader()), HostRun.class.getClassLoader());
			Thread.currentThread().setContextClassLoader(loader);
			loader.loadClass(HostRun.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
			return;
		}
		HostRun host = start(System.out);
		try (Reader script = args.length > 0 && !args[0].equals("-")
				? Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)
				: new InputStreamReader(System.in, StandardCharsets.UTF_8)) {
			host.run(script);
		}
		System.exit(0);
	}

	/**
	 * The game's resources: the mod's own assets on the class path, under an optional pack folder,
	 * under the server's pack.
	 */
	private static final class ResourceManager implements class_3300 {
		private final Path pack = System.getProperty("workshop47mc.host.pack") == null ? null : Path.of(System.getProperty("workshop47mc.host.pack"));
		private Map<class_2960, byte[]> serverPack = Map.of();

		@Override
		public Optional<class_3298> method_14486(class_2960 id) {
			List<class_3298> all = method_14489(id);
			return all.isEmpty() ? Optional.empty() : Optional.of(all.get(all.size() - 1));
		}

		@Override
		public List<class_3298> method_14489(class_2960 id) {
			String name = "assets/" + id.method_12836() + "/" + id.method_12832();
			List<class_3298> found = new ArrayList<>();
			if (HostRun.class.getClassLoader().getResource(name) != null) {
				found.add(new class_3298(null, () -> HostRun.class.getClassLoader().getResourceAsStream(name)));
			}
			if (pack != null && Files.isRegularFile(pack.resolve(name))) {
				found.add(new class_3298(null, () -> Files.newInputStream(pack.resolve(name))));
			}
			byte[] served = serverPack.get(id);
			if (served != null) {
				found.add(new class_3298(null, () -> new ByteArrayInputStream(served)));
			}
			return found;
		}
	}
}
