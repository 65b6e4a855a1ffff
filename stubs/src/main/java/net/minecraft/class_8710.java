/* Stand-in for the host game (Minecraft): class_8710, a custom payload, with its id and type records. Only the members the mod uses. */
package net.minecraft;

public interface class_8710 {
	class_9154<? extends class_8710> method_56479();

	record class_9154<T extends class_8710>(class_2960 comp_2242) {
	}

	record class_9155<B, T extends class_8710>(class_9154<T> comp_2243, class_9139<B, T> comp_2244) {
	}
}
