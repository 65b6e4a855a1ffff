/*
 * Turns a JSON keyframe array into a function of animation time for one channel and one component.
 * Each matching keyframe's expression is compiled by HudExpressionParser, and the frames are
 * sorted by time. The returned function blends the two frames surrounding the requested time.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.DoubleUnaryOperator;

public final class HudKeyframes {
	private record Keyframe(double time, DoubleUnaryOperator curve) {
	}

	private HudKeyframes() {
	}

	public static DoubleUnaryOperator parseKeyframes(
			JsonArray array,
			String channel,
			String component,
			double fallback,
			double maximumDuration) {
		// The cap counts every entry, including those for other channels.
		if (array.size() > 256) {
			throw new IllegalArgumentException("HUD keyframe count");
		}
		List<Keyframe> frames = new ArrayList<>();
		for (JsonElement element : array) {
			var object = element.getAsJsonObject();
			var frameChannel = object.get("channel").getAsString();
			// An unknown channel name fails even when it is not the channel being asked for.
			if (!Set.of("rotation", "position", "scale")
					.contains(frameChannel)) {
				throw new IllegalArgumentException("HUD keyframe channel");
			}
			if (!frameChannel.equals(channel)) {
				continue;
			}
			if (object.has("interpolation") && !object.get("interpolation").getAsString().equals("linear")) {
				throw new IllegalArgumentException("HUD keyframe interpolation");
			}
			double time = object.get("time").getAsDouble();
			if (!Double.isFinite(time) || time < 0.0 || time > maximumDuration) {
				throw new IllegalArgumentException("HUD keyframe time");
			}
			var points = object.getAsJsonArray("data_points");
			if (points.size() != 1) {
				throw new IllegalArgumentException("HUD keyframe data");
			}
			var data = points.get(0).getAsJsonObject();
			// A missing component becomes the fallback written as a number literal, e.g. 1.0,
			// which compiles to a constant.
			var expression = data.has(component)
					? data.get(component).getAsString()
					: Double.toString(fallback);
			frames.add(new Keyframe(time, HudExpressionParser.compile(expression)));
		}
		frames.sort(Comparator.comparingDouble(Keyframe::time));
		// After sorting, equal times are rejected so every span between frames has positive
		// length.
		for (int i = 1; i < frames.size(); i++) {
			if (frames.get(i).time <= frames.get(i - 1).time) {
				throw new IllegalArgumentException("HUD duplicate keyframe");
			}
		}
		if (frames.isEmpty()) {
			return time -> fallback;
		}
		return time -> {
			// Before the first frame and after the last, that frame's own curve is used unblended.
			if (time <= frames.getFirst().time) {
				return frames.getFirst().curve.applyAsDouble(time);
			}
			for (int i = 1; i < frames.size(); i++) {
				var previous = frames.get(i - 1);
				var next = frames.get(i);
				// Both curves are evaluated at the same time and mixed linearly: frames at time 0
				// giving 10 and at time 2 giving 20 yield 12.5 at time 0.5.
				if (time <= next.time) {
					double transition = (time - previous.time)
							/ (next.time - previous.time);
					double first = previous.curve.applyAsDouble(time);
					double second = next.curve.applyAsDouble(time);
					return first + (second - first) * transition;
				}
			}
			return frames.getLast().curve.applyAsDouble(time);
		};
	}
}
