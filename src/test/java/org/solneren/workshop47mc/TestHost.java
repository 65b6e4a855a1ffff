package org.solneren.workshop47mc;

import java.io.OutputStream;
import java.net.URL;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.loader.impl.HostRun;
import net.fabricmc.loader.impl.launch.HostClassLoader;
import net.minecraft.class_12003;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

/** The game with the mod loaded, started once for all tests through the host run. */
public final class TestHost {
    private static HostRun host;

    private TestHost() {
    }

    public static synchronized HostRun host() {
        if (host == null) host = HostRun.start(new PrintStream(OutputStream.nullOutputStream()));
        return host;
    }

    /** A click at a point of the 640x360 canvas that the menu screens scale to fit the window. */
    public static void clickCanvas(double x, double y) {
        var window = host().client.window;
        double scale = Math.min(window.method_4486() / 640.0, window.method_4502() / 360.0);
        host().click((window.method_4486() - 640 * scale) / 2 + x * scale, (window.method_4502() - 360 * scale) / 2 + y * scale, 0);
    }

    /** The world-menu actions ("op key") sent on tn:command since the mark. */
    public static List<String> menuOps(int mark) {
        List<JsonObject> all = sent("tn:command");
        return all.subList(mark, all.size()).stream().map(c -> c.get("op").getAsString() + " " + c.get("key").getAsString()).toList();
    }

    /** The JSON bodies sent on a channel so far, oldest first. */
    public static List<JsonObject> sent(String channel) {
        String prefix = "send " + channel + " ";
        return host().sent.stream().filter(line -> line.startsWith(prefix))
                .map(line -> JsonParser.parseString(line.substring(prefix.length())).getAsJsonObject()).toList();
    }

    /** What the game hands world render listeners for one frame: the camera at the given point. */
    static WorldRenderContext worldContext(class_243 camera) {
        class_12003 state = new class_12003();
        state.field_63082.field_63078 = camera;
        class_4597 consumers = new class_4597.class_4598();
        class_4587 matrices = new class_4587();
        return new WorldRenderContext() {
            @Override
            public class_4597 consumers() {
                return consumers;
            }

            @Override
            public class_4587 matrices() {
                return matrices;
            }

            @Override
            public class_12003 worldState() {
                return state;
            }
        };
    }

    /**
     * Loads the mod and the stand-ins afresh, as the host loads them, so a test can start them
     * again with other system properties without touching the shared game; libraries come from
     * the parent.
     */
    static class FreshLoader extends HostClassLoader {
        FreshLoader(Class<?>... codeOf) {
            super(Stream.of(codeOf).map(FreshLoader::codeSource).toArray(URL[]::new), TestHost.class.getClassLoader());
        }

        private static URL codeSource(Class<?> type) {
            return type.getProtectionDomain().getCodeSource().getLocation();
        }
    }
}
