/*
 * Lazily builds a single class_304.class_11900 from the id workshop47mc:workshop and caches it.
 * The method is synchronized, so concurrent first calls build it only once.
 */
package org.solneren.workshop47mc;

import net.minecraft.class_2960;
import net.minecraft.class_304;

public final class WorkshopKeyCategory {
   private static class_304.class_11900 workshopKeyCategory;

   private WorkshopKeyCategory() {
   }

   public static synchronized class_304.class_11900 getKeyCategory() {
      if (workshopKeyCategory == null) {
         workshopKeyCategory = class_304.class_11900.method_74698(class_2960.method_60655("workshop47mc", "workshop"));
      }

      return workshopKeyCategory;
   }
}
