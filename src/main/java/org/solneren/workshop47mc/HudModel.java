/*
 * Parses a JSON description of a layered, bone-animated HUD figure into an immutable model held in
 * one static field, and draws it each frame. load validates every number and bound and throws
 * IllegalArgumentException on bad input. render reads the field once, so a concurrent load or
 * clear does not swap the model mid-frame. Animation time runs from the end of load and wraps at
 * the model duration. Each bone curve comes from HudKeyframes.parseKeyframes.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.class_332;

import org.joml.Matrix3x2fStack;

public final class HudModel {
  /**
   * Origin and base rotation of a bone, plus time curves for extra rotation in degrees, x and y
   * scale, and x and y offset.
   */
  private record Bone(float x, float y, float rotation, DoubleUnaryOperator rot, DoubleUnaryOperator sx,
    DoubleUnaryOperator sy, DoubleUnaryOperator dx, DoubleUnaryOperator dy) {}

  private record Layer(String image, float pivotX, float pivotY, float rotation, List<Bone> bones) {}

  /**
   * started is the System.nanoTime value at load and serves as the zero point of the animation
   * clock.
   */
  private record Model(double duration, float units, int pixels, float centerX, float centerY,
    float scale, float gap, List<Layer> layers, long started) {}

  private static Model model;

  private HudModel() {}

  public static void clear() {
    model = null;
  }

  private static float number(JsonObject object, String name) {
    float value = object.get(name).getAsFloat();
    // Rejects NaN, infinities and magnitudes above 10000 so later transform math stays bounded; a
    // missing key makes get return null and this call throw.
    if (!Float.isFinite(value) || Math.abs(value) > 10000.0f) throw new IllegalArgumentException("HUD model number");
    return value;
  }

  private static float number(JsonObject object, String name, int index) {
    float value = object.getAsJsonArray(name).get(index).getAsFloat();
    if (!Float.isFinite(value) || Math.abs(value) > 10000.0f) throw new IllegalArgumentException("HUD model coordinate");
    return value;
  }

  public static void load(JsonObject data) {
    // Cleared before validation, so a failed load leaves nothing loaded rather than the previous
    // model.
    model = null;
    if (data == null) return;
    if (data.get("version").getAsInt() != 1 || !data.get("animation").getAsString().equals("eidos_idle"))
      throw new IllegalArgumentException("HUD model format");
    double duration = number(data, "duration");
    float units = number(data, "units");
    float scale = number(data, "scale");
    float gap = number(data, "gap");
    int pixels = data.get("pixels").getAsInt();
    // Every bound is checked in one test; e.g. units 0 or pixels 300 each ends the load.
    if (duration <= 0.0 || duration > 1200.0 || units <= 0.0f || units > 64.0f || scale <= 0.0f || scale > 4.0f
        || gap < 0.0f || gap > 32.0f || pixels < 1 || pixels > 256)
      throw new IllegalArgumentException("HUD model bounds");
    var layerArray = data.getAsJsonArray("layers");
    if (layerArray.isEmpty() || layerArray.size() > 16) throw new IllegalArgumentException("HUD model layers");
    var layers = new ArrayList<Layer>();
    for (JsonElement element : layerArray) {
      var layerObject = element.getAsJsonObject();
      String image = layerObject.get("image").getAsString();
      // An image name must fit the fixed pattern and also be known to ConfigReset.hasImage.
      if (!image.matches("eidos_model_[0-9]{1,2}") || !ConfigReset.hasImage(image))
        throw new IllegalArgumentException("HUD model texture");
      var boneArray = layerObject.getAsJsonArray("bones");
      if (boneArray.size() > 32) throw new IllegalArgumentException("HUD model hierarchy");
      var bones = new ArrayList<Bone>();
      for (JsonElement boneElement : boneArray) {
        var boneObject = boneElement.getAsJsonObject();
        var keyframes = boneObject.getAsJsonArray("keyframes");
        // The same keyframe array feeds five curves, each picking a channel and axis with its own
        // default: 0 for rotation and position, 1 for scale.
        bones.add(new Bone(number(boneObject, "origin", 0), number(boneObject, "origin", 1), number(boneObject, "rotation"),
          HudKeyframes.parseKeyframes(keyframes, "rotation", "z", 0.0, duration),
          HudKeyframes.parseKeyframes(keyframes, "scale", "x", 1.0, duration),
          HudKeyframes.parseKeyframes(keyframes, "scale", "y", 1.0, duration),
          HudKeyframes.parseKeyframes(keyframes, "position", "x", 0.0, duration),
          HudKeyframes.parseKeyframes(keyframes, "position", "y", 0.0, duration)));
      }
      layers.add(new Layer(image, number(layerObject, "origin", 0), number(layerObject, "origin", 1),
        number(layerObject, "rotation"), List.copyOf(bones)));
    }
    // System.nanoTime is read last, so the animation starts at phase zero only once the model is
    // fully built.
    model = new Model(duration, units, pixels, number(data, "center", 0), number(data, "center", 1), scale, gap,
      List.copyOf(layers), System.nanoTime());
  }

  public static boolean isLoaded() {
    return model != null;
  }

  public static float getHudSize() {
    // Multiplies units by the model scale and BASE_SCALE (1.5); e.g. units 16 and
    // scale 1 give 24.
    return model == null ? 0.0f : model.units * model.scale * BASE_SCALE;
  }

  public static float getGap() {
    return model == null ? 0.0f : model.gap;
  }

  private static final float BASE_SCALE = 1.5f;

  public static void render(class_332 graphics, float centerX, float centerY) {
    var current = model;
    if (current == null) return;
    // Elapsed seconds since load, taken modulo duration; e.g. 7.5 s into a 2 s loop gives time
    // 1.5.
    double seconds = (System.nanoTime() - current.started) / 1_000_000_000.0;
    double time = seconds % current.duration;
    for (Layer layer : current.layers) {
      // Each layer gets its own push and pop, so bone transforms never carry over between layers.
      Matrix3x2fStack transform = graphics.method_51448();
      transform.pushMatrix();
      try {
        transform.translate(centerX, centerY);
        // The negative y scale flips the axis, so a larger model y draws higher on screen.
        transform.scale(current.scale * BASE_SCALE, -current.scale * BASE_SCALE);
        transform.translate(-current.centerX, -current.centerY);
        boolean finite = true;
        for (Bone bone : layer.bones) {
          double rotation = bone.rot.applyAsDouble(time), scaleX = bone.sx.applyAsDouble(time);
          double scaleY = bone.sy.applyAsDouble(time), translateX = bone.dx.applyAsDouble(time);
          double translateY = bone.dy.applyAsDouble(time);
          double extent = Math.abs(scaleX) + Math.abs(scaleY) + Math.abs(translateX) + Math.abs(translateY);
          // A non-finite value or a combined magnitude over 1000 skips only this layer; the
          // finally block still pops the matrix.
          if (!Double.isFinite(rotation + scaleX + scaleY + translateX + translateY) || extent > 1000.0) {
            finite = false;
            break;
          }
          // Applies the bone about its origin: move to origin plus offset, rotate, scale, then
          // move back.
          transform.translate(bone.x + (float) translateX, bone.y + (float) translateY);
          transform.rotate((float) Math.toRadians(bone.rotation + rotation));
          transform.scale((float) scaleX, (float) scaleY);
          transform.translate(-bone.x, -bone.y);
        }
        if (!finite) continue;
        transform.translate(layer.pivotX, layer.pivotY);
        transform.rotate((float) Math.toRadians(layer.rotation));
        transform.translate(-layer.pivotX, -layer.pivotY);
        // Places a units-wide square centred on the model centre and maps the pixels-sized image
        // into it, flipping y back so the image draws upright.
        transform.translate(current.centerX - current.units / 2.0f, current.centerY + current.units / 2.0f);
        transform.scale(current.units / current.pixels, -current.units / current.pixels);
        ConfigReset.drawInventoryImage(graphics, layer.image, 0, 0, current.pixels, current.pixels);
      } finally {
        transform.popMatrix();
      }
    }
  }
}
