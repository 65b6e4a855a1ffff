/*
 * The JSON payloads of the configuration-phase handshake in PlasticNetworking: Hello comes in on
 * workshop47mc:state and Ack goes out on workshop47mc:command. These are the ids of Channels, but
 * they are registered for the configuration phase, while Channels registers them for play. Each
 * record holds one JSON string, written as a UTF-8 string.
 */
package org.solneren.workshop47mc;

import io.netty.buffer.ByteBuf;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public final class Payloads {
    private Payloads() {
    }

    public record Hello(String json) implements class_8710 {
        public static final class_8710.class_9154<Hello> ID = new class_8710.class_9154<>(class_2960.method_60655("workshop47mc", "state"));
        public static final class_9139<ByteBuf, Hello> CODEC = class_9135.field_48554.method_56432(Hello::new, Hello::json);

        @Override
        public class_8710.class_9154<Hello> method_56479() {
            return ID;
        }
    }

    public record Ack(String json) implements class_8710 {
        public static final class_8710.class_9154<Ack> ID = new class_8710.class_9154<>(class_2960.method_60655("workshop47mc", "command"));
        public static final class_9139<ByteBuf, Ack> CODEC = class_9135.field_48554.method_56432(Ack::new, Ack::json);

        @Override
        public class_8710.class_9154<Ack> method_56479() {
            return ID;
        }
    }
}
