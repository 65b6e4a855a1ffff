/* Stand-in for Fabric Loader (host): the side a class belongs to. Only the members the mod uses. */
package net.fabricmc.api;

public enum EnvType {
	CLIENT, SERVER
}
