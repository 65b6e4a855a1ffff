/* Stand-in for the host game (Minecraft): class_2535, a network connection. Only members the mod uses. */
package net.minecraft;

public class class_2535 {
	private final class_2598 side;

	public class_2535(class_2598 side) {
		this.side = side;
	}

	/** The side this connection receives packets for. */
	public class_2598 method_36121() {
		return this.side;
	}
}
