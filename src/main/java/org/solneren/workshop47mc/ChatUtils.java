/*
 * Recognises menu screen titles and checks short user text. Raw titles are cleaned by normalize
 * before they are compared with the fixed header sets, but the marker glyphs are tested on the raw
 * title because normalize strips private-use characters.
 */
package org.solneren.workshop47mc;

import java.util.Set;

/**
 * Small stateless helpers for recognising and parsing menu screen titles and user text.
 */
public final class ChatUtils
{
    /**
     * Coalition screen titles.
     */
    private static final Set<String> coalitionHeaders = Set.of(
            "Ваша коалиция", "Создание коалиции", "Список приглашений", "Отправленные",
            "Подтверждение оплаты", "Рассмотрение заявки", "Турнирная сетка", "Информация о коалициях");

    /**
     * Message screen titles.
     */
    private static final Set<String> messageHeaders = Set.of(
            "Вышка связи", "Выбор ресурса", "Отправка", "Выберите количество", "Ввод данных",
            "Перехваченные сообщения", "Входящие сообщения", "Исходящие сообщения", "Новое сообщение");

    public static final char shadeChar = '▒';

    /**
     * Any title other than the three message lists yields an empty string.
     */
    public static String folderName(String title)
    {
        return switch (title)
        {
            case "Перехваченные сообщения" -> "intercepted";
            case "Входящие сообщения" -> "inbox";
            case "Исходящие сообщения" -> "outbox";
            default -> "";
        };
    }

    /**
     * Utility class; instances are not meaningful.
     */
    private ChatUtils()
    {
    }

    /**
     * Formatting codes are removed first, then private-use and control characters, then whitespace
     * is collapsed. So "§aВаша  коалиция " becomes "Ваша коалиция", and a line break between two
     * words vanishes instead of turning into a space.
     */
    public static String normalize(String title)
    {
        return title.replaceAll("§[0-9a-fk-orA-FK-OR]", "")
                .replaceAll("[\\p{Co}\\p{Cc}]", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Recognises a screen by the private-use marker glyph in its raw title together with its normalized text.
     */
    public static boolean isCoalitionScreen(String title)
    {
        String normalized = normalize(title);
        return title.indexOf('\ue170') >= 0 && messageHeaders.contains(normalized)
                || (title.indexOf('\ue159') >= 0 || title.indexOf('\ue15a') >= 0)
                && (coalitionHeaders.contains(normalized)
                || normalized.startsWith("Состав коалиции: ")
                || normalized.matches("(?:Список коалиций|Заявки на вступление) \\(\\d+/\\d+\\)"));
    }

    public static String sanitize(String text)
    {
        return text.replaceAll("[^a-zA-Zа-яА-ЯёЁ0-9 .?@\\n-]", "");
    }

    public static boolean isValidText(String text)
    {
        // A single character that sanitize would drop, such as a comma, rejects the whole text.
        return text != null && !text.isBlank() && text.length() <= 80 && sanitize(text).equals(text);
    }

    /**
     * Both spellings in the 6 case share a rank, and unknown names sort last at 7.
     */
    public static int roleIndex(String roleName)
    {
        return switch (roleName)
        {
            case "Лидер" -> 0;
            case "Заместитель" -> 1;
            case "Боец" -> 2;
            case "Расстановщик" -> 3;
            case "Участник" -> 4;
            case "Запасной" -> 5;
            case "Исп. срок", "Испытательный срок" -> 6;
            default -> 7;
        };
    }

    /**
     * Limits offset to 0..max(0, entryCount - pageSize). With entryCount 3 and pageSize 1,
     * offset 5 becomes 2 and offset -1 becomes 0.
     */
    public static int clampScroll(int offset, int entryCount, int pageSize)
    {
        return Math.max(0, Math.min(Math.max(0, entryCount - pageSize), offset));
    }

    public static boolean isValidSlot(boolean menuOpen, boolean cursorEmpty, int slot, int slotCount, int kind, boolean leader)
    {
        return menuOpen && cursorEmpty && slot >= 0 && slot < slotCount && (kind == 0 || kind == 1) && (!leader || kind == 0);
    }
}
