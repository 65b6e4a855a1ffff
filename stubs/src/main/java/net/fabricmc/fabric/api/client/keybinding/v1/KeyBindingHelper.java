/* Stand-in for Fabric API (host): key binding registration. Only the members the mod uses. */
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;

public final class KeyBindingHelper {
	/** Every key binding the mods registered, in order (the game adds them to its options). */
	public static final List<class_304> REGISTERED = new ArrayList<>();

	private KeyBindingHelper() {
	}

	public static class_304 registerKeyBinding(class_304 keyBinding) {
		for (class_304 existing : REGISTERED) {
			if (existing.method_1431().equals(keyBinding.method_1431())) {
				throw new RuntimeException("Attempted to register two key bindings with equal ID: " + keyBinding.method_1431() + "!");
			}
		}
		REGISTERED.add(keyBinding);
		return keyBinding;
	}
}
