/* Stand-in for the host game (Minecraft): class_1087, a block state's baked model (a list of model parts). Only members the mod uses. */
package net.minecraft;

import java.util.List;

public interface class_1087 {
	List<class_10889> method_68512(class_5819 random);

	class_1058 method_68511();
}
