/*
 * Tracks character ranges ("segments") in a text box's contents, each paired with replacement
 * text. insertToken records a range for inserted text. onTextChanged shifts ranges after an edit
 * and removes any range the edit touched, together with its leftover characters. expandTokens
 * swaps each range for its replacement, and buildRenderText colours them. currentText is the text
 * the offsets refer to, so every change to the box must pass through onTextChanged, and setText is
 * needed when the text is replaced wholesale. The applying flag stops this class's own writes to
 * the box from being diffed again.
 */
package org.solneren.workshop47mc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_342;
import net.minecraft.class_5481;
import net.minecraft.class_7923;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Отслеживает вставленные в поле ввода фрагменты: при раскрытии каждый заменяется
 * связанным с ним текстом, а правка внутри фрагмента удаляет его целиком.
 */
public final class ItemTextEditor {
    /**
     * start is inclusive and end exclusive, both indices into currentText; the fields are mutable
     * so edits can shift them in place.
     */
    private static final class Segment {
        int start;
        int end;

        final String replacement;

        Segment(int startIndex, int endIndex, String replacementText) {
            start = startIndex;
            this.end = endIndex;
            this.replacement = replacementText;
        }
    }

    /**
     * Kept ordered by start: expandTokens walks it backwards and buildRenderText walks it forwards
     * on that assumption.
     */
    private final List<Segment> segments = new ArrayList<>();
    private String currentText = "";
    /**
     * Set while this class writes to the box, so the resulting change callback returns without
     * diffing.
     */
    private boolean applying;

    public void setText(String text) {
        // Replacing the text discards every segment, because the old offsets no longer apply.
        segments.clear();
        currentText = text == null ? "" : text;
    }

    public static String formatItemName(class_1799 stack) {
        // Своё имя предмета; если его нет или в нём символы из области частного использования Unicode —
        // первая непустая строка лора, а без неё — путь идентификатора предмета.
        String name = "";
        class_2561 customName = stack.method_58694(class_9334.field_49631);
        if (customName != null) {
            name = class_124.method_539(customName.getString()).trim();
        }
        if (name.isEmpty() || containsPrivateUse(name)) {
            class_9290 lore = stack.method_58694(class_9334.field_49632);
            String loreName = "";
            if (lore != null) {
                for (class_2561 line : lore.comp_2400()) {
                    String text = class_124.method_539(line.getString()).trim();
                    if (!text.isEmpty()) {
                        loreName = text;
                        break;
                    }
                }
            }
            if (!loreName.isEmpty()) {
                name = loreName;
            } else if (name.isEmpty() || containsPrivateUse(name)) {
                name = class_7923.field_41178.method_10221(stack.method_7909()).method_12832().replace('_', ' ');
            }
        }
        // Examples: a lore line "Sword" gives [Sword], and an item id path diamond_sword with no
        // usable name or lore gives [diamond sword].
        return "[" + name + "]";
    }

