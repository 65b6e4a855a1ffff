/* Stand-in for the host game (Minecraft): class_636, the player interaction manager. Only the members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_636 {
	/** Every slot click sent to the server, as "click <syncId> <slotId> <button> <actionType>", oldest first. */
	public final List<String> clicks = new ArrayList<>();

	/** Sends a slot click of the open menu to the server; the stand-in records it. */
	public void method_2906(int syncId, int slotId, int button, class_1713 actionType, class_1657 player) {
		this.clicks.add("click " + syncId + " " + slotId + " " + button + " " + actionType.name());
	}
}
