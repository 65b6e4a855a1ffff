/* Stand-in for the host game (Minecraft): class_412, the screen shown while connecting to a server. Only members the mod uses. */
package net.minecraft;

public class class_412 extends class_437 {
	private final class_437 parent;
	/** The connection status line. */
	private class_2561 field_2413 = class_2561.method_43471("connect.connecting");

	private class_412(class_437 parent) {
		super(class_2561.method_43471("connect.connecting"));
		this.parent = parent;
	}

	/** Opens the connecting screen for the server; the stand-in has no network to connect with. */
	public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info, boolean quickPlay,
			class_9112 cookieStorage) {
		client.method_1507(new class_412(parent));
	}
}
