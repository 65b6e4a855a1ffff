/* Stand-in for Fabric Loader (host): a loaded mod. Only the members the mod uses. */
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
	ModMetadata getMetadata();

	ModOrigin getOrigin();
}
