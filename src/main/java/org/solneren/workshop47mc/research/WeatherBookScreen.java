/*
 * Shows weather pages from JSON as a two-page book, scaled to a whole multiple of window pixels
 * and centred. loadPages fills the page list and clamps the spread index. method_25426 computes
 * scale and offsets; method_25394 applies them to the pose matrix, and the click handler inverts
 * them to map the mouse into book units. The spread index is the only navigation state: turnPage
 * clamps it for arrow clicks, scrolling and keys, and spread n shows pages 2n and 2n+1. When
 * TextureCache.drawImage returns false, flat rectangles are drawn instead.
 */
package org.solneren.workshop47mc.research;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1041;
import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

public final class WeatherBookScreen extends class_437 {
    static final int BOOK_TEXTURE_WIDTH = 284;
    static final int BOOK_HEIGHT = 191;
    static final int BOOK_X_OFFSET = 18;
    static final int BOOK_WIDTH = 320;
    static final int BOOK_TEXTURE_HEIGHT = BOOK_HEIGHT;
    private static final int TEXT_COLOR = 0xFF4B4741;
    private static final int PAGE_COLOR = 0xFFECE5D0;
    private static final int BORDER_COLOR = 0xFF6B5A33;

    /**
     * Added to PAGE_LEFT_OFFSET, so in book units the left page starts at x=40 and the right page
     * at x=174.
     */
    private static final int[] COLUMN_X_OFFSETS = {22, 156};
    private static final int PAGE_LEFT_OFFSET = BOOK_X_OFFSET;
    private static final int ICON_WIDTH = 54;
    private static final int ICON_HEIGHT = 55;
    private static final int ICON_GAP = 3;
    /**
     * Body text occupies the band from 81 to 176, a height of 95 units that drawPage fits its
     * lines into.
     */
    private static final int TEXT_TOP = 81;
    private static final int TEXT_BOTTOM_LIMIT = 176;
    private static final int TEXT_WIDTH = 110;
    private static final int ARROW_WIDTH = 11;
    private static final int ARROW_HEIGHT = 10;
    /**
     * Icons not in this set are replaced with "clear" in loadPages, so only these names are built
     * into "weather/<icon>" texture paths.
     */
    private static final Set<String> VALID_ICONS = Set.of("clear", "sun", "rain", "thunder", "acid_rain", "fog", "sandstorm", "em_storm");

    private record WeatherPage(String icon, String title, String text) {}

    private final List<WeatherPage> pages = new ArrayList<>();
    /**
     * Index of the two-page spread, not of a page; kept within 0..maxSpreadIndex().
     */
    private int spreadIndex;
    /**
     * Book-to-GUI transform set by method_25426; until it runs, scale is 1 and the offsets are
     * zero.
     */
    private float scale = 1.0F;
    private float offsetX;
    private float offsetY;

