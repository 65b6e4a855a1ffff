/*
 * Sends the mod's custom payloads and channel registrations, setting the SendScope flag around
 * each send so that code reading SendScope.isSending during the write sees whether it is one of
 * these packets. installTransport adds an outbound pipeline handler that sets the flag per write
 * from isChannelPacket, while the send helpers set it directly. The initial channel registration
 * at join happens only when a mod with id "opsec" is loaded.
 */
package org.solneren.workshop47mc;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.impl.networking.RegistrationPayload;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2817;
import net.minecraft.class_634;
import net.minecraft.class_8674;
import net.minecraft.class_8710;
import org.solneren.workshop47mc.research.ModelLoader;

public final class ChannelRegistry
{
    private ChannelRegistry() { }

    public static boolean isOpsecLoaded()
    {
        return FabricLoader.getInstance().isModLoaded("opsec");
    }

    // True for custom payload packets on the mod's own channels or registering them.
    public static boolean isChannelPacket(Object packet)
    {
        // Only class_2817 packets can qualify; any other object gives false.
        if (!(packet instanceof class_2817 customPacket))
            return false;
        class_8710 payload = customPacket.comp_1647();
        // The payload id string is checked against ChannelFilter's known channels first.
        if (ChannelFilter.isKnownChannel(payload.method_56479().comp_2242().toString()))
            return true;
        // Otherwise the packet qualifies only if it is a REGISTER registration whose channel list
        // ChannelFilter.isStateChannelSet accepts.
        return payload instanceof RegistrationPayload registrationPayload
                && registrationPayload.id().equals(RegistrationPayload.REGISTER)
                && ChannelFilter.isStateChannelSet(registrationPayload.channels().stream().map(Object::toString).toList());
    }

    public static void installTransport(ChannelPipeline pipeline)
    {
        // The name check keeps a second call on the same pipeline from adding the handler twice,
        // which Netty would reject for a duplicate name.
        if (pipeline.get("workshop47_functional_transport") == null)
            pipeline.addLast("workshop47_functional_transport", new OutboundGuardHandler());
    }

    private static final class OutboundGuardHandler extends ChannelOutboundHandlerAdapter
    {
        @Override
        public void write(ChannelHandlerContext context, Object packet, ChannelPromise promise)
        {
            // The flag holds only for this write and is restored afterwards, and the packet is
            // always passed on.
            SendScope.runWhileSending(isChannelPacket(packet), () -> context.write(packet, promise));
        }
    }

    public static void sendPayload(class_8710 payload)
    {
        // The flag is true only for known channel ids; any other payload is sent with the flag
        // explicitly false.
        SendScope.runWhileSending(ChannelFilter.isKnownChannel(payload.method_56479().comp_2242().toString()), () -> ClientPlayNetworking.send(payload));
    }

    public static void sendRegistrations(class_8674 handler, Payloads.Ack payload)
    {
        RegistrationPayload registration = new RegistrationPayload(RegistrationPayload.REGISTER, List.of(Channels.ServerPayload.ID.comp_2242()));
        // Both packets go out under one flag, with the registration ahead of the payload.
        SendScope.runWhileSending(true, () -> {
            handler.method_52787(new class_2817(registration));
            handler.method_52787(new class_2817(payload));
        });
    }

    public static void sendInitialRegistrations(class_634 handler)
    {
        // Without opsec nothing is registered here.
        if (!isOpsecLoaded())
            return;
        RegistrationPayload registration = new RegistrationPayload(RegistrationPayload.REGISTER, List.of(
                WorkshopPayloads.ServerPayload.ID.comp_2242(),
                Channels.ServerPayload.ID.comp_2242(),
                PayloadTypes.InboundPayload.ID.comp_2242(),
                ServerClient.ServerPayload.ID.comp_2242(),
                ActionDispatcher.ServerPayload.ID.comp_2242(),
                ChoiceMessenger.ServerPayload.ID.comp_2242(),
                ActionSender.ServerPayload.ID.comp_2242(),
                ScreenRegistry.ServerPayload.ID.comp_2242(),
                ModelLoader.ServerPayload.ID.comp_2242()));
        SendScope.runWhileSending(true, () -> handler.method_52787(new class_2817(registration)));
    }
}
