/*
 * Tracks one key and layout name pair; matches succeeds only after a bind whose layout agreed with
 * the v2 flag.
 */
package org.solneren.workshop47mc;

// Holds a key together with the layout it was bound under.
public final class BoundView {
  private String key = "";
  private String layout = "";

  // Returns true only if the rebind succeeded; a blank key or mismatched layout leaves the binding cleared.
  public boolean bind(String viewKey, String viewLayout, boolean workshopV2) {
    unbind();
    // The layout must equal workshop_v2 when the flag is set and workshop otherwise.
    if (viewKey == null || viewKey.isBlank() || !(workshopV2 ? "workshop_v2" : "workshop").equals(viewLayout)) return false;
    key = viewKey;
    layout = viewLayout;
    return true;
  }

  public boolean matches(String viewKey, String viewLayout) {
    // An empty key means unbound, so nothing matches then, not even an empty viewKey.
    return !key.isEmpty() && key.equals(viewKey) && layout.equals(viewLayout);
  }

  public void unbind() {
    key = "";
    layout = "";
  }
}
