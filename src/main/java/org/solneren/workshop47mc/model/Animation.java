/*
 * Parses an animation from JSON into per-bone channels, each channel being three functions of time
 * whose keyframe values are expressions compiled by HudExpressionParser and evaluated at the
 * sampled time. The constructor checks size limits and builds one BoneTransform per bone animator.
 * parseChannel sorts a channel's keyframes and wraps them in lambdas that call sample, which picks
 * step, linear or Catmull-Rom interpolation. wrapTime and timeDistance map raw times into the clip
 * by loop mode. sample checks the prepared flag at each call, so the closed-loop spline applies
 * only once prepare() has run.
 */
package org.solneren.workshop47mc.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleUnaryOperator;

import org.solneren.workshop47mc.HudExpressionParser;

public final class Animation {
    public final String name;
    public final String loop;
    public final double length;
    /**
     * True only when animationCoordinates is 5; it then negates position X and rotation X and Y in
     * parseChannel.
     */
    private final boolean coordinatesFlag;
    private boolean prepared;

    /**
     * Each array holds x, y and z functions of time; an array is null when the bone has no
     * keyframes for that channel.
     */
    public record BoneTransform(DoubleUnaryOperator[] position,
            DoubleUnaryOperator[] rotation, DoubleUnaryOperator[] scale, boolean globalRotation) {}

    /**
     * startValues come from the first data point and endValues from the last, so two differing
     * points make a jump at this keyframe's time.
     */
    private record Keyframe(double time, String interpolation,
            DoubleUnaryOperator[] startValues, DoubleUnaryOperator[] endValues) {}

    public void prepare() {
        prepared = true;
    }

    public final Map<String, BoneTransform> bones = new HashMap<>();

    public Animation(JsonObject json) {
        coordinatesFlag = json.has("animationCoordinates") && json.get("animationCoordinates").getAsInt() == 5;
        name = json.get("name").getAsString();
        loop = json.has("loop") ? json.get("loop").getAsString() : "once";
        length = json.get("length").getAsDouble();
        // Missing name or length throws from Gson; length must be finite and within 0..120, the
        // name at most 96 characters, and loop defaults to "once".
        if (!Double.isFinite(length) || length < 0 || length > 120 || name.length() > 96) {
            throw new IllegalArgumentException("Animation length");
        }
        JsonObject animators = json.getAsJsonObject("animators");
        // Without animators the animation is valid and has no bones.
        if (animators == null) {
            return;
        }
        if (animators.size() > 512) {
            throw new IllegalArgumentException("Animation tracks");
        }
        for (Map.Entry<String, JsonElement> entry : animators.entrySet()) {
            JsonObject animator = entry.getValue().getAsJsonObject();
            // Animators with no type are treated as bones; other types are skipped.
            if (animator.has("type") && !animator.get("type").getAsString().equals("bone")) {
                continue;
            }
            JsonArray keyframes = animator.getAsJsonArray("keyframes");
            if (keyframes == null) {
                continue;
            }
            if (keyframes.size() > 2048) {
                throw new IllegalArgumentException("Animation frames");
            }
            bones.put(entry.getKey(), new BoneTransform(
                    parseChannel(keyframes, "position", 0),
                    parseChannel(keyframes, "rotation", 0),
                    parseChannel(keyframes, "scale", 1),
                    animator.has("rotation_global") && animator.get("rotation_global").getAsBoolean()));
        }
    }

    public double wrapTime(double time) {
        // Looping clips wrap: length 2, time 5 gives 1. Other clips clamp to 0..length. Negative
        // times become 0, and zero length always gives 0.
        return length <= 0 ? 0 : loop.equals("loop") ? Math.max(0, time) % length : Math.min(length, Math.max(0, time));
    }

    public double timeDistance(double firstTime, double secondTime) {
        double distance = wrapTime(firstTime) - wrapTime(secondTime);
        // For loops the IEEE remainder gives the shorter way around: length 2, times 1.9 and 0.1
        // differ by 1.8, which becomes |-0.2| = 0.2.
        return loop.equals("loop") && length > 0 ? Math.abs(Math.IEEEremainder(distance, length)) : Math.abs(distance);
    }

    private DoubleUnaryOperator[] parseChannel(JsonArray keyframes, String channel, double defaultValue) {
        List<Keyframe> parsed = new ArrayList<>();
        for (JsonElement element : keyframes) {
            JsonObject key = element.getAsJsonObject();
            if (!key.get("channel").getAsString().equals(channel)) {
                continue;
            }
            double time = key.get("time").getAsDouble();
            String interpolation = key.has("interpolation") ? key.get("interpolation").getAsString() : "linear";
            // Keyframe times are limited to 0..120 independently of the animation length.
            if (!Double.isFinite(time) || time < 0 || time > 120
                    || !Set.of("linear", "catmullrom", "step").contains(interpolation)) {
                throw new IllegalArgumentException("Animation interpolation");
            }
            JsonArray values = key.getAsJsonArray("data_points");
            // Exactly one or two data points are accepted.
            if (values == null || values.isEmpty() || values.size() > 2) {
                throw new IllegalArgumentException("Animation points");
            }
            parsed.add(new Keyframe(time, interpolation,
                    parseVector(values.get(0).getAsJsonObject(), defaultValue),
                    parseVector(values.get(values.size() - 1).getAsJsonObject(), defaultValue)));
        }
        if (parsed.isEmpty()) {
            return null;
        }
        parsed.sort(Comparator.comparingDouble(Keyframe::time));
        // After sorting, times must strictly increase, so two keyframes at the same time throw.
        for (int index = 1; index < parsed.size(); index++) {
            if (parsed.get(index).time <= parsed.get(index - 1).time) {
                throw new IllegalArgumentException("Duplicate animation time");
            }
        }
        DoubleUnaryOperator[] channels = new DoubleUnaryOperator[3];
        for (int index = 0; index < 3; index++) {
            // Copied into an effectively final local for capture by the lambda.
            int component = index;
            // In this coordinate format the X position and the X/Y rotations are mirrored
            double sign = coordinatesFlag && (channel.equals("position") && index == 0
                    || channel.equals("rotation") && index < 2) ? -1 : 1;
            // The lambda keeps the parsed list and interpolates again on every call.
            channels[index] = time -> sign * sample(parsed, time, component);
        }
        return channels;
    }

