/*
 * The JSON payloads of two play-phase channels. ServerPayload and ClientPayload carry the control
 * session of Workshop47Client (workshop47:world_state in, workshop47:world_command out), and
 * ClientBound and ServerBound carry the weapon messages of WeaponSession and WeaponPrefetcher
 * (workshop47:weapon_state in, workshop47:weapon_command out). Each record holds one JSON string,
 * written as a UTF-8 string.
 */
package org.solneren.workshop47mc;

import io.netty.buffer.ByteBuf;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Only holds the nested payload records; the private constructor keeps it from being instantiated.
 */
public final class WorkshopPayloads {
    private WorkshopPayloads() {
    }

    /**
     * The JSON stays unparsed here; whoever receives the payload parses it.
     */
    public record ServerPayload(String json) implements class_8710 {
        /**
         * Each id must equal the server's channel name exactly, or the two sides do not recognise
         * each other's packets.
         */
        public static final class_8710.class_9154<ServerPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("workshop47", "world_state"));
        /**
         * Decoding wraps the read string in a new record and encoding writes the json component
         * back, so a payload round-trips as exactly one string; the other three codecs work the
         * same way.
         */
        public static final class_9139<ByteBuf, ServerPayload> CODEC = class_9135.field_48554.method_56432(ServerPayload::new, ServerPayload::json);

        @Override
        public class_8710.class_9154<ServerPayload> method_56479() {
            return ID;
        }
    }

    public record ClientPayload(String json) implements class_8710 {
        public static final class_8710.class_9154<ClientPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("workshop47", "world_command"));
        public static final class_9139<ByteBuf, ClientPayload> CODEC = class_9135.field_48554.method_56432(ClientPayload::new, ClientPayload::json);

        @Override
        public class_8710.class_9154<ClientPayload> method_56479() {
            return ID;
        }
    }

    /**
     * Same single-string shape as ServerPayload, but on its own weapon channel, so weapon messages
     * and control-session messages never share a receiver.
     */
    public record ClientBound(String text) implements class_8710 {
        public static final class_8710.class_9154<ClientBound> ID = new class_8710.class_9154<>(class_2960.method_60655("workshop47", "weapon_state"));
        public static final class_9139<ByteBuf, ClientBound> CODEC = class_9135.field_48554.method_56432(ClientBound::new, ClientBound::text);

        @Override
        public class_8710.class_9154<ClientBound> method_56479() {
            return ID;
        }
    }

    /**
     * Goes from client to server, like ClientPayload, on the weapon command channel.
     */
    public record ServerBound(String text) implements class_8710 {
        public static final class_8710.class_9154<ServerBound> ID = new class_8710.class_9154<>(class_2960.method_60655("workshop47", "weapon_command"));
        public static final class_9139<ByteBuf, ServerBound> CODEC = class_9135.field_48554.method_56432(ServerBound::new, ServerBound::text);

        @Override
        public class_8710.class_9154<ServerBound> method_56479() {
            return ID;
        }
    }
}
