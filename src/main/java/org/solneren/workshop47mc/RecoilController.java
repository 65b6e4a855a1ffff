/*
 * Accumulates short view-kick impulses and turns them into per-call yaw and pitch deltas. push
 * queues an impulse with its start time. sample moves every impulse along the shared ease curve
 * and returns only the change since each impulse's previous sample. Callers must therefore feed
 * sample increasing times and apply each result additively; clear drops pending impulses.
 */
package org.solneren.workshop47mc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/// Очередь импульсов отдачи оружия. Импульсы накладываются друг на друга,
/// каждый развивается по своей фазе.
public final class RecoilController {
	public record Offset(double yaw, double pitch) {
	}

	private static final class Impulse {
		final double start;
		final double yaw;
		final double pitch;
		/**
		 * Last curve value used for this impulse, starting at 0, so its increments add up to
		 * exactly its full yaw and pitch.
		 */
		double last;

		Impulse(double start, double yaw, double pitch) { this.start = start; this.yaw = yaw; this.pitch = pitch; }
	}

	private final List<Impulse> impulses = new ArrayList<>();

	public void clear() {
		impulses.clear();
	}

	public void push(double time, double yaw, double pitch) {
		// Summing the three values rejects NaN or infinity in any of them with one check.
		if (!Double.isFinite(time + yaw + pitch) || Math.abs(yaw) > 30 || Math.abs(pitch) > 30) {
			throw new IllegalArgumentException("Recoil impulse");
		}
		if (impulses.size() >= 64) {
			throw new IllegalArgumentException("Recoil queue");
		}
		impulses.add(new Impulse(time, yaw, pitch));
	}

	private static double ease(double t) {
		if (t >= 0.45) {
			return 1;
		}
		// Example: t = 0.028 gives x = 1 and a value of about 0.264 + 0.018 = 0.28. t = 0 gives 0,
		// and from 0.45 on the value stays at 1.
		var x = Math.max(0, t) / 0.028;
		// Критически демпфированный рост до 1 плюс небольшой синусный всплеск в первые 0.22.
		return 1 - Math.exp(-x) * (1 + x) + (t < 0.22 ? 0.12 * Math.pow(Math.sin(Math.PI * t / 0.22), 2) : 0);
	}

	/// Сэмплирует все активные импульсы и удаляет завершившиеся. Возвращает
	/// приращение смещения с прошлого вызова.
	public Offset sample(double time) {
		double yaw = 0;
		double pitch = 0;
		Iterator<Impulse> iterator = impulses.iterator();
		while (iterator.hasNext()) {
			var impulse = iterator.next();
			// A time before the start samples the curve at 0, so a future impulse adds nothing
			// yet.
			var value = ease(Math.max(0, time - impulse.start));
			var increment = value - impulse.last;
			impulse.last = value;
			yaw += impulse.yaw * increment;
			pitch += impulse.pitch * increment;
			// Removal happens after the final increment is added, so an impulse contributes its
			// full size before leaving the queue.
			if (time - impulse.start >= 0.45) {
				iterator.remove();
			}
		}
		return new Offset(yaw, pitch);
	}
}
