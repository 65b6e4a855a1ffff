/*
 * Draws a fixed 337×189 upgrade panel centred in the window, filled from JSON state given to
 * loadState, and turns clicks into ModelLoader.send messages. Each render rebuilds the buttons
 * list with hit boxes in panel units, and method_25402 maps the click back with the same offset
 * and scale that method_25426 computed. The plus, minus and commit buttons send a stat row index
 * or -1. Closing sends "char_close" unless closeScreen already marked the screen closed.
 */
package org.solneren.workshop47mc.research;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.class_1041;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class CharacterScreen extends class_437 {
  /**
   * Panel size in panel units: every coordinate below is relative to this area, and the background
   * texture is drawn at exactly this size.
   */
  static final int PANEL_WIDTH = 337;
  static final int PANEL_HEIGHT = 189;
  private static final int TITLE_COLOR = 0xFF2FD061;
  private static final int HIGHLIGHT_COLOR = 0xFFE8FFF0;
  private static final int DIM_COLOR = 0xFF0E7A3B;
  private static final int ACCENT_COLOR = 0xFF06140B;
  private static final int WARNING_COLOR = 0xFFE04848;
  /**
   * Sprite prefixes matched by index to the incoming stat rows, so the server's stat order decides
   * which icon each row gets.
   */
  private static final String[] STAT_KEYS = {"health", "stamina", "strength", "smart", "luck"};
  /**
   * Y of each attribute row; its length caps how many stats are drawn.
   */
  private static final int[] STAT_ROW_Y = {39, 54, 69, 84, 99};
  private static final String SYMBOLS = "ƒ¤§¶ΔΣΩЖЮЯΞΨλ#@&%?¥£ØÆß";
  /**
   * Rows are laid side by side rather than stacked, so the track is 5 × 12 = 60 pixels wide.
   */
  private static final int GENOME_ROWS = 5;
  private static final int GENOME_COLUMNS = 12;

  /**
   * staged is added to value for display, and canAdd and canRemove decide whether arrows and
   * buttons appear.
   */
  private record StatRow(String name, int value, int staged, boolean canAdd, boolean canRemove,
                         List<String> desc) {
  }

  /**
   * Hit box in panel units, inclusive on the left and top edges and exclusive on the right and
   * bottom.
   */
  private record Button(float x, float y, float width, float height, Runnable action) {
    boolean contains(double eventX, double eventY) {
      return eventX >= x && eventX < x + width && eventY >= y && eventY < y + height;
    }
  }

  private final List<StatRow> stats = new ArrayList<>();
  private int level = 1;
  private int genomeProgress;
  private int genomeProjected;
  private int genome;
  private int genomeGain;
  private long exp;
  private long cost;
  private boolean canCommit;
  /**
   * Current and next values shown in the two upper rows of the left half; the next value is
   * highlighted when the two differ.
   */
  private double body;
  private double bodyNext;
  private double stamina;
  private double staminaNext;
  private String message = "";
  private long messageTime;
  /**
   * Starts at -1, so the first non-empty message starts its timer even when its id defaults to 0.
   */
  private int messageId = -1;
  private class_2960 tooltip;
  /**
   * Cleared on every render, so it only holds hit boxes for controls drawn in the latest frame.
   */
  private final List<Button> buttons = new ArrayList<>();
  private float scale = 1.0F;
  private float offsetX;
  private float offsetY;
  /**
   * Set on either close path, so "char_close" is sent at most once.
   */
  private boolean closed;
  private final Random random = new Random();

  CharacterScreen() {
    super(class_2561.method_43470("Прокачка"));
  }

  @Override
  public boolean method_25421() {
    return false;
  }

  @Override
  protected void method_25426() {
    class_1041 window = class_310.method_1551().method_22683();
    int screenW = window.method_4489();
    int screenH = window.method_4506();
    float backing = window.method_4495();
    // Pick an integer pixel scale for the panel, then shrink it until it fits the screen.
    int guiScale = Math.max(1, Math.round(Math.min(screenW * 0.70F / PANEL_WIDTH,
        screenH * 0.74F / PANEL_HEIGHT)));
    // Example: on a 1920×1080 window, min(1344/337 ≈ 3.99, 799.2/189 ≈ 4.23) rounds to 4, and
    // 1348×756 fits within 96% and 92% of the screen, so 4 stays. The loop only steps down when
    // rounding up overshoots, and it stops at 1 even if the panel still does not fit.
    while (guiScale > 1 && (PANEL_WIDTH * guiScale > screenW * 0.96F
        || PANEL_HEIGHT * guiScale > screenH * 0.92F)) {
      guiScale--;
    }
    // Scale and offsets are both divided by backing, so the panel covers guiScale screen pixels
    // per panel unit whatever that factor is; guiScale 4 with backing 2 gives scale 2.
    scale = guiScale / backing;
    // The centring offset is rounded to whole pixels before dividing, so the panel stays on the
    // pixel grid: (1920 − 1348) / 2 = 286.
    offsetX = Math.round((screenW - PANEL_WIDTH * guiScale) / 2F) / backing;
    offsetY = Math.round((screenH - PANEL_HEIGHT * guiScale) / 2F) / backing;
  }

  /**
   * Keys read without a has() check are required, and Gson's get returns null for a missing key,
   * so a missing key throws. genome, genomeGain, tooltip and messageId fall back to 0 or null.
   */
  void loadState(JsonObject root) {
    level = root.get("level").getAsInt();
    exp = root.get("exp").getAsLong();
    cost = root.get("cost").getAsLong();
    canCommit = root.get("canCommit").getAsBoolean();
    genomeProgress = root.get("genomeProgress").getAsInt();
    genomeProjected = root.get("genomeProjected").getAsInt();
    genome = root.has("genome") ? root.get("genome").getAsInt() : 0;
    genomeGain = root.has("genomeGain") ? root.get("genomeGain").getAsInt() : 0;
    body = root.get("body").getAsDouble();
    bodyNext = root.get("bodyNext").getAsDouble();
    stamina = root.get("stamina").getAsDouble();
    staminaNext = root.get("staminaNext").getAsDouble();
    tooltip = root.has("tooltip") ? class_2960.method_12829(root.get("tooltip").getAsString())
        : null;
    String incomingMessage = root.get("message").getAsString();
    int incomingId = root.has("messageId") ? root.get("messageId").getAsInt() : 0;
    // The 4-second display restarts only for a non-empty message with a new id. If state is resent
    // with the same id, the old timestamp is kept, so the message does not linger.
    if (!incomingMessage.isEmpty() && incomingId != messageId) {
      messageTime = System.currentTimeMillis();
    }
    messageId = incomingId;
    message = incomingMessage;
    // Rows are rebuilt in received order; their position is the index that plus and minus buttons
    // send back.
    stats.clear();
    for (var element : root.getAsJsonArray("stats")) {
      JsonObject item = element.getAsJsonObject();
      List<String> desc = new ArrayList<>();
      for (var descElement : item.getAsJsonArray("desc")) {
        desc.add(descElement.getAsString());
      }
      stats.add(new StatRow(item.get("name").getAsString(), item.get("value").getAsInt(),
          item.get("staged").getAsInt(), item.get("canAdd").getAsBoolean(),
          item.get("canRemove").getAsBoolean(), desc));
    }
  }

  /**
   * closed is set before the screen is cleared, so the following method_25432 call skips
   * "char_close". The screen is only cleared while this instance is still the current one.
   */
  void closeScreen() {
    closed = true;
    if (field_22787 != null && field_22787.field_1755 == this) {
      field_22787.method_1507(null);
    }
  }

  @Override
  public void method_25432() {
    if (!closed) {
      ModelLoader.send("char_close", -1);
    }
    closed = true;
  }

  /**
   * The sprite is drawn at its own texture size and skipped when TextureCache reports a width of
   * zero or less.
   */
  private void drawSprite(class_332 graphics, String path, float x, float y) {
    int width = TextureCache.getWidth("character/" + path);
    int height = TextureCache.getHeight("character/" + path);
    if (width > 0) {
      TextureCache.drawImage(graphics, "character/" + path, x, y, width, height);
    }
  }

  /**
   * Text is drawn at the origin of a translated and scaled matrix, so x and y stay in panel units
   * and textScale shrinks only the glyphs; the pop restores the caller's matrix.
   */
  private void drawText(class_332 graphics, String text, float x, float y, float textScale, int color, boolean shadow) {
    var matrices = graphics.method_51448();
    matrices.pushMatrix();
    matrices.translate(x, y);
    matrices.scale(textScale, textScale);
    graphics.method_51439(field_22793, class_2561.method_43470(text), 0, 0, color, shadow);
    matrices.popMatrix();
  }

  private float measureText(String text, float textScale) {
    // Width in font units times the scale, used for centring and right alignment.
    return field_22793.method_1727(text) * textScale;
  }

  /**
   * Whole values print without a decimal part: 20.0 gives "20", 20.5 gives "20.5".
   */
  private static String formatNumber(double value) {
    return value == Math.floor(value) ? String.valueOf((long) value) : String.valueOf(value);
  }

  @Override
  public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    // Undoes the panel transform for hover tests: mouse x 500 with offset 286 and scale 2 gives
    // 107.
    float localX = (mouseX - offsetX) / scale;
    float localY = (mouseY - offsetY) / scale;
    buttons.clear();
    List<class_2561> tooltipLines = new ArrayList<>();
    var matrices = graphics.method_51448();
    matrices.pushMatrix();
    matrices.translate(offsetX, offsetY);
    matrices.scale(scale, scale);
    // A hand-drawn frame is used when the main texture does not draw.
    if (!TextureCache.drawImage(graphics, "character/main", 0, 0, PANEL_WIDTH, PANEL_HEIGHT)) {
      graphics.method_25294(0, 0, PANEL_WIDTH, PANEL_HEIGHT, 0xFF3F3B3A);
      graphics.method_25294(8, 8, PANEL_WIDTH - 8, 166, 0xFF19E26B);
      graphics.method_25294(10, 10, PANEL_WIDTH - 10, 164, 0xFF121212);
      graphics.method_25294(163, 10, 165, 164, 0xFF19E26B);
    }
    drawSprite(graphics, "level_line", 16, 18);
    drawText(graphics, "Уровень " + level, 38, 23.5F, 0.75F, TITLE_COLOR, true);
    TextureCache.drawImage(graphics, "character/exp_icon", 14, 43, 7, 7);
    drawText(graphics, "EXP: " + exp + " / " + Math.max(0, cost), 24, 44, 0.75F, 0xFF0C3A1E, false);
    drawSprite(graphics, "indicators_line", 16, 63);
    drawText(graphics, "Показатели", 38, 68.5F, 0.75F, TITLE_COLOR, true);
    drawSprite(graphics, "dot_line", 18, 91);
    String scrambledLabel = timeSymbols(System.currentTimeMillis());
    drawStatRow(graphics, "Здоровье", formatNumber(body), formatNumber(bodyNext), 101,
        body != bodyNext);
    drawSprite(graphics, "dot_line", 18, 112);
    drawStatRow(graphics, "Запас сил", formatNumber(stamina), formatNumber(staminaNext), 117,
        stamina != staminaNext);
    drawSprite(graphics, "dot_line", 18, 128);
    // The third row shows six changing symbols and fixed "???" values, and it is never
    // highlighted.
    drawStatRow(graphics, scrambledLabel, "???", "???", 133, false);
    drawSprite(graphics, "dot_line", 18, 144);
    // Messages show for 4000 ms after messageTime, centred on x = 90 in the left half. Level-up
    // messages use the title colour and all others the warning colour.
    if (!message.isEmpty() && System.currentTimeMillis() - messageTime < 4000L) {
      float textScale = 0.75F;
      drawText(graphics, message, 90 - measureText(message, textScale) / 2F, 153, textScale,
          message.startsWith("Уровень повышен") ? TITLE_COLOR : WARNING_COLOR, true);
    }

    drawSprite(graphics, "attributes_line", 172, 16);
    drawText(graphics, "Атрибуты", 194, 21.5F, 0.75F, TITLE_COLOR, true);
    // Stops at the shorter of stats and STAT_ROW_Y, which also keeps the STAT_KEYS index in range.
    for (int i = 0; i < stats.size() && i < STAT_ROW_Y.length; i++) {
      StatRow stat = stats.get(i);
      int y = STAT_ROW_Y[i];
      boolean nameHovered = localX >= 175 && localX < 300 && localY >= y - 1 && localY < y + 11;
      drawSprite(graphics, STAT_KEYS[i] + (nameHovered ? "_icon_white" : "_icon_green"), 175, y);
      drawText(graphics, ">", 186, y + 1, 1, TITLE_COLOR, true);
      drawText(graphics, stat.name(), 192, y + 1, 1, nameHovered ? HIGHLIGHT_COLOR : TITLE_COLOR, true);
      // Hovering the ">" and the name adds the row's description lines to the tooltip in white.
      if (localX >= 186 && localX < 192 + measureText(stat.name(), 1)
          && localY >= y && localY < y + 10) {
        for (String descriptionLine : stat.desc()) {
          tooltipLines.add(class_2561.method_43470(descriptionLine)
              .method_10862(class_2583.field_24360.method_36139(0xFFFFFF)));
        }
      }

      String valueText = String.valueOf(stat.value() + stat.staged());
      float valueWidth = measureText(valueText, 1);
      // The value is centred on x = 307: a value 12 units wide starts at 301, and its plus hit box
      // then spans 314 to 323.
      float valueLeft = 307 - valueWidth / 2F;
      boolean minusHovered = stat.canRemove() && localX >= valueLeft - 9 && localX < valueLeft - 1
          && localY >= y && localY < y + 10;
      boolean plusHovered = stat.canAdd() && localX >= valueLeft + valueWidth + 1
          && localX < valueLeft + valueWidth + 9 && localY >= y && localY < y + 10;
      if (stat.canRemove()) {
        drawSprite(graphics, minusHovered ? "arrow_left_on" : "arrow_left",
            valueLeft - 8, y + 1);
        // The loop index is copied into a local for the lambda; the button sends the row's
        // position, not its name.
        int buttonIndex = i;
        buttons.add(new Button(valueLeft - 9, y - 1, 8, 12,
            () -> ModelLoader.send("char_minus", buttonIndex)));
      }
      drawText(graphics, valueText, valueLeft, y + 1, 1,
          stat.staged() > 0 ? HIGHLIGHT_COLOR : TITLE_COLOR, true);
      if (stat.canAdd()) {
        drawSprite(graphics, plusHovered ? "arrow_right_on" : "arrow_right",
            valueLeft + valueWidth + 3, y + 1);
        int buttonIndex = i;
        buttons.add(new Button(valueLeft + valueWidth + 1, y - 1, 9, 12,
            () -> ModelLoader.send("char_plus", buttonIndex)));
      }
      // The dotted separator is drawn between method_44379 and method_44380 with a box 120 units
      // wide and 1 unit high under the row.
      graphics.method_44379(186, y + 12, 306, y + 13);
      drawSprite(graphics, "dot_line", 186, y + 12);
      graphics.method_44380();
    }

    // Hover only counts while a commit is allowed; otherwise the button gets a dark overlay
    // instead.
    boolean buttonHovered = canCommit && localX >= 165 && localX < 328
        && localY >= 136 && localY < 147;
    drawSprite(graphics, "level_up_base", 165, 136);
    if (!canCommit) {
      graphics.method_25294(167, 137, 326, 146, 0xC0141414);
    } else if (buttonHovered) {
      graphics.method_25294(168, 138, 325, 145, 0x30FFFFFF);
    }
    String upgradeLabel = "повышение уровня";
    float labelWidth = measureText(upgradeLabel, 0.75F);
    // Label centred on 246.5, the middle of the 163-unit button starting at 165.
    drawText(graphics, upgradeLabel, 246.5F - labelWidth / 2F, 138, 0.75F,
        canCommit ? ACCENT_COLOR : DIM_COLOR, false);
    if (buttonHovered) {
      drawSprite(graphics, "levelup_arrow_left", 246.5F - labelWidth / 2F - 9, 138);
      drawSprite(graphics, "levelup_arrow_right", 246.5F + labelWidth / 2F + 4, 138);
    }
    if (canCommit) {
      // The commit hit box is only added when canCommit is true, so clicks on the disabled button
      // do nothing.
      buttons.add(new Button(165, 136, 163, 11, () -> ModelLoader.send("char_commit", -1)));
    }

    drawGenomeTrack(graphics, localX, localY, tooltipLines);
    matrices.popMatrix();
    // The tooltip is drawn after the pop, so it uses raw screen mouse coordinates.
    if (!tooltipLines.isEmpty()) {
      graphics.method_51437(field_22793, tooltipLines, Optional.empty(),
          mouseX, mouseY, tooltip);
    }
  }

  // Six symbols mixed from the current time, so the row keeps changing.
  private String timeSymbols(long now) {
    StringBuilder value = new StringBuilder(6);
    for (int i = 0; i < 6; i++) {
      // Position i advances once every 45 + 11·i ms, so each symbol changes at its own rate. The
      // mixing steps spread those counts, and floorMod keeps the index non-negative.
      long hash = (now / (45L + i * 11L) * 0x9E3779B97F4A7C15L) ^ (i * 0xC2B2AE3D27D4EB4FL);
      hash = (hash ^ (hash >>> 29)) * 0xBF58476D1CE4E5B9L;
      value.append(SYMBOLS.charAt(Math.floorMod(hash ^ (hash >>> 32), SYMBOLS.length())));
    }
    return value.toString();
  }

  private void drawGenomeTrack(class_332 graphics, float localX, float localY,
                               List<class_2561> tooltipLines) {
    long now = System.currentTimeMillis();
    String multiplierText = "×" + genomeGain;
    int trackWidth = GENOME_ROWS * GENOME_COLUMNS;
    // Track width, a 4-unit gap and the multiplier width rounded up. With text 10 units wide the
    // total is 74, and startX = round(209.5) = 210.
    int totalWidth = trackWidth + 4 + (int) Math.ceil(measureText(multiplierText, 0.75F));
    int startX = Math.round(246.5F - totalWidth / 2F);
    int startY = 152;
    // pulse swings between 0.1 and 1.0, one cycle every 2π·180 ≈ 1131 ms.
    float pulse = 0.55F + 0.45F * (float) Math.sin(now / 180D);
    // The sweep moves one pixel every 90 ms from −12 to trackWidth + 11, starting and ending off
    // the track.
    int highlight = (int) ((now / 90L) % (trackWidth + 24)) - 12;

    for (int row = 0; row < GENOME_ROWS; row++) {
      // 2 means done, 1 reached after the pending commit, 0 not reached. With progress 2 and
      // projected 3, rows 0–1 are 2, row 2 is 1 and rows 3–4 are 0.
      int status = row < genomeProgress ? 2 : row < genomeProjected ? 1 : 0;
      // Odd rows swap the two strands' colours.
      boolean reverse = (row & 1) == 1;
      for (int segment = 0; segment < GENOME_COLUMNS; segment++) {
        // The wave peaks mid-row: segment 0 gives round(0.47) = 0, and segment 5 gives round(3.57)
        // = 4, putting the strands at startY and startY + 8.
        int wave = (int) Math.round(3.6D * Math.sin(Math.PI * (
            (segment + 0.5D) / GENOME_COLUMNS)));
        int upperStrandY = startY + 4 - wave;
        int lowerLine = startY + 4 + wave;
        int x = startX + row * GENOME_COLUMNS + segment;
        // Only segments 4 and 7 meet both conditions (wave 3, remainder 1), so each row gets two
        // rungs.
        boolean crossing = wave >= 2 && segment % 3 == 1;

        int frontColor;
        int backColor;
        int rungColor;
        if (status == 2) {
          frontColor = 0xFF19E26B;
          backColor = 0xFF0E7A3B;
          rungColor = 0xFF0B5A2C;
        } else if (status == 1) {
          // Alpha ranges about 133 to 255 and stays within one byte; the rung uses half of it.
          int alpha = (int) (120 + 135 * pulse);
          frontColor = (alpha << 24) | 0xB8FFD2;
          backColor = (alpha << 24) | 0x2FD061;
          rungColor = ((alpha / 2) << 24) | 0x19E26B;
        } else {
          frontColor = 0xFF1E3A28;
          backColor = 0xFF15291D;
          rungColor = 0xFF112018;
        }
        // The sweep brightens a 3-pixel band, on completed rows only.
        if (status == 2 && Math.abs(x - startX - highlight) <= 1) {
          frontColor = HIGHLIGHT_COLOR;
        }

        if (crossing) {
          // The rung fills the pixels between the two strands, leaving their ends to the strand
          // colours.
          graphics.method_25294(x, upperStrandY + 1, x + 1, lowerLine, rungColor);
        }
        int frontStrandY = reverse ? lowerLine : upperStrandY;
        int backStrandY = reverse ? upperStrandY : lowerLine;
        graphics.method_25294(x, backStrandY, x + 1, backStrandY + 1, backColor);
        graphics.method_25294(x, frontStrandY, x + 1, frontStrandY + 1, frontColor);
      }
    }

    drawText(graphics, multiplierText, startX + trackWidth + 4, startY + 1.5F, 0.75F,
        genomeGain > 0 ? HIGHLIGHT_COLOR : DIM_COLOR, true);
    // The hover area covers both the track and the multiplier text.
    if (localX >= startX && localX < startX + totalWidth && localY >= startY - 1
        && localY < startY + 10) {
      tooltipLines.add(class_2561.method_43470("Геномов за повышение: " + genomeGain)
          .method_10862(class_2583.field_24360.method_36139(0x2FD061)));
      tooltipLines.add(class_2561.method_43470("Сейчас очков генома: " + genome)
          .method_10862(class_2583.field_24360.method_36139(0xFFFFFF)));
      tooltipLines.add(class_2561.method_43470("Прогресс до следующего: "
          + genomeProgress + " / 5")
          .method_10862(class_2583.field_24360.method_36139(0xFFFFFF)));
      // The projection line appears only when committing would raise progress. It is capped at 5
      // and notes the extra point at 5.
      if (genomeProjected > genomeProgress) {
        tooltipLines.add(class_2561.method_43470("После повышения: "
            + Math.min(5, genomeProjected) + " / 5"
            + (genomeProjected >= 5 ? " — +1 очко" : ""))
            .method_10862(class_2583.field_24360.method_36139(0xB8FFD2)));
      }
      tooltipLines.add(class_2561.method_43470("Каждые 5 повышений дают одно очко генома.")
          .method_10862(class_2583.field_24360.method_36139(0xAAAAAA)));
    }
  }

  /**
   * Label on the left, current value right-aligned to x = 121, next value left-aligned at 132.
   */
  private void drawStatRow(class_332 graphics, String label, String current, String next,
                           int y, boolean wouldChange) {
    drawText(graphics, ">", 35, y, 1, TITLE_COLOR, true);
    drawText(graphics, label, 40, y, 1, TITLE_COLOR, true);
    drawText(graphics, current, 121 - measureText(current, 1), y, 1, TITLE_COLOR, true);
    drawText(graphics, ">", 125, y, 1, TITLE_COLOR, true);
    drawText(graphics, next, 132, y, 1, wouldChange ? HIGHLIGHT_COLOR : TITLE_COLOR, true);
  }

  @Override
  public boolean method_25402(class_11909 click, boolean doubleClick) {
    // Any other mouse button is consumed without action; the method always returns true.
    if (click.method_74245() != 0) {
      return true;
    }
    double localX = (click.comp_4798() - offsetX) / scale;
    double localY = (click.comp_4799() - offsetY) / scale;
    // A snapshot is iterated, so running an action cannot change the list under the loop. Only the
    // first matching box fires.
    for (Button button : List.copyOf(buttons)) {
      if (button.contains(localX, localY)) {
        button.action.run();
        return true;
      }
    }
    return true;
  }

  @Override
  public boolean method_25404(class_11908 key) {
    // Key code 256 closes through method_25419 and is consumed; other keys go to the superclass.
    if (key.comp_4795() == 256) {
      method_25419();
      return true;
    }
    return super.method_25404(key);
  }
}
