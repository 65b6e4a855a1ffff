/* Stand-in for Fabric Loader (host): the loader: mods, game and config directories. Only the members the mod uses. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

public interface FabricLoader {
	static FabricLoader getInstance() {
		return HostLoader.INSTANCE;
	}

	Optional<ModContainer> getModContainer(String id);

	Collection<ModContainer> getAllMods();

	boolean isModLoaded(String id);

	Path getGameDir();

	Path getConfigDir();
}
