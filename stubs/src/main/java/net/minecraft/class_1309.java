/* Stand-in for the host game (Minecraft): class_1309, a living entity. Only members the mod uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
	/** True while the hand swing animation runs. */
	public boolean field_6252;
	/** Ticks into the current hand swing. */
	public int field_6279;
	/** Body yaw of the previous tick. */
	public float field_6220;
	/** Head yaw of the previous tick. */
	public float field_6259;
	private final Map<class_1304, class_1799> equipment = new HashMap<>();
	private final Map<class_6880<?>, class_1293> activeStatusEffects = new LinkedHashMap<>();
	private final Map<class_6880<?>, Double> attributeValues = new HashMap<>();
	private boolean gliding;
	private float health = 20.0F;

	protected class_1309() {
	}

	/** Main-hand stack. */
	public class_1799 method_6047() {
		return this.method_6118(class_1304.field_6173);
	}

	/** Off-hand stack. */
	public class_1799 method_6079() {
		return this.method_6118(class_1304.field_6171);
	}

	/** Stack in the given equipment slot, never null. */
	public class_1799 method_6118(class_1304 slot) {
		class_1799 stack = this.equipment.get(slot);
		return stack == null ? class_1799.field_8037 : stack;
	}

	/** Puts a stack into the given equipment slot. */
	public void method_5673(class_1304 slot, class_1799 stack) {
		this.equipment.put(slot, stack == null ? class_1799.field_8037 : stack);
	}

	/** Current value of an attribute; attributes this entity has no value for read as 1.0. */
	public double method_45326(class_6880<?> attribute) {
		Double value = this.attributeValues.get(attribute);
		return value == null ? 1.0 : value;
	}

	/** Active status effects. */
	public Collection<class_1293> method_6026() {
		return new ArrayList<>(this.activeStatusEffects.values());
	}

	/** Whether a status effect is active. */
	public boolean method_6059(class_6880<?> effect) {
		return this.activeStatusEffects.containsKey(effect);
	}

	/** Starts a hand swing unless one is already in its first half. */
	public void method_6104(class_1268 hand) {
		if (!this.field_6252 || this.field_6279 >= 3 || this.field_6279 < 0) {
			this.field_6279 = -1;
			this.field_6252 = true;
		}
	}

	/** Whether the entity glides with an elytra. */
	public boolean method_6128() {
		return this.gliding;
	}

	/** Sets the health (never below zero). */
	public void method_6033(float health) {
		this.health = Math.max(0.0F, health);
	}

	/** Whether the health has reached zero. */
	public boolean method_29504() {
		return this.health <= 0.0F;
	}

	/** The arm holding the main hand. */
	public class_1306 method_6068() {
		return class_1306.field_6183;
	}

	/** Per-tick movement step. */
	public void method_6007() {
	}
}
