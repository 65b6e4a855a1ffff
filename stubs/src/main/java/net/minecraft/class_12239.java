/* Stand-in for the host game (Minecraft): class_12239, the network transport used for connections and pings. Only members the mod uses. */
package net.minecraft;

public interface class_12239 {
	static class_12239 method_75867(boolean useNativeTransport) {
		return new class_12239() {
			@Override
			public String toString() {
				return useNativeTransport ? "native" : "nio";
			}
		};
	}
}
