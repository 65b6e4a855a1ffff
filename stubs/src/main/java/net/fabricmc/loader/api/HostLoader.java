/* Stand-in for Fabric Loader (host): the loader as the host run sets it up. Only the members the mod uses. */
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.api.metadata.Version;

/**
 * Mods: the ones whose fabric.mod.json is on the class path, plus the ids listed in the system
 * property workshop47mc.host.mods (comma separated, none by default). The game directory is the
 * folder named by workshop47mc.host.dir (default "run"), the config directory its "config".
 */
final class HostLoader implements FabricLoader {
	static final HostLoader INSTANCE = new HostLoader();

	/**
	 * Unlike Fabric Loader, this adds no built-in entries such as minecraft, java or fabricloader,
	 * so isModLoaded gives false for those ids.
	 */
	private final Map<String, ModContainer> mods = new LinkedHashMap<>();

	private HostLoader() {
		try {
			var resources = HostLoader.class.getClassLoader().getResources("fabric.mod.json");
			while (resources.hasMoreElements()) {
				URL url = resources.nextElement();
				try (InputStream in = url.openStream()) {
					JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
					String id = json.get("id").getAsString();
					String name = json.has("name") ? json.get("name").getAsString() : id;
					String version = json.get("version").getAsString();
					mods.put(id, container(id, name, version, originOf(url)));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Could not read fabric.mod.json", e);
		}
		for (String id : System.getProperty("workshop47mc.host.mods", "").split(",")) {
			// Ids from the property become mods with version 1.0.0 and no origin paths, whereas
			// the real loader lists only mods it has actually loaded.
			if (!id.isBlank()) mods.putIfAbsent(id.trim(), container(id.trim(), id.trim(), "1.0.0", List.of()));
		}
	}

	/** The jar or class folder a fabric.mod.json was found in. */
	private static List<Path> originOf(URL url) {
		try {
			String spec = url.toString();
			if (spec.startsWith("jar:file:")) return List.of(Path.of(new java.net.URI(spec.substring(4, spec.indexOf("!/")))));
			if (spec.startsWith("file:")) return List.of(Path.of(url.toURI()).getParent());
		} catch (URISyntaxException | IllegalArgumentException e) {
			return List.of();
		}
		return List.of();
	}

	private static ModContainer container(String id, String name, String version, List<Path> paths) {
		ModMetadata metadata = new ModMetadata() {
			@Override
			public String getId() {
				return id;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public Version getVersion() {
				return () -> version;
			}
		};
		ModOrigin origin = new ModOrigin() {
			@Override
			public Kind getKind() {
				// Only PATH or UNKNOWN here, while the real loader also reports NESTED for mods
				// loaded from inside another mod's jar.
				return paths.isEmpty() ? Kind.UNKNOWN : Kind.PATH;
			}

			@Override
			public List<Path> getPaths() {
				return paths;
			}
		};
		return new ModContainer() {
			@Override
			public ModMetadata getMetadata() {
				return metadata;
			}

			@Override
			public ModOrigin getOrigin() {
				return origin;
			}
		};
	}

	@Override
	public Optional<ModContainer> getModContainer(String id) {
		return Optional.ofNullable(mods.get(id));
	}

	@Override
	public Collection<ModContainer> getAllMods() {
		return new ArrayList<>(mods.values());
	}

	@Override
	public boolean isModLoaded(String id) {
		return mods.containsKey(id);
	}

	@Override
	public Path getGameDir() {
		Path dir = Path.of(System.getProperty("workshop47mc.host.dir", "run")).toAbsolutePath().normalize();
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new IllegalStateException("Could not create the game directory " + dir, e);
		}
		return dir;
	}

	@Override
	public Path getConfigDir() {
		Path dir = getGameDir().resolve("config");
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new IllegalStateException("Could not create the config directory " + dir, e);
		}
		return dir;
	}
}
