/*
 * Replaces the player inventory screen with a custom layout driven by WorkshopState, in either a
 * legacy form that is 191 pixels wide or a modern form scaled to fit the window. On init, slots
 * 36–45 are moved onto the drawn frames and slots 0–35 are pushed off-screen. The original
 * coordinates of every moved slot go into savedSlotPositions, and method_25432 restores them when
 * the screen closes. Each tick keeps an avatar session open through Workshop47Client.RTS and
 * switches to a class_490 screen once the workshop conditions stop holding. Clicks pass through
 * ClickValidator, and the modern layout adds a storage button that clicks one of crafting slots
 * 1–4.
 */
package org.solneren.workshop47mc;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_11909;
import net.minecraft.class_1657;
import net.minecraft.class_1713;
import net.minecraft.class_1723;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_465;
import net.minecraft.class_490;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.joml.Matrix3x2fStack;
import org.solneren.workshop47mc.mixin.InventorySlotAccessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WorkshopInventoryScreen extends class_465<class_1723> {
   private static final Logger logger = LoggerFactory.getLogger("Workshop47MC");
   /**
    * Identity-keyed, so each entry matches the exact slot object that was moved. Filled by
    * moveSlot and emptied on close.
    */
   private final Map<class_1735, int[]> savedSlotPositions = new IdentityHashMap<>();
   /**
    * Layout scale, never above 1.0, recomputed by method_25426 for the current window and applied
    * by scaleByGui.
    */
   private double guiScale = 1.0D;
   private static final String eidosIcon = "\ue1de";
   private static final String versiformIcon = "\ue1dd";
   private static final String efirIcon = "\ue1dc";
   /**
    * Holds the list instance last handed to Marquee. drawScrollingTicker compares against it by
    * reference to decide when to rebuild tickerMarquee.
    */
   private List<String> tickerNames = List.of();
   /**
    * Starts as an empty Marquee whose width function returns 0. It is replaced whenever
    * NameRegistry returns a different list instance.
    */
   private Marquee tickerMarquee;
   /**
    * Fixed at construction from WorkshopState.isWorkshopV2(). It selects every coordinate table
    * and decides whether x values are scaled.
    */
   private final boolean modernLayout;
   /**
    * Shared by all instances. It is created lazily from ConfigReset's avatar model and set back to
    * null by resetAvatarRenderer or after a render failure.
    */
   private static BlockbenchPlayerModel avatarModel;

   /**
    * Only the modern layout scales x values; the legacy layout keeps its fixed width and scales
    * only y. For example, with guiScale 0.9 a legacy x of 156 stays 156, while y 109 becomes 98.
    */
   private int scaleForLayout(int value) {
      return this.modernLayout ? this.scaleByGui(value) : value;
   }

   /**
    * Creates the shared model at most once, and leaves it null while ConfigReset reports no
    * avatar model.
    */
   public static void ensureAvatarModel() {
      if (avatarModel == null && ConfigReset.hasAvatarModel()) {
         avatarModel = new BlockbenchPlayerModel(ConfigReset.getAvatarModel());
      }
   }

   public static void resetAvatarRenderer() {
      avatarModel = null;
      AvatarRenderer.reset();
   }

   /**
    * Returns null unless both a pose and a model are available, creating the model on demand;
    * callers must handle null.
    */
   public static BlockbenchPlayerModel getAvatarModel() {
      if (AvatarPose.isAvailable() && ConfigReset.hasAvatarModel()) {
         ensureAvatarModel();
         return avatarModel;
      } else {
         return null;
      }
   }

   /**
    * Empty means no open session. method_37432 requests a new one in that case, and method_25432
    * empties it.
    */
   private String avatarSessionId = "";
   /**
    * Time in milliseconds of the last open or resend request; it throttles resends to one every
    * 2000 ms.
    */
   private long lastAvatarSync;
   /**
    * Time of the last automatic storage click, used to keep at least 300 ms between such clicks.
    */
   private long lastAutoStoreTime;
   /**
    * Set by a left press on the storage button, so that the matching drag and release events are
    * consumed instead of reaching the base screen.
    */
   private boolean storageButtonHeld;
   /**
    * avatarErrorLogged limits the error log to one entry. avatarDisabled keeps this screen on
    * class_490 avatar drawing after a renderer failure.
    */
   private boolean avatarErrorLogged;
   private boolean avatarDisabled;

   /**
    * Rounds to the nearest integer; for example, 314 at guiScale 0.75 is 235.5, which rounds to
    * 236.
    */
   private int scaleByGui(int value) {
      return (int)Math.round((double)value * this.guiScale);
   }

   public WorkshopInventoryScreen(class_1657 player) {
      super(player.field_7498, player.method_31548(), class_2561.method_43470("Инвентарь"));
      this.tickerMarquee = new Marquee(List.of(), (text) -> {
         return 0;
      });
      // The sizes set here are the legacy ones; method_25426 recomputes them for the actual
      // window.
      this.modernLayout = WorkshopState.isWorkshopV2();
      this.field_2792 = 191;
      this.field_2779 = 252;
      // Opens an avatar session right away. If the returned id is empty, method_37432 retries on
      // every tick.
      this.avatarSessionId = Workshop47Client.RTS.openInventoryAvatar();
      this.lastAvatarSync = System.currentTimeMillis();
   }

   /**
    * Records a slot's original position only on its first move (putIfAbsent), so repeated init
    * calls after a resize still restore the true originals. Negative coordinates are written
    * unscaled, which keeps -10000 far outside the screen.
    */
   private void moveSlot(int index, int x, int y) {
      class_1735 slot = this.field_2797.field_7761.get(index);
      this.savedSlotPositions.putIfAbsent(slot, new int[]{slot.field_7873, slot.field_7872});
      InventorySlotAccessor accessor = (InventorySlotAccessor)slot;
      accessor.workshop47mc$x(x < 0 ? x : this.scaleForLayout(x));
      accessor.workshop47mc$y(y < 0 ? y : this.scaleByGui(y));
   }

   @Override
   protected void method_25426() {
      int[][] slotPositions;
      if (this.modernLayout) {
         // Fits a 524×314 design into 84% of the width and 90% of the height, never enlarging it.
         // For example, a 500×300 window gives min(1, 0.8015, 0.8599) = 0.8015, so the frame
         // becomes 420×252.
         this.guiScale = Math.min(1.0D, Math.min((double)this.field_22789 * 0.84D / 524.0D, (double)this.field_22790 * 0.9D / 314.0D));
         this.field_2792 = this.scaleByGui(524);
         this.field_2779 = this.scaleByGui(314);
      } else {
         this.field_2792 = 191;
         // Leaves at least 6 pixels of vertical room, and guiScale follows the height. For
         // example, a 200-pixel window gives a height of 194 and a guiScale of about 0.77.
         this.field_2779 = Math.min(252, this.field_22790 - 6);
         this.guiScale = (double)this.field_2779 / 252.0D;
      }

      // The sizes are assigned first, so the base init sees the values for this window.
      super.method_25426();
      if (this.modernLayout) {
         // Each entry is 5 pixels right of and below the matching frame in the draw code (187
         // against 182), which centres the item in its 26-pixel frame. Slot 45 gets its own
         // position.
         slotPositions = new int[][]{{187, 135}, {187, 99}, {187, 63}, {203, 27}, {237, 27}, {271, 27}, {305, 27}, {321, 63}, {321, 99}};
         this.moveSlot(45, 321, 135);
      } else {
         slotPositions = new int[][]{{20, 109}, {20, 81}, {20, 53}, {47, 25}, {75, 25}, {103, 25}, {131, 25}, {156, 53}, {156, 81}};
         this.moveSlot(45, 156, 109);
      }

      // Table row i goes to menu slot 36 + i, in order.
      for(int i = 0; i < 9; ++i) {
         this.moveSlot(36 + i, slotPositions[i][0], slotPositions[i][1]);
      }

      // The main inventory slots are moved off-screen.
      for(int i = 0; i < 36; ++i) {
         // These originals are recorded as well, so closing the screen restores every moved slot.
         this.moveSlot(i, -10000, -10000);
      }

   }

   @Override
   protected void method_37432() {
      super.method_37432();
      long now = System.currentTimeMillis();
      // Reopens the session when the id is empty. Otherwise, while no pose has arrived, it resends
      // the request at most once every 2 seconds.
      if (this.avatarSessionId.isEmpty()) {
         this.avatarSessionId = Workshop47Client.RTS.openInventoryAvatar();
         this.lastAvatarSync = now;
      } else if (!AvatarPose.isAvailable() && now - this.lastAvatarSync > 2000L) {
         Workshop47Client.RTS.resendInventoryAvatar(this.avatarSessionId);
         this.lastAvatarSync = now;
      }

      // Hands over to a class_490 screen for the player when method_56992 is true, the workshop is
      // inactive or ConfigReset is unavailable. The check runs every tick, so the switch happens
      // while the screen is open.
      if (this.field_22787.field_1724 != null && (this.field_22787.field_1724.method_56992() || !WorkshopState.active || !ConfigReset.isAvailable())) {
         this.field_22787.method_1507(new class_490(this.field_22787.field_1724));
      }

   }

   protected void method_2388(class_332 context, int mouseX, int mouseY) {
   }

   @Override
   protected void method_2385(class_332 context, class_1735 slot, int mouseX, int mouseY) {
      // Only slots 36–45 are drawn; all others, including the off-screen ones, are skipped
      // entirely. Each drawn slot is scaled by 1.14, times guiScale in the modern layout, around
      // its centre at +8,+8.
      if (slot.field_7874 >= 36 && slot.field_7874 <= 45) {
         Matrix3x2fStack stack = context.method_51448();
         stack.pushMatrix();
         stack.translate((float)(slot.field_7873 + 8), (float)(slot.field_7872 + 8));
         float scale = 1.14F * (this.modernLayout ? (float)this.guiScale : 1.0F);
         stack.scale(scale, scale);
         stack.translate((float)(-slot.field_7873 - 8), (float)(-slot.field_7872 - 8));

         try {
            // Slot 45 draws its stack and overlay directly instead of going through the base slot
            // drawing.
            if (slot.field_7874 == 45) {
               class_1799 itemStack = slot.method_7677();
               if (!itemStack.method_7960()) {
                  context.method_51427(itemStack, slot.field_7873, slot.field_7872);
                  context.method_51431(this.field_22793, itemStack, slot.field_7873, slot.field_7872);
               }
            } else {
               super.method_2385(context, slot, mouseX, mouseY);
            }

            // The return still runs popMatrix in finally, so the matrix stack stays balanced even
            // if drawing throws.
            return;
         } finally {
            stack.popMatrix();
         }
      }

   }

   private boolean isPlayerInventoryOpen() {
      // True only when this screen's menu is both the player's own inventory menu and the open
      // container, and its field_7763 is 0.
      return this.field_22787 != null && this.field_22787.field_1724 != null && this.field_22787.field_1761 != null && this.field_2797 == this.field_22787.field_1724.field_7498 && this.field_2797 == this.field_22787.field_1724.field_7512 && this.field_2797.field_7763 == 0;
   }

   @Override
   protected void method_2383(class_1735 slot, int slotId, int button, class_1713 actionType) {
      this.handleSlotClick(slot, slotId, button, actionType, false);
   }

   private void handleSlotClick(class_1735 slot, int slotId, int button, class_1713 actionType, boolean storageClick) {
      if (slot != null) {
         // The id comes from the slot itself and is rejected unless it indexes back to the same
         // slot object, so clicks on a foreign slot do nothing. A null slot keeps the given
         // slotId.
         slotId = slot.field_7874;
         if (slotId < 0 || slotId >= this.field_2797.field_7761.size() || this.field_2797.field_7761.get(slotId) != slot) {
            return;
         }
      }

      // storageClick tells ClickValidator whether the click came from the storage button rather
      // than from the mouse.
      if (ClickValidator.isValidClick(this.isPlayerInventoryOpen(), slotId, button, actionType.name(), storageClick)) {
         super.method_2383(slot, slotId, button, actionType);
      }
   }

   private boolean isOverStorageButton(double mouseX, double mouseY) {
      // The hit box in layout units is x 249 up to 273 and y 190 up to 215, both exclusive at the
      // top, scaled and offset by the screen origin. It is always false in the legacy layout.
      return this.modernLayout && mouseX >= (double)(this.field_2776 + this.scaleForLayout(249)) && mouseX < (double)(this.field_2776 + this.scaleForLayout(249) + this.scaleForLayout(24)) && mouseY >= (double)(this.field_2800 + this.scaleByGui(190)) && mouseY < (double)(this.field_2800 + this.scaleByGui(190) + this.scaleByGui(25));
   }

   private boolean isCraftingStorageSlot(class_1735 slot) {
      class_1799 itemStack = slot.method_7677();
      // An empty slot counts as a match, so the button can also click the first empty crafting
      // slot.
      if (itemStack.method_7960()) {
         return true;
      } else {
         class_9279 customData = itemStack.method_58694(class_9334.field_49628);
         if (customData == null) {
            return false;
         } else {
            // Matches any key ending in ':crafting_storage_button' whose byte, read with a default
            // of 0, equals 1.
            class_2487 bukkitValues = customData.method_57461().method_68568("PublicBukkitValues");
            return bukkitValues.method_10541().stream().anyMatch((key) -> {
               return key.endsWith(":crafting_storage_button") && bukkitValues.method_68562(key, (byte)0) == 1;
            });
         }
      }
   }

   @Override
   public boolean method_25402(class_11909 click, boolean doubled) {
      // Intercepts only a left press on the button with an empty cursor while the player's own
      // inventory is open; everything else goes to the base screen.
      if (this.isOverStorageButton(click.comp_4798(), click.comp_4799()) && click.method_74245() == 0 && this.field_2797.method_34255().method_7960() && this.isPlayerInventoryOpen()) {
         this.storageButtonHeld = true;
         // The press is consumed even when storage is unavailable or less than 300 ms have passed,
         // so it never falls through to slot handling.
         if (!WorkshopState.isStorageAvailable() || System.currentTimeMillis() - this.lastAutoStoreTime < 300L) {
            return true;
         }

         // Clicks only the first of slots 1–4 that qualifies, with button 0 and
         // class_1713.field_7790, marked as a storage click.
         for(int i = 1; i <= 4; ++i) {
            if (this.isCraftingStorageSlot(this.field_2797.field_7761.get(i))) {
               this.lastAutoStoreTime = System.currentTimeMillis();
               this.handleSlotClick(this.field_2797.field_7761.get(i), i, 0, class_1713.field_7790, true);
               break;
            }
         }

         return true;
      } else {
         return super.method_25402(click, doubled);
      }
   }

   @Override
   public boolean method_25406(class_11909 click) {
      // Swallows the release that matches an intercepted press and clears the flag.
      if (this.storageButtonHeld && click.method_74245() == 0) {
         this.storageButtonHeld = false;
         return true;
      } else {
         return super.method_25406(click);
      }
   }

   @Override
   public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
      // Left-button drags are consumed while the storage button is held.
      return this.storageButtonHeld && click.method_74245() == 0 || super.method_25403(click, deltaX, deltaY);
   }

   protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
      if (this.modernLayout) {
         this.drawModernScreen(context, mouseX, mouseY);
      } else {
         // The legacy frame stays 191 wide; only the y positions and heights are scaled.
         ConfigReset.drawInventoryImage(context, "base", this.field_2776, this.field_2800, 191, this.scaleByGui(252));
         int[][] slotPositions = new int[][]{{15, 104}, {15, 76}, {15, 48}, {42, 20}, {70, 20}, {98, 20}, {126, 20}, {151, 48}, {151, 76}};

         for(int[] position : slotPositions) {
            ConfigReset.drawInventoryImage(context, "slot", this.field_2776 + position[0], this.field_2800 + this.scaleByGui(position[1]), 26, this.scaleByGui(26));
         }

         ConfigReset.drawInventoryImage(context, "offhand", this.field_2776 + 151, this.field_2800 + this.scaleByGui(104), 26, this.scaleByGui(26));
         context.method_25300(this.field_22793, "Ур: " + WorkshopState.level, this.field_2776 + 95, this.field_2800 + this.scaleByGui(58), -1);
         this.drawAvatar(context, mouseX, mouseY);
         String[] iconNames = new String[]{"body", "brain", "will"};

         for(int i = 0; i < 3; ++i) {
            int x = this.field_2776 + 46 + i * 33;
            int y = this.field_2800 + this.scaleByGui(181);
            int size = 30;
            int value = WorkshopState.stats[i];
            ConfigReset.drawInventoryImage(context, iconNames[i] + "_none", x, y, size, this.scaleByGui(size));
            // The remainder of the stat value fills the icon from the bottom.
            int fillHeight = value % 3 * this.scaleByGui(size) / 3;
            // For example, value 7 at guiScale 1 gives 1*30/3 = 10, so only the bottom 10 rows of
            // the full icon show through the clip.
            if (fillHeight > 0) {
               context.method_44379(x, y + this.scaleByGui(size) - fillHeight, x + size, y + this.scaleByGui(size));
               ConfigReset.drawInventoryImage(context, iconNames[i] + "_full", x, y, size, this.scaleByGui(size));
               // Removes the clip set just above, so it does not affect later drawing.
               context.method_44380();
            }

            int labelOffset = i == 1 ? 10 : 12;
            // Whole levels are value / 3. The middle icon's label sits 2 pixels higher than the
            // other two.
            context.method_25300(this.field_22793, Integer.toString(value / 3), x + size / 2, y + this.scaleByGui(labelOffset), -1);
         }

      }
   }

   private void drawModernScreen(class_332 context, int mouseX, int mouseY) {
      int[][] slotPositions = new int[][]{{182, 130}, {182, 94}, {182, 58}, {198, 22}, {232, 22}, {266, 22}, {300, 22}, {316, 58}, {316, 94}};
      // The background is drawn at the already scaled screen size.
      ConfigReset.drawInventoryImage(context, "base_v2", this.field_2776, this.field_2800, this.field_2792, this.field_2779);

      for(int[] position : slotPositions) {
         ConfigReset.drawInventoryImage(context, "slot", this.field_2776 + this.scaleForLayout(position[0]), this.field_2800 + this.scaleByGui(position[1]), this.scaleForLayout(26), this.scaleByGui(26));
      }

      ConfigReset.drawInventoryImage(context, "offhand", this.field_2776 + this.scaleForLayout(316), this.field_2800 + this.scaleByGui(130), this.scaleForLayout(26), this.scaleByGui(26));
      this.drawAvatar(context, mouseX, mouseY);
      // Uses the disabled texture when storage is unavailable, the hover texture when the cursor
      // is over the button, and the plain one otherwise.
      String chestTexture = !WorkshopState.isStorageAvailable() ? "chest_disabled" : (this.isOverStorageButton((double)mouseX, (double)mouseY) ? "chest_hover" : "chest");
      ConfigReset.drawInventoryImage(context, chestTexture, this.field_2776 + this.scaleForLayout(249), this.field_2800 + this.scaleByGui(190), this.scaleForLayout(24), this.scaleByGui(25));
      Matrix3x2fStack stack = context.method_51448();
      stack.pushMatrix();
      // Everything below uses unscaled layout coordinates, because the stack is moved to the
      // origin and scaled by guiScale; popMatrix in finally undoes this.
      stack.translate((float)this.field_2776, (float)this.field_2800);
      stack.scale((float)this.guiScale, (float)this.guiScale);

      try {
         context.method_25300(this.field_22793, "Ур. " + WorkshopState.level, 262, 9, -1);
         context.method_25300(this.field_22793, "На следующий уровень:", 74, 42, -1);
         String nextLevelCost = WorkshopState.formatStat("nextLevelCost");
         float hudSize = HudModel.getHudSize();
         float gap = HudModel.getGap();
         // Centres the icon, gap and cost text as one group on x = 74. For example, hudSize 10,
         // gap 2 and a text width of 30 start the group at 74 - 21 = 53.
         float startX = 74.0F - (hudSize + gap + (float)this.field_22793.method_1727(nextLevelCost)) / 2.0F;
         if (HudModel.isLoaded()) {
            // The icon is drawn only when loaded; the text keeps its position either way.
            HudModel.render(context, startX + hudSize / 2.0F, 65.0F + (float)this.field_22793.field_2000 / 2.0F);
         }

         context.method_25303(this.field_22793, nextLevelCost, Math.round(startX + hudSize + gap), 65, -1);
         context.method_25300(this.field_22793, "Показатели:", 74, 91, -1);
         this.drawStatLine(context, "Здоровье", WorkshopState.formatStat("hp") + "/" + WorkshopState.formatStat("maxHp"), 12, 133, 108);
         this.drawStatLine(context, "Щит", WorkshopState.formatStat("shield") + "/" + WorkshopState.formatStat("maxShield"), 12, 133, 124);
         this.drawStatLine(context, "Запас сил", WorkshopState.formatStat("stamina") + "/" + WorkshopState.formatStat("maxStamina"), 12, 133, 140);
         context.method_25300(this.field_22793, "Атрибуты:", 74, 161, -1);
         String[] attributeNames = new String[]{"Тело", "Разум", "Воля"};

         int i;
         for(i = 0; i < 3; ++i) {
            this.drawStatLine(context, attributeNames[i], Integer.toString(WorkshopState.stats[i]), 27, 130, 179 + i * 16);
         }

         context.method_25300(this.field_22793, "Сопротивления:", 451, 42, -1);
         String[] resistNames = new String[]{"Физ. урон", "Урон льдом", "Урон огнём", "Урон молнией", "Урон ядом", "Заморозка", "Горение", "Электр. шок", "Отравление"};
         String[] resistKeys = new String[]{"physicalResist", "iceResist", "fireResist", "lightningResist", "poisonResist", "freezeStatus", "burnStatus", "shockStatus", "poisonStatus"};

         int y;
         for(i = 0; i < resistNames.length; ++i) {
            String value = WorkshopState.formatStat(resistKeys[i]);
            // A value of "—" is shown as 0.
            if (value.equals("—")) {
               value = "0";
            }

            // Rows are 16 apart, with an extra 15-pixel break before index 5. For example, index 5
            // sits at 62 + 80 + 15 = 157.
            y = 62 + i * 16 + (i >= 5 ? 15 : 0);
            this.drawStatLine(context, resistNames[i], value + "%", 389, 509, y);
         }

         // Icons pair with keys by index; each icon is drawn at 1.3× and its amount is
         // right-aligned at x = 312.
         String[] currencyIcons = new String[]{efirIcon, versiformIcon, eidosIcon};
         String[] currencyKeys = new String[]{"efir", "versiform", "eidos"};

         for(i = 0; i < 3; ++i) {
            y = 249 + i * 18;
            String amount = WorkshopState.formatStat(currencyKeys[i]);
            this.drawScaledLabel(context, currencyIcons[i], 209, y);
            context.method_25303(this.field_22793, amount, 312 - this.field_22793.method_1727(amount), y, -1);
         }

         this.drawScrollingTicker(context);
      } finally {
         stack.popMatrix();
      }

   }

   /**
    * Scales the text by 1.3 about its own centre, so it grows equally in all directions from where
    * it would normally sit.
    */
   private void drawScaledLabel(class_332 context, String text, int x, int y) {
      Matrix3x2fStack stack = context.method_51448();
      stack.pushMatrix();
      float centerX = (float)x + (float)this.field_22793.method_1727(text) / 2.0F;
      float centerY = (float)y + (float)this.field_22793.field_2000 / 2.0F;
      stack.translate(centerX, centerY);
      stack.scale(1.3F, 1.3F);
      stack.translate(-centerX, -centerY);

      try {
         context.method_25303(this.field_22793, text, x, y, -1);
      } finally {
         stack.popMatrix();
      }

   }

   private void drawScrollingTicker(class_332 context) {
      // Rebuilds the Marquee only when NameRegistry returns a different list instance. Its width
      // function measures text at the 0.8 draw scale, rounded up.
      List<String> names = NameRegistry.getNames();
      if (names != this.tickerNames) {
         this.tickerNames = names;
         this.tickerMarquee = new Marquee(names, (text) -> {
            return (int)Math.ceil((double)(this.field_22793.method_1727(text) * 0.8F));
         });
      }

      double time = NameRegistry.getTime();
      int width = 97;
      // Each label's offset is measured from x = 213, the left edge of the 97-column strip.
      List<Marquee.PlacedLabel> labels = this.tickerMarquee.visibleLabels(time, width);

      // The first and last 8 columns are clipped one at a time so the text fades out towards both edges.
      int end;
      for(int start = 0; start < width; start = end) {
         // Columns 0–7 get one pass each, then one pass covers 8 up to 89, then 89–96 go one at a
         // time again. For example, start 0 gives middle 0.5, edge 0.0625 and a smoothstep fade of
         // about 0.011.
         end = start == 8 ? width - 8 : start + 1;
         float middle = (float)(start + end) / 2.0F;
         float edge = Math.min(1.0F, Math.min(middle, (float)width - middle) / 8.0F);
         float fade = edge * edge * (3.0F - 2.0F * edge);
         float brightness = 0.25F + 0.75F * fade;
         // Alpha runs from about 8% at the edges up to full, and the tint's brightness from 25% to
         // 100%. In the wide middle pass this gives 0xFFEFE6FF.
         int color = Math.round(255.0F * (0.08F + 0.92F * fade)) << 24 | Math.round(239.0F * brightness) << 16 | Math.round(230.0F * brightness) << 8 | Math.round(255.0F * brightness);
         // Every pass clips to its own columns and redraws all labels, so a label crossing an edge
         // is split across passes of different colour.
         context.method_44379(213 + start, 225, 213 + end, 236);

         try {
            for(Marquee.PlacedLabel label : labels) {
               Matrix3x2fStack stack = context.method_51448();
               stack.pushMatrix();
               stack.translate(213.0F + label.offset(), 226.0F + (float)this.field_22793.field_2000 * 0.1F);
               stack.scale(0.8F, 0.8F);
               context.method_25303(this.field_22793, label.text(), 0, 0, color);
               stack.popMatrix();
            }
         } finally {
            context.method_44380();
         }
      }

   }

   private void drawStatLine(class_332 context, String label, String value, int labelX, int valueRight, int y) {
      // Labels use colour -1509377; values are white and right-aligned at valueRight.
      context.method_25303(this.field_22793, label, labelX, y, -1509377);
      context.method_25303(this.field_22793, value, valueRight - this.field_22793.method_1727(value), y, -1);
   }

   private void drawAvatar(class_332 context, int mouseX, int mouseY) {
      int left = this.field_2776 + this.scaleForLayout(this.modernLayout ? 211 : 49);
      int top = this.field_2800 + this.scaleByGui(this.modernLayout ? 54 : 66);
      int right = this.field_2776 + this.scaleForLayout(this.modernLayout ? 311 : 144);
      int bottom = this.field_2800 + this.scaleByGui(this.modernLayout ? 184 : 183);
      int size = this.scaleByGui(this.modernLayout ? 56 : 51);
      boolean poseAvailable = AvatarPose.isAvailable();
      boolean hasModel = ConfigReset.hasAvatarModel();
      // Uses class_490.method_2486 unless a player, a pose and a model all exist and no renderer
      // failure has happened on this screen.
      if (this.field_22787 != null && this.field_22787.field_1724 != null && poseAvailable && hasModel && !this.avatarDisabled) {
         try {
            if (avatarModel == null) {
               avatarModel = new BlockbenchPlayerModel(ConfigReset.getAvatarModel());
            }

            // Yaw and pitch follow the cursor relative to the avatar centre (261,119 modern;
            // 96,124 legacy) through atan, clamped to ±0.4 and ±0.28. For example, a cursor 90
            // pixels to the right gives -atan(1)*0.45 ≈ -0.353.
            float yaw = (float)Math.max(-0.4D, Math.min(0.4D, -Math.atan((double)(mouseX - (this.field_2776 + this.scaleForLayout(this.modernLayout ? 261 : 96))) / 90.0D) * 0.45D));
            float pitch = (float)Math.max(-0.28D, Math.min(0.28D, Math.atan((double)(mouseY - (this.field_2800 + this.scaleByGui(this.modernLayout ? 119 : 124))) / 90.0D) * 0.35D));
            avatarModel.setOffset(yaw, pitch);
            AvatarRenderer.renderAvatarProgression(context, this.field_22787.field_1724, avatarModel, left, top, right, bottom, size);
         } catch (RuntimeException exception) {
            // Any runtime failure drops the shared model, disables it for this screen, logs
            // only once and then draws with class_490.method_2486.
            avatarModel = null;
            this.avatarDisabled = true;
            if (!this.avatarErrorLogged) {
               this.avatarErrorLogged = true;
               logger.error("Inventory avatar renderer failed; falling back to vanilla rendering.", exception);
            }

            class_490.method_2486(context, left, top, right, bottom, size, 0.0625F, (float)mouseX, (float)mouseY, this.field_22787.field_1724);
         }

      } else {
         class_490.method_2486(context, left, top, right, bottom, size, 0.0625F, (float)mouseX, (float)mouseY, this.field_22787.field_1724);
      }
   }

   @Override
   public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
      super.method_25394(context, mouseX, mouseY, delta);
      // The extra tooltips are drawn after the base render and method_2380.
      this.method_2380(context, mouseX, mouseY);
      if (this.modernLayout) {
         if (this.isOverStorageButton((double)mouseX, (double)mouseY)) {
            // Unavailable storage shows three explanatory lines. Otherwise a single line either
            // asks to free the cursor or offers to open storage, matching the empty-cursor check
            // in method_25402.
            List tooltip = !WorkshopState.isStorageAvailable() ? List.of(class_2561.method_43470("Хранилище недоступно"), class_2561.method_43470("Нужна безопасная зона, вне боя."), class_2561.method_43470("Вилка или верстак — не дальше 10 блоков.")) : List.of(class_2561.method_43470(!this.field_2797.method_34255().method_7960() ? "Освободите курсор, чтобы открыть хранилище" : "Открыть хранилище"));
            context.method_51434(this.field_22793, tooltip, mouseX, mouseY);
         }

      } else {
         String[] attributeNames = new String[]{"Тело", "Разум", "Воля"};

         for(int i = 0; i < 3; ++i) {
            int x = this.field_2776 + 46 + i * 33;
            int y = this.field_2800 + this.scaleByGui(181);
            int size = 30;
            // Uses the same hit boxes as the stat icons in method_2389, and the tooltip shows
            // value / 3 as the level.
            if (mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + this.scaleByGui(size)) {
               context.method_51438(this.field_22793, class_2561.method_43470(attributeNames[i] + ": уровень " + WorkshopState.stats[i] / 3), mouseX, mouseY);
            }
         }

      }
   }

   @Override
   public void method_25432() {
      // Tells the server the avatar preview is closed. Clearing the id makes method_37432 request
      // a new session if this instance ticks again.
      Workshop47Client.RTS.closeInventoryAvatar(this.avatarSessionId);
      this.avatarSessionId = "";
      // Restores every moved slot before the base close, then clears the map so the next init
      // records fresh originals.
      this.savedSlotPositions.forEach((slot, position) -> {
         InventorySlotAccessor accessor = (InventorySlotAccessor)slot;
         accessor.workshop47mc$x(position[0]);
         accessor.workshop47mc$y(position[1]);
      });
      this.savedSlotPositions.clear();
      super.method_25432();
   }
}
