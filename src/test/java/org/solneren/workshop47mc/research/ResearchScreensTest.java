/*
 * Drives the research screens in a test host: a JSON message on the state channel opens the
 * matching screen, clicks in panel units or key presses act on it, and the JSON commands it sends
 * on the command channel are checked. The host reconnects before each test. Panel turns panel
 * units into window pixels and has to follow the scale rule the screens use, so a change to a
 * screen's size, scale shares or button places needs the matching Panel or coordinates here.
 * Commands are counted against a size taken before the clicks, so only those clicks count.
 */
package org.solneren.workshop47mc.research;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.google.gson.JsonObject;

import org.solneren.workshop47mc.TestHost;

import net.fabricmc.loader.impl.HostRun;
import net.minecraft.class_10055;
import net.minecraft.class_1297;
import net.minecraft.class_897;
import net.minecraft.class_898;

/** The research screens, opened and fed through the research channel. */
class ResearchScreensTest {
    /**
     * State messages come in on the first channel; the screens' commands go out on the second.
     */
    private static final String STATE = "workshop47:research_state";
    private static final String COMMAND = "workshop47:research_command";

    private final HostRun host = TestHost.host();

    @BeforeEach
    void join() {
        host.reconnect();
    }

    @AfterEach
    void leaveNoScreen() {
        host.client.method_1507(null);
    }

    /**
     * A panel of width x height units drawn at the whole pixel scale the screens pick (the rounded
     * smaller of the width and height shares, stepped down until it fits 96% of the width and
     * heightFit of the height) and centred; GUI scale 1.
     */
    private record Panel(int width, int height, float widthShare, float heightShare, float heightFit) {
        /**
         * The scale is the rounded smaller of the two share ratios, never below 1, then lowered
         * while the panel is wider than 96% of w or taller than heightFit of h; the panel is
         * centred in w by h and the point scaled from its top-left corner. For example, RESEARCH
         * in 1920x1080: 1920 * 0.72 / 350 ≈ 3.95 and 1080 * 0.80 / 200 = 4.32 give 4, and 1400 ≤
         * 1843.2 and 800 ≤ 1015.2 keep it. The corner is then (260, 140), so (175, 124) clicks at
         * (960, 636).
         */
        void click(HostRun host, double x, double y) {
            int w = host.client.method_22683().method_4489();
            int h = host.client.method_22683().method_4506();
            int scale = Math.max(1, Math.round(Math.min(w * widthShare / width, h * heightShare / height)));
            while (scale > 1 && (width * scale > w * 0.96F || height * scale > h * heightFit)) scale--;
            host.click(Math.round((w - width * scale) / 2F) + x * scale, Math.round((h - height * scale) / 2F) + y * scale, 0);
        }
    }

    /**
     * Each size and share must equal the numbers its screen uses, or clicks miss their buttons.
     */
    private static final Panel RESEARCH = new Panel(350, 200, 0.72F, 0.80F, 0.94F);
    private static final Panel BINT = new Panel(342, 182, 0.72F, 0.78F, 0.94F);
    private static final Panel CHARACTER = new Panel(337, 189, 0.70F, 0.74F, 0.92F);
    private static final Panel WARDROBE = new Panel(400, 226, 0.74F, 0.80F, 0.94F);
    private static final Panel WEATHER = new Panel(320, 191, 0.62F, 0.74F, 0.94F);

    private List<JsonObject> sent() {
        return TestHost.sent(COMMAND);
    }

    /**
     * Both keys must be present: Gson's get returns null for a missing key and getAsString then
     * throws.
     */
    private static void assertAction(JsonObject sent, String action, String arg) {
        assertEquals(action, sent.get("action").getAsString());
        assertEquals(arg, sent.get("arg").getAsString());
    }

