/* Stand-in for the host game (Minecraft): class_824, the dispatcher that draws block entities. Only members the mod uses. */
package net.minecraft;

public class class_824 {
}
