/*
 * Draws a horizontal compass strip on the HUD with markers for targets sent as JSON messages from
 * a server-side peer. handleMessage runs a handshake first: cmp_hello starts a session and replies
 * cmp_ready. It then accepts compass definitions (cmp_def) and per-compass target lists
 * (cmp_state), but only from that session's source. The two static maps are shared between the
 * message handler and the per-frame renderHud. For each compass with both a config and targets,
 * renderHud draws a scrolling strip sliced from a sprite, then one icon per target and an optional
 * distance label. Joining or leaving a server clears all state.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_1047;
import net.minecraft.class_10725;
import net.minecraft.class_10799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_9779;

public final class CompassHud {
  /**
   * Source rectangle in the sprite plus placement: offsetYaw and offsetY are in strip pixels, and
   * drawWidth/drawHeight over width/height give the draw scale used in renderTargets.
   */
  private record CompassIcon(
      String name, int x, int y, int width, int height,
      double offsetYaw, double offsetY, double drawWidth, double drawHeight) {}
  private record DistanceGlyph(int x, int width, int advance) {}
  /**
   * A character's position in chars is its index into glyphs; scale divided by unit gives the
   * glyph draw scale.
   */
  private record DistanceFont(
      boolean sneakOnly, double scale, double y, int atlasY, int height,
      int unit, int pad, int radius, int gap, String chars, DistanceGlyph[] glyphs) {}
  /**
   * frames is the count of strip columns in the sprite, starting at source x 1; width is how many
   * strip pixels cover fov degrees; clip is the visible span in strip pixels.
   */
  private record CompassConfig(
      int id, class_2960 sprite, int atlasX, int atlasY, int frames, int rows, double rowOffsetY,
      double rowHeight, double width, double clip, double fov, double anchorX, double anchorY,
      double offsetX, double offsetY, double scaleX, double scaleY, float opacity, boolean fade,
      List<CompassIcon> icons, Map<String, Integer> iconIndex, DistanceFont distance) {}
  private record TrackedTarget(String type, double x, double y, double z) {}

  /**
   * Keyed by config id and replaced wholesale on every cmp_def.
   */
  private static final Map<Integer, CompassConfig> configs = new HashMap<>();
  /**
   * A compass is drawn only while it has an entry here; cmp_state with on=false removes it.
   */
  private static final Map<Integer, List<TrackedTarget>> targetsById = new HashMap<>();
  private static String session = "";

  private CompassHud() {}

  /**
   * Both JOIN and DISCONNECT reset, so definitions and targets never carry over between
   * connections.
   */
  public static void register() {
    HudElementRegistry.attachElementBefore(VanillaHudElements.BOSS_BAR,
        class_2960.method_60655("workshop47mc", "compass"), CompassHud::renderHud);
    ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> reset());
  }

  private static void reset() {
    session = "";
    configs.clear();
    targetsById.clear();
  }

  /**
   * cmp_hello is accepted from any source and restarts the session; every other op is ignored
   * unless its source matches. Missing or mistyped fields make Gson throw, and the exception
   * reaches the caller.
   */
  static void handleMessage(String source, String op, JsonObject message) {
    if (op.equals("cmp_hello")) {
      reset();
      session = source;
      // The reply is sent only if the channel can be used; a RuntimeException from sending is
      // swallowed, so the new session stays active either way.
      if (!ClientPlayNetworking.canSend(ActionSender.ChoicePayload.ID)) return;
      var out = new JsonObject();
      out.addProperty("v", 1);
      out.addProperty("session", source);
      out.addProperty("seq", 1);
      out.addProperty("op", "cmp_ready");
      try { ChannelRegistry.sendPayload(new ActionSender.ChoicePayload(out.toString())); } catch (RuntimeException ignored) {}
    } else if (!source.equals(session)) {
      return;
    } else if (op.equals("cmp_def")) {
      // Targets are cleared along with the configs because their keys refer to the old
      // definitions.
      configs.clear();
      targetsById.clear();
      for (var element : message.getAsJsonArray("list")) {
        var config = parseConfig(element.getAsJsonObject());
        // Invalid entries are dropped; with duplicate ids the later entry wins.
        if (config != null) configs.put(config.id(), config);
      }
    } else if (op.equals("cmp_state")) {
      int id = message.get("id").getAsInt();
      if (!message.get("on").getAsBoolean()) {
        targetsById.remove(id);
        return;
      }
      var targets = new ArrayList<TrackedTarget>();
      for (var element : message.getAsJsonArray("t")) {
        var values = element.getAsJsonArray();
        // The check runs before the add, so at most 256 targets are kept and later ones are
        // skipped.
        if (targets.size() >= 256) break;
        targets.add(new TrackedTarget(
            values.get(0).getAsString(), values.get(1).getAsDouble(), values.get(2).getAsDouble(), values.get(3).getAsDouble()));
      }
      targetsById.put(id, targets);
    }
  }

  /**
   * No length check is done, so the caller's fixed indexes require each array to be long enough.
   */
  private static double[] readDoubles(JsonObject object, String key) {
    var array = object.getAsJsonArray(key);
    var result = new double[array.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = array.get(i).getAsDouble();
    }
    return result;
  }

  /**
   * Returns null if the sprite id fails to parse, width or fov is not positive (NaN also fails),
   * or strip frames or rows is below 1. Layouts read: atlas [x, y], strip [frames, rows,
   * rowOffsetY, rowHeight], gui anchor fractions, pixel offsets and scale, each [x, y].
   */
  private static CompassConfig parseConfig(JsonObject object) {
    var sprite = class_2960.method_12829(object.get("sprite").getAsString());
    if (sprite == null) return null;
    var atlas = readDoubles(object, "atlas");
    var strip = readDoubles(object, "strip");
    var anchor = readDoubles(object, "gui");
    var placement = readDoubles(object, "pixel");
    var scale = readDoubles(object, "scale");
    var width = object.get("width").getAsDouble();
    var fov = object.get("fov").getAsDouble();
    if (!(width > 0 && fov > 0) || strip[0] < 1 || strip[1] < 1) return null;
    var icons = new ArrayList<CompassIcon>();
    var iconsByName = new HashMap<String, Integer>();
    for (var element : object.getAsJsonArray("icons")) {
      var iconObject = element.getAsJsonObject();
      var rect = readDoubles(iconObject, "r");
      var name = iconObject.get("n").getAsString();
      // With duplicate names the map points at the last icon; earlier ones stay in the list but
      // cannot be found.
      iconsByName.put(name, icons.size());
      icons.add(new CompassIcon(name, (int) rect[0], (int) rect[1], (int) rect[2], (int) rect[3],
          rect[4], rect[5], rect[6], rect[7]));
    }
    DistanceFont distance = null;
    if (object.has("distance")) {
      var d = object.getAsJsonObject("distance");
      var glyphsJson = d.getAsJsonArray("glyphs");
      var glyphs = new DistanceGlyph[glyphsJson.size()];
      for (int i = 0; i < glyphs.length; i++) {
        var g = glyphsJson.get(i).getAsJsonArray();
        glyphs[i] = new DistanceGlyph(g.get(0).getAsInt(), g.get(1).getAsInt(), g.get(2).getAsInt());
      }
      // unit is raised to at least 1 so drawLabel's scale division never divides by zero.
      distance = new DistanceFont(d.get("sneak").getAsBoolean(), d.get("scale").getAsDouble(), d.get("y").getAsDouble(),
          d.get("atlasY").getAsInt(), d.get("height").getAsInt(), Math.max(1, d.get("unit").getAsInt()), d.get("pad").getAsInt(),
          d.get("radius").getAsInt(), d.get("gap").getAsInt(), d.get("chars").getAsString(), glyphs);
    }
    return new CompassConfig(object.get("id").getAsInt(), sprite, (int) atlas[0], (int) atlas[1],
        (int) strip[0], (int) strip[1], strip[2], strip[3], width, object.get("clip").getAsDouble(), fov,
        anchor[0], anchor[1], placement[0], placement[1], scale[0], scale[1], (float) object.get("opacity").getAsDouble(), object.get("fade").getAsBoolean(), icons, iconsByName, distance);
  }

  private static void renderHud(class_332 context, class_9779 delta) {
    if (targetsById.isEmpty()) return;
    var client = class_310.method_1551();
    // Rendering needs both field_1724 and field_1687; the eye position is then read at the frame's
    // partial tick.
    if (client.field_1724 == null || client.field_1687 == null) return;
    var atlas = client.method_72703().method_73025(class_10725.field_56385);
    float partial = delta.method_60637(false);
    var eye = client.field_1724.method_30950(partial);
    float yaw = client.field_1773.method_19418().method_19330();
    boolean sneak = client.field_1724.method_5715();
    for (var entry : targetsById.entrySet()) {
      var config = configs.get(entry.getKey());
      // Skip configs whose sprite is missing from the atlas
      if (config == null || atlas.method_4608(config.sprite()).method_45851().method_45816().equals(class_1047.method_4539())) continue;
      renderTargets(context, config, entry.getValue(), eye, yaw, sneak);
    }
  }

  /**
   * Alpha is opacity times cos(π/2 · clamp(2·yawRelative/width, −1, 1)). With width 100,
   * yawRelative 25 and opacity 1, that gives cos(π/4)≈0.707, so alpha is 180; at the strip's edge
   * it reaches 0. The RGB part is always white.
   */
  private static int colorFor(CompassConfig config, double yawRelative) {
    float fade = config.opacity();
    if (config.fade()) {
      // Fade out towards the edges of the strip
      fade *= (float) Math.max(0, Math.cos(
          Math.PI / 2 * class_3532.method_15350(yawRelative * 2 / config.width(), -1, 1)));
    }
    int alpha = (int) (class_3532.method_15363(fade, 0, 1) * 255);
    return alpha << 24 | 0xffffff;
  }

  private static void drawIcon(class_332 context, CompassConfig config, int sourceX, int sourceY,
      int sourceWidth, int sourceHeight, double x, double y, double scaleX, double scaleY, int argb) {
    // Empty rectangles and fully transparent draws are skipped; the unsigned shift isolates the
    // alpha byte.
    if (sourceWidth <= 0 || sourceHeight <= 0 || argb >>> 24 == 0) return;
    var matrices = context.method_51448();
    // The source rectangle is drawn at the origin, so translate and scale set its screen position
    // and size; pop undoes them for the next draw.
    matrices.pushMatrix();
    matrices.translate((float) x, (float) y);
    matrices.scale((float) scaleX, (float) scaleY);
    context.method_52708(class_10799.field_56883, config.sprite(), config.atlasX(), config.atlasY(),
        sourceX, sourceY, 0, 0, sourceWidth, sourceHeight, argb);
    matrices.popMatrix();
  }

  private static void renderTargets(class_332 context, CompassConfig config, List<TrackedTarget> targets,
      class_243 eye, float yaw, boolean sneak) {
    int screenWidth = context.method_51421();
    int screenHeight = context.method_51443();
    // The centre is an anchor fraction of the screen plus a fixed offset.
    double centerX = screenWidth * config.anchorX() + config.offsetX();
    double centerY = screenHeight * config.anchorY() + config.offsetY();
    double stripScaleX = config.scaleX();
    double stripScaleY = config.scaleY();
    double clip = config.clip() / 2;
    double currentYaw = class_3532.method_15341(yaw, 360);
    // Horizontal span of clip around centerX, rounded outward, at full screen height, paired with
    // the call at the end of this method.
    context.method_44379(class_3532.method_15357(centerX - clip * stripScaleX), 0,
        class_3532.method_15384(centerX + clip * stripScaleX), screenHeight);
    // Sprite columns per strip pixel; with frames 360, fov 90 and width 180 this gives 0.5.
    double columnsPerPixel = config.frames() * config.fov() / (360 * config.width());
    // Fractional sprite column at the clip's left edge; with that example, currentYaw 90 and clip
    // 100, it is 90 − 50·0.5 = 65.
    double startFrame = currentYaw / 360 * config.frames() - clip * columnsPerPixel;
    int startColumn = class_3532.method_15357(startFrame);
    // Two extra columns cover the partial columns left at each end by flooring.
    int visibleWidth = class_3532.method_15384(config.clip() * columnsPerPixel) + 2;
    // Shifts the strip left by the fractional part of startFrame so column startColumn lands
    // exactly.
    double stripStartX = centerX + stripScaleX * (-clip + (startColumn - startFrame) / columnsPerPixel);
    double stripY = centerY + config.rowOffsetY() * stripScaleY;
    double stripScaleXPerPixel = stripScaleX / columnsPerPixel;
    double stripScaleYPerRow = config.rowHeight() * stripScaleY / config.rows();
    // With fading, each column is drawn separately so it gets its own alpha
    int runCap = config.fade() ? 1 : visibleWidth;
    for (int x = 0; x < visibleWidth; ) {
      int atlasX = 1 + Math.floorMod(startColumn + x, config.frames());
      // A run never crosses the wrap point. With frames 360 and startColumn+x = 350, atlasX is 351
      // and the run is cut to 10; the next iteration restarts at column 1.
      int run = Math.min(Math.min(runCap, visibleWidth - x), config.frames() - (atlasX - 1));
      // Midpoint of the run in strip pixels relative to the centre, used to sample the fade.
      double yawRelative = -clip + (startColumn + x + run / 2.0 - startFrame) / columnsPerPixel;
      drawIcon(context, config, atlasX, 1, run, config.rows(), stripStartX + x * stripScaleXPerPixel,
          stripY, stripScaleXPerPixel, stripScaleYPerRow, colorFor(config, yawRelative));
      x += run;
    }
    var distance = config.distance();
    // Labels need a distance font and, if it is sneak-only, the player to be sneaking.
    boolean label = distance != null && (!distance.sneakOnly() || sneak);
    for (var target : targets) {
      double xDelta = target.x() - eye.field_1352;
      double yDelta = target.y() - eye.field_1351;
      double zDelta = target.z() - eye.field_1350;
      var iconId = findIcon(config, target.type(), yDelta, label);
      if (iconId == null) continue;
      var yawToTarget = Math.toDegrees(Math.atan2(-xDelta, zDelta));
      var relativeYaw = class_3532.method_15338(yawToTarget - yaw);
      // Targets up to 30° beyond either edge are still drawn so they slide under the clip instead
      // of popping in.
      if (Math.abs(relativeYaw) > config.fov() / 2 + 30) continue;
      // With fov 90 and width 180, a relativeYaw of 20° puts the icon 40 strip pixels right of
      // centre.
      var pixelOffset = relativeYaw * config.width() / config.fov();
      var icon = config.icons().get(iconId);
      var drawYaw = pixelOffset + icon.offsetYaw();
      double scaleX = stripScaleX * icon.drawWidth() / icon.width();
      double scaleY = stripScaleY * icon.drawHeight() / icon.height();
      drawIcon(context, config, icon.x(), icon.y(), icon.width(), icon.height(),
          centerX + drawYaw * stripScaleX, centerY + icon.offsetY() * stripScaleY,
          scaleX, scaleY, colorFor(config, drawYaw + icon.drawWidth() / 2));
      if (label) drawLabel(context, config, distance,
          formatDistance(Math.sqrt(xDelta * xDelta + yDelta * yDelta + zDelta * zDelta)),
          pixelOffset, centerX, centerY);
    }
    context.method_44380();
  }

  /**
   * Tries names in order and returns the first index found, or null so the target is skipped. With
   * type "chest", yDelta 5 and no label, it tries chest_up, point_up, chest, then point. With a
   * label the vertical variants are never used.
   */
  private static Integer findIcon(CompassConfig config, String type, double yDelta, boolean withLabel) {
    String y = yDelta > 3 ? "up" : yDelta < -3 ? "down" : "neutral";
    String[] names = withLabel ? new String[] { type, "point" } : type.equals("point")
        ? new String[] { "point_" + y, "point" }
        : new String[] { type + "_" + y, "point_" + y, type, "point" };
    for (var name : names) {
      var index = config.iconIndex().get(name);
      if (index != null) return index;
    }
    return null;
  }

  private static void drawLabel(class_332 context, CompassConfig config, DistanceFont font,
      String distance, double baseYaw, double centerX, double centerY) {
    // Width is the sum of advances plus one gap between each pair of glyphs; the whole label is
    // dropped if any character has no glyph.
    int totalWidth = font.gap() * (distance.length() - 1);
    var glyphIndices = new int[distance.length()];
    for (int i = 0; i < distance.length(); i++) {
      glyphIndices[i] = font.chars().indexOf(distance.charAt(i));
      if (glyphIndices[i] < 0 || glyphIndices[i] >= font.glyphs().length) return;
      totalWidth += font.glyphs()[glyphIndices[i]].advance();
    }
    // Starting at minus half the total centres the label on baseYaw.
    int penX = -totalWidth / 2;
    double scale = font.scale() / font.unit();
    for (int glyphIndex : glyphIndices) {
      var glyph = font.glyphs()[glyphIndex];
      // Clamping to ±radius makes every glyph past the radius share the edge position before pad
      // and scale are applied.
      var yaw = baseYaw + (class_3532.method_15340(penX, -font.radius(), font.radius()) - font.pad()) * font.scale();
      drawIcon(context, config, glyph.x(), font.atlasY(), glyph.width(), font.height(),
          centerX + yaw * config.scaleX(), centerY + font.y() * config.scaleY(),
          config.scaleX() * scale, config.scaleY() * scale, colorFor(config, yaw + glyph.width() * scale / 2));
      penX += glyph.advance() + font.gap();
    }
  }

  /**
   * Rounds to whole metres, with negatives becoming 0. From 1000 it shows tenths of a kilometre:
   * 1234 gives "1.2", and 2000 gives "2" with no ".0". The 9950 bound keeps tenths at most 99,
   * since 9949 gives "9.9". From 9950 it shows whole kilometres, capped at 999.
   */
  private static String formatDistance(double meters) {
    int value = Math.max(0, (int) Math.round(meters));
    if (value < 1000) return value + "м";
    if (value < 9950) {
      int tenths = (int) Math.round(value / 100.0);
      return tenths % 10 == 0 ? tenths / 10 + "км" : tenths / 10 + "." + tenths % 10 + "км";
    }
    return Math.min(999, Math.round(value / 1000.0)) + "км";
  }
}