    private static boolean containsPrivateUse(String text) {
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            // Only single chars in U+E000..U+F8FF are checked.
            if (ch >= '\uE000' && ch <= '\uF8FF') {
                return true;
            }
        }
        return false;
    }

    public void insertToken(class_342 box, String inserted, String replacement) {
        // The insertion is made with applying set, so the box's own change callback does not diff
        // it; the diff runs explicitly just below.
        applying = true;
        try {
            box.method_1867(inserted);
        } finally {
            applying = false;
        }
        String text = box.method_1882();
        // Diffing the full new text shifts later segments past the insertion and cuts any segment
        // the insertion landed inside.
        if (onTextChanged(box, text)) {
            text = box.method_1882();
        }
        int caret = box.method_1881();
        // The inserted text is expected to end at the caret. Example: typing into "hi " with the
        // caret at 3 and inserting "[Sword]" moves the caret to 10, giving a segment of [3, 10).
        int start = caret - inserted.length();
        if (start >= 0 && text.startsWith(inserted, start)) {
            // Any existing segment overlapping the new range is dropped so ranges never overlap.
            segments.removeIf(seg -> seg.start < caret && seg.end > start);
            segments.add(new Segment(start, caret, replacement));
            segments.sort((seg1, seg2) -> Integer.compare(seg1.start, seg2.start));
        }
        // Updated even when the segment could not be located, so later diffs start from the box's
        // real text.
        currentText = text;
    }

    /**
     * Finds the edited region as the text between the longest common prefix and the longest common
     * suffix. It returns true only when it rewrote the box to remove a touched segment's
     * leftovers.
     */
    public boolean onTextChanged(class_342 box, String newText) {
        if (applying) {
            return false;
        }
        String nextText = newText == null ? "" : newText;
        String oldText = currentText;
        if (nextText.equals(oldText)) {
            return false;
        }

        int prefix = 0;
        int min = Math.min(oldText.length(), nextText.length());
        while (prefix < min && oldText.charAt(prefix) == nextText.charAt(prefix)) {
            prefix++;
        }
        int suffix = 0;
        // The suffix is capped at min - prefix so prefix and suffix never overlap. Example:
        // "ab[x]cd" becomes "ab[xcd", giving prefix 4, suffix 2, oldEnd 5, newEnd 4 and delta -1.
        while (suffix < min - prefix
            && oldText.charAt(oldText.length() - 1 - suffix) == nextText.charAt(nextText.length() - 1 - suffix)) {
            suffix++;
        }

        int oldEnd = oldText.length() - suffix;
        int newEnd = nextText.length() - suffix;
        int delta = nextText.length() - oldText.length();
        List<int[]> removedRanges = new ArrayList<>();
        Iterator<Segment> iterator = segments.iterator();
        while (iterator.hasNext()) {
            Segment segment = iterator.next();
            // Segments ending at or before the prefix lie wholly before the edit and keep their
            // offsets.
            if (segment.end <= prefix) {
                continue;
            }
            if (segment.start >= oldEnd) {
                // Токен находится после изменённого фрагмента: просто сдвигаем его.
                segment.start += delta;
                segment.end += delta;
                continue;
            }
            // Токен задет правкой: его оставшиеся края тоже удаляются.
            if (segment.start < prefix) {
                removedRanges.add(new int[] {segment.start, prefix});
            }
            if (segment.end > oldEnd) {
                // The surviving tail of the segment follows the edited region in the new text, so
                // it starts at newEnd.
                removedRanges.add(new int[] {newEnd, newEnd + (segment.end - oldEnd)});
            }
            iterator.remove();
        }
        if (removedRanges.isEmpty()) {
            currentText = nextText;
            return false;
        }

        // Ranges are deleted from the highest start down so earlier deletions do not move ranges
        // still waiting to be deleted.
        removedRanges.sort((first, second) -> Integer.compare(second[0], first[0]));
        StringBuilder builder = new StringBuilder(nextText);
        int caret = box.method_1881();
        for (int[] range : removedRanges) {
            // Clamped to the builder's current length so a range that goes past the end cannot
            // throw.
            int from = Math.max(0, Math.min(builder.length(), range[0]));
            int to = Math.max(from, Math.min(builder.length(), range[1]));
            builder.delete(from, to);
            int removed = to - from;
            // A caret after the range moves left by the removed length; a caret inside it moves to
            // the range's start.
            if (caret >= to) {
                caret -= removed;
            } else if (caret > from) {
                caret = from;
            }
            for (Segment segment : segments) {
                if (segment.start >= to) {
                    segment.start -= removed;
                    segment.end -= removed;
                }
            }
        }

        String result = builder.toString();
        currentText = result;
        // The rewrite is made with applying set so the box's callback does not diff this class's
        // own change.
        applying = true;
        try {
            box.method_1852(result);
            box.method_1883(Math.max(0, Math.min(result.length(), caret)), false);
        } finally {
            applying = false;
        }
        return true;
    }

    public String expandTokens(String text) {
        // Expansion only happens when the text matches currentText, because otherwise the stored
        // offsets may point at the wrong characters.
        if (text == null || segments.isEmpty() || !text.equals(currentText)) {
            return text;
        }
        StringBuilder builder = new StringBuilder(text);
        // Replacing from the last segment backwards keeps earlier offsets valid when a
        // replacement's length differs. Example: "hi [Sword]" with [3, 10) mapped to "[i1]"
        // becomes "hi [i1]".
        for (int index = segments.size() - 1; index >= 0; index--) {
            Segment segment = segments.get(index);
            // Ranges that are empty or fall outside the text are skipped rather than throwing.
            if (segment.start < 0 || segment.end > builder.length() || segment.start >= segment.end) {
                continue;
            }
            builder.replace(segment.start, segment.end, segment.replacement);
        }
        return builder.toString();
    }

    /** Раскрашивает символы отслеживаемых фрагментов; null, если на видимом участке их нет. */
    public class_5481 buildRenderText(String text, int offset) {
        if (segments.isEmpty()) {
            return null;
        }
        // offset is the index of text's first character within the full box text, so segment
        // offsets are converted by subtracting it.
        int from = offset;
        int to = offset + text.length();
        boolean visible = false;
        for (Segment segment : segments) {
            if (segment.end > from && segment.start < to) {
                visible = true;
                break;
            }
        }
        if (!visible) {
            return null;
        }

        List<class_5481> parts = new ArrayList<>();
        int plainStart = 0;
        for (Segment segment : segments) {
            int localStart = Math.max(0, segment.start - offset);
            int localEnd = Math.min(text.length(), segment.end - offset);
            // Segments that are off-screen, or that start before the part already emitted, are
            // skipped.
            if (localEnd <= localStart || localStart < plainStart) {
                continue;
            }
            if (localStart > plainStart) {
                parts.add(class_5481.method_30747(text.substring(plainStart, localStart), class_2583.field_24360));
            }
            for (int index = localStart; index < localEnd; index++) {
                int absolute = offset + index;
                // Each character gets its own part: the first and last characters of a segment use
                // one formatting constant and the inner characters use another.
                boolean edge = absolute == segment.start || absolute == segment.end - 1;
                class_2583 style = class_2583.field_24360.method_10977(edge ? class_124.field_1080 : class_124.field_1075);
                parts.add(class_5481.method_30747(text.substring(index, index + 1), style));
            }
            plainStart = localEnd;
        }
        if (plainStart < text.length()) {
            parts.add(class_5481.method_30747(text.substring(plainStart), class_2583.field_24360));
        }
        return class_5481.method_30749(parts);
    }
}
