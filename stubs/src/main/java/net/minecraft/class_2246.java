/* Stand-in for the host game (Minecraft): class_2246, the block constants. Only members the mod uses. */
package net.minecraft;

public class class_2246 {
	/** Air. */
	public static final class_2248 field_10124 = register("air", new Invisible().traits(true, false, false, 0));
	/** Water. */
	public static final class_2248 field_10382 = register("water", new Watery(true).traits(false, false, false, 0x4040FF));
	/** Note block. */
	public static final class_2248 field_10179 = register("note_block", new class_2428(null).traits(false, true, true, 0x8F7748));
	/** Barrier. */
	public static final class_2248 field_10499 = register("barrier", new Invisible().traits(false, false, true, 0));
	/** Light block. */
	public static final class_2248 field_31037 = register("light", new Invisible().traits(false, false, false, 0));
	/** Bubble column. */
	public static final class_2248 field_10422 = register("bubble_column", new Watery(true).traits(false, false, false, 0x4040FF));
	/** Seagrass. */
	public static final class_2248 field_10376 = register("seagrass", new Watery(false).traits(false, false, false, 0x4040FF));
	/** Tall seagrass. */
	public static final class_2248 field_10238 = register("tall_seagrass", new Watery(false).traits(false, false, false, 0x4040FF));
	/** Kelp. */
	public static final class_2248 field_9993 = register("kelp", new Watery(false).traits(false, false, false, 0x4040FF));
	/** Kelp plant. */
	public static final class_2248 field_10463 = register("kelp_plant", new Watery(false).traits(false, false, false, 0x4040FF));
	/** Gray stained glass. */
	public static final class_2248 field_10555 = register("gray_stained_glass", new class_2248(null).traits(false, false, true, 0x4C4C4C));
	/** Gray stained glass pane. */
	public static final class_2248 field_10077 = register("gray_stained_glass_pane", new class_2248(null).traits(false, false, false, 0x4C4C4C));
	/** Gray concrete. */
	public static final class_2248 field_10038 = register("gray_concrete", new class_2248(null).traits(false, true, true, 0x4C4C4C));
	/** Pale moss block. */
	public static final class_2248 field_55054 = register("pale_moss_block", new class_2248(null).traits(false, true, true, 0x999999));
	/** Pale moss carpet. */
	public static final class_2248 field_55056 = register("pale_moss_carpet", new class_2248(null).traits(false, false, false, 0x999999));
	/** A block the mod keeps unchanged on its zone map; its vanilla name is not known here. */
	public static final class_2248 field_10030 = register("field_10030", new class_2248(null).traits(false, true, true, 0));

	private static class_2248 register(String path, class_2248 block) {
		return class_2378.method_10230(class_7923.field_41175, class_2960.method_60656(path), block);
	}

	/** Blocks that are never drawn as a model. */
	private static final class Invisible extends class_2248 {
		Invisible() {
			super(null);
		}

		@Override
		protected class_2464 method_9604(class_2680 state) {
			return class_2464.field_11455;
		}

		@Override
		protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
			return this.isFullCube() ? super.method_9530(state, world, pos, context) : class_259.method_1073();
		}
	}

	/** Blocks that hold still water: the water block itself and underwater plants. */
	private static final class Watery extends class_2248 {
		private final boolean fluidOnly;

		Watery(boolean fluidOnly) {
			super(null);
			this.fluidOnly = fluidOnly;
		}

		@Override
		protected class_3610 method_9545(class_2680 state) {
			return class_3612.field_15910.method_15729(false);
		}

		@Override
		protected class_2464 method_9604(class_2680 state) {
			return this.fluidOnly ? class_2464.field_11455 : class_2464.field_11458;
		}

		@Override
		protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
			return this.fluidOnly ? class_259.method_1073() : super.method_9530(state, world, pos, context);
		}

		@Override
		protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
			return class_259.method_1073();
		}
	}
}
