/* Stand-in for the host game (Minecraft): class_1071, the player skin provider. Only the members the mod uses. */
package net.minecraft;

import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;

public class class_1071 {
	/** The skin of a profile: the default skin for its id, as no skin server is reached. */
	public Supplier<class_8685> method_73544(GameProfile profile, boolean requireSecure) {
		class_8685 skin = class_1068.method_4648(profile.id());
		return () -> skin;
	}
}
