/*
 * Global client-side snapshot of a workshop payload: three clamped stats, a level, a layout name,
 * and a full copy of the payload kept as extras for flag and stat lookups. load fills it and reset
 * returns every field to its default. The fields are plain statics with no synchronization.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonObject;

import java.util.Arrays;

public final class WorkshopState {
  public static boolean active = false;
  public static int level = 0;
  public static String layout = "workshop";
  private static JsonObject extras = new JsonObject();
  public static final int[] stats = new int[3];

  public static boolean isWorkshopV2() { return layout.equals("workshop_v2"); }
  /**
   * Item sharing needs an active state, the v2 layout and a primitive itemShare flag that reads
   * true.
   */
  public static boolean isItemShareEnabled() { return active && isWorkshopV2() && extras.has("itemShare") && extras.get("itemShare").isJsonPrimitive() && extras.get("itemShare").getAsBoolean(); }
  public static boolean isStorageAvailable() { return isWorkshopV2() && extras.has("storageAvailable") && extras.get("storageAvailable").getAsBoolean(); }

  public static String formatStat(String key) {
    // Returns a dash when the key is absent or not numeric and rounds otherwise; e.g. 2.5 becomes
    // 3.
    if (!extras.has(key) || !extras.get(key).isJsonPrimitive() || !extras.get(key).getAsJsonPrimitive().isNumber()) return "—";
    double value = extras.get(key).getAsDouble();
    return Double.isFinite(value) ? Long.toString(Math.round(value)) : "—";
  }

  private WorkshopState() {}

  public static void load(JsonObject payload) {
    // All three stats are read before any is stored, so a missing or non-numeric one throws
    // without changing the array or any other field.
    var loaded = new int[] {
      payload.get("body").getAsInt(),
      payload.get("mind").getAsInt(),
      payload.get("will").getAsInt()
    };
    for (int index = 0; index < loaded.length; index++) stats[index] = Math.max(0, loaded[index]);
    active = true;
    // Any layout value other than workshop_v2 falls back to workshop.
    layout = payload.has("layout") && payload.get("layout").getAsString().equals("workshop_v2") ? "workshop_v2" : "workshop";
    extras = payload.deepCopy();
    level = payload.has("level") ? Math.max(0, payload.get("level").getAsInt()) : 0;
  }

  public static void reset() {
    active = false;
    level = 0;
    layout = "workshop";
    extras = new JsonObject();
    Arrays.fill(stats, 0);
  }
}
