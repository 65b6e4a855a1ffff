/* Stand-in for the host game (Minecraft): class_315, the game options (key bindings, HUD and network settings). Only members the mod uses. */
package net.minecraft;

import java.io.File;

public class class_315 {
	private static final class_304.class_11900 CATEGORY_GAMEPLAY = class_304.class_11900.method_74698(class_2960.method_60655("minecraft", "gameplay"));
	private static final class_304.class_11900 CATEGORY_INVENTORY = class_304.class_11900.method_74698(class_2960.method_60655("minecraft", "inventory"));

	public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, 0, CATEGORY_GAMEPLAY);
	public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, CATEGORY_GAMEPLAY);
	public final class_304 field_1822 = new class_304("key.inventory", class_3675.class_307.field_1668, 69, CATEGORY_INVENTORY);
	public final class_304 field_1831 = new class_304("key.swapOffhand", class_3675.class_307.field_1668, 70, CATEGORY_INVENTORY);
	public final class_304[] field_1852 = new class_304[9];
	public boolean field_1842;
	private boolean useNativeTransport = true;
	private class_315.class_5498 perspective = class_315.class_5498.field_26664;
	private final File optionsFile;

	public class_315(class_310 client, File optionsDir) {
		for (int i = 0; i < 9; i++) {
			this.field_1852[i] = new class_304("key.hotbar." + (i + 1), class_3675.class_307.field_1668, 49 + i, CATEGORY_INVENTORY);
		}
		// Only the path of options.txt is kept; unlike the game, whose options constructor reads
		// that file, nothing is loaded here, so every option keeps the defaults set above.
		this.optionsFile = new File(optionsDir, "options.txt");
	}

	public boolean method_1639() {
		return this.useNativeTransport;
	}

	public class_315.class_5498 method_31044() {
		return this.perspective;
	}

	public void method_31043(class_315.class_5498 perspective) {
		this.perspective = perspective;
	}

	/**
	 * Stands in for the game's top-level class_5498 (the camera perspective), which the mod only
	 * reaches through method_31044.
	 */
	public static enum class_5498 {
		field_26664(true),
		field_26665(false),
		field_26666(false);

		private final boolean firstPerson;

		class_5498(boolean firstPerson) {
			this.firstPerson = firstPerson;
		}

		public boolean method_31034() {
			return this.firstPerson;
		}
	}
}
