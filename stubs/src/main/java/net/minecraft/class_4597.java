/* Stand-in for the host game (Minecraft): class_4597, a source of vertex receivers by render layer. Only members the mod uses. */
package net.minecraft;

public interface class_4597 {
	/** The vertex receiver of a layer. */
	class_4588 method_73477(class_1921 layer);

	/** Buffers vertices per layer until drawn; here nothing is drawn and vertices are dropped. */
	class class_4598 implements class_4597 {
		private final Discard discard = new Discard();

		public class_4598() {
		}

		@Override
		public class_4588 method_73477(class_1921 layer) {
			return this.discard;
		}

		/** Draws every pending layer. */
		public void method_22993() {
		}

		/** Draws one pending layer. */
		public void method_22994(class_1921 layer) {
		}
	}

	/** A vertex receiver that drops everything. */
	final class Discard implements class_4588 {
		Discard() {
		}

		@Override
		public class_4588 method_22912(float x, float y, float z) {
			return this;
		}

		@Override
		public class_4588 method_1336(int red, int green, int blue, int alpha) {
			return this;
		}

		@Override
		public class_4588 method_22913(float u, float v) {
			return this;
		}

		@Override
		public class_4588 method_60796(int u, int v) {
			return this;
		}

		@Override
		public class_4588 method_22921(int u, int v) {
			return this;
		}

		@Override
		public class_4588 method_22914(float x, float y, float z) {
			return this;
		}

		@Override
		public class_4588 method_75298(float width) {
			return this;
		}
	}
}
