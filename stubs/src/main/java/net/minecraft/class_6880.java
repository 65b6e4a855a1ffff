/* Stand-in for the host game (Minecraft): class_6880, a registry entry (holder) and its reference form. Only members the mod uses. */
package net.minecraft;

public interface class_6880<T> {
	T comp_349();

	class class_6883<T> implements class_6880<T> {
		private class_5321<T> field_36452;
		private T field_36453;

		class_6883(class_5321<T> key, T value) {
			this.field_36452 = key;
			this.field_36453 = value;
		}

		public class_5321<T> method_40237() {
			if (this.field_36452 == null) {
				throw new IllegalStateException("Trying to access unbound value '" + this.field_36453 + "'");
			}
			return this.field_36452;
		}

		@Override
		public T comp_349() {
			if (this.field_36453 == null) {
				throw new IllegalStateException("Trying to access unbound value '" + this.field_36452 + "'");
			}
			return this.field_36453;
		}

		@Override
		public String toString() {
			return "Reference{" + this.field_36452 + "=" + this.field_36453 + "}";
		}
	}
}
