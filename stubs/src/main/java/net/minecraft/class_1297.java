/* Stand-in for the host game (Minecraft): class_1297, an entity (position, rotation, motion, flags). Only members the mod uses. */
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 {
	private static final AtomicInteger CURRENT_ID = new AtomicInteger();
	public int field_6012;
	private int id = CURRENT_ID.incrementAndGet();
	private UUID uuid = UUID.randomUUID();
	class_1937 world;
	private final class_5819 random = class_5819.method_43049(System.nanoTime());
	private double x;
	private double y;
	private double z;
	private double lastX;
	private double lastY;
	private double lastZ;
	private float yaw;
	private float pitch;
	private float lastYaw;
	private float lastPitch;
	private class_243 velocity = class_243.field_1353;
	private boolean onGround;
	private boolean sneaking;
	private boolean sprinting;
	private boolean swimming;
	private boolean invisible;
	private class_1297 vehicle;
	private class_1297.class_5529 removalReason;
	/**
	 * Every entity here is 0.6 by 1.8 with eyes at 1.62; Minecraft takes size from entity type and
	 * pose.
	 */
	private final float width = 0.6F;
	private final float height = 1.8F;
	private final float standingEyeHeight = 1.62F;

	protected class_1297() {
	}

	/**
	 * Minecraft's tick runs the whole base entity update; this one only saves the last position
	 * and rotation and counts age.
	 */
	public void method_5773() {
		this.lastX = this.x;
		this.lastY = this.y;
		this.lastZ = this.z;
		this.lastYaw = this.yaw;
		this.lastPitch = this.pitch;
		this.field_6012++;
	}

	public int method_5628() {
		return this.id;
	}

	public void method_5838(int id) {
		this.id = id;
	}

	public UUID method_5667() {
		return this.uuid;
	}

	public void method_5826(UUID uuid) {
		this.uuid = uuid;
	}

	public String method_5845() {
		return this.uuid.toString();
	}

	public class_1937 method_73183() {
		return this.world;
	}

	public class_5819 method_59922() {
		return this.random;
	}

	public double method_23317() {
		return this.x;
	}

	public double method_23318() {
		return this.y;
	}

	public double method_23321() {
		return this.z;
	}

	public final class_243 method_73189() {
		return new class_243(this.x, this.y, this.z);
	}

	/** Position between the last tick and now. */
	public final class_243 method_30950(float tickProgress) {
		return new class_243(this.lastX + (this.x - this.lastX) * tickProgress, this.lastY + (this.y - this.lastY) * tickProgress,
			this.lastZ + (this.z - this.lastZ) * tickProgress);
	}

	public final class_243 method_33571() {
		return new class_243(this.x, this.y + this.standingEyeHeight, this.z);
	}

	public final class_243 method_5836(float tickProgress) {
		return method_30950(tickProgress).method_1031(0.0, this.standingEyeHeight, 0.0);
	}

	/** Unit look vector for the rotation between the last tick and now. */
	public final class_243 method_5828(float tickProgress) {
		float pitchRad = method_5695(tickProgress) * (float) (Math.PI / 180.0);
		float yawRad = -method_5705(tickProgress) * (float) (Math.PI / 180.0);
		float cosYaw = (float) Math.cos(yawRad);
		float sinYaw = (float) Math.sin(yawRad);
		float cosPitch = (float) Math.cos(pitchRad);
		float sinPitch = (float) Math.sin(pitchRad);
		return new class_243(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
	}

	public float method_5705(float tickProgress) {
		return tickProgress == 1.0F ? this.yaw : this.lastYaw + (this.yaw - this.lastYaw) * tickProgress;
	}

	public float method_5695(float tickProgress) {
		return tickProgress == 1.0F ? this.pitch : this.lastPitch + (this.pitch - this.lastPitch) * tickProgress;
	}

	public void method_36456(float yaw) {
		// A non-finite yaw is dropped silently here; Minecraft also logs it.
		if (!Float.isFinite(yaw)) {
			return;
		}
		this.yaw = yaw;
	}

	public void method_5847(float headYaw) {
	}

	public void method_5636(float bodyYaw) {
	}

	/** Turns by mouse movement: 0.15 degrees per unit, pitch kept within [-90, 90]. */
	public void method_5872(double cursorDeltaX, double cursorDeltaY) {
		float deltaPitch = (float) cursorDeltaY * 0.15F;
		float deltaYaw = (float) cursorDeltaX * 0.15F;
		this.pitch = Math.max(-90.0F, Math.min(90.0F, this.pitch + deltaPitch));
		this.yaw += deltaYaw;
		this.lastPitch = Math.max(-90.0F, Math.min(90.0F, this.lastPitch + deltaPitch));
		this.lastYaw += deltaYaw;
	}

	/** Moves to the position and rotation, with no interpolation from the old ones. */
	public void method_5808(double x, double y, double z, float yaw, float pitch) {
		this.x = this.lastX = x;
		this.y = this.lastY = y;
		this.z = this.lastZ = z;
		this.yaw = this.lastYaw = yaw;
		this.pitch = this.lastPitch = Math.max(-90.0F, Math.min(90.0F, pitch));
	}

	public class_243 method_18798() {
		return this.velocity;
	}

	public void method_18800(double x, double y, double z) {
		this.velocity = new class_243(x, y, z);
	}

	public boolean method_24828() {
		return this.onGround;
	}

	public void method_24830(boolean onGround) {
		this.onGround = onGround;
	}

	/**
	 * Nothing here sets sneaking, sprinting, swimming or invisibility, so they read false;
	 * Minecraft keeps them as tracked entity flags.
	 */
	public boolean method_5715() {
		return this.sneaking;
	}

	public boolean method_5624() {
		return this.sprinting;
	}

	public boolean method_5681() {
		return this.swimming;
	}

	public boolean method_5767() {
		return this.invisible;
	}

	public boolean method_5765() {
		return this.vehicle != null;
	}

	/** Eye height in the pose; stand-in entities have a single size, so it is the standing eye height. */
	public final float method_18381(class_4050 pose) {
		return this.standingEyeHeight;
	}

	public float method_17681() {
		return this.width;
	}

	public float method_17682() {
		return this.height;
	}

	public final boolean method_31481() {
		return this.removalReason != null;
	}

	public final void method_31745(class_1297.class_5529 reason) {
		// Minecraft also dismounts passengers and notifies the change listener here; this stub
		// only keeps the first reason.
		if (this.removalReason == null) {
			this.removalReason = reason;
		}
	}

	public static enum class_5529 {
		field_26999;
	}
}
