/* Stand-in for the host game (Minecraft): class_1144, the sound manager. Only the members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1144 {
	/** Every sound played, in order. */
	public final List<class_1113> played = new ArrayList<>();

	public void method_4873(class_1113 sound) {
		played.add(sound);
	}
}
