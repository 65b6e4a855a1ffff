package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.HostRun;
import net.minecraft.class_2960;

/**
 * The cognition tree, opened through the cognition channel, in the v1 and v2 looks. At the host's
 * 854x480 window and the starting zoom one tree unit is one pixel, and the view centre is tree
 * point (0, 0) plus the pan.
 */
class CognitionScreenTest {
    private static final String STATE = "lolobans:client_state";
    private static final String COMMAND = "lolobans:client_command";
    private static final String STATS = "{\"level\":1,\"eidos\":10,\"body\":1,\"mind\":1,\"will\":1}";
    private static final Path LAYOUT = FabricLoader.getInstance().getConfigDir().resolve("workshop47mc/cognition-v2-layout.json");

    private final HostRun host = TestHost.host();

    /** The tree is drawn only with the server pack's cognition index: a pack with an empty one is loaded. */
    @BeforeEach
    void joinWithCognitionPack() throws IOException {
        host.reconnect();
        byte[] index = CognitionCodec.encode("{\"version\":1,\"images\":{},\"positions\":{}}".getBytes(StandardCharsets.UTF_8));
        host.loadServerPack(Map.of(class_2960.method_60655("lo", "cognition/index.dat"), index));
    }

    @AfterEach
    void restore() throws IOException {
        host.client.method_1507(null);
        host.loadServerPack(Map.of());
        Files.deleteIfExists(LAYOUT);
        host.reconnect();
    }

