package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.loader.impl.HostRun;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_490;

/**
 * The workshop inventory that InventoryScreenMixin puts in place of the player's inventory
 * screen (called here as the mixin calls it), opened in the host's 854x480 window at GUI scale 1.
 */
class WorkshopInventoryScreenTest {
    private static final String RTS = "workshop47:world_state";
    private static final List<String> V1_IMAGES = List.of("base", "slot", "offhand", "body_none", "body_full", "brain_none", "brain_full", "will_none", "will_full");

    private final HostRun host = TestHost.host();

    @BeforeEach
    void join() {
        host.reconnect();
    }

    @AfterEach
    void restore() {
        host.client.method_1507(null);
        host.loadServerPack(Map.of());
        host.reconnect();
    }

    /** A server pack with lo:workshop_inventory.dat (the named images, two strips each) and its texture, then a reload. */
    private void loadPack(List<String> names) throws IOException {
        StringBuilder images = new StringBuilder();
        for (String name : names) {
            images.append(images.isEmpty() ? "" : ",").append('"').append(name).append("\":{\"width\":16,\"height\":16,\"parts\":[")
                    .append("{\"texture\":\"lo:textures/inventory_ui/strip.png\",\"x\":0,\"y\":0,\"width\":16,\"height\":8},")
                    .append("{\"texture\":\"lo:textures/inventory_ui/strip.png\",\"x\":0,\"y\":8,\"width\":16,\"height\":8}]}");
        }
        host.loadServerPack(Map.of(
                class_2960.method_60655("lo", "workshop_inventory.dat"), InventoryLayoutCodec.encode("{\"version\":1,\"images\":{" + images + "}}"),
                class_2960.method_60655("lo", "textures/inventory_ui/strip.png"), new byte[] {1}));
    }

