package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.junit.jupiter.api.Test;

/** The chat screen's emoji panel and item sharing, called the way ChatScreenEmojiMixin calls them. */
class ChatTest {
    private static final String STATE = "workshop47mc:state";
    private static final String RTS = "workshop47:world_state";
    private static final int HEIGHT = 240;
    /** Both panel buttons sit at y 208..223; the emoji button at x 2, the item button at x 2 or 20. */
    private static final int BUTTON_Y = 215;

    /** The chat screen as the mixin joins it: its text field, the two panels and the span editor. */
    private static final class Chat {
        final class_342 field = new class_342(class_310.method_1551().field_1772, 4, HEIGHT - 12, 400, 12, class_2561.method_43470(""));
        final EmojiPanel emoji = new EmojiPanel();
        final HotbarItemPanel items = new HotbarItemPanel();
        final ItemTextEditor spans = new ItemTextEditor();
        private boolean replacing;

        Chat() {
            field.method_1880(256);
            field.method_25365(true);
            // The tail of method_25426.
            emoji.reset();
            items.reset();
            spans.setText(field.method_1882());
            field.method_73210(spans::buildRenderText);
            // The game's chat screen hears every change of its field through method_23945.
            field.method_1863(this::changed);
        }

        /** The head of method_23945. */
        private void changed(String text) {
            if (spans.onTextChanged(field, text)) return;
            if (replacing || !EmojiRegistry.isFontAvailable()) return;
            String replaced = EmojiRegistry.replaceShortcodes(text);
            if (replaced == null) return;
            int distanceFromEnd = text.length() - field.method_1881();
            replacing = true;
            try {
                field.method_1852(replaced);
                field.method_1883(Math.max(0, Math.min(replaced.length(), replaced.length() - distanceFromEnd)), false);
            } finally {
                replacing = false;
            }
        }

        /** The head of method_25402: true when a panel took the left click. */
        boolean click(double x, double y) {
            if (items.mouseClicked(x, y, 0, HEIGHT, field, spans)) {
                if (items.isOpen()) emoji.close();
                return true;
            }
            if (emoji.mouseClicked(x, y, 0, HEIGHT, field)) {
                if (emoji.isVisible()) items.close();
                return true;
            }
            return false;
        }

        void type(String text) {
            text.codePoints().forEach(codePoint -> field.method_25400(new class_11905(codePoint, 0)));
        }

        void key(int code, int times) {
            for (int i = 0; i < times; i++) field.method_25404(new class_11908(code, 0, 0));
        }

        String text() {
            return field.method_1882();
        }

        /** The message method_44056 sends, as the mixin rewrites it. */
        String send() {
            return spans.expandTokens(field.method_1882());
        }
    }

