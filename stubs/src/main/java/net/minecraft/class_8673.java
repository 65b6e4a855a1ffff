/* Stand-in for the host game (Minecraft): class_8673, what the play and configuration network handlers share: sending packets. Only the members the mod uses. */
package net.minecraft;

import java.util.function.BiConsumer;

public abstract class class_8673 {
	/** Where sent packets go (the host prints them). */
	public static BiConsumer<class_8673, class_2596<?>> outbound = (handler, packet) -> { };

	public void method_52787(class_2596<?> packet) {
		outbound.accept(this, packet);
	}
}
