/* Stand-in for the host game (Minecraft): class_897, the renderer of one kind of entity (builds its render state; draws nothing). Only members the mod uses. */
package net.minecraft;

public abstract class class_897<T extends class_1297, S extends class_10017> {
	protected class_897() {
	}

	/** Creates a fresh state and fills it from the entity. */
	public final S method_62425(T entity, float tickProgress) {
		S state = this.method_55269();
		this.method_62354(entity, state, tickProgress);
		return state;
	}

	public abstract S method_55269();

	/** Copies position, age and size from the entity into the state. */
	public void method_62354(T entity, S state, float tickProgress) {
		class_243 pos = entity.method_30950(tickProgress);
		state.field_53325 = pos.field_1352;
		state.field_53326 = pos.field_1351;
		state.field_53327 = pos.field_1350;
		state.field_53328 = entity.field_6012 + tickProgress;
		state.field_53329 = entity.method_17681();
		state.field_53330 = entity.method_17682();
	}
}
