/* Stand-in for the host game (Minecraft): class_634, the client's network handler while playing (player list, commands, packets). Only members the mod uses. */
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_634 extends class_8673 {
	private final class_310 client;
	private final GameProfile profile;
	private final Map<UUID, class_640> playerListEntries = new LinkedHashMap<>();

	/** Plain stand-in handler for the client with the local player's profile. */
	public class_634(class_310 client, GameProfile profile) {
		this.client = client;
		this.profile = profile;
	}

	public GameProfile method_2879() {
		return this.profile;
	}

	/** The player list entry for the id, or null when that player is not listed. */
	public class_640 method_2871(UUID uuid) {
		return this.playerListEntries.get(uuid);
	}

	public Collection<class_640> method_2880() {
		return Collections.unmodifiableCollection(this.playerListEntries.values());
	}

	/** Sends a chat command (without the leading slash); the stand-in has no server to send it to. */
	public void method_45730(String command) {
	}
}