    private static DoubleUnaryOperator[] parseVector(JsonObject object, double defaultValue) {
        DoubleUnaryOperator[] vector = new DoubleUnaryOperator[3];
        String[] axes = {"x", "y", "z"};
        for (int index = 0; index < 3; index++) {
            // A missing or null axis compiles defaultValue, a blank one compiles "0", and anything
            // else compiles its string form.
            vector[index] = HudExpressionParser.compile(object.has(axes[index])
                    && !object.get(axes[index]).isJsonNull() ? object.get(axes[index]).getAsString().isBlank()
                            ? "0" : object.get(axes[index]).getAsString() : Double.toString(defaultValue));
        }
        return vector;
    }

    private double sample(List<Keyframe> keyframes, double time, int component) {
        // Before the first keyframe the first start value holds; after the last, the last end
        // value holds.
        if (time <= keyframes.getFirst().time) {
            return checkValue(keyframes.getFirst().startValues[component].applyAsDouble(time));
        }
        for (int index = 1; index < keyframes.size(); index++) {
            Keyframe before = keyframes.get(index - 1);
            Keyframe after = keyframes.get(index);
            // Linear scan to the first keyframe at or after time; for keys at 0 and 2 with time
            // 0.5, delta is 0.25.
            if (time > after.time) {
                continue;
            }
            double delta = (time - before.time) / (after.time - before.time);
            double start = before.endValues[component].applyAsDouble(time);
            double end = after.startValues[component].applyAsDouble(time);
            // Step uses the earlier keyframe's mode and holds its end value until the next key.
            if (before.interpolation.equals("step")) {
                return checkValue(start);
            }
            if (before.interpolation.equals("catmullrom") || after.interpolation.equals("catmullrom")) {
                // A closed loop takes its neighbouring keyframes across the loop boundary
                if (prepared && loop.equals("loop") && keyframes.size() > 2
                        && keyframes.getFirst().time == 0 && Math.abs(keyframes.getLast().time - length) < 1.0E-5
                        && Math.abs(keyframes.getFirst().startValues[component].applyAsDouble(time)
                                - keyframes.getLast().endValues[component].applyAsDouble(time)) < 1.0E-5) {
                    // Across the seam, the neighbour before segment 1 is the second-to-last key
                    // shifted back by length, and the neighbour after the last segment is key 1
                    // shifted forward by length.
                    Keyframe previous = keyframes.get(index == 1 ? keyframes.size() - 2 : index - 2);
                    Keyframe next = keyframes.get(index == keyframes.size() - 1 ? 1 : index + 1);
                    double previousTime = previous.time - (index == 1 ? length : 0);
                    double nextTime = next.time + (index == keyframes.size() - 1 ? length : 0);
                    double span = after.time - before.time;
                    // Tangents are central differences over the neighbours' real times, scaled to
                    // the segment span for the cubic Hermite basis below.
                    double startTangent = (end - previous.endValues[component].applyAsDouble(time)) / (after.time - previousTime) * span;
                    double endTangent = (next.startValues[component].applyAsDouble(time) - start) / (nextTime - before.time) * span;
                    double deltaSquared = delta * delta;
                    double deltaCubed = deltaSquared * delta;
                    return checkValue((2 * deltaCubed - 3 * deltaSquared + 1) * start
                            + (deltaCubed - 2 * deltaSquared + delta) * startTangent
                            + (-2 * deltaCubed + 3 * deltaSquared) * end
                            + (deltaCubed - deltaSquared) * endTangent);
                }
                // An open curve clamps its neighbours at the ends, reusing the boundary key. The
                // uniform Catmull-Rom form gives start at delta 0 and end at delta 1.
                double previousValue = keyframes.get(Math.max(0, index - 2)).endValues[component].applyAsDouble(time);
                double nextValue = keyframes.get(Math.min(keyframes.size() - 1, index + 1)).startValues[component].applyAsDouble(time);
                return checkValue(0.5 * (2 * start + (-previousValue + end) * delta
                        + (2 * previousValue - 5 * start + 4 * end - nextValue) * delta * delta
                        + (-previousValue + 3 * start - 3 * end + nextValue) * delta * delta * delta));
            }
            return checkValue(start + (end - start) * delta);
        }
        return checkValue(keyframes.getLast().endValues[component].applyAsDouble(time));
    }

    private static double checkValue(double value) {
        // Every sampled value must be finite and within ±10000, or sampling throws.
        if (!Double.isFinite(value) || Math.abs(value) > 10_000) {
            throw new IllegalArgumentException("Animation value");
        }
        return value;
    }
}
