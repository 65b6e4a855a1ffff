/*
 * Tests for ChannelFilter. STATE and COMMAND list ten state and ten command channel names.
 * isKnownChannel must accept exactly these twenty and reject null, a change of case, a trailing
 * space, a prefix, and other namespaced names. isStateChannelSet must accept only a non-empty list
 * of distinct state channels.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChannelFilterTest {
    private static final List<String> STATE = List.of("tn:state", "workshop47:world_state", "workshop47:words_state",
            "workshop47:weapon_state", "workshop47:choice_state", "workshop47:profile_state",
            "workshop47:research_state", "workshop47mc:state", "lolobans:client_state", "workshop47mc:models");
    private static final List<String> COMMAND = List.of("tn:command", "workshop47:world_command",
            "workshop47:words_command", "workshop47:weapon_command", "workshop47:choice_command",
            "workshop47:profile_command", "workshop47:research_command", "workshop47mc:command",
            "lolobans:client_command", "workshop47mc:model_command");

    @Test
    void knownChannelsAreTheModsTwentyExactNames() {
        for (String name : STATE) assertTrue(ChannelFilter.isKnownChannel(name), name);
        for (String name : COMMAND) assertTrue(ChannelFilter.isKnownChannel(name), name);
        // None of these equals a listed name exactly, so matching is neither case-insensitive nor
        // trimmed nor by prefix.
        for (String name : new String[]{null, "", "TN:STATE", "tn:state ", "workshop47:world", "minecraft:brand",
                "fabric:register"}) {
            assertFalse(ChannelFilter.isKnownChannel(name), String.valueOf(name));
        }
    }

    @Test
    void stateSetIsOneToTenDistinctStateChannels() {
        assertTrue(ChannelFilter.isStateChannelSet(STATE));
        assertTrue(ChannelFilter.isStateChannelSet(List.of("workshop47mc:state")));
        // The rejected sets are: empty, a duplicate, a command channel mixed in, and an unknown
        // channel.
        assertFalse(ChannelFilter.isStateChannelSet(List.of()));
        assertFalse(ChannelFilter.isStateChannelSet(List.of("tn:state", "tn:state")));
        assertFalse(ChannelFilter.isStateChannelSet(List.of("workshop47mc:state", "workshop47mc:command")));
        assertFalse(ChannelFilter.isStateChannelSet(List.of("workshop47mc:state", "minecraft:brand")));
    }
}
