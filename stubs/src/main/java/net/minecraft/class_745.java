/* Stand-in for the host game (Minecraft): class_745, another player as seen by this client. Only members the mod uses. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_745 extends class_742 {
	public class_745(class_638 world, GameProfile profile) {
		super(world, profile);
	}
}
