/*
 * Checks channel names against two fixed lists of exact strings. isKnownChannel accepts any of
 * twenty names, state and command channels alike, while isStateChannelSet judges a whole
 * collection against a ten-name subset of them. The two lists are written out separately, so a new
 * channel has to be added to each list it belongs in.
 */
package org.solneren.workshop47mc;

import java.util.Collection;
import java.util.HashSet;

public final class ChannelFilter {
    private ChannelFilter() {
    }

    public static boolean isKnownChannel(String channelName) {
        // Comparison is exact and case-sensitive; the constant comes first, so a null name returns
        // false instead of throwing.
        return "tn:state".equals(channelName)
                || "workshop47:world_state".equals(channelName)
                || "workshop47:world_command".equals(channelName)
                || "tn:command".equals(channelName)
                || "workshop47:words_state".equals(channelName)
                || "workshop47:words_command".equals(channelName)
                || "workshop47:weapon_state".equals(channelName)
                || "workshop47:weapon_command".equals(channelName)
                || "workshop47:choice_state".equals(channelName)
                || "workshop47:choice_command".equals(channelName)
                || "workshop47:profile_state".equals(channelName)
                || "workshop47:profile_command".equals(channelName)
                || "workshop47:research_state".equals(channelName)
                || "workshop47:research_command".equals(channelName)
                || "workshop47mc:state".equals(channelName)
                || "workshop47mc:command".equals(channelName)
                || "lolobans:client_state".equals(channelName)
                || "lolobans:client_command".equals(channelName)
                || "workshop47mc:models".equals(channelName)
                || "workshop47mc:model_command".equals(channelName);
    }

    public static boolean isStateChannelSet(Collection<String> channelNames) {
        // All four tests must hold: non-empty, at most 10 entries, no duplicates, and every entry
        // from the list below. For example ["tn:state", "tn:state"] fails on the duplicate check,
        // ["tn:command"] fails because command channels are not listed, and an empty collection
        // returns false.
        return !channelNames.isEmpty()
                && channelNames.size() <= 10
                && new HashSet<>(channelNames).size() == channelNames.size()
                && channelNames.stream().allMatch(channelName -> "tn:state".equals(channelName)
                || "workshop47:world_state".equals(channelName)
                || "workshop47:words_state".equals(channelName)
                || "workshop47:weapon_state".equals(channelName)
                || "workshop47:choice_state".equals(channelName)
                || "workshop47:profile_state".equals(channelName)
                || "workshop47:research_state".equals(channelName)
                || "workshop47mc:state".equals(channelName)
                || "lolobans:client_state".equals(channelName)
                || "workshop47mc:models".equals(channelName));
    }
}
