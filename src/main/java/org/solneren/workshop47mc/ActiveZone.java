/*
 * Holds one client-side zone in a volatile field. setZone replaces it only when it differs and
 * then calls field_1769.method_3279 if field_1687 is set, while isOutside is always false when no
 * zone exists.
 */
package org.solneren.workshop47mc;

import java.util.Objects;

import net.minecraft.class_310;

/**
 * Клиентская копия активной зоны.
 */
public final class ActiveZone {
    private static volatile ArenaBounds zone;

    private ActiveZone() {
    }

    /** true, если зона задана и точка лежит вне её. */
    public static boolean isOutside(double x, double y, double z) {
        // Reads the volatile field once, so the null check and contains see the same zone.
        ArenaBounds current = zone;
        return current != null && !current.contains(x, y, z);
    }

    public static void setZone(class_310 client, ArenaBounds newZone) {
        if (Objects.equals(zone, newZone)) {
            return;
        }
        zone = newZone;
        // Перестраиваем отрисовку мира под новую зону.
        if (client.field_1687 != null) {
            client.field_1769.method_3279();
        }
    }
}
