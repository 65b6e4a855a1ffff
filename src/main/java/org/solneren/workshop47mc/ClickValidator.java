/*
 * Stateless check that filters inventory clicks by slot index, button and action type name.
 */
package org.solneren.workshop47mc;

public final class ClickValidator {
  private ClickValidator() {}

  // Decides whether a single inventory click may go through. In restricted mode only a plain
  // PICKUP with button 0 on slots 1-4 is allowed; otherwise only hotbar-range slots (36-45) and
  // outside-window clicks (-999) pass, and shift-moves, pickup-all and clone never do.
  public static boolean isValidClick(boolean inventoryOpen, int slot, int button, String type,
      boolean storageClick) {
    if (!inventoryOpen) return false;
    if (storageClick) return slot >= 1 && slot <= 4 && button == 0 && "PICKUP".equals(type);
    if ("QUICK_MOVE".equals(type) || "PICKUP_ALL".equals(type) || "CLONE".equals(type)) return false;
    // For QUICK_CRAFT the button packs a drag kind in its low two bits and a stage above them;
    // e.g. button 5 gives drag 1 and stage 1, which is allowed only on slots 36-45, while drag 0
    // or 2 is allowed only at slot -999.
    if ("QUICK_CRAFT".equals(type)) {
      int drag = button & 3;
      int stage = button >> 2;
      return stage >= 0 && stage <= 1 && (drag == 1 ? slot >= 36 && slot <= 45
          : slot == -999 && (drag == 0 || drag == 2));
    }
    if (slot == -999) return ("PICKUP".equals(type) || "THROW".equals(type)) && (button == 0 || button == 1);
    if (slot < 36 || slot > 45) return false;
    return switch (type) {
      case "PICKUP", "THROW" -> button == 0 || button == 1;
      // Only buttons 0 through 8 and 40 pass for SWAP; any other type name falls through to false.
      case "SWAP" -> button >= 0 && button <= 8 || button == 40;
      default -> false;
    };
  }
}
