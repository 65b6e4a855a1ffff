/* Stand-in for the host game (Minecraft): class_922, the renderer of living entities (model plus feature layers). Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, S extends class_10042, M extends class_583<? super S>> extends class_897<T, S> {
	protected M field_4737;
	protected final List<class_3887<S, M>> field_4738 = new ArrayList<>();

	protected class_922(M model, float shadowRadius) {
		this.field_4737 = model;
	}
}
