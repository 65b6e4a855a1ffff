/* Stand-in for the host game (Minecraft): class_1657, a player entity. Only members the mod uses. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
	/** The player's own inventory menu. */
	public final class_1723 field_7498;
	/**
	 * The menu currently open (the own inventory menu when nothing else is open). The game's type
	 * for it, class_1703, is not part of these stand-ins, so it is typed as Object.
	 */
	public Object field_7512;
	private final class_1661 inventory;
	private final class_1656 abilities = new class_1656();
	private final GameProfile gameProfile;

	protected class_1657(class_1937 world, GameProfile profile) {
		this.gameProfile = profile;
		this.inventory = new class_1661(this);
		this.field_7498 = new class_1723(this.inventory, false, this);
		this.field_7512 = this.field_7498;
	}

	/** The player's profile. */
	public GameProfile method_7334() {
		return this.gameProfile;
	}

	/** The player's inventory. */
	public class_1661 method_31548() {
		return this.inventory;
	}

	/** The player's abilities. */
	public class_1656 method_31549() {
		return this.abilities;
	}

	/** Whether the player is in spectator mode. */
	public boolean method_7325() {
		return false;
	}

	/** Whether the player is in creative mode. */
	public boolean method_56992() {
		return this.abilities.field_7477;
	}

	/** Shows a message to the player; a plain player has nowhere to show it. */
	public void method_7353(class_2561 message, boolean overlay) {
	}

	/**
	 * Stands in for the game's top-level class_1656 (player abilities), which the mod only reaches
	 * through method_31549.
	 */
	public static class class_1656 {
		/** Whether the player is flying. */
		public boolean field_7479;
		/** Whether the player is in creative mode. */
		public boolean field_7477;
	}
}
