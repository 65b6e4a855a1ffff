/* Stand-in for the host game (Minecraft): class_644, the pinger that queries servers for the server list. Only members the mod uses. */
package net.minecraft;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class class_644 {
	private final List<class_642> pending = new ArrayList<>();

	/**
	 * Starts a status query for the entry. The stand-in has no network, so the entry is marked
	 * unreachable with no ping measured, and the ping callback is never run.
	 */
	public void method_3003(class_642 entry, Runnable saver, Runnable pingCallback, class_12239 backend) throws UnknownHostException {
		entry.field_3758 = -1L;
		entry.field_41861 = null;
		entry.setStatus(class_642.class_9083.field_47882);
		synchronized (this.pending) {
			this.pending.add(entry);
		}
	}

	/** Advances the open queries. */
	public void method_3000() {
		synchronized (this.pending) {
			this.pending.clear();
		}
	}

	/** Drops all open queries. */
	public void method_3004() {
		synchronized (this.pending) {
			this.pending.clear();
		}
	}
}
