/*
 * Holds the emoji list read from a resource pack's JSON and turns :shortcodes: in plain chat into
 * private-use characters drawn with a custom font. load replaces the whole list and font id at
 * once, and reset clears them. Usage counts are read lazily from a config file on first use,
 * sorted for the picker, and rewritten through a temporary file each time an emoji is used.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * Emoji list loaded from a resource pack, with shortcode replacement
 * in chat and stored usage counts.
 */
public final class EmojiRegistry {
    /**
     * character is a single private-use char, and alias equals name when no valid alias is given.
     */
    public record EmojiEntry(String name, String character, String alias) {
        public String toShortcode() {
            return ":" + alias + ":";
        }

        public String getName() {
            return name;
        }

        public String getCharacter() {
            return character;
        }

        public String getAlias() {
            return alias;
        }
    }

    private static final Path configPath = FabricLoader.getInstance()
            .getConfigDir().resolve("workshop47mc/emoji-usage.json");
    /**
     * Always replaced whole by load or reset, never changed in place.
     */
    private static List<EmojiEntry> emojis = List.of();
    private static class_2960 fontId;
    /**
     * Filled lazily by loadUsage and keyed by emoji name, not alias.
     */
    private static final Map<String, Integer> usageCounts = new HashMap<>();
    private static boolean usageLoaded;

    private EmojiRegistry() {
    }

    public static void reset() {
        emojis = List.of();
        fontId = null;
    }

    /**
     * Requires a loaded list and a font definition at font/<path>.json in the font's namespace
     * among the loaded resources.
     */
    public static boolean isFontAvailable() {
        if (emojis.isEmpty() || fontId == null) {
            return false;
        }
        return class_310.method_1551().method_1478()
                .method_14486(class_2960.method_60655(
                        fontId.method_12836(),
                        "font/" + fontId.method_12832() + ".json"
                ))
                .isPresent();
    }

    /**
     * Expects entries of the form [name, code, optional alias], 1 to 512 of them. If any entry is
     * invalid, the method throws and the previous list and font stay, because the fields are
     * assigned only after the loop. A false or missing "enabled" clears the registry instead.
     */
    public static void load(JsonObject object) {
        if (!object.has("enabled") || !object.get("enabled").getAsBoolean())
            { reset(); return; }
        class_2960 parsedFontId = class_2960.method_60654(object.get("font").getAsString());
        JsonArray emojiArray = object.getAsJsonArray("emojis");
        if (emojiArray.size() < 1 || emojiArray.size() > 512)
            { throw new IllegalArgumentException("Emoji count"); }
        var parsedEmojis = new ArrayList<EmojiEntry>();
        var names = new HashSet<String>();
        for (var element : emojiArray) {
            var entry = element.getAsJsonArray();
            String name = entry.get(0).getAsString();
            int code = entry.get(1).getAsInt();
            String alias = entry.size() > 2 && entry.get(2).isJsonPrimitive()
                    ? entry.get(2).getAsString() : name;
            // An alias that doesn't match the pattern falls back to the name instead of rejecting
            // the entry.
            if (!alias.matches("[а-я0-9_]{1,48}")) alias = name;
            // names holds both names and aliases, so an alias that equals another entry's name
            // throws. The code must lie in the private-use range U+E000–U+F8FF, so it fits in one
            // char.
            if (!name.matches("[a-z0-9_]{1,48}")
                    || code < 0xE000 || code > 0xF8FF
                    || !names.add(name)
                    || (!alias.equals(name) && !names.add(alias))) {
                throw new IllegalArgumentException("Emoji entry");
            }
            parsedEmojis.add(new EmojiEntry(name, String.valueOf((char) code), alias));
        }
        fontId = parsedFontId;
        emojis = List.copyOf(parsedEmojis);
    }

    /**
     * Allows up to 48 Latin or Cyrillic letters, digits or underscores between colons; upper case
     * is lowered later by findEmoji.
     */
    private static final Pattern emojiPattern =
        Pattern.compile(":([a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u04010-9_]{1,48}):");
    private static final Pattern commandPattern =
        Pattern.compile("(?i)/(msg|m|tell|w|r|reply|cc)( .*)?");

