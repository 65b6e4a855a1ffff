/* Stand-in for the host game (Minecraft): class_746, the player controlled by this client. Only members the mod uses. */
package net.minecraft;

public class class_746 extends class_742 {
	private final class_310 client;
	private final class_634 networkHandler;

	/** Plain stand-in: the client, its world and the connection; the profile comes from the connection. */
	public class_746(class_310 client, class_638 world, class_634 networkHandler) {
		super(world, networkHandler == null ? null : networkHandler.method_2879());
		this.client = client;
		this.networkHandler = networkHandler;
	}
}
