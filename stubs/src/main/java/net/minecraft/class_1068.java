/* Stand-in for the host game (Minecraft): class_1068, the default player skins chosen by player id. Only members the mod uses. */
package net.minecraft;

import java.util.UUID;

public class class_1068 {
	private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};
	private static final class_8685[] SKINS = createSkins();

	private class_1068() {
	}

	private static class_8685[] createSkins() {
		class_8685[] skins = new class_8685[NAMES.length * 2];
		for (int i = 0; i < NAMES.length; i++) {
			skins[i] = create("entity/player/slim/" + NAMES[i], class_7920.field_41122);
			skins[NAMES.length + i] = create("entity/player/wide/" + NAMES[i], class_7920.field_41123);
		}
		return skins;
	}

	private static class_8685 create(String path, class_7920 model) {
		class_2960 id = class_2960.method_60655("minecraft", path);
		class_2960 texturePath = class_2960.method_60655("minecraft", "textures/" + path + ".png");
		return new class_8685(new class_10726(id, texturePath), null, null, model, true);
	}

	/** The default skin for the player id. */
	public static class_8685 method_4648(UUID uuid) {
		return SKINS[Math.floorMod(uuid.hashCode(), SKINS.length)];
	}
}