    @Test
    void emojiPanelInsertsAndCountsAndTypedShortcodesAreReplaced() throws Exception {
        var host = TestHost.host();
        host.reconnect();
        String challenge = UUID.randomUUID().toString();
        host.recv(STATE, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"" + challenge + "\"}");
        host.recv(STATE, "{\"type\":\"emoji_catalog\",\"v\":1,\"challenge\":\"" + challenge + "\",\"enabled\":true,"
                + "\"font\":\"workshop47mc:emoji\",\"emojis\":[[\"smile\",57344],[\"heart\",57345,\"сердце\"]]}");
        try {
            // Without the font among the resources there is no panel and no replacement.
            Chat chat = new Chat();
            assertFalse(chat.click(8, BUTTON_Y));
            chat.type(":smile:");
            assertEquals(":smile:", chat.text());

            // A server pack with the catalog's font definition.
            host.loadServerPack(Map.of(class_2960.method_60655("workshop47mc", "font/emoji.json"), new byte[0]));
            chat = new Chat();
            chat.type("a b");
            chat.key(263, 2);
            chat.type(":сердце:!");
            assertEquals("a\uE001! b", chat.text(), "the shortcode is replaced and the caret keeps its place");

            assertTrue(chat.click(8, BUTTON_Y));
            assertTrue(chat.emoji.isVisible());
            List<EmojiRegistry.EmojiEntry> order = EmojiRegistry.getSortedEmojis();
            EmojiRegistry.EmojiEntry first = order.get(0);
            EmojiRegistry.EmojiEntry second = order.get(1);
            int used = EmojiRegistry.getUsage(first);
            chat.field.method_1852("hi ");
            assertTrue(chat.click(16, 99), "the first cell");
            assertEquals("hi " + first.getCharacter(), chat.text());
            assertEquals(used + 1, EmojiRegistry.getUsage(first));
            var file = FabricLoader.getInstance().getConfigDir().resolve("workshop47mc/emoji-usage.json");
            JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            assertEquals(used + 1, saved.get(first.getName()).getAsInt());

            // A command other than a private message gets the shortcode.
            chat.field.method_1852("/give @s ");
            assertTrue(chat.click(16, 99));
            assertEquals("/give @s " + first.toShortcode(), chat.text());

            // The most used comes first when the panel opens again.
            for (int i = 0; i < 50 && EmojiRegistry.getUsage(second) <= EmojiRegistry.getUsage(first); i++) assertTrue(chat.click(36, 99), "the second cell");
            chat.click(8, BUTTON_Y);
            assertFalse(chat.emoji.isVisible());
            chat.click(8, BUTTON_Y);
            chat.field.method_1852("");
            chat.click(16, 99);
            assertEquals(second.getCharacter(), chat.text());
        } finally {
            host.loadServerPack(Map.of());
            host.reconnect();
        }
    }

    @Test
    void sharedItemGoesOutAsItsSlotTokenAndAnEditInsideDeletesItWhole() {
        var host = TestHost.host();
        host.reconnect();
        class_1799 map = new class_1799(class_1802.field_8407);
        map.method_57379(class_9334.field_49631, class_2561.method_43470("§6Old Map"));
        host.client.field_1724.method_5673(class_1304.field_6171, map);
        Chat chat = new Chat();
        assertFalse(chat.click(8, BUTTON_Y), "item sharing is off until the workshop profile turns it on");

        host.recv(RTS, "{\"type\":\"hello\",\"v\":1,\"challenge\":\"share-1\",\"inventoryOnly\":true,\"inventoryLayout\":\"workshop_v2\"}");
        host.recv(RTS, "{\"type\":\"inventory_profile\",\"v\":1,\"challenge\":\"share-1\",\"layout\":\"workshop_v2\","
                + "\"body\":1,\"mind\":1,\"will\":1,\"itemShare\":true}");
        chat.type("look  ok");
        chat.key(263, 3);
        assertTrue(chat.click(8, BUTTON_Y));
        assertTrue(chat.items.isOpen());
        assertTrue(chat.click(200, 175), "the off-hand slot");
        assertFalse(chat.items.isOpen());
        assertEquals("look [Old Map] ok", chat.text());
        assertEquals("look [i10] ok", chat.send());

        // Backspace on the span's last character deletes the whole span.
        chat.key(259, 1);
        assertEquals("look  ok", chat.text());
        assertEquals("look  ok", chat.send());

        // Typing inside a span deletes the span and keeps what was typed.
        chat.click(8, BUTTON_Y);
        chat.click(200, 175);
        chat.key(263, 2);
        chat.type("x");
        assertEquals("look x ok", chat.text());
        assertEquals("look x ok", chat.send());

        // The name shown: the custom name without formatting, else the first lore line, else the item id.
        class_1799 paper = new class_1799(class_1802.field_8407);
        assertEquals("[paper]", ItemTextEditor.formatItemName(paper));
        paper.method_57379(class_9334.field_49631, class_2561.method_43470("\uE000"));
        paper.method_57379(class_9334.field_49632, new class_9290(List.of(class_2561.method_43470(" "), class_2561.method_43470("§bNote"))));
        assertEquals("[Note]", ItemTextEditor.formatItemName(paper));
        host.reconnect();
    }
}