    /** The server's hello and profile for a layout: v2 comes with inventory-only mode. */
    private void enter(String layout, String profile) {
        String challenge = "inv-" + System.nanoTime();
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"" + challenge + "\",\"inventoryOnly\":" + layout.equals("workshop_v2") + ",\"inventoryLayout\":\"" + layout + "\"}");
        host.recv(RTS, "{\"type\":\"inventory_profile\",\"v\":1,\"challenge\":\"" + challenge + "\",\"layout\":\"" + layout + "\"," + profile + "}");
        assertTrue(WorkshopState.active);
    }

    /** What InventoryScreenMixin makes of the screen argument of method_1507 (its inventory half), as it calls it. */
    private class_437 throughMixin(class_437 screen) {
        class_310 client = host.client;
        if (screen instanceof class_490 && WorkshopState.active && client.field_1724 != null && client.field_1724.field_7512 == client.field_1724.field_7498
                && !client.field_1724.method_56992() && ConfigReset.isAvailable()) return new WorkshopInventoryScreen(client.field_1724);
        return screen;
    }

    private class_437 inventory() {
        return throughMixin(new class_490(host.client.field_1724));
    }

    private List<String> frame(class_437 screen) {
        host.client.method_1507(screen);
        class_332 context = new class_332(854, 480);
        screen.method_25394(context, -1000, -1000, 1.0F);
        return context.texts;
    }

    private List<String> clicksSince(int mark) {
        List<String> clicks = host.client.field_1761.clicks;
        return new ArrayList<>(clicks.subList(mark, clicks.size()));
    }

    private boolean pressStorage(class_437 screen) {
        if (host.client.field_1755 != screen) host.client.method_1507(screen);
        return screen.method_25402(new class_11909(426, 285, new class_11910(0, 0)), false);
    }

    @Test
    void theWorkshopInventoryReplacesThePlayersInventoryInTheV1AndV2Layouts() throws IOException {
        loadPack(V1_IMAGES);
        assertInstanceOf(class_490.class, inventory(), "no workshop yet");
        enter("workshop", "\"body\":7,\"mind\":1,\"will\":4,\"level\":3");
        class_437 legacy = inventory();
        List<String> text = frame(assertInstanceOf(WorkshopInventoryScreen.class, legacy));
        assertTrue(text.containsAll(List.of("Ур: 3", "2", "0", "1")), text.toString());
        // The legacy layout has no storage button: the press goes to the base screen and clicks nothing.
        int mark = host.client.field_1761.clicks.size();
        assertFalse(pressStorage(legacy));
        assertEquals(mark, host.client.field_1761.clicks.size());

        // Creative mode, or another container open, keeps the vanilla screen.
        host.client.field_1724.method_31549().field_7477 = true;
        assertInstanceOf(class_490.class, inventory());
        host.client.field_1724.method_31549().field_7477 = false;
        host.client.field_1724.field_7512 = new Object();
        assertInstanceOf(class_490.class, inventory());
        host.client.field_1724.field_7512 = host.client.field_1724.field_7498;

        // v2 needs the base_v2 image too; without it the screen stays vanilla.
        enter("workshop_v2", "\"body\":7,\"mind\":1,\"will\":4,\"level\":4,\"hp\":20,\"maxHp\":25,\"efir\":12");
        assertInstanceOf(class_490.class, inventory());
        List<String> v2 = new ArrayList<>(V1_IMAGES);
        v2.add("base_v2");
        loadPack(v2);
        class_437 screen = inventory();
        text = frame(assertInstanceOf(WorkshopInventoryScreen.class, screen));
        assertTrue(text.containsAll(List.of("Ур. 4", "На следующий уровень:", "Здоровье", "20/25", "Тело", "7", "Сопротивления:", "0%", "12")), text.toString());

        // Once the workshop ends, a tick hands over to the vanilla screen.
        host.recv(RTS, "{\"type\":\"inventory_disabled\",\"v\":1}");
        screen.method_25393();
        assertInstanceOf(class_490.class, host.client.field_1755);
    }

    @Test
    void theStorageButtonClicksTheFirstQualifyingCraftingSlotAndMouseClicksPassClickValidator() throws IOException {
        List<String> v2 = new ArrayList<>(V1_IMAGES);
        v2.add("base_v2");
        loadPack(v2);
        enter("workshop_v2", "\"body\":1,\"mind\":1,\"will\":1,\"storageAvailable\":true");
        var menu = host.client.field_1724.field_7498;
        menu.field_7761.get(1).method_7673(RadioScreenTest.stack("paper", "Бумага", List.of()));
        menu.field_7761.get(2).method_7673(RadioScreenTest.nbtStack("paper", "Хранилище", List.of(), Map.of("workshop47:crafting_storage_button", (byte) 1)));
        WorkshopInventoryScreen screen = assertInstanceOf(WorkshopInventoryScreen.class, inventory());

        // The button (249..273 x 190..215 of the 524x314 frame at 165, 83) clicks slot 2, skipping slot 1's plain item; 300 ms must pass before the next.
        int mark = host.client.field_1761.clicks.size();
        assertTrue(pressStorage(screen));
        assertTrue(screen.method_25406(new class_11909(426, 285, new class_11910(0, 0))));
        assertTrue(pressStorage(screen));
        assertEquals(List.of("click 0 2 0 PICKUP"), clicksSince(mark));

        // Its init moved the slots: the table row into the frame, the main inventory off-screen; closing puts them back.
        class_1735 table = menu.field_7761.get(36);
        class_1735 main = menu.field_7761.get(9);
        assertEquals(List.of(187, 135, -10000, -10000), List.of(table.field_7873, table.field_7872, main.field_7873, main.field_7872));
        host.client.method_1507(null);
        assertEquals(List.of(8, 84), List.of(main.field_7873, main.field_7872));

        // Mouse clicks: hotbar slots pass, a main-inventory slot, a shift click and a slot of another menu do not.
        screen.method_2383(menu.field_7761.get(36), 36, 0, class_1713.field_7790);
        screen.method_2383(menu.field_7761.get(10), 10, 0, class_1713.field_7790);
        screen.method_2383(menu.field_7761.get(37), 37, 0, class_1713.field_7794);
        screen.method_2383(new class_1735(null, 0, 0, 0), 36, 0, class_1713.field_7790);
        assertEquals(List.of("click 0 2 0 PICKUP", "click 0 36 0 PICKUP"), clicksSince(mark));

        // Storage unavailable: the press is still taken, and nothing is clicked.
        enter("workshop_v2", "\"body\":1,\"mind\":1,\"will\":1");
        screen = assertInstanceOf(WorkshopInventoryScreen.class, inventory());
        assertTrue(pressStorage(screen));
        assertEquals(2, clicksSince(mark).size());
    }
}
