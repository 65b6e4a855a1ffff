/* Stand-in for the host game (Minecraft): class_10889, one part of a baked block model (its quads per side). Only members the mod uses. */
package net.minecraft;

import java.util.List;

public interface class_10889 {
	List<class_777> method_68509(class_2350 side);
}