    private static String node(String id, String name, int current, String tiers) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"description\":\"\",\"current\":" + current + ",\"tiers\":[" + tiers + "]}";
    }

    /** A tier with no parent link. */
    private static String tier(int tier, int cost, String reason) {
        return tier(tier, cost, reason, "");
    }

    /** A tier linked to a parent node (the link is drawn from the parent's card). */
    private static String tier(int tier, int cost, String reason, String parent) {
        return "{\"tier\":" + tier + ",\"parent\":\"" + parent + "\",\"parentLevel\":0,\"level\":0,\"cost\":" + cost + ",\"body\":0,\"mind\":0,\"will\":0,\"reason\":\"" + reason + "\"}";
    }

    private void recvTree(String... nodes) {
        host.recv(STATE, "{\"type\":\"tree\",\"nodes\":[" + String.join(",", nodes) + "],\"stats\":" + STATS + "}");
        assertInstanceOf(CognitionScreen.class, host.client.field_1755);
    }

    /** The server tells the inventory to use the workshop v2 layout, which picks the v2 tree. */
    private void enterWorkshopV2() {
        String challenge = "cognition-" + System.nanoTime();
        host.recv("workshop47:world_state", "{\"type\":\"hello\",\"v\":1,\"challenge\":\"" + challenge + "\",\"inventoryOnly\":true,\"inventoryLayout\":\"workshop_v2\"}");
        host.recv("workshop47:world_state", "{\"type\":\"inventory_profile\",\"v\":1,\"challenge\":\"" + challenge + "\",\"layout\":\"workshop_v2\",\"body\":1,\"mind\":1,\"will\":1}");
        assertTrue(WorkshopState.isWorkshopV2());
    }

    /** Confirms the open purchase panel (360x154 centred, "Изучить" 165x20 at its left, 108 down) after its 350 ms guard. */
    private JsonObject confirmPurchase() {
        host.tick(8);
        host.render();
        int before = TestHost.sent(COMMAND).size();
        host.click((854 - 360) / 2 + 10 + 82, (480 - 154) / 2 + 108 + 10, 0);
        assertEquals(before + 1, TestHost.sent(COMMAND).size());
        return TestHost.sent(COMMAND).getLast();
    }

    private static void assertBuy(JsonObject sent, String node, int tier) {
        assertEquals("buy", sent.get("action").getAsString());
        assertEquals(node, sent.get("node").getAsString());
        assertEquals(tier, sent.get("tier").getAsInt());
    }

    @Test
    void v1TreeBuysTheNextTierAndShowsAReasonInstead() {
        assertFalse(WorkshopState.isWorkshopV2());
        // TH and CELLTOWER have fixed v1 places: 96x44 cards at (-55, 69) and (180, -138), tier
        // bars 28x6 every 29 units from 5 in, 33 down.
        recvTree(node("TH", "Ратуша", 1, tier(1, 0, "") + "," + tier(2, 5, "")), node("CELLTOWER", "Вышка", 0, tier(1, 3, "Нужен уровень 5", "TH")));
        List<String> frame = host.render();
        assertTrue(frame.containsAll(List.of("text: Ратуша", "text: Вышка")), frame::toString);
        assertTrue(frame.stream().anyMatch(line -> line.startsWith("text: Эйдосы: 10   Уровень: 1")), frame::toString);

        host.click(427 - 55 + 5 + 29 + 14, 240 + 69 + 33 + 3, 0);
        frame = host.render();
        assertTrue(frame.containsAll(List.of("text: Подтверждение изучения", "text: Уровень познания: 2")), frame::toString);
        assertBuy(confirmPurchase(), "TH", 2);

        int before = TestHost.sent(COMMAND).size();
        host.click(427 + 180 + 5 + 14, 240 - 138 + 33 + 3, 0);
        frame = host.render();
        assertTrue(frame.contains("text: Нужен уровень 5"), frame::toString);
        assertFalse(frame.contains("text: Подтверждение изучения"), frame::toString);
        assertEquals(before, TestHost.sent(COMMAND).size());
    }

    @Test
    void v2SavedLayoutPlacesNodesAndTheNextTierIsBought() throws IOException {
        // Saved places whose box (-120..120, -24..24) is centred on the view, so the pan stays 0.
        Files.createDirectories(LAYOUT.getParent());
        Files.writeString(LAYOUT, "{\"ALPHA\":[-120,-24],\"BETA\":[80,-24]}");
        enterWorkshopV2();
        recvTree(node("ALPHA", "Альфа", 1, tier(1, 0, "") + "," + tier(2, 5, "")), node("BETA", "Бета", 0, tier(1, 3, "")));
        List<String> frame = host.render();
        assertTrue(frame.stream().anyMatch(line -> line.startsWith("text: Эйдосы: 10")), frame::toString);
        assertFalse(frame.contains("text: Не удалось загрузить раскладку v2"), frame::toString);

        // ALPHA's 40x40 card at its saved place; the automatic layout would put it at the centre.
        host.click(427 - 120 + 20, 240 - 24 + 20, 0);
        frame = host.render();
        assertTrue(frame.containsAll(List.of("text: Альфа", "text: Уровень познания: 2")), frame::toString);
        assertBuy(confirmPurchase(), "ALPHA", 2);
    }

    @Test
    void v2MalformedLayoutShowsTheErrorAndFallsBackToTheAutomaticLayout() throws IOException {
        Files.createDirectories(LAYOUT.getParent());
        Files.writeString(LAYOUT, "{\"ALPHA\":[");
        enterWorkshopV2();
        recvTree(node("ALPHA", "Альфа", 0, tier(1, 3, "")), node("BETA", "Бета", 0, tier(1, 3, "")));
        assertTrue(host.render().contains("text: Не удалось загрузить раскладку v2"));

        // Automatic layout of two roots: ALPHA's card at (-20, -20), BETA 420 below it. The pan
        // eases to the clamp of that box, 140 up, so ALPHA shows at y 80..120.
        for (int frame = 0; frame < 25; frame++) {
            host.tick(1);
            host.render();
        }
        host.click(427, 100, 0);
        List<String> frame = host.render();
        assertTrue(frame.containsAll(List.of("text: Альфа", "text: Уровень познания: 1")), frame::toString);
        assertBuy(confirmPurchase(), "ALPHA", 1);
    }
}
