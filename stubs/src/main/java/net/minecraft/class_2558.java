/* Stand-in for the host game (Minecraft): class_2558, what clicking a piece of text does. Only members the mod uses. */
package net.minecraft;

import java.net.URI;

public interface class_2558 {
	/** Opens a web address. */
	record class_10608(URI comp_3506) implements class_2558 {
	}
}
