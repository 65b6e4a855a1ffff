/*
 * Holds the mod's version string in a non-instantiable constants class.
 */
package org.solneren.workshop47mc.research;

public final class ModInfo {
  public static final String VERSION = "1.0.0";

  private ModInfo() {
  }
}
