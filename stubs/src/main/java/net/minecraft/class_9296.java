/* Stand-in for the host game (Minecraft): class_9296, an item's player-profile component. Only members the mod uses. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_9296 {
	private final GameProfile profile;

	class_9296(GameProfile profile) {
		this.profile = profile;
	}

	public GameProfile method_73313() {
		return this.profile;
	}
}
