package org.solneren.workshop47mc;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.impl.HostRun;

/** The game with the mod loaded, started once for all tests through the host run. */
public final class TestHost {
    private static HostRun host;

    private TestHost() {
    }

    public static synchronized HostRun host() {
        if (host == null) host = HostRun.start(new PrintStream(OutputStream.nullOutputStream()));
        return host;
    }

    /** The JSON bodies sent on a channel so far, oldest first. */
    public static List<JsonObject> sent(String channel) {
        String prefix = "send " + channel + " ";
        return host().sent.stream().filter(line -> line.startsWith(prefix))
                .map(line -> JsonParser.parseString(line.substring(prefix.length())).getAsJsonObject()).toList();
    }
}
