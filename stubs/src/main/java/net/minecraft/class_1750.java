/* Stand-in for the host game (Minecraft): class_1750, the context of placing a block. Only members the mod uses. */
package net.minecraft;

public class class_1750 {
	private final class_1937 world;
	private final class_1657 player;
	private final class_3965 hit;
	private final class_2338 placementPos;

	public class_1750(class_1937 world, class_1657 player, class_1268 hand, class_1799 stack, class_3965 hit) {
		this.world = world;
		this.player = player;
		this.hit = hit;
		this.placementPos = hit.method_17777().method_10093(hit.method_17780());
	}

	/** The world. */
	public class_1937 method_8045() {
		return this.world;
	}

	/** The placing player, or null. */
	public class_1657 method_8036() {
		return this.player;
	}

	/** Position the block goes to: next to the clicked block, on the clicked side. */
	public class_2338 method_8037() {
		return this.placementPos;
	}

	/** The clicked side. */
	public class_2350 method_8038() {
		return this.hit.method_17780();
	}

	/** The exact point that was clicked. */
	public class_243 method_17698() {
		return this.hit.method_17784();
	}

	/** Whether the player sneaks. */
	public boolean method_8046() {
		return this.player != null && this.player.method_5715();
	}

	/** The player's yaw, 0 without a player. */
	public float method_8044() {
		return this.player == null ? 0.0F : this.player.method_5705(1.0F);
	}

	/** Horizontal direction the player faces, north without a player. */
	public class_2350 method_8042() {
		if (this.player == null) {
			return class_2350.field_11043;
		}
		int quarter = Math.floorMod((int) Math.floor(this.method_8044() / 90.0F + 0.5F), 4);
		return new class_2350[]{class_2350.field_11035, class_2350.field_11039, class_2350.field_11043, class_2350.field_11034}[quarter];
	}

	/** Direction the player looks along most, up or down only when looking steeply; the clicked side's opposite without a player. */
	public class_2350 method_7715() {
		if (this.player == null) {
			return this.method_8038().method_10153();
		}
		float pitch = this.player.method_5695(1.0F);
		if (pitch < -45.0F) {
			return class_2350.field_11036;
		}
		if (pitch > 45.0F) {
			return class_2350.field_11033;
		}
		return this.method_8042();
	}
}
