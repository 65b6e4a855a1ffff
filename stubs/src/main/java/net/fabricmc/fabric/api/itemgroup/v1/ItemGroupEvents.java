/* Stand-in for Fabric API (host): creative tab events. Only the members the mod uses. */
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1761;
import net.minecraft.class_5321;

public final class ItemGroupEvents {
	private static final Map<class_5321<class_1761>, Event<ModifyEntries>> MODIFY_ENTRIES = new HashMap<>();

	private ItemGroupEvents() {
	}

	/** The event that fills one tab (the game fires it when the tab's contents are built). */
	public static Event<ModifyEntries> modifyEntriesEvent(class_5321<class_1761> tab) {
		return MODIFY_ENTRIES.computeIfAbsent(tab, key -> Event.create(list -> entries -> list.forEach(l -> l.modifyEntries(entries))));
	}

	@FunctionalInterface
	public interface ModifyEntries {
		void modifyEntries(FabricItemGroupEntries entries);
	}
}
