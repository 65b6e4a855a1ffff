/* Stand-in for the host game (Minecraft): class_8671, the screen shown while the connection is being reconfigured. Only members the mod uses. */
package net.minecraft;

public class class_8671 extends class_437 {
	private final class_2535 connection;

	public class_8671(class_2561 title, class_2535 connection) {
		super(title);
		this.connection = connection;
	}
}
