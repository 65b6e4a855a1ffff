/* Stand-in for Fabric API (host): the entries of a creative tab being filled. Only the members the mod uses. */
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_1935;

public class FabricItemGroupEntries implements class_1761.class_7704 {
	/** The stacks shown in the tab, in order. */
	public final List<class_1799> stacks = new ArrayList<>();

	@Override
	public void method_45421(class_1935 item) {
		stacks.add(new class_1799(item));
	}
}
