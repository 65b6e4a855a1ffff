/* Stand-in for the host game (Minecraft): class_9290, an item's lore lines. Only members the mod uses. */
package net.minecraft;

import java.util.List;

public record class_9290(List<class_2561> comp_2400, List<class_2561> comp_2401) {
	public static final class_9290 field_49340 = new class_9290(List.of());

	public class_9290(List<class_2561> lines) {
		this(lines, lines);
	}
}
