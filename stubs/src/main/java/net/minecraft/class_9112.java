/* Stand-in for the host game (Minecraft): class_9112, the cookies carried over a server transfer. Only members the mod uses. */
package net.minecraft;

public final class class_9112 {
}
