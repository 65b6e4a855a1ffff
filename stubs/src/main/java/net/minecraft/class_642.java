/* Stand-in for the host game (Minecraft): class_642, a server list entry (name, address, ping result, pack policy). Only members the mod uses. */
package net.minecraft;

public class class_642 {
	public String field_3752;
	public String field_3761;
	public long field_3758;
	public class_642.class_2927 field_41861;
	private final class_642.class_8678 serverType;
	private class_642.class_643 resourcePackPolicy = class_642.class_643.field_3767;
	private class_642.class_9083 status = class_642.class_9083.field_47880;

	public class_642(String name, String address, class_642.class_8678 serverType) {
		this.field_3752 = name;
		this.field_3761 = address;
		this.serverType = serverType;
	}

	public class_642.class_9083 method_55825() {
		return this.status;
	}

	/** Sets the ping status (used by the server list pinger stand-in). */
	void setStatus(class_642.class_9083 status) {
		this.status = status;
	}

	public void method_2995(class_642.class_643 resourcePackPolicy) {
		this.resourcePackPolicy = resourcePackPolicy;
	}

	public static enum class_643 {
		field_3768,
		field_3764,
		field_3767;
	}

	public static enum class_8678 {
		field_45611;
	}

	public static enum class_9083 {
		field_47880,
		field_47882;
	}

	/**
	 * Stands in for the game's class_2926.class_2927 (the player counts of a server status), which
	 * the mod only reaches through field_41861.
	 */
	public static record class_2927(int comp_1279, int comp_1280) {
	}
}
