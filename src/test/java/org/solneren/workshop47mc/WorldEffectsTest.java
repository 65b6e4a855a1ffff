package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;

import net.fabricmc.loader.impl.HostRun;
import net.minecraft.class_10799;
import net.minecraft.class_11719;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_7924;

/** World effects and rules, called the way their mixins call them. */
class WorldEffectsTest {
    private static final String RTS = "workshop47:world_state";
    private static final String CHOICE = "workshop47:choice_state";

    private final HostRun host = TestHost.host();
    private final class_310 client = host.client;

    @AfterEach
    void leaveNoScreen() {
        client.method_1507(null);
    }

    private void hello(String layout) {
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"fx-" + System.nanoTime() + "\",\"inventoryLayout\":\"" + layout + "\"}");
    }

    /** The client's world at a time of day, with or without sky light. */
    private void world(boolean skyLight, long timeOfDay) {
        client.field_1687 = new class_638(class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("overworld")), skyLight, -64, 384) {
            @Override
            public long method_8532() {
                return timeOfDay;
            }
        };
    }

    @Test
    void nightDarkensOnlyInAWorkshopSessionUnderTheSky() {
        // WorkshopNightLightmapMixin and WorkshopNightIrisMixin floor the night light by this factor.
        host.reconnect();
        world(true, 13350);
        assertEquals(0.0F, DarknessFactor.getDarknessFactor(), "no workshop session");
        hello("workshop");
        assertEquals(0.5F, DarknessFactor.getDarknessFactor(), 1e-6F);
        world(true, 18000);
        assertEquals(1.0F, DarknessFactor.getDarknessFactor());
        world(true, 6000);
        assertEquals(0.0F, DarknessFactor.getDarknessFactor());
        world(true, 24000L * 5 + 13350);
        assertEquals(0.5F, DarknessFactor.getDarknessFactor(), 1e-6F, "the time of day of a later day");
        world(false, 18000);
        assertEquals(0.0F, DarknessFactor.getDarknessFactor(), "no sky light");
        host.reconnect();
    }

    @Test
    void portalsAreTintedOnlyInStageOne() {
        host.reconnect();
        // PortalSpriteContentsMixin registers the nether portal's animator; PortalAnimatorMixin asks
        // for its pipeline and its uniform on each draw.
        Object portal = new Object();
        PortalTintRenderer.registerPortal(portal);
        RenderPipeline vanilla = class_10799.field_64220;
        hello("workshop");
        host.tick(1);
        assertSame(PortalTintRenderer.portalTintPipeline, PortalTintRenderer.selectPipeline(vanilla, portal));
        List<String> uniforms = new ArrayList<>();
        RenderPass pass = new RenderPass() {
            @Override
            public void setUniform(String name, GpuBuffer buffer) {
                uniforms.add(name);
            }
        };
        PortalTintRenderer.applyUniform(pass);
        PortalTintRenderer.applyUniform(pass);
        assertEquals(List.of("PortalTint"), uniforms, "bound once per selection");
        // Other pipelines and other animators are left alone.
        assertSame(class_10799.field_56879, PortalTintRenderer.selectPipeline(class_10799.field_56879, portal));
        assertSame(vanilla, PortalTintRenderer.selectPipeline(vanilla, new Object()));

        // Another layout is not stage one: vanilla portals.
        hello("workshop_v2");
        host.tick(1);
        assertSame(vanilla, PortalTintRenderer.selectPipeline(vanilla, portal));
        Reference.reachabilityFence(portal);
    }

    private void recvLockedChoice(double x, double distance) {
        host.recv(CHOICE, "{\"session\":\"cam-" + System.nanoTime() + "\",\"op\":\"choice\",\"name\":\"Старик\",\"text\":\"Ну что?\","
                + "\"choices\":[{\"index\":1,\"text\":\"Да\",\"enabled\":true}],\"locked\":true,"
                + "\"camera\":{\"x\":" + x + ",\"y\":1.62,\"z\":0,\"distance\":" + distance + "}}");
    }

    private static void sleepUntil(long start, long millis) throws InterruptedException {
        Thread.sleep(Math.max(0, start + millis - System.currentTimeMillis()));
    }

    @Test
    void theChoiceCameraEasesFromTheEyeToItsPlaceInOnePointFourSeconds() throws InterruptedException {
        host.reconnect();
        // The player's eye is at (0, 1.62, 0); the camera stops 6 short of the target at x 10.
        recvLockedChoice(10, 6);
        assertTrue(CameraRig.isActive());
        // ChoiceCameraMixin, each frame: the eased position, then the angles toward the target.
        long start = System.currentTimeMillis();
        assertEquals(0.0, CameraRig.smoothCameraPosition(1.0F).field_1352, 1e-9);
        sleepUntil(start, 700);
        double halfway = CameraRig.smoothCameraPosition(1.0F).field_1352;
        assertTrue(halfway > 1.5 && halfway < 2.5, "half of the way at 0.7 s: " + halfway);
        sleepUntil(start, 1450);
        class_243 camera = CameraRig.smoothCameraPosition(1.0F);
        assertEquals(4.0, camera.field_1352, 1e-6);
        assertEquals(1.62, camera.field_1351, 1e-6);
        assertEquals(-90.0F, CameraRig.yawTo(camera), 1e-4F);
        assertEquals(0.0F, CameraRig.pitchTo(camera), 1e-4F);

        // A new target does not replay the easing; a distance under 2 counts as 2.
        recvLockedChoice(-10, 1);
        assertEquals(-8.0, CameraRig.smoothCameraPosition(1.0F).field_1352, 1e-6);
        client.method_1507(null);
        assertFalse(CameraRig.isActive());
    }

    @Test
    void popupFontRunsAreDrawnApartFromTheRest() {
        host.reconnect();
        // The server lists its popup fonts in the RTS state; paths like popup_* count as well.
        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"popup-c\"}");
        host.recv(RTS, "{\"type\":\"state\",\"v\":1,\"active\":true,\"world\":\"minecraft:overworld\",\"session\":\"popup-s\",\"part\":0,"
                + "\"parts\":1,\"revision\":1,\"zone\":1,\"camera\":[0,80,0],\"resetCamera\":false,\"correctCamera\":false,"
                + "\"regionPolygons\":[],\"units\":[],\"popupFonts\":[\"workshop47:hud\"]}");
        class_2583 pathFont = class_2583.field_24360.method_27704(new class_11719.class_11721(class_2960.method_60655("workshop47", "hud/popup_damage")));
        class_2583 listedFont = class_2583.field_24360.method_27704(new class_11719.class_11721(class_2960.method_60655("workshop47", "hud")));
        class_2561 text = class_2561.method_43470("HP ").method_10852(class_2561.method_43470("+5").method_10862(pathFont))
                .method_10852(class_2561.method_43470(" ok")).method_10852(class_2561.method_43470("!").method_10862(listedFont));

        // RtsBossBarMixin draws the bar text twice: the other runs, then (last pass) the popup runs.
        assertEquals(List.of("HP ", " ok"), draw(text, false));
        assertEquals(List.of("+5", "!"), draw(text, true));
        // Without popup runs the whole text goes in the first pass only.
        class_2561 plain = class_2561.method_43470("HP ").method_10852(class_2561.method_43470("ok"));
        assertEquals(List.of("HP ok"), draw(plain, false));
        assertEquals(List.of(), draw(plain, true));
        host.reconnect();
    }

    private List<String> draw(class_2561 text, boolean popups) {
        class_332 context = new class_332(854, 480);
        PopupTextRenderer.drawTextByPopup(context, client.field_1772, text, 10, 10, -1, popups);
        return context.texts;
    }
}
