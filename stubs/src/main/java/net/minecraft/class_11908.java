/* Stand-in for the host game (Minecraft): class_11908, one key event (key code, scan code, modifier keys). Only members the mod uses. */
package net.minecraft;

public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
}
