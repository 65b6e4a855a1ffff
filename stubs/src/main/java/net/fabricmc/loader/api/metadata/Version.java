/* Stand-in for Fabric Loader (host): a mod version. Only the members the mod uses. */
package net.fabricmc.loader.api.metadata;

public interface Version {
	String getFriendlyString();
}