    /**
     * Text that is null or has no leading slash counts as chat. A slash command counts only if it
     * is one of the listed ones, followed by a space or nothing, in any case: "/MSG Bob hi"
     * counts, "/msgx" and "/give" do not.
     */
    public static boolean isPlainChat(String text) {
        return text == null || !text.startsWith("/") || commandPattern.matcher(text).matches();
    }

    /**
     * Other commands get the typed shortcode instead of the raw character.
     */
    public static String chooseText(EmojiEntry emoji, String text) {
        return isPlainChat(text) ? emoji.getCharacter() : emoji.toShortcode();
    }

    /**
     * Returns null when nothing changed, and unknown shortcodes stay as typed. Example: with only
     * "smile" known, ":smile: hi :nope:" becomes "<char> hi :nope:". A skipped match still uses up
     * its colons, so in ":nope:smile:" the smile is not replaced.
     */
    public static String replaceShortcodes(String text) {
        if (text == null || text.indexOf(':') < 0
                || emojis.isEmpty() || !isPlainChat(text)) return null;
        Matcher matcher = emojiPattern.matcher(text);
        var result = new StringBuilder();
        int position = 0;
        boolean changed = false;
        while (matcher.find()) {
            EmojiEntry emoji = findEmoji(matcher.group(1));
            if (emoji == null) continue;
            result.append(text, position, matcher.start()).append(emoji.getCharacter());
            position = matcher.end();
            changed = true;
        }
        if (!changed) return null;
        return result.append(text, position, text.length()).toString();
    }

    /**
     * Linear search; a name or an alias matches, and the first such entry in load order wins.
     */
    private static EmojiEntry findEmoji(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (EmojiEntry emoji : emojis) {
            if (emoji.getName().equals(lower) || emoji.getAlias().equals(lower))
                return emoji;
        }
        return null;
    }

    /**
     * Uses the current fontId, so this should follow a successful load. The white colour keeps the
     * glyph from being tinted.
     */
    public static class_5250 toComponent(EmojiEntry emoji) {
        return class_2561.method_43470(emoji.getCharacter())
                .method_10862(class_2583.field_24360
                        .method_27704(new class_11719.class_11721(fontId))
                        .method_36139(0xFFFFFF));
    }

    /**
     * Negating the count sorts the most used emoji first; the sort is stable, so ties keep load
     * order.
     */
    public static List<EmojiEntry> getSortedEmojis() {
        loadUsage();
        var result = new ArrayList<>(emojis);
        result.sort(Comparator.comparingInt(
                emoji -> -usageCounts.getOrDefault(emoji.getName(), 0)));
        return result;
    }

    public static int getUsage(EmojiEntry emoji) {
        loadUsage();
        return usageCounts.getOrDefault(emoji.getName(), 0);
    }

    public static void recordUsage(EmojiEntry emoji) {
        loadUsage();
        // The count is kept in memory even when saving fails, and errors are ignored. The file
        // gets only the 512 highest counts, while the map keeps them all.
        usageCounts.merge(emoji.getName(), 1, Integer::sum);
        try {
            Files.createDirectories(configPath.getParent());
            var json = new JsonObject();
            usageCounts.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(512L)
                    .forEach(entry -> json.addProperty(entry.getKey(), entry.getValue()));
            // Writing to a temporary file and then moving it atomically means a failed write
            // cannot leave a partial usage file behind.
            var temporaryPath = configPath.resolveSibling("emoji-usage.json.tmp");
            Files.writeString(temporaryPath, json.toString(), StandardCharsets.UTF_8);
            Files.move(temporaryPath, configPath,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs once per session, and usageLoaded is set first so a failure is not retried. Files over
     * 64 KiB are skipped, keys must look like emoji names, and negative counts become 0. On any
     * error, partly read counts are cleared, so all counts start from zero.
     */
    private static void loadUsage() {
        if (usageLoaded) return;
        usageLoaded = true;
        try {
            if (!Files.isRegularFile(configPath)
                    || Files.size(configPath) > 65536L) return;
            var json = JsonParser.parseString(Files.readString(
                    configPath, StandardCharsets.UTF_8)).getAsJsonObject();
            for (var entry : json.entrySet()) {
                if (entry.getKey().matches("[a-z0-9_]{1,48}"))
                    usageCounts.put(entry.getKey(),
                            Math.max(0, entry.getValue().getAsInt()));
            }
        } catch (Exception ignored) {
            usageCounts.clear();
        }
    }
}
