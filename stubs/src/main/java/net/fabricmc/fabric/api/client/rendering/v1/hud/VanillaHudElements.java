/* Stand-in for Fabric API (host): the ids of the game's own HUD layers. Only the members the mod uses. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.class_2960;

public final class VanillaHudElements {
	public static final class_2960 MISC_OVERLAYS = class_2960.method_60656("misc_overlays");
	public static final class_2960 BOSS_BAR = class_2960.method_60656("boss_bar");
	public static final class_2960 SUBTITLES = class_2960.method_60656("subtitles");

	/** Drawing order of the game's layers that mods attach to. */
	static final class_2960[] ORDER = {MISC_OVERLAYS, BOSS_BAR, SUBTITLES};

	private VanillaHudElements() {
	}
}
