/*
 * Full-screen notice that the block catalog changed, drawn in the leaderboard's default theme. Its
 * one back button returns to the screen it replaced.
 */
package org.solneren.workshop47mc;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class CatalogUpdatedScreen extends class_437 {
    private static final class_2561 TITLE = class_2561.method_43470("Каталог блоков Plastic обновлён — перезапусти Minecraft");
    private static final LeaderboardScreen.Theme theme = LeaderboardScreen.DEFAULT_THEME;
    private final class_437 parent;

    CatalogUpdatedScreen(class_437 parent) {
        super(TITLE);
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.back"), button -> method_25419()).method_46434(field_22789 / 2 - 48, field_22790 / 2 + 23, 96, 20).method_46431());
    }

    /**
     * Left empty; the themed panel drawn in method_25394 is the whole background.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        LeaderboardScreen.drawBackground(context, theme, field_22789, field_22790, System.currentTimeMillis());
        // Centres a frame up to 368 px wide; the title wraps 24 px narrower than the frame, and
        // the top rises 10 px per line. With height 240 and two lines, top is 120 - 20 - 13 = 87,
        // text sits at 101 and 112, the button spans 143 to 163 and the frame ends at 173.
        var width = Math.min(field_22789 - 16, 368);
        var lines = field_22793.method_1728(TITLE, width - 24);
        var top = field_22790 / 2 - 10 * lines.size() - 13;
        var left = (field_22789 - width) / 2;
        LeaderboardScreen.drawFrame(context, left, top, width, field_22790 / 2 + 53 - top, theme.panelTop(), theme.borderColor());
        LeaderboardScreen.drawCorners(context, left, top, width, field_22790 / 2 + 53 - top, theme.surface(), 8);
        int y = top + 14;
        for (var line : lines) {
            context.method_35720(field_22793, line, (field_22789 - field_22793.method_30880(line)) / 2, y, theme.textColor());
            y += 11;
        }
        super.method_25394(context, mouseX, mouseY, deltaTicks);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
