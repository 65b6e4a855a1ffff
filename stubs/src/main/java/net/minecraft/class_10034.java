/* Stand-in for the host game (Minecraft): class_10034, the render state of a two-legged, armed entity (also holds the armed-entity part of the hierarchy). Only members the mod uses. */
package net.minecraft;

public class class_10034 extends class_10042 {
	public class_1306 field_55303 = class_1306.field_6183;
	public final class_10444 field_55305 = new class_10444();
	public final class_10444 field_55307 = new class_10444();
	public class_1799 field_63601 = class_1799.field_8037;
	public class_1799 field_63602 = class_1799.field_8037;
	public boolean field_53410;
	public boolean field_53411;
	public boolean field_53412;
	public boolean field_53413;
	public class_1799 field_55309 = class_1799.field_8037;

	public class_10444 method_65578() {
		return this.field_55303 == class_1306.field_6183 ? this.field_55305 : this.field_55307;
	}
}
