package org.solneren.workshop47mc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.OptionalLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.HostRun;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3928;
import net.minecraft.class_412;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_639;

/**
 * The title-screen server picker, pinging servers on 127.0.0.1 through the stand-in pinger, and
 * the loading overlay, fed the way the Join* mixins feed it.
 */
class ServerPickerLoadingTest {
    /** Where the stand-in pinger resolves host names first. */
    private static final String HOSTS = "workshop47mc.host.hosts";

    private final HostRun host = TestHost.host();
    private final class_310 client = host.client;

    @AfterEach
    void leaveNoScreen() {
        System.clearProperty(HOSTS);
        client.method_1507(null);
        // Joining a server that is not the workshop's turns the overlay off (JoinConnectMixin).
        WorkshopLoadingScreen.applyServerAddress("localhost");
    }

    /** A server speaking the game's status protocol: its player count, then the pong after a delay. */
    private static ServerSocket statusServer(int online, long pongDelay) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    OutputStream out = socket.getOutputStream();
                    packet(in); // handshake
                    packet(in); // status request
                    byte[] json = ("{\"players\":{\"max\":100,\"online\":" + online + "}}").getBytes(UTF_8);
                    ByteArrayOutputStream status = new ByteArrayOutputStream();
                    status.write(0);
                    status.write(json.length); // under 128: a one-byte VarInt
                    status.write(json);
                    send(out, status.toByteArray());
                    byte[] ping = packet(in);
                    Thread.sleep(pongDelay);
                    send(out, ping); // the pong: id 1 and the same time
                } catch (IOException | InterruptedException e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private static byte[] packet(DataInputStream in) throws IOException {
        return in.readNBytes(in.readUnsignedByte()); // packets here are under 128 bytes
    }

    private static void send(OutputStream out, byte[] packet) throws IOException {
        out.write(packet.length);
        out.write(packet);
        out.flush();
    }

    /** The overlay drawn over the screen as JoinScreenRenderMixin asks for it; its text. */
    private List<String> overlay(class_437 screen) {
        class_332 context = new class_332(screen.field_22789, screen.field_22790);
        assertTrue(WorkshopLoadingScreen.renderOverlay(screen, context, 0, 0), "the overlay replaces the screen");
        return context.texts;
    }

    @Test
    void thePickerPingsTheServersPicksTheFastestAndJoinsIt() throws Exception {
        host.reconnect();
        try (ServerSocket de = statusServer(12, 0); ServerSocket edge = statusServer(12, 120)) {
            ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            closed.close();
            System.setProperty(HOSTS, "mc.blockhall.example=127.0.0.1:" + closed.getLocalPort()
                    + ",eu.blockhall.example=127.0.0.1:" + de.getLocalPort()
                    + ",play.blockhall.example=127.0.0.1:" + edge.getLocalPort());

            // The title screen gets the picker's button.
            class_442 title = new class_442();
            client.method_1507(title);
            class_339 button = Screens.getButtons(title).getLast();
            assertEquals("Зайти · Мастерская 47", button.method_25369().getString());
            host.click(button.method_46426() + 5, button.method_46427() + 5, 0);
            CursorHandler picker = assertInstanceOf(CursorHandler.class, client.field_1755);

            // Pings of about 0 and 120 ms and a refused one; the fastest replaces the default (edge).
            List<String> frame = host.render();
            for (int i = 0; i < 40 && !(frame.contains("text: Недоступен") && frame.stream().filter("text: мс"::equals).count() == 2); i++) {
                host.tick(1);
                frame = host.render();
            }
            host.tick(1);
            frame = host.render();
            assertTrue(frame.contains("text: Подключиться  ·  Германия"), frame::toString);
            assertEquals(1, frame.stream().filter("text: Недоступен"::equals).count(), frame::toString);
            assertTrue(frame.contains("text: Онлайн: 12"), frame::toString);
            assertTrue(frame.contains("text: ★ Лучший для вас"), frame::toString);

            // Arrow keys step with wrap-around; the user's pick is kept, even a server that is down.
            host.key(GLFW.GLFW_KEY_RIGHT);
            host.key(GLFW.GLFW_KEY_RIGHT);
            host.tick(2);
            assertTrue(host.render().contains("text: Подключиться  ·  Санкт-Петербург"));

            // The auto-pack toggle (centre of the 640x360 canvas at y 318) is saved to the config.
            boolean autoPack = CursorHandler.isAutoPack();
            double scale = Math.min(picker.field_22789 / 640.0, picker.field_22790 / 360.0);
            host.click((picker.field_22789 - 640 * scale) / 2 + 320 * scale, (picker.field_22790 - 360 * scale) / 2 + 318 * scale, 0);
            assertEquals(!autoPack, CursorHandler.isAutoPack());
            Path saved = FabricLoader.getInstance().getConfigDir().resolve("workshop47mc-server-pick.properties");
            for (int i = 0; i < 40 && !(Files.exists(saved) && Files.readString(saved).contains("autoPack=" + !autoPack)); i++) Thread.sleep(25);
            assertTrue(Files.readString(saved).contains("autoPack=" + !autoPack));

            // Enter joins: the connect screen opens under the loading overlay, which stays on when
            // JoinConnectMixin hands over the picked address at the head of class_412.method_36877.
            host.key(GLFW.GLFW_KEY_ENTER);
            class_412 connect = assertInstanceOf(class_412.class, client.field_1755);
            WorkshopLoadingScreen.applyServerAddress("mc.blockhall.example");
            assertTrue(WorkshopLoadingScreen.isActive());
            assertTrue(overlay(connect).contains("Тихая гавань"));
        }
    }

    @Test
    void theOverlayFollowsConnectPackDownloadAndLevelLoading() throws InterruptedException {
        host.reconnect();
        // A reload that an earlier test skipped shows its notice for 4 s; that notice is not under test here.
        while (System.currentTimeMillis() - ResourcePackKeeper.getReloadSkippedAt() < 4000) Thread.sleep(50);
        // JoinConnectMixin hands over the address at the head of class_412.method_36877.
        WorkshopLoadingScreen.applyServerAddress("Play.BlockHall.Example.:25565");
        class_412.method_36877(null, client, class_639.method_2950("play.blockhall.example"), null, false, null);
        class_437 connect = client.field_1755;
        List<String> texts = overlay(connect);
        assertTrue(texts.containsAll(List.of("Тихая гавань", "Подключение", "Ресурспак", "Мир")), texts::toString);
        assertTrue(texts.getLast().startsWith("прошло "), texts::toString);

        // JoinPackDownloadMixin: start, length, bytes, finish.
        WorkshopLoadingScreen.startDownload();
        WorkshopLoadingScreen.setTotalBytes(OptionalLong.of(4 << 20));
        assertTrue(overlay(connect).getLast().startsWith("Проверяем файл"));
        WorkshopLoadingScreen.setDownloadedBytes(3 << 20);
        WorkshopLoadingScreen.setTotalBytes(OptionalLong.empty()); // an unknown length keeps the known one
        texts = overlay(connect);
        assertTrue(texts.contains("Скачиваем ресурспак"), texts::toString);
        assertTrue(texts.getLast().startsWith("3,0 МБ из 4,0 МБ  ·  "), texts::toString);
        WorkshopLoadingScreen.finishDownload(false);
        assertEquals("Ресурспак не скачался — попробуйте перезайти", overlay(connect).getLast());

        // JoinSplashOverlayMixin: the pack being applied, in percent, up to 100 once done.
        class_332 splash = new class_332(854, 480);
        assertTrue(WorkshopLoadingScreen.renderProgress(splash, 0.0F, false, 1.0F));
        assertTrue(splash.texts.getLast().matches("\\d+%  ·  .*"), splash.texts::toString);
        for (int frame = 0; frame < 40; frame++) {
            splash = new class_332(854, 480);
            WorkshopLoadingScreen.renderProgress(splash, 0.0F, true, 1.0F);
        }
        assertTrue(splash.texts.getLast().matches("100%  ·  .*  ·  готово"), splash.texts::toString);
        WorkshopLoadingScreen.resetProgressStart();

        // The level loading screen is covered too.
        client.method_1507(new class_3928());
        assertTrue(overlay(client.field_1755).contains("Загружаем мир"));
    }

    @Test
    void theOverlayStaysOffForOtherServersAndInSingleplayer() {
        host.reconnect();
        // Only the workshop domain and its subdomains count.
        WorkshopLoadingScreen.applyServerAddress("blockhall.example.other.net");
        assertFalse(WorkshopLoadingScreen.isActive());
        class_412.method_36877(null, client, class_639.method_2950("blockhall.example.other.net"), null, false, null);
        assertFalse(WorkshopLoadingScreen.renderOverlay(client.field_1755, new class_332(854, 480), 0, 0));
        assertFalse(WorkshopLoadingScreen.renderProgress(new class_332(854, 480), 0.0F, false, 1.0F));

        // Never in singleplayer.
        WorkshopLoadingScreen.applyServerAddress("blockhall.example");
        assertTrue(WorkshopLoadingScreen.isActive());
        client.inSingleplayer = true;
        assertFalse(WorkshopLoadingScreen.isActive());
        client.inSingleplayer = false;

        // Back on the title screen without a connection: off.
        host.disconnect();
        client.method_1507(new class_442());
        assertFalse(WorkshopLoadingScreen.isActive());
    }
}