    WeatherBookScreen() {
        super(class_2561.method_43470("Погода"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    protected void method_25426() {
        class_1041 window = class_310.method_1551().method_22683();
        int screenWidth = window.method_4489();
        int screenHeight = window.method_4506();
        float guiScale = window.method_4495();
        // Picks an integer multiple aiming at about 62% of the width and 74% of the height.
        // Example at 1920x1080: min(3.72, 4.18) rounds to 4, so the book is 1280x764 window
        // pixels.
        int pixelScale = Math.max(1, Math.round(Math.min(screenWidth * 0.62F / BOOK_WIDTH, screenHeight * 0.74F / BOOK_HEIGHT)));
        // Steps down while the book would exceed 96% of the width or 94% of the height, but never
        // below 1, so a tiny window can still overflow.
        while (pixelScale > 1 && (BOOK_WIDTH * pixelScale > screenWidth * 0.96F || BOOK_HEIGHT * pixelScale > screenHeight * 0.94F)) {
            pixelScale--;
        }
        // Dividing by guiScale turns window pixels into GUI units, so each book unit covers
        // exactly pixelScale window pixels; with guiScale 2 and 1920 wide, offsetX is 320/2 = 160.
        scale = pixelScale / guiScale;
        offsetX = Math.round((screenWidth - BOOK_WIDTH * pixelScale) / 2.0F) / guiScale;
        offsetY = Math.round((screenHeight - BOOK_HEIGHT * pixelScale) / 2.0F) / guiScale;
    }

    /**
     * Replaces all pages from the "pages" array, keeping at most 32; each entry must have string
     * icon, title and text fields, or the Gson calls throw.
     */
    void loadPages(JsonObject weatherIndex) {
        pages.clear();
        for (JsonElement pageElement : weatherIndex.getAsJsonArray("pages")) {
            if (pages.size() >= 32) {
                break;
            }
            JsonObject pageObject = pageElement.getAsJsonObject();
            String icon = pageObject.get("icon").getAsString();
            pages.add(new WeatherPage(VALID_ICONS.contains(icon) ? icon : "clear",
                    pageObject.get("title").getAsString(), pageObject.get("text").getAsString()));
        }
        // Keeps the current spread when it still exists, otherwise moves to the last one.
        spreadIndex = Math.min(spreadIndex, maxSpreadIndex());
    }

    private int maxSpreadIndex() {
        // Two pages per spread: 5 pages give (5-1)/2 = 2, i.e. spreads 0 to 2, the last holding
        // only page 4; an empty list gives 0.
        return Math.max(0, (pages.size() - 1) / 2);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (field_22787 != null && field_22787.field_1687 != null) {
            graphics.method_25296(0, 0, field_22789, field_22790, 0xA0101010, 0xB0101010);
        } else {
            super.method_25420(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(offsetX, offsetY);
        pose.scale(scale, scale);
        // The same inverse transform as in the click handler, so hover highlighting and clicks
        // agree on the arrow hitboxes.
        double bookMouseX = (mouseX - offsetX) / scale;
        double bookMouseY = (mouseY - offsetY) / scale;

        // Fallback is a border-coloured rectangle with a page-coloured rectangle inset 4 units.
        if (!TextureCache.drawImage(graphics, "weather/book", BOOK_X_OFFSET, 0, BOOK_TEXTURE_WIDTH, BOOK_HEIGHT)) {
            graphics.method_25294(BOOK_X_OFFSET, 0, BOOK_X_OFFSET + BOOK_TEXTURE_WIDTH, BOOK_HEIGHT, BORDER_COLOR);
            graphics.method_25294(BOOK_X_OFFSET + 4, 4, BOOK_X_OFFSET + BOOK_TEXTURE_WIDTH - 4, BOOK_HEIGHT - 4, PAGE_COLOR);
        }

        for (int column = 0; column < 2; column++) {
            // This local holds the page number, not the spread number.
            int pageIndex = this.spreadIndex * 2 + column;
            if (pageIndex < pages.size()) {
                drawPage(graphics, pages.get(pageIndex), PAGE_LEFT_OFFSET + COLUMN_X_OFFSETS[column]);
            }
        }

        // An arrow is drawn only when a turn in its direction is possible; method_25402 checks the
        // same conditions.
        if (this.spreadIndex > 0) {
            drawArrow(graphics, "left", 0, isArrowHit(bookMouseX, bookMouseY, true));
        }
        if (this.spreadIndex < maxSpreadIndex()) {
            drawArrow(graphics, "right", BOOK_WIDTH - ARROW_WIDTH, isArrowHit(bookMouseX, bookMouseY, false));
        }
        pose.popMatrix();
    }

    private void drawPage(class_332 graphics, WeatherPage page, int pageX) {
        // The icon sits at y=BOOK_X_OFFSET (18); if no texture is drawn, a translucent box of the
        // same size marks its place.
        if (!TextureCache.drawImage(graphics, "weather/" + page.icon, pageX, BOOK_X_OFFSET, ICON_WIDTH, ICON_HEIGHT)) {
            graphics.method_25294(pageX, BOOK_X_OFFSET, pageX + ICON_WIDTH, BOOK_X_OFFSET + ICON_HEIGHT, 0x30000000);
        }

        int textX = pageX + ICON_WIDTH + ICON_GAP;
        // The title area to the right of the icon is 110 + 2 - 57 = 55 units wide.
        int textWidth = pageX + TEXT_WIDTH + 2 - textX;
        String[] words = page.title.split(" ");
        int longestWord = 1;
        for (String word : words) {
            longestWord = Math.max(longestWord, field_22793.method_1727(word));
        }
        // Shrink the title so its longest word fits beside the icon
        float titleScale = Math.max(0.55F, Math.min(1.0F, textWidth / (float) longestWord));
        // The wrap width is divided by the scale so that scaled lines still fit 55 units; a
        // longest word of 80 gives scale 0.6875 and a wrap width of 80. Words wider than 100 hit
        // the 0.55 floor. Only the first three lines are kept.
        List<class_5481> titleLines = field_22793.method_1728(
                class_5348.method_29430(page.title), (int) (textWidth / titleScale));
        if (titleLines.size() > 3) {
            titleLines = titleLines.subList(0, 3);
        }

        float titleLineHeight = 10.0F * titleScale;
        // Centres the title block on y=45.5; two lines at scale 1 start at 35.5 and 45.5, and an
        // empty title still counts as one line.
        float titleY = 45.5F - Math.max(1, titleLines.size()) * titleLineHeight / 2.0F;
        for (int i = 0; i < titleLines.size(); i++) {
            drawTextLine(graphics, titleLines.get(i), textX, titleY + i * titleLineHeight, titleScale);
        }

        // Shrink the body text until it fits the page or the minimum scale is reached
        float textScale = 0.75F;
        List<class_5481> lines;
        while (true) {
            lines = field_22793.method_1728(class_5348.method_29430(page.text), (int) (TEXT_WIDTH / textScale));
            // At 0.75 each line takes 6.75 units, so 14 lines fit in 95; each step shrinks by
            // 0.05, and the loop stops once the scale is 0.5 or below even if the text still does
            // not fit.
            if (lines.size() * 9 * textScale <= TEXT_BOTTOM_LIMIT - TEXT_TOP || textScale <= 0.5F) {
                break;
            }
            textScale -= 0.05F;
        }

        for (int i = 0; i < lines.size(); i++) {
            float lineY = TEXT_TOP + i * 9 * textScale;
            // Lines below the band are dropped once the minimum scale is reached, allowing up to 2
            // units of overflow.
            if (lineY + 8.0F * textScale > TEXT_BOTTOM_LIMIT + 2) {
                break;
            }
            // Body lines start at pageX, below the icon, and use the full TEXT_WIDTH rather than
            // the narrower title width.
            drawTextLine(graphics, lines.get(i), pageX, lineY, textScale);
        }
    }

    /**
     * Uses its own matrix push so the scale applies about the line's origin and does not leak into
     * later drawing; x and y are in book units.
     */
    private void drawTextLine(class_332 graphics, class_5481 text, float x, float y, float textScale) {
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(textScale, textScale);
        graphics.method_51430(field_22793, text, 0, 0, TEXT_COLOR, false);
        pose.popMatrix();
    }

    private void drawArrow(class_332 graphics, String direction, int x, boolean active) {
        // This y must match the one in isArrowHit, or the drawn arrow and its hitbox drift apart.
        int y = 90;
        if (TextureCache.drawImage(graphics, "weather/arrow_" + direction + (active ? "_on" : ""), x, y, ARROW_WIDTH, ARROW_HEIGHT)) {
            return;
        }
        // Fallback is a 4-unit-high bar, lighter while the mouse is over it.
        graphics.method_25294(x, y + 3, x + ARROW_WIDTH, y + 7, active ? 0xFFFFFFFF : 0xFFE0DCD0);
    }

    // Arrow hitbox is padded by 3 pixels horizontally and 4 vertically
    private static boolean isArrowHit(double bookMouseX, double bookMouseY, boolean left) {
        // At the same x as drawArrow; for the right arrow, hits cover x 306 to 323 and y 86 to 104
        // in book units.
        int x = left ? 0 : BOOK_WIDTH - ARROW_WIDTH;
        int y = 90;
        return bookMouseX >= x - 3 && bookMouseX < x + ARROW_WIDTH + 3
                && bookMouseY >= y - 4 && bookMouseY < y + ARROW_HEIGHT + 4;
    }

    private void turnPage(int direction) {
        // Clamps to the valid spreads; at either end nothing changes and no sound plays.
        int newSpread = Math.max(0, Math.min(maxSpreadIndex(), spreadIndex + direction));
        if (newSpread == spreadIndex) {
            return;
        }
        spreadIndex = newSpread;
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(class_1109.method_4758(class_3417.field_17481, 1.0F));
        }
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Every other button is consumed without effect; the method always returns true.
        if (event.method_74245() != 0) {
            return true;
        }
        double bookMouseX = (event.comp_4798() - offsetX) / scale;
        double bookMouseY = (event.comp_4799() - offsetY) / scale;
        // The index guards mirror arrow visibility, so a hidden arrow ignores clicks.
        if (spreadIndex > 0 && isArrowHit(bookMouseX, bookMouseY, true)) {
            turnPage(-1);
        } else if (spreadIndex < maxSpreadIndex() && isArrowHit(bookMouseX, bookMouseY, false)) {
            turnPage(1);
        }
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0.0D) {
            // Scrolling up goes back and scrolling down goes forward, one spread per event
            // whatever the scroll amount.
            turnPage(scrollY > 0.0D ? -1 : 1);
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        int keyCode = event.comp_4795();
        if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_A || keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            turnPage(-1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_D || keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
            turnPage(1);
            return true;
        }
        // Any other key matching the binding read through field_1690.field_1822 calls
        // method_25419; unmatched keys go to the superclass.
        if (field_22787 != null && field_22787.field_1690.field_1822.method_1417(event)) {
            method_25419();
            return true;
        }
        return super.method_25404(event);
    }
}
