/* Stand-in for Fabric Loader (host): where a mod was loaded from. Only the members the mod uses. */
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
	Kind getKind();

	List<Path> getPaths();

	enum Kind {
		PATH, NESTED, UNKNOWN
	}
}
