package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Attack and reload keys of an armed weapon, through the key bindings and the client ticks. */
class WeaponControlsTest {
    private static final class_3675.class_306 ATTACK = class_3675.class_307.field_1672.method_1447(0);
    private static final class_3675.class_306 RELOAD = class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_R);

    @Test
    void holdingAttackFiresAtMostEvery40MsAndReleaseStops() {
        TestHost.host().reconnect();
        String session = WeaponSessionTest.armWeapon("fire", "vector");
        TestHost.host().tick(1);
        class_304.method_1416(ATTACK, true);
        try {
            TestHost.host().tick(3);
            assertEquals(3, ops(session, "fire").size());
            // A catch-up tick right after the last one does not fire again.
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(class_310.method_1551());
            assertEquals(3, ops(session, "fire").size());
        } finally {
            class_304.method_1416(ATTACK, false);
        }
        TestHost.host().tick(2);
        assertEquals(3, ops(session, "fire").size());
        assertEquals(1, ops(session, "stop").size());
    }

    @Test
    void reloadTapSendsReloadAndHoldOpensTheAmmoWheel() {
        TestHost.host().reconnect();
        String session = WeaponSessionTest.armWeapon("reload", "vector");
        TestHost.host().tick(1);

        // One usable ammo type: the press reloads once, the release adds nothing.
        TestHost.host().recv(WeaponSessionTest.STATE, ammo(session, 10, "{\"cmd\":7,\"name\":\"A\",\"color\":\"#FF8000\",\"count\":5,\"loaded\":true}").toString());
        TestHost.host().key(GLFW.GLFW_KEY_R);
        TestHost.host().tick(3);
        assertEquals(1, ops(session, "reload").size());

        // Several ammo types: a tap reloads on release.
        TestHost.host().recv(WeaponSessionTest.STATE, ammo(session, 11,
                "{\"cmd\":7,\"name\":\"A\",\"color\":\"#FF8000\",\"count\":0,\"loaded\":true}",
                "{\"cmd\":9,\"name\":\"B\",\"color\":\"#00FF00\",\"count\":4,\"loaded\":false}").toString());
        TestHost.host().key(GLFW.GLFW_KEY_R);
        TestHost.host().tick(3);
        assertEquals(2, ops(session, "reload").size());
        assertNull(class_310.method_1551().field_1755);
        // A tap pressed and released between two ticks counts too.
        class_304.method_1416(RELOAD, true);
        class_304.method_1420(RELOAD);
        class_304.method_1416(RELOAD, false);
        TestHost.host().tick(1);
        assertEquals(3, ops(session, "reload").size());

        // Held for 220 ms: the wheel opens instead, and picking B sends reload_ammo with B's command.
        class_304.method_1416(RELOAD, true);
        class_304.method_1420(RELOAD);
        try {
            TestHost.host().tick(2);
            assertNull(class_310.method_1551().field_1755);
            WeaponSessionTest.tickUntil(() -> class_310.method_1551().field_1755 != null, 10);
            PatternSelectScreen wheel = assertInstanceOf(PatternSelectScreen.class, class_310.method_1551().field_1755);
            // A frame reads the options and draws the ring.
            TestHost.host().render();
            // Option 1 of two is the lower half of the ring.
            TestHost.host().click(wheel.field_22789 / 2.0, wheel.field_22790 / 2.0 + 70, 0);
        } finally {
            class_304.method_1416(RELOAD, false);
        }
        assertNull(class_310.method_1551().field_1755);
        TestHost.host().tick(2);
        List<JsonObject> reloads = ops(session, "reload_ammo");
        assertEquals(1, reloads.size());
        assertEquals(9, reloads.getLast().get("ammo").getAsInt());
        assertEquals(3, ops(session, "reload").size());
    }

    private static JsonObject ammo(String session, long seq, String... options) {
        JsonObject message = WeaponSessionTest.message("ammo", session, seq);
        message.add("options", JsonParser.parseString("[" + String.join(",", options) + "]"));
        message.addProperty("in_mag", 3);
        message.addProperty("max", 10);
        return message;
    }

    private static List<JsonObject> ops(String session, String op) {
        return WeaponSessionTest.statuses(session, op);
    }
}
