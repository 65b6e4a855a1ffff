/* Stand-in for Fabric API (host): the sender handed to connection listeners. Only the members the mod uses. */
package net.fabricmc.fabric.api.client.networking.v1;

import net.minecraft.class_8710;

public interface PacketSender {
	void sendPacket(class_8710 payload);
}
