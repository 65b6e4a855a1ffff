/*
 * Implementers supply their set of bundle namespace strings through one accessor.
 */
package org.solneren.workshop47mc.plastic;

import java.util.Set;

public interface NamespaceProvider {
    Set<String> workshop47mc$bundleNamespaces();
}
