/*
 * Assembles a name list sent in numbered parts and publishes it only after every part of one
 * revision arrives in order. Parts are buffered in pending, and the finished list keeps first-seen
 * order with duplicates removed. getTime passes through the elapsed seconds of a Marquee.Clock
 * built on System::nanoTime.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class NameRegistry {
  private static final Marquee.Clock clock = new Marquee.Clock(System::nanoTime);
  private static List<String> names = List.of();
  private static final List<String> pending = new ArrayList<>();
  private static long revision = -1;
  private static long appliedRevision = -1;
  private static int nextPart;
  private static int partCount;

  private NameRegistry() {}

  public static List<String> getNames() { return names; }
  public static double getTime() { return clock.elapsedSeconds(); }

  public static void receivePart(JsonObject payload) {
    long incomingRevision = payload.get("revision").getAsLong();
    int part = payload.get("part").getAsInt();
    int parts = payload.get("parts").getAsInt();
    // Drops revisions at or below the last applied one, bad part numbers, and part counts outside
    // 1-80.
    if (incomingRevision <= appliedRevision || parts < 1 || parts > 80 || part < 0 || part >= parts) return;
    JsonArray array = payload.getAsJsonArray("names");
    if (array.size() > 128) return;
    var partNames = new ArrayList<String>();
    for (JsonElement element : array) {
      String name = element.getAsString();
      // One malformed name drops the whole part.
      if (!name.matches("[A-Za-z0-9_]{1,16}")) return;
      partNames.add(name);
    }
    // Part 0 always starts a fresh buffer for its revision, discarding any partly received one.
    if (part == 0) {
      pending.clear();
      revision = incomingRevision;
      nextPart = 0;
      partCount = parts;
    }
    // Out-of-order, repeated or mismatched parts are ignored; e.g. with three parts, receiving 0
    // then 2 leaves nextPart at 1, so the list completes only when 1 and then 2 arrive.
    if (incomingRevision != revision || part != nextPart || parts != partCount) return;
    pending.addAll(partNames);
    if (++nextPart == partCount) {
      names = List.copyOf(new LinkedHashSet<>(pending));
      appliedRevision = incomingRevision;
      pending.clear();
    }
  }

  public static void reset() {
    names = List.of();
    pending.clear();
    // Setting appliedRevision back to -1 lets revision 0 be accepted again.
    revision = appliedRevision = -1;
    nextPart = partCount = 0;
  }
}
