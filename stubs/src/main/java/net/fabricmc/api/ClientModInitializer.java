/* Stand-in for Fabric Loader: the client entrypoint interface. */
package net.fabricmc.api;

public interface ClientModInitializer {
	void onInitializeClient();
}
