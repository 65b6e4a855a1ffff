/*
 * Returns a 0–1 darkness factor, smoothstepped over the time of day. It is 0 outside a workshop
 * session, without a world or player, when comp_642 is false, or when either class_1294 effect is
 * active.
 */
package org.solneren.workshop47mc;

import net.minecraft.class_1294;
import net.minecraft.class_310;
import net.minecraft.class_3532;

public final class DarknessFactor {
   private DarknessFactor() {
   }

   public static float getDarknessFactor() {
      class_310 client = class_310.method_1551();
      if (Workshop47Client.RTS.isWorkshopSession() && client.field_1687 != null && client.field_1724 != null && client.field_1687.method_8597().comp_642() && !client.field_1724.method_6059(class_1294.field_38092) && !client.field_1724.method_6059(class_1294.field_5919)) {
         long timeOfDay = Math.floorMod(client.field_1687.method_8532(), 24000);
         // Ramps up over 12200–14500 and down over 21500–23700. For example, time 13350 gives
         // min(0.5, 4.7) = 0.5, which smoothsteps to 0.5.
         float factor = class_3532.method_15363(Math.min((float)(timeOfDay - 12200L) / 2300.0F, (float)(23700L - timeOfDay) / 2200.0F), 0.0F, 1.0F);
         return factor * factor * (3.0F - 2.0F * factor);
      } else {
         return 0.0F;
      }
   }
}
