/* Stand-in for the host game (Minecraft): class_640, an entry of the online player list (profile and skin). Only members the mod uses. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
	private final GameProfile profile;
	private final boolean secureChatEnforced;

	public class_640(GameProfile profile, boolean secureChatEnforced) {
		this.profile = profile;
		this.secureChatEnforced = secureChatEnforced;
	}

	public GameProfile method_2966() {
		return this.profile;
	}

	/** The player's skin; with no skin download here, the default skin for the profile id. */
	public class_8685 method_52810() {
		return class_1068.method_4648(this.profile.id());
	}
}