    @Test
    void aSuitLoadsAndAViewedResearchLoadsItsIngredientsAndIsStudied() {
        // The suit state lists one item, filter, which the first grid cell of the research tab
        // shows.
        host.recv(STATE, "{\"type\":\"suit\",\"module\":1,\"scuba\":{\"has\":true,\"maxed\":false,\"pinned\":false,\"level\":1,\"next\":2,\"moduleReq\":1,\"items\":[]},"
                + "\"items\":[{\"id\":\"filter\",\"name\":\"Фильтр\",\"state\":\"open\",\"module\":1}],\"message\":\"\",\"messageId\":0,\"messageOk\":true}");
        // field_1755 holds the screen the message opened.
        assertInstanceOf(ResearchScreen.class, host.client.field_1755);
        assertTrue(host.render().containsAll(List.of("text: Улучшения", "text: Исследования")));
        // The main tab's "Исследования" button (128x32 at 111, 108), then the first grid cell (52x52 at 13, 27).
        RESEARCH.click(host, 175, 124);
        host.render();
        int before = sent().size();
        // Centre of the first cell: 13 + 26 = 39, 27 + 26 = 53.
        RESEARCH.click(host, 39, 53);
        assertAction(sent().getLast(), "res_view", "filter");
        assertTrue(host.render().contains("text: Загрузка..."));
        // "Изучить" (128x32 at 210, 153) waits for the research.
        RESEARCH.click(host, 274, 169);
        // Only res_view was added: while the research is loading, the study button sends nothing.
        assertEquals(before + 1, sent().size());

        // The research reply for filter replaces the loading text with its name, its description
        // and the have/need count, shown as 1/3.
        host.recv(STATE, "{\"type\":\"research\",\"id\":\"filter\",\"name\":\"Фильтр воды\",\"description\":\"Очищает воду.\",\"items\":[{\"name\":\"Уголь\",\"need\":3,\"have\":1}]}");
        List<String> frame = host.render();
        assertTrue(frame.containsAll(List.of("text: Фильтр воды", "text: Очищает воду.", "text: 1/3")), frame::toString);
        assertFalse(frame.contains("text: Загрузка..."), frame::toString);
        // The same click now sends res_study for the viewed id.
        RESEARCH.click(host, 274, 169);
        assertAction(sent().getLast(), "res_study", "filter");
    }

    @Test
    void bandageOpensAndAppliesToAHealablePart() {
        // The head is full and cannot heal; the arm is at 1 of 4 and can.
        host.recv(STATE, "{\"type\":\"bint\",\"parts\":[{\"key\":\"head\",\"name\":\"Голова\",\"current\":4,\"max\":4,\"canHeal\":false},"
                + "{\"key\":\"arm\",\"name\":\"Рука\",\"current\":1,\"max\":4,\"canHeal\":true}],\"applying\":false,\"hasBint\":true,\"message\":\"\",\"messageId\":0}");
        assertInstanceOf(BintScreen.class, host.client.field_1755);
        assertTrue(host.render().containsAll(List.of("text: Голова", "text: Рука")));
        int before = sent().size();
        // Part buttons are 78x16 at x 14, rows at y 16 and 43.
        BINT.click(host, 53, 24);
        BINT.click(host, 53, 51);
        assertEquals(before + 1, sent().size());
        assertAction(sent().getLast(), "bint_apply", "arm");
    }

    @Test
    void characterOpensAndAddsToAStatRow() {
        // Ловкость is the second stat, so the arg sent is its zero-based index "1".
        host.recv(STATE, "{\"type\":\"character\",\"level\":2,\"exp\":100,\"cost\":50,\"canCommit\":false,\"genomeProgress\":0,\"genomeProjected\":0,"
                + "\"body\":10,\"bodyNext\":10,\"stamina\":5,\"staminaNext\":5,\"message\":\"\",\"stats\":["
                + "{\"name\":\"Сила\",\"value\":1,\"staged\":0,\"canAdd\":true,\"canRemove\":false,\"desc\":[]},"
                + "{\"name\":\"Ловкость\",\"value\":5,\"staged\":0,\"canAdd\":true,\"canRemove\":false,\"desc\":[]}]}");
        assertInstanceOf(CharacterScreen.class, host.client.field_1755);
        assertTrue(host.render().contains("text: Ловкость"));
        // Row 1 is at y 54; its value "5" (6 wide) is centred on x 307, the plus (9x12) just right of it.
        CHARACTER.click(host, 307 + 3 + 1 + 4.5, 54 - 1 + 6);
        assertAction(sent().getLast(), "char_plus", "1");
    }

