/* Stand-in for the host game (Minecraft): class_1293, an active status effect (type, duration, amplifier, flags). Only members the mod uses. */
package net.minecraft;

public class class_1293 {
	private final class_6880<class_1294.class_1291> type;
	private int duration;
	private int amplifier;
	private boolean ambient;
	private boolean showParticles;
	private boolean showIcon;

	public class_1293(class_6880<class_1294.class_1291> effect, int duration, int amplifier, boolean ambient, boolean showParticles,
			boolean showIcon) {
		this.type = effect;
		this.duration = duration;
		this.amplifier = amplifier;
		this.ambient = ambient;
		this.showParticles = showParticles;
		this.showIcon = showIcon;
	}

	public class_6880<class_1294.class_1291> method_5579() {
		return this.type;
	}

	public boolean method_5592() {
		return this.showIcon;
	}
}
