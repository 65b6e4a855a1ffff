/* Stand-in for the host game (Minecraft): class_11788, the queued render submissions of one batch. Only members the mod uses. */
package net.minecraft;

public class class_11788 {
}