    @Test
    void wardrobeBuysOnlyThroughTheConfirmPopup() {
        // The suit preview captures the player's render state; the host run sets up no entity
        // renderers, so the game's player renderer is stood in for here.
        class_898 gameRenderers = host.client.entityRenderDispatcher;
        // An anonymous class_897 whose method_55269 returns a new class_10055; the dispatcher
        // below returns it for every entity.
        class_897<class_1297, class_10055> playerRenderer = new class_897<>() {
            @Override
            public class_10055 method_55269() {
                return new class_10055();
            }
        };
        host.client.entityRenderDispatcher = new class_898() {
            @Override
            public <E extends class_1297> class_897<? super E, ?> method_3953(E entity) {
                return playerRenderer;
            }
        };
        try {
            buyThroughThePopup();
        } finally {
            host.client.entityRenderDispatcher = gameRenderers;
        }
    }

    private void buyThroughThePopup() {
        host.recv(STATE, "{\"type\":\"suits\",\"suits\":[{\"key\":\"red\",\"name\":\"Красный\",\"price\":100,\"currency\":\"coins\",\"owned\":false,\"selected\":false}],"
                + "\"exp\":0,\"coins\":500,\"busy\":false,\"message\":\"\",\"messageId\":0,\"messageOk\":true}");
        assertInstanceOf(WardrobeScreen.class, host.client.field_1755);
        assertTrue(host.render().contains("text: КУПИТЬ"));
        int before = sent().size();
        // The action button spans 271..385 x 174..196.
        WARDROBE.click(host, 328, 185);
        assertEquals(before, sent().size());
        assertTrue(host.render().contains("text: ПОДТВЕРЖДЕНИЕ ПОКУПКИ"));
        // The popup (200x78 at 100, 72) has "КУПИТЬ" 85x16 at 10, 56 in it.
        WARDROBE.click(host, 100 + 10 + 42, 72 + 56 + 8);
        assertEquals(before + 1, sent().size());
        assertAction(sent().getLast(), "suit_buy", "red");
        assertFalse(host.render().contains("text: ПОДТВЕРЖДЕНИЕ ПОКУПКИ"));
    }

    @Test
    void weatherBookOpensAndTurnsItsPages() {
        // With three pages, the first view shows Дождь and Туман but not Солнце.
        host.recv(STATE, "{\"type\":\"weather\",\"pages\":[{\"icon\":\"rain\",\"title\":\"Дождь\",\"text\":\"Мокро.\"},"
                + "{\"icon\":\"fog\",\"title\":\"Туман\",\"text\":\"Сыро.\"},{\"icon\":\"sun\",\"title\":\"Солнце\",\"text\":\"Ясно.\"}]}");
        assertInstanceOf(WeatherBookScreen.class, host.client.field_1755);
        List<String> frame = host.render();
        assertTrue(frame.containsAll(List.of("text: Дождь", "text: Туман")) && !frame.contains("text: Солнце"), frame::toString);
        // The right arrow (11x10 at 309, 90, hit box padded by 3 and 4).
        WEATHER.click(host, 314, 95);
        frame = host.render();
        assertTrue(frame.contains("text: Солнце") && !frame.contains("text: Дождь"), frame::toString);
        // The left arrow key turns back to the view with Дождь.
        host.key(GLFW.GLFW_KEY_LEFT);
        assertTrue(host.render().contains("text: Дождь"));
    }
}
