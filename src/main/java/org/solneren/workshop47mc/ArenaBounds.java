/*
 * The arena box from a battle "state" message: the two corners arenaViewMin and arenaViewMax as
 * six doubles. A record, so ActiveZone.setZone can compare two boxes with Objects.equals.
 */
package org.solneren.workshop47mc;

/**
 * Arena box in world coordinates, both corners included.
 */
public record ArenaBounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    public boolean contains(double x, double y, double z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }
}
