/*
 * Checks how the mod marks its own outgoing packets through SendScope: a pipeline transport that
 * flags the mod's channel packets while they are written, nested scopes that restore the outer
 * flag, and the REGISTER announcement sent at join. The transport test drives a Netty
 * EmbeddedChannel with a Probe in the pipeline that records the flag as each write reaches it. The
 * other tests swap class_8673.outbound for a recorder and put the game's sender back in a finally
 * block, so later tests still send normally. announceAtJoin runs once in the normal loader and
 * once, through DialogFixTest.FreshLoader, in a fresh loader whose host mods property is set.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;

import net.fabricmc.fabric.impl.networking.RegistrationPayload;
import net.minecraft.class_2596;
import net.minecraft.class_2817;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8673;
import net.minecraft.class_8710;

import org.junit.jupiter.api.Test;

/** OPSEC compatibility: ChannelRegistry's transport, SendScope and the announcement at join. */
class OpsecTest {
    /** Notes, for every packet written past it, whether SendScope was set meanwhile. */
    private static final class Probe extends ChannelOutboundHandlerAdapter {
        /**
         * One entry per write, in write order; the transport test compares the whole list against
         * the packet array.
         */
        final List<Boolean> sending = new ArrayList<>();

        @Override
        public void write(ChannelHandlerContext context, Object packet, ChannelPromise promise) {
            // Read before the packet is passed on, so the value is the flag during this write.
            sending.add(SendScope.isSending());
            // Forwarding lets every packet reach the outbound buffer, where readOutbound checks
            // each by identity.
            context.write(packet, promise);
        }
    }

    /**
     * A payload on any channel id given to it, used to show that a foreign channel is not marked.
     */
    private record Other(class_2960 channel) implements class_8710 {
        @Override
        public class_9154<Other> method_56479() {
            return new class_9154<>(channel);
        }
    }

    @Test
    void transportMarksTheModsChannelPacketsWhileTheyAreWritten() {
        EmbeddedChannel channel = new EmbeddedChannel();
        Probe probe = new Probe();
        channel.pipeline().addLast(probe);
        // RtsOpsecConnectionMixin installs it when the connection becomes active, which may happen again.
        ChannelRegistry.installTransport(channel.pipeline());
        // The second call must not add a second handler; the count below checks that the named
        // handler appears once.
        ChannelRegistry.installTransport(channel.pipeline());
        assertEquals(1, channel.pipeline().names().stream().filter("workshop47_functional_transport"::equals).count());

        // Two state channel ids, one in the mod's namespace and one foreign, registered together
        // below.
        List<class_2960> states = List.of(class_2960.method_60654("workshop47mc:state"), class_2960.method_60654("tn:state"));
        // Expected flags, in order: the mod's client payload true, a brand payload false, a
        // REGISTER of the state channels true, a REGISTER of workshop47mc:command false, an
        // UNREGISTER of the same state channels false, and a plain string false.
        Object[] packets = {
            new class_2817(new Channels.ClientPayload("{}")),
            new class_2817(new Other(class_2960.method_60654("minecraft:brand"))),
            new class_2817(new RegistrationPayload(RegistrationPayload.REGISTER, states)),
            new class_2817(new RegistrationPayload(RegistrationPayload.REGISTER, List.of(class_2960.method_60654("workshop47mc:command")))),
            new class_2817(new RegistrationPayload(new class_8710.class_9154<>(class_2960.method_60654("minecraft:unregister")), states)),
            "not a packet",
        };
        for (Object packet : packets) channel.writeOutbound(packet);
        assertEquals(List.of(true, false, true, false, false, false), probe.sending);
        // Each write comes out unchanged and in order, the non-packet string included.
        for (Object packet : packets) assertSame(packet, channel.readOutbound(), "every packet is passed on");
        // The flag is cleared after the writes, so it does not carry over to code outside the
        // transport.
        assertFalse(SendScope.isSending());
        channel.finishAndReleaseAll();
    }

