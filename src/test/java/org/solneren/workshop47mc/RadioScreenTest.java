package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.loader.impl.HostRun;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2509;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_476;

/**
 * The coalition radio: a container whose title marks it as a coalition screen opens RadioScreen
 * (through what InventoryScreenMixin calls, a mixin the host does not apply), its views drawn from the
 * menu's tagged stacks, its buttons sent as vanilla slot clicks, and a server close frozen behind
 * an OverlayScreen. Design coordinates are 416x248, scaled into the 854x480 window.
 */
class RadioScreenTest {
    private static final String RTS = "workshop47:world_state";
    private static final String COMMAND = "workshop47:world_command";
    private static final String COALITION = "\ue159";
    private static final String MESSAGES = "\ue170";

    private final HostRun host = TestHost.host();
    private int syncIds = 40;

    @BeforeEach
    void joinWorkshopWithRadioPack() throws IOException {
        host.reconnect();
        loadPack(radioImages("background", "radio", "signal"));
        String challenge = "radio-" + System.nanoTime();
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"" + challenge + "\",\"inventoryLayout\":\"workshop\"}");
        host.recv(RTS, "{\"type\":\"inventory_profile\",\"v\":1,\"challenge\":\"" + challenge + "\",\"layout\":\"workshop\",\"body\":1,\"mind\":1,\"will\":1}");
        assertTrue(WorkshopState.active);
    }

    @AfterEach
    void restore() {
        host.client.method_1507(null);
        host.loadServerPack(Map.of());
        host.reconnect();
    }

    // ---- the server's pack, menus and stacks ----

    /** The radio image file (InventoryLayoutCodec) with the named images, each of four 8-high strips of one texture. */
    private static byte[] radioImages(String... names) throws IOException {
        StringBuilder images = new StringBuilder();
        for (String name : names) {
            StringBuilder parts = new StringBuilder();
            for (int i = 0; i < 4; i++) parts.append(i == 0 ? "" : ",").append("{\"texture\":\"lo:textures/radio_ui/strip.png\",\"y\":").append(i * 8).append(",\"width\":16,\"height\":8}");
            images.append(images.isEmpty() ? "" : ",").append('"').append(name).append("\":{\"width\":16,\"height\":32,\"parts\":[").append(parts).append("]}");
        }
        return InventoryLayoutCodec.encode("{\"version\":1,\"images\":{" + images + "}}");
    }

    /** A server pack with lo:workshop_radio.dat and its strip texture over the game's resources, then a resource reload. */
    private void loadPack(byte[] radio) {
        host.loadServerPack(Map.of(class_2960.method_60655("lo", "workshop_radio.dat"), radio,
                class_2960.method_60655("lo", "textures/radio_ui/strip.png"), new byte[] {1}));
    }

    /** An item stack as the server sends it: id, name, lore and workshop47:* string tags in PublicBukkitValues. */
    static class_1799 stack(String item, String name, List<String> lore, String... tags) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < tags.length; i += 2) values.put("workshop47:" + tags[i], tags[i + 1]);
        return nbtStack(item, name, lore, values);
    }

    /** Writes the stack's NBT (gzip, as class_2507 reads it) and parses it with the item stack codec. */
    static class_1799 nbtStack(String item, String name, List<String> lore, Map<String, Object> publicBukkitValues) {
        Map<String, Object> components = new LinkedHashMap<>();
        components.put("minecraft:custom_name", name);
        components.put("minecraft:lore", lore);
        components.put("minecraft:custom_data", Map.of("PublicBukkitValues", publicBukkitValues));
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("id", "minecraft:" + item);
        root.put("count", 1);
        root.put("components", components);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
                out.writeByte(10);
                out.writeUTF("");
                writeNbt(out, root);
            }
            var nbt = class_2507.method_10629(new ByteArrayInputStream(bytes.toByteArray()), class_2505.method_53899(1 << 20));
            return class_1799.field_24671.parse(class_2509.field_11560, (Object) nbt).result().orElseThrow();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void writeNbt(DataOutputStream out, Object value) throws IOException {
        if (value instanceof String text) out.writeUTF(text);
        else if (value instanceof Byte b) out.writeByte(b);
        else if (value instanceof Integer i) out.writeInt(i);
        else if (value instanceof List<?> list) {
            out.writeByte(8);
            out.writeInt(list.size());
            for (Object line : list) out.writeUTF((String) line);
        } else {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                Object v = entry.getValue();
                out.writeByte(v instanceof String ? 8 : v instanceof Byte ? 1 : v instanceof Integer ? 3 : v instanceof List ? 9 : 10);
                out.writeUTF(entry.getKey());
                writeNbt(out, v);
            }
            out.writeByte(0);
        }
    }

    private static class_1799 paper(String name, String... tags) {
        return stack("paper", name, List.of(), tags);
    }

    /** A six-row container menu with the given stacks (slot, stack, ...), the player's open menu as the server opens it. */
    private class_1707 menu(Object... slots) {
        class_1707 menu = new class_1707(++syncIds, host.client.field_1724.method_31548(), 6);
        for (int i = 0; i < slots.length; i += 2) menu.method_7611((Integer) slots[i]).method_7673((class_1799) slots[i + 1]);
        host.client.field_1724.field_7512 = menu;
        return menu;
    }

    /** What InventoryScreenMixin makes of the screen argument of method_1507 (its radio half), as it calls it. */
    private class_437 throughMixin(class_437 screen) {
        class_310 client = host.client;
        if (screen instanceof class_476 inventory && WorkshopState.active && !WorkshopState.isWorkshopV2() && client.field_1724 != null
                && inventory.method_17577() == client.field_1724.field_7512
                && ChatUtils.isCoalitionScreen(screen.method_25440().getString()) && RadioImages.ensureLoaded()) {
            RadioScreen next = new RadioScreen(inventory.method_17577(), client.field_1724.method_31548(), screen.method_25440());
            if (client.field_1755 instanceof RadioScreen current) next.inheritFrom(current);
            else if (client.field_1755 instanceof OverlayScreen overlay) next.inheritFrom(overlay.getScreen());
            return next;
        }
        if (screen == null && client.field_1724 != null && client.field_1687 != null && client.field_1755 instanceof RadioScreen current && !current.isClosing()) return new OverlayScreen(current);
        return screen;
    }

    /** The game opens the container's screen (class_476 with the server's title). */
    private class_437 open(class_1707 menu, String title) {
        host.client.method_1507(throughMixin(new class_476(menu, host.client.field_1724.method_31548(), class_2561.method_43470(title))));
        return host.client.field_1755;
    }

    /** The server closes the container: the player's menu goes back to its own, then method_1507(null). */
    private void serverClose() {
        host.client.field_1724.field_7512 = host.client.field_1724.field_7498;
        host.client.method_1507(throughMixin(null));
    }

    /** A left click at a point of the 416x248 design, placed as RadioScreen scales and centres it. */
    private void click(double x, double y) {
        class_437 screen = host.client.field_1755;
        float scale = (float) Math.min((screen.field_22789 - 12) / 416.0, (screen.field_22790 - 12) / 248.0);
        host.click((screen.field_22789 - Math.round(416 * scale)) / 2 + x * scale, (screen.field_22790 - Math.round(248 * scale)) / 2 + y * scale, 0);
    }

    /** The text of one frame with the mouse at a design point. */
    private List<String> frame(double x, double y) {
        class_437 screen = host.client.field_1755;
        float scale = (float) Math.min((screen.field_22789 - 12) / 416.0, (screen.field_22790 - 12) / 248.0);
        class_332 context = new class_332(screen.field_22789, screen.field_22790);
        screen.method_25394(context, (int) ((screen.field_22789 - Math.round(416 * scale)) / 2 + x * scale), (int) ((screen.field_22790 - Math.round(248 * scale)) / 2 + y * scale), 1.0F);
        return context.texts;
    }

    private List<String> frame() {
        return frame(-1000, -1000);
    }

    /** Vanilla slot clicks the interaction manager sent since the mark. */
    private List<String> clicksSince(int mark) {
        List<String> clicks = host.client.field_1761.clicks;
        return new ArrayList<>(clicks.subList(mark, clicks.size()));
    }

    private static void pause() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- tests ----

    @Test
    void onlyAMarkedCoalitionTitleOnThePlayersOpenMenuWithTheImagesBecomesARadioScreen() {
        assertInstanceOf(RadioScreen.class, open(menu(), COALITION + "§aВаша  коалиция"));
        assertInstanceOf(RadioScreen.class, open(menu(), MESSAGES + "Входящие сообщения"));
        assertInstanceOf(RadioScreen.class, open(menu(), COALITION + "Список коалиций (2/5)"));
        // The marker must match its title set, and the title must be a known one.
        assertInstanceOf(class_476.class, open(menu(), "Ваша коалиция"));
        assertInstanceOf(class_476.class, open(menu(), MESSAGES + "Ваша коалиция"));
        assertInstanceOf(class_476.class, open(menu(), COALITION + "Входящие сообщения"));
        assertInstanceOf(class_476.class, open(menu(), COALITION + "Список коалиций (две/5)"));
        // A container that is not the player's open menu stays vanilla.
        class_1707 other = menu();
        menu();
        assertInstanceOf(class_476.class, open(other, COALITION + "Ваша коалиция"));

        // An open RadioScreen turns back into the vanilla screen on its menu once the workshop ends.
        class_1707 menu = menu(13, paper("Банк"));
        open(menu, COALITION + "Ваша коалиция");
        host.recv(RTS, "{\"type\":\"inventory_disabled\",\"v\":1}");
        host.tick(1);
        class_476 vanilla = assertInstanceOf(class_476.class, host.client.field_1755);
        assertSame(menu, vanilla.method_17577());
        assertInstanceOf(class_476.class, open(menu(), COALITION + "Ваша коалиция"));
    }

    @Test
    void aRadioPackWithoutTheSignalImageKeepsTheVanillaScreen() throws IOException {
        loadPack(radioImages("background", "radio", "antenna"));
        assertInstanceOf(class_476.class, open(menu(), COALITION + "Ваша коалиция"));
        loadPack(radioImages("background", "radio", "signal"));
        assertInstanceOf(RadioScreen.class, open(menu(), COALITION + "Ваша коалиция"));
    }

    @Test
    void towerTabsAndMailGoOutAsVanillaClicksAndAMessageOpensInPlace() {
        class_1799 meta = paper("meta", "radio_meta", "true", "radio_tower_level", "3");
        class_1799 write = paper("Написать", "radio_nav", "write");
        class_1799 inbox = paper("Входящие", "radio_nav", "inbox", "radio_badge", "2");
        class_1707 tower = menu(4, meta, 10, write, 11, inbox);
        assertInstanceOf(RadioScreen.class, open(tower, MESSAGES + "Вышка связи"));
        List<String> text = frame();
        assertTrue(text.containsAll(List.of("Уровень вышки: 3", "Вышка связи", "Написать", "Перехваченные", "Входящие", "2")), text.toString());

        // The Входящие tab (third of the column from y 105, 23 apart) clicks its slot as the game would.
        int mark = host.client.field_1761.clicks.size();
        click(58, 151 + 10);
        assertEquals(List.of("click " + syncIds + " 11 0 PICKUP"), clicksSince(mark));
        // A tab without its entry (Перехваченные) is drawn disabled and sends nothing.
        pause();
        click(58, 128 + 10);
        assertEquals(1, clicksSince(mark).size());

        // The server answers with the inbox; a message row opens the message here, without a click.
        class_1799 mail = stack("paper", "Боб", List.of("От: Боб", "Текст сообщения:", "…"), "radio_mail", "1",
                "radio_mail_unread", "true", "radio_mail_line", "Привет", "radio_mail_text", "Встречаемся у вышки");
        class_1707 inboxMenu = menu(4, meta, 10, write, 11, inbox, 20, mail);
        open(inboxMenu, MESSAGES + "Входящие сообщения");
        text = frame();
        assertTrue(text.containsAll(List.of("Сообщения, присланные вам", "Боб", "Привет")), text.toString());
        mark = host.client.field_1761.clicks.size();
        click(200, 70);
        text = frame();
        assertTrue(text.containsAll(List.of("От: ", "Боб", "Текст сообщения:", "Встречаемся у вышки", "Ответить")), text.toString());
        assertEquals(List.of(), clicksSince(mark));
        // Ответить clicks the message's slot; Escape leaves the message for the list, not the screen.
        click(264, 225);
        assertEquals(List.of("click " + syncIds + " 20 0 PICKUP"), clicksSince(mark));
        host.key(256);
        assertInstanceOf(RadioScreen.class, host.client.field_1755);
        assertFalse(frame().contains("Ответить"));
    }

    @Test
    void theRosterActionMenuSendsTheChosenActionOnlyForTheMemberStillInTheSlot() {
        class_1799 alice = stack("player_head", "Alice", List.of("Статус: Боец", "ЛКМ - Повысить", "ПКМ - Понизить", "Шифт+ЛКМ - Передать лидера"),
                "radio_member_uuid", "a-1");
        class_1799 bob = stack("player_head", "Bob", List.of("Статус: Лидер"), "radio_member_uuid", "b-1");
        class_1707 menu = menu(13, alice, 14, bob);
        open(menu, COALITION + "Ваша коалиция");
        List<String> text = frame();
        assertTrue(text.containsAll(List.of("Участники коалиции", "СОСТАВ КОАЛИЦИИ", "Bob", "Alice", "Выберите участника")), text.toString());
        // The leader sorts first, so Alice is the second row (y 90); her side panel offers the actions.
        click(200, 100);
        frame();
        click(340, 166);
        text = frame();
        assertTrue(text.containsAll(List.of("Статистика", "Действия ▴", "Назначить замом", "Понизить", "Передать лидерство")), text.toString());

        // Rows from y 179, 18 apart: promote is a left click, demote a right click, the transfer a shift click.
        int mark = host.client.field_1761.clicks.size();
        click(340, 188);
        frame();
        click(340, 166);
        frame();
        click(340, 206);
        assertEquals(List.of("click " + syncIds + " 13 0 PICKUP"), clicksSince(mark), "a second click within 180 ms is dropped");
        pause();
        frame();
        click(340, 166);
        frame();
        click(340, 224);
        assertEquals(List.of("click " + syncIds + " 13 0 PICKUP", "click " + syncIds + " 13 0 QUICK_MOVE"), clicksSince(mark));

        // Another member with the same status now in Alice's slot: the open menu sends nothing.
        pause();
        frame();
        click(340, 166);
        frame();
        menu.method_7611(13).method_7673(stack("player_head", "Carol", List.of("Статус: Боец", "ЛКМ - Повысить"), "radio_member_uuid", "c-1"));
        click(340, 188);
        assertEquals(2, clicksSince(mark).size());
    }

    @Test
    void theBracketIsReadFromSlotFourPartsAndADatePickClicksItsSlot() {
        String json = "{\"date\":\"12.05\",\"phase\":\"finished\",\"pairs\":[[\"Alpha\",\"Beta\"]],\"registered\":2,\"results\":[[1,0,0]],"
                + "\"details\":{\"0\":{\"description\":\"\",\"online\":3,\"members\":5}}}";
        int half = json.length() / 2;
        class_1707 menu = menu(4, paper("meta", "radio_meta", "true", "radio_tower_level", "1", "radio_bracket_parts", "2",
                "radio_bracket_0", json.substring(0, half), "radio_bracket_1", json.substring(half)),
                9, paper("05.05", "radio_bracket_date", "05.05"), 10, paper("28.04", "radio_bracket_date", "28.04"));
        open(menu, COALITION + "Турнирная сетка");
        frame();
        List<String> text = frame();
        assertTrue(text.containsAll(List.of("Турнир завершён · 12.05", "Участники", "Финал", "Alpha", "Beta", "2 коалиций · 70%", "12.05 ▾")), text.toString());
        // Alpha's node (bracket 16..142 x 28..49 at zoom 0.7 from 130, 57) shows its details.
        text = frame(130 + 30 * 0.7, 57 + 35 * 0.7);
        assertTrue(text.containsAll(List.of("В сети: 3/5", "Описание не указано")), text.toString());

        // The date menu lists the dated slots; picking the second clicks slot 10.
        int mark = host.client.field_1761.clicks.size();
        click(330, 25);
        text = frame();
        assertTrue(text.containsAll(List.of("05.05", "28.04", "Новее", "Старее")), text.toString());
        click(330, 40 + 19 + 9);
        assertEquals(List.of("click " + syncIds + " 10 0 PICKUP"), clicksSince(mark));
        assertFalse(frame().contains("28.04"));

        // A pair that is not two names leaves no bracket.
        menu.method_7611(4).method_7673(paper("meta", "radio_meta", "true", "radio_tower_level", "1",
                "radio_bracket", "{\"date\":\"12.05\",\"phase\":\"pairs\",\"pairs\":[[\"Alpha\"]],\"registered\":1,\"results\":[]}"));
        assertTrue(frame().contains("Сетка загружается"));
    }

    @Test
    void theFormConfirmsOnlyWhenValidAndSendsRadioFormOnceUntilANewFormArrives() {
        String form = "{\"title\":\"Новая коалиция\",\"body\":\"Придумайте название\",\"token\":\"tok-1\",\"fields\":["
                + "{\"key\":\"name\",\"label\":\"Название\",\"maxLength\":16,\"initial\":\"\"},"
                + "{\"key\":\"size\",\"label\":\"Мест\",\"maxLength\":3,\"initial\":\"\",\"maxValue\":64}]}";
        class_1707 menu = menu(0, paper("Назад"), 4, paper("meta", "radio_meta", "true", "radio_tower_level", "1", "radio_form", form));
        open(menu, COALITION + "Создание коалиции");
        List<String> text = frame();
        assertTrue(text.containsAll(List.of("Новая коалиция", "Придумайте название", "Название", "Мест · до 64", "Подтвердить")), text.toString());

        int mark = TestHost.sent(COMMAND).size();
        host.type("Wolves");
        click(260, 179);
        host.type("65");
        frame();
        click(316, 215);
        assertEquals(mark, TestHost.sent(COMMAND).size(), "65 is over maxValue 64");
        click(260, 179);
        host.key(259);
        frame();
        click(316, 215);
        List<JsonObject> sent = TestHost.sent(COMMAND);
        assertEquals(mark + 1, sent.size());
        JsonObject command = sent.getLast();
        assertEquals("radio_form", command.get("op").getAsString());
        assertEquals("tok-1", command.get("request").getAsString());
        assertEquals("{\"name\":\"Wolves\",\"size\":\"6\"}", command.get("data").getAsString());
        assertFalse(command.get("cancel").getAsBoolean());
        // Pending: the button reads Отправка… and sends nothing more, even with the tag cleared.
        menu.method_7611(4).method_7673(paper("meta", "radio_meta", "true", "radio_tower_level", "1"));
        text = frame();
        assertTrue(text.contains("Отправка…"), text.toString());
        click(316, 215);
        assertEquals(mark + 1, TestHost.sent(COMMAND).size());

        // A new form clears the pending state; Назад sends it as typed (blank), as a cancel.
        menu.method_7611(4).method_7673(paper("meta", "radio_meta", "true", "radio_tower_level", "1", "radio_form", form.replace("tok-1", "tok-2")));
        frame();
        click(177, 215);
        command = TestHost.sent(COMMAND).getLast();
        assertEquals("tok-2", command.get("request").getAsString());
        assertEquals("{\"name\":\"\",\"size\":\"\"}", command.get("data").getAsString());
        assertTrue(command.get("cancel").getAsBoolean());
    }

    @Test
    void aServerCloseFreezesTheScreenBehindAnOverlayForAbout400Ms() {
        class_1799 meta = paper("meta", "radio_meta", "true", "radio_tower_level", "1");
        class_1707 menu = menu(4, meta, 20, paper("Банк коалиции"));
        open(menu, COALITION + "Ваша коалиция");
        frame();
        click(58, 115);
        assertTrue(frame().contains("Управление коалицией"));
        RadioScreen radio = assertInstanceOf(RadioScreen.class, host.client.field_1755);

        // The server closes and empties the menu: the frozen screen still shows its last entries.
        serverClose();
        menu.method_7611(20).method_7673(class_1799.field_8037);
        OverlayScreen overlay = assertInstanceOf(OverlayScreen.class, host.client.field_1755);
        assertSame(radio, overlay.getScreen());
        List<String> text = host.render();
        assertTrue(text.containsAll(List.of("render OverlayScreen", "text: Управление коалицией", "text: Банк коалиции")), text.toString());

        // Reopened meanwhile, the new screen keeps the management view of the one behind the overlay.
        open(menu(4, meta, 20, paper("Казна")), COALITION + "Ваша коалиция");
        text = frame();
        assertTrue(text.containsAll(List.of("Управление коалицией", "Казна")), text.toString());
        serverClose();
        host.tick(2);
        assertInstanceOf(OverlayScreen.class, host.client.field_1755);
        host.tick(9);
        assertNull(host.client.field_1755);

        // Escape dismisses an overlay at once; a deliberate close (Escape on the radio) is not frozen.
        open(menu(4, meta), COALITION + "Ваша коалиция");
        serverClose();
        host.key(256);
        assertNull(host.client.field_1755);
        radio = assertInstanceOf(RadioScreen.class, open(menu(4, meta), COALITION + "Ваша коалиция"));
        host.key(256);
        assertTrue(radio.isClosing());
        // (In the game the mixin sees that close at the head of method_1507, the radio still current.)
        host.client.field_1755 = radio;
        assertNull(throughMixin(null));
        host.client.field_1755 = null;
    }
}
