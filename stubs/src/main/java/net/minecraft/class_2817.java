/* Stand-in for the host game (Minecraft): class_2817, the packet that carries a custom payload to the server. Only members the mod uses. */
package net.minecraft;

public record class_2817(class_8710 comp_1647) implements class_2596<Object> {
}
