/* Stand-in for Fabric Loader (host): a mod's metadata. Only the members the mod uses. */
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {
	String getId();

	String getName();

	Version getVersion();
}
