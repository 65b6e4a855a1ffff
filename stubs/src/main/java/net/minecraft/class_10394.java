/* Stand-in for the host game (Minecraft): class_10394, an equipment asset (the target of equipment asset keys). Only members the mod uses. */
package net.minecraft;

public interface class_10394 {
}
