/*
 * Checks Dialogue.respond, which takes the user's text, the current state and a module count and
 * returns a Reply holding lines to show, the next state and an action for the caller, or null when
 * there is none. Each case feeds one input in a chosen state and compares the whole Reply or parts
 * of it.
 */
package org.solneren.workshop47mc.research;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class DialogueTest {
    /**
     * The reply expected when an answer is neither yes nor no: just this prompt line, the state
     * unchanged and no action.
     */
    private static final List<String> ASK = List.of("<да/нет>");

    @Test
    void exitWordsEndTheSessionFromAnyState() {
        // Mixed case and punctuation around "выход" still exit in each of these states, including
        // one with a suffix after a colon, and the state always returns to root.
        for (String state : new String[]{"root", "modules", "confirm_build", "ads", "ads_friend", "org:1"}) {
            var reply = Dialogue.respond("Ну всё, ВЫХОД!", state, 3);
            assertEquals("exit", reply.action(), state);
            assertEquals("root", reply.state(), state);
        }
        assertEquals("exit", Dialogue.respond("quit", "root", 0).action());
        // A run of spaces between the two words still matches the phrase.
        assertEquals("exit", Dialogue.respond("до   свидания", "root", 0).action());
        // "пока" ends it only as a word of its own, not inside "покажи".
        assertEquals("exit", Dialogue.respond("Пока!", "root", 0).action());
        assertNull(Dialogue.respond("покажи организации", "root", 0).action());
    }

    @Test
    void yesAndNoAnswerTheOpenQuestion() {
        // Each of these, a phrase such as "ну давай" included, asks the caller to show the module
        // list and returns to root.
        for (String yes : new String[]{"Да", "да!", "ну давай", "Конечно", "y", "ок"}) {
            var reply = Dialogue.respond(yes, "confirm_build", 3);
            assertEquals("modules", reply.action(), yes);
            assertEquals("root", reply.state(), yes);
        }
        for (String no : new String[]{"нет", "Неа.", "n", "не надо", "не хочу", "отмена"}) {
            var reply = Dialogue.respond(no, "confirm_build", 3);
            assertNull(reply.action(), no);
            assertEquals("root", reply.state(), no);
            // A no also returns to root but with a single line and no action, so nothing is built.
            assertEquals(1, reply.lines().size(), no);
        }
        // Short words count only as whole words: "дайте" is no "да", "nope" no "no".
        for (String other : new String[]{"дайте подумать", "nope", "может быть"}) {
            var reply = Dialogue.respond(other, "confirm_build", 3);
            assertEquals(new Dialogue.Reply(ASK, "confirm_build", null), reply, other);
        }
        // "Where am I" asks the question that these answers go to.
        assertEquals("confirm_build", Dialogue.respond("Где я?", "root", 3).state());
    }

    @Test
    void moduleNumberBuildsThatModuleZeroBased() {
        // Typed numbers start at 1 and the action index at 0, so "3" gives build:2 and no lines
        // are shown.
        assertEquals(new Dialogue.Reply(List.of(), "root", "build:2"), Dialogue.respond("3", "modules", 5));
        assertEquals(new Dialogue.Reply(List.of(), "root", "build:0"), Dialogue.respond(" 1 ", "modules", 5));
        // The count passed, 5, is the highest number accepted: "5" gives build:4, while "6", "10"
        // and a word are refused and the state stays modules.
        assertEquals("build:4", Dialogue.respond("5", "modules", 5).action());
        for (String bad : new String[]{"6", "два", "10"}) {
            var reply = Dialogue.respond(bad, "modules", 5);
            assertNull(reply.action(), bad);
            assertEquals("modules", reply.state(), bad);
        }
        // 0 or "назад" goes back to the menu.
        for (String back : new String[]{"0", "назад"}) {
            var reply = Dialogue.respond(back, "modules", 5);
            assertEquals("root", reply.state(), back);
            // Going back shows the main menu first; only its leading lines are compared, so more
            // lines may follow it.
            assertEquals(Dialogue.mainMenu, reply.lines().subList(0, Dialogue.mainMenu.size()), back);
        }
        // From the root "1" asks the caller to show the module list.
        assertEquals(new Dialogue.Reply(List.of(), "root", "modules"), Dialogue.respond("1", "root", 5));
    }
}