    @Test
    void theModsOwnSendsAreMarkedAndScopesRestoreTheOuterOne() {
        var host = TestHost.host();
        host.reconnect();
        // Kept so the wrapper can forward to the game's sender and the finally block can restore
        // it.
        BiConsumer<class_8673, class_2596<?>> game = class_8673.outbound;
        List<Boolean> sending = new ArrayList<>();
        class_8673.outbound = (handler, packet) -> {
            sending.add(SendScope.isSending());
            game.accept(handler, packet);
        };
        try {
            host.recv("workshop47mc:state", "{\"type\":\"hello\",\"v\":1,\"challenge\":\"" + UUID.randomUUID() + "\"}");
        } finally {
            class_8673.outbound = game;
        }
        // The hello reply is the only packet through the wrapper, and it was sent while marked.
        assertEquals(List.of(true), sending, "the hello reply");

        // Nested scopes: each restores the value it replaced, including when its body throws.
        SendScope.runWhileSending(true, () -> {
            SendScope.runWhileSending(false, () -> assertFalse(SendScope.isSending()));
            assertTrue(SendScope.isSending());
            // The exception still leaves runWhileSending, and the outer true is back afterwards.
            assertThrows(IllegalStateException.class, () -> SendScope.runWhileSending(false, () -> {
                throw new IllegalStateException("write failed");
            }));
            assertTrue(SendScope.isSending());
        });
        assertFalse(SendScope.isSending());
    }

    /**
     * Every registration sendInitialRegistrations sends, as the join handler calls it: [sent while
     * marked, taken as the mod's packet, channels]. Also run in a fresh loader with opsec loaded.
     */
    static List<Object> announceAtJoin() {
        // Each entry is [flag during the send, isChannelPacket result, channel ids as strings].
        List<Object> announced = new ArrayList<>();
        BiConsumer<class_8673, class_2596<?>> game = class_8673.outbound;
        class_8673.outbound = (handler, packet) -> {
            // Only REGISTER custom payloads are recorded; no packet is forwarded to the game's
            // sender here.
            if (packet instanceof class_2817 custom && custom.comp_1647() instanceof RegistrationPayload registration
                    && registration.id().equals(RegistrationPayload.REGISTER)) {
                announced.add(List.of(SendScope.isSending(), ChannelRegistry.isChannelPacket(packet),
                        registration.channels().stream().map(Object::toString).toList()));
            }
        };
        try {
            // The handler is built here only to be passed in, with null as its second argument.
            ChannelRegistry.sendInitialRegistrations(new class_634(class_310.method_1551(), null));
        } finally {
            class_8673.outbound = game;
        }
        // Built only from JDK lists, booleans and strings, so the caller can cast the result
        // whichever loader ran this.
        return announced;
    }

    @Test
    void stateChannelsAreAnnouncedAtJoinOnlyWithOpsec() throws Exception {
        var host = TestHost.host();
        // Marks where this test's lines start, since the shared host keeps lines from earlier
        // tests.
        int mark = host.sent.size();
        host.reconnect();
        // In the normal loader the reconnect sends no register line and sendInitialRegistrations
        // announces nothing.
        assertTrue(host.sent.subList(mark, host.sent.size()).stream().noneMatch(line -> line.startsWith("send minecraft:register")));
        assertEquals(List.of(), announceAtJoin());

        @SuppressWarnings("unchecked")
        List<List<Object>> announced = (List<List<Object>>) DialogFixTest.FreshLoader.run(Map.of("workshop47mc.host.mods", "opsec"),
                OpsecTest.class, "announceAtJoin");
        assertEquals(1, announced.size());
        assertEquals(true, announced.getFirst().get(0));
        assertEquals(true, announced.getFirst().get(1));
        @SuppressWarnings("unchecked")
        List<String> channels = (List<String>) announced.getFirst().get(2);
        // Compared as sets, so the order of the nine ids does not matter.
        assertEquals(Set.of("workshop47:world_state", "workshop47mc:state", "workshop47mc:models", "lolobans:client_state",
                "workshop47:profile_state", "workshop47:choice_state", "tn:state", "workshop47:words_state", "workshop47:research_state"),
                Set.copyOf(channels));
        // The announced list must also pass ChannelFilter's own state-channel check.
        assertTrue(ChannelFilter.isStateChannelSet(channels));
    }
}
