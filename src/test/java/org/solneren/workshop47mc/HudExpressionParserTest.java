/*
 * Checks that HudExpressionParser compiles source text into a function of animation time. The
 * tests cover operator precedence, functions and constants, the exact refusal message for each
 * kind of malformed input, and the limits on length and nesting. eval compiles the source and
 * applies it to one time value, and refusal returns the message of the IllegalArgumentException
 * that compile throws.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class HudExpressionParserTest {
    private static double eval(String source, double time) {
        return HudExpressionParser.compile(source).applyAsDouble(time);
    }

    private static String refusal(String source) {
        return assertThrows(IllegalArgumentException.class, () -> HudExpressionParser.compile(source)).getMessage();
    }

    @Test
    void arithmeticFollowsPrecedenceAndLeftAssociativity() {
        assertEquals(7, eval("1 + 2 * 3", 0));
        assertEquals(9, eval("(1+2)*3", 0));
        // Left to right: (8 - 2) - 1 = 5. Grouping from the right would give 8 - (2 - 1) = 7.
        assertEquals(5, eval("8 - 2 - 1", 0));
        // (2 / 4) / 2 = 0.25, whereas 2 / (4 / 2) would be 1.
        assertEquals(0.25, eval("2/4/2", 0));
        assertEquals(1, eval("-(2) + +3", 0));
        // Three unary minus signs applied to 4 give -4.
        assertEquals(-4, eval("--  -4", 0));
        assertEquals(1500, eval(" 1.5E3 ", 0));
        assertEquals(0.5, eval(".5", 0));
        assertEquals(3, eval("3.", 0));
    }

    @Test
    void timeAndFunctions() {
        // Names ignore case, and q is accepted for query.
        assertEquals(6, eval("Q.Anim_Time * 2", 3));
        assertEquals(-1.5, eval("query.anim_time", -1.5));
        assertEquals(Math.PI, eval("math.pi", 0));
        // Angles are in degrees: sin(90) is 1 and cos(180) is -1.
        assertEquals(1, eval("math.sin(90)", 0), 1e-12);
        assertEquals(-1, eval("math.cos(q.anim_time)", 180), 1e-12);
        assertEquals(2, eval("math.abs(-2)", 0));
        assertEquals(3, eval("math.sqrt(9)", 0));
        assertEquals(-2, eval("math.floor(-1.5)", 0));
        assertEquals(2, eval("math.ceil(1.2)", 0));
        // -2.5 rounds to -2, so halves round toward positive infinity.
        assertEquals(-2, eval("math.round(-2.5)", 0));
        assertEquals(3, eval("math.min(q.anim_time, 5)", 3));
        assertEquals(5, eval("math.max(q.anim_time, 5)", 3));
        assertEquals(3, eval("math.clamp(5, 0, 3)", 0));
        assertEquals(0, eval("math.clamp(-5, 0, 3)", 0));
        // With the lower bound above the upper, the lower bound wins: min(1, 3) = 1, then max(5,
        // 1) = 5.
        assertEquals(5, eval("math.clamp(1, 5, 3)", 0));
        // Missing trailing arguments of multi-argument functions are 0.
        assertEquals(0, eval("math.min(4)", 0));
        assertEquals(-4, eval("math.min(-4)", 0));
        assertEquals(0, eval("math.clamp(7)", 0));
    }

    @Test
    void malformedExpressionsAreRefused() {
        assertEquals("HUD expression suffix", refusal("2x"));
        assertEquals("HUD expression suffix", refusal("1 2"));
        assertEquals("HUD expression parentheses", refusal("(1 + 2"));
        assertEquals("HUD expression function", refusal("math.sin 90"));
        assertEquals("HUD expression function end", refusal("math.sin(1, 2)"));
        assertEquals("HUD expression function end", refusal("math.min(1 2)"));
        assertEquals("HUD expression number", refusal("1e39"));
        assertEquals("Unsupported HUD expression: foo", refusal("foo + 1"));
        assertEquals("Unsupported HUD expression: ", refusal(""));
        assertEquals("Unsupported HUD expression: ", refusal("1 + * 2"));
    }

    @Test
    void sizeAndNestingAreBounded() {
        assertEquals(1, eval(" ".repeat(1023) + "1", 0));
        // 1023 spaces plus "1" is 1024 characters and is accepted, while 1025 characters is
        // refused.
        assertEquals("HUD expression size", refusal(" ".repeat(1024) + "1"));
        assertEquals(1, eval("(".repeat(63) + "1" + ")".repeat(63), 0));
        // 63 nested parentheses parse, and the 64th level is refused.
        assertEquals("HUD expression depth", refusal("(".repeat(64) + "1" + ")".repeat(64)));
        // Unary minus counts toward the same depth limit, and an odd count of 63 gives -1.
        assertEquals(-1, eval("-".repeat(63) + "1", 0));
        assertEquals("HUD expression depth", refusal("-".repeat(64) + "1"));
        // The depth count is undone on the way out, so long flat chains are fine.
        assertEquals(200, eval("1" + "+1".repeat(199), 0));
    }
}
