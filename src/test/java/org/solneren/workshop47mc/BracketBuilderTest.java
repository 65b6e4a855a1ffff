/*
 * Checks how BracketBuilder turns names or first-round pairs, plus match results, into rounds of
 * labelled nodes with screen positions. Each later round holds half the previous one, and each
 * node's label and vacancy come from its two children or from a result aimed at it.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class BracketBuilderTest {
    private static final String VACANT = "Свободное место";

    private static List<String> labels(BracketBuilder.Bracket bracket, int round) {
        return bracket.rounds().get(round).stream().map(BracketBuilder.Node::label).toList();
    }

    @Test
    void bracketFromNamesSeedsHalvesIntoEvenAndOddSlots() {
        var bracket = BracketBuilder.buildFromNames(List.of("A", "B", "C", "D", "E"));
        // Five names fill 8 slots: the first four take the even slots in order, and the rest fill
        // the odd slots, with vacant slots left over.
        assertEquals(List.of("A", "E", "B", VACANT, "C", VACANT, "D", VACANT), labels(bracket, 0));
        // An undecided pair gets a numbered round label; a name facing a vacant slot moves up
        // alone.
        assertEquals(List.of("Четвертьфинал №1", "B", "C", "D"), labels(bracket, 1));
        assertEquals(List.of("Полуфинал №1", "Полуфинал №2"), labels(bracket, 2));
        assertEquals(List.of("Финал"), labels(bracket, 3));
        // The total counts only the names, not the 8 slots.
        assertEquals(5, bracket.total());
        assertTrue(bracket.rounds().get(0).get(3).vacant());
        assertFalse(bracket.rounds().get(1).get(1).vacant());

        // Two names need two slots; none gives an empty bracket; more than 1024 are refused.
        assertEquals(List.of("Финал"), labels(BracketBuilder.buildFromNames(List.of("A", "B")), 1));
        var empty = BracketBuilder.buildFromNames(List.of());
        assertEquals(List.of(), empty.rounds());
        assertEquals(0, empty.total());
        assertThrows(IllegalArgumentException.class,
                () -> BracketBuilder.buildFromNames(Collections.nCopies(1025, "x")));
    }

    @Test
    void layoutPlacesEachRoundBetweenItsChildren() {
        var bracket = BracketBuilder.buildFromNames(List.of("A", "B", "C", "D", "E"));
        var first = bracket.rounds().get(0);
        for (var node : first) {
            assertEquals(16, node.x());
            // First-round nodes sit 31 pixels apart from y 28.
            assertEquals(28 + node.index() * 31, node.topY());
        }
        for (int round = 1; round < bracket.rounds().size(); round++) {
            var previous = bracket.rounds().get(round - 1);
            for (var node : bracket.rounds().get(round)) {
                assertEquals(16 + round * 148, node.x());
                // A later node's top is the integer mean of its two children's tops, and each
                // round moves 148 pixels right.
                assertEquals((previous.get(node.index() * 2).topY() + previous.get(node.index() * 2 + 1).topY()) / 2,
                        node.topY());
            }
        }
        // Width is rounds times 148 plus 16; height is first-round slots times 31 plus 45.
        assertEquals(4 * 148 + 16, bracket.width());
        assertEquals(8 * 31 + 45, bracket.height());

        // Three pairs: 6, 3, 2, 1 nodes; the odd one out passes through at its own height.
        var odd = BracketBuilder.buildFromPairs(
                List.of(List.of("A", "B"), List.of("C", "D"), List.of("E", "F")), 6, List.of());
        assertEquals(List.of(6, 3, 2, 1), odd.rounds().stream().map(List::size).toList());
        var passed = odd.rounds().get(2).get(1);
        // A node without a partner keeps its child's height and label.
        assertEquals(odd.rounds().get(1).get(2).topY(), passed.topY());
        assertEquals(odd.rounds().get(1).get(2).label(), passed.label());
    }

    @Test
    void bracketFromPairsAndResults() {
        // Null and blank names become vacant slots, so these pairs hold 5 real names.
        var pairs = List.of(List.of("A", "B"), Arrays.asList("C", null), List.of(" ", ""), List.of("D", "E"));
        // A result gives a round from 1, a match index in that round and a first-round slot index;
        // -1 means nobody advances. Slot 2 is C and slot 0 is A.
        var bracket = BracketBuilder.buildFromPairs(pairs, 5, List.of(
                new BracketBuilder.Result(1, 0, 1),    // B beats A
                new BracketBuilder.Result(1, 3, -1),   // D–E ended with nobody advancing
                new BracketBuilder.Result(2, 0, 2),    // C wins the semifinal
                new BracketBuilder.Result(2, 0, 0),    // a later result for the same match wins
                new BracketBuilder.Result(3, 0, 3)));  // the final names an empty slot
        assertEquals(List.of("A", "B", "C", VACANT, VACANT, VACANT, "D", "E"), labels(bracket, 0));
        assertEquals(List.of("B", "C", VACANT, "Матч завершён"), labels(bracket, 1));
        assertTrue(bracket.rounds().get(1).get(2).vacant());
        assertTrue(bracket.rounds().get(1).get(3).vacant());
        // The later result for round 2, match 0 replaced C with A. Two vacant children give the
        // finished-match label.
        assertEquals(List.of("A", "Матч завершён"), labels(bracket, 2));
        assertTrue(bracket.rounds().get(2).get(1).vacant());
        assertEquals(List.of(VACANT), labels(bracket, 3));
        assertTrue(bracket.rounds().get(3).getFirst().vacant());
        assertEquals(5, bracket.total());

        assertEquals(0, BracketBuilder.buildFromPairs(List.of(), 0, List.of()).total());
        var none = List.<BracketBuilder.Result>of();
        // The total must equal the real names: 1 for no pairs and 6 for these five both fail, as
        // does a pair of three names.
        assertThrows(IllegalArgumentException.class, () -> BracketBuilder.buildFromPairs(List.of(), 1, none));
        assertThrows(IllegalArgumentException.class, () -> BracketBuilder.buildFromPairs(pairs, 6, none));
        assertThrows(IllegalArgumentException.class,
                () -> BracketBuilder.buildFromPairs(List.of(List.of("A", "B", "C")), 3, none));
        // Rejected: round 0, a negative match, a winner below -1, and slot 8 of an 8-slot first
        // round.
        for (var result : List.of(new BracketBuilder.Result(0, 0, 0), new BracketBuilder.Result(1, -1, 0),
                new BracketBuilder.Result(1, 0, -2), new BracketBuilder.Result(1, 0, 8))) {
            assertThrows(IllegalArgumentException.class,
                    () -> BracketBuilder.buildFromPairs(pairs, 5, List.of(result)), result.toString());
        }
    }
}
