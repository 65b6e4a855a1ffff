/* Stand-in for the host game (Minecraft): class_3302, something that reloads with the resources. Only members the mod uses. */
package net.minecraft;

public interface class_3302 {
	/** Lets reloaders wait for each other between preparing and applying. */
	interface class_4045 {
	}

	/** State shared by all reloaders of one reload. */
	final class class_11558 {
	}
}
