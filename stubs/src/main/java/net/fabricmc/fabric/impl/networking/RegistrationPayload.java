/* Stand-in for Fabric API (host): the payload that registers channels. Only the members the mod uses. */
package net.fabricmc.fabric.impl.networking;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;

public record RegistrationPayload(class_8710.class_9154<RegistrationPayload> id, List<class_2960> channels) implements class_8710 {
	public static final class_8710.class_9154<RegistrationPayload> REGISTER = new class_8710.class_9154<>(class_2960.method_60656("register"));

	@Override
	public class_8710.class_9154<RegistrationPayload> method_56479() {
		return id;
	}
}
