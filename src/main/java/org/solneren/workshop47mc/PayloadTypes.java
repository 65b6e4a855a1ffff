/*
 * The JSON payloads of the model channel used by WorkshopModelClient: InboundPayload comes in on
 * workshop47mc:models and OutboundPayload goes out on workshop47mc:model_command. Each record holds
 * one JSON string, written as a UTF-8 string.
 */
package org.solneren.workshop47mc;

import io.netty.buffer.ByteBuf;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public final class PayloadTypes {
    private PayloadTypes() {
    }

    public record InboundPayload(String json) implements class_8710 {
        public static final class_8710.class_9154<InboundPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("workshop47mc", "models"));
        public static final class_9139<ByteBuf, InboundPayload> CODEC = class_9135.field_48554.method_56432(InboundPayload::new, InboundPayload::json);

        @Override
        public class_8710.class_9154<InboundPayload> method_56479() {
            return ID;
        }
    }

    public record OutboundPayload(String json) implements class_8710 {
        public static final class_8710.class_9154<OutboundPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("workshop47mc", "model_command"));
        public static final class_9139<ByteBuf, OutboundPayload> CODEC = class_9135.field_48554.method_56432(OutboundPayload::new, OutboundPayload::json);

        @Override
        public class_8710.class_9154<OutboundPayload> method_56479() {
            return ID;
        }
    }
}
