/*
 * The JSON payloads of the mod's own play-phase channel, used by WorkshopNetworking:
 * ServerPayload comes in on workshop47mc:state and ClientPayload goes out on workshop47mc:command.
 * Each record holds one JSON string, written as a UTF-8 string.
 */
package org.solneren.workshop47mc;

import io.netty.buffer.ByteBuf;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public final class Channels {
    private Channels() {
    }

    public record ServerPayload(String json) implements class_8710 {
        public static final class_8710.class_9154<ServerPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("workshop47mc", "state"));
        public static final class_9139<ByteBuf, ServerPayload> CODEC = class_9135.field_48554.method_56432(ServerPayload::new, ServerPayload::json);

        @Override
        public class_8710.class_9154<ServerPayload> method_56479() {
            return ID;
        }
    }

    public record ClientPayload(String json) implements class_8710 {
        public static final class_8710.class_9154<ClientPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("workshop47mc", "command"));
        public static final class_9139<ByteBuf, ClientPayload> CODEC = class_9135.field_48554.method_56432(ClientPayload::new, ClientPayload::json);

        @Override
        public class_8710.class_9154<ClientPayload> method_56479() {
            return ID;
        }
    }
}
