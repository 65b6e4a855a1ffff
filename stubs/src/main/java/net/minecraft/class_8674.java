/* Stand-in for the host game (Minecraft): class_8674, the client network handler of the configuration phase. Only members the mod uses. */
package net.minecraft;

public class class_8674 extends class_8673 {
}
