/* Stand-in for the host game (Minecraft): class_742, a player entity on the client (with skin). Only members the mod uses. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_742 extends class_1657 {
	public class_742(class_638 world, GameProfile profile) {
		super(world, profile);
		this.world = world;
		if (profile != null && profile.id() != null) {
			this.method_5826(profile.id());
		}
	}

	/** The player's skin; without a player list entry, the default skin for the player's id. */
	public class_8685 method_52814() {
		return class_1068.method_4648(this.method_5667());
	}
}
