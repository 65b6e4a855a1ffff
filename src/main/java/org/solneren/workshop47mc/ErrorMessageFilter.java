/*
 * Replaces error messages that look technical with a generic Russian notice and passes other
 * messages through.
 */
package org.solneren.workshop47mc;

import java.util.Locale;

public final class ErrorMessageFilter
{
    private ErrorMessageFilter() { }

    public static String maskSensitive(String message)
    {
        // A null or blank message gets the short notice, without the "try later" part.
        if (message == null || message.isBlank())
            return "Действие сейчас недоступно.";
        // Locale.ROOT keeps lowercasing independent of the default locale. Markers match as plain
        // substrings, so "jar" hits any word that contains it.
        String lowered = message.toLowerCase(Locale.ROOT);
        String[] markers = {
                "exception", "cannot ", "java.", "payload", "snapshot", "json", "sql",
                "ошибка бд", "jar", "схематик", "схема не", "нет схемы", "данные", "данных",
                "id.", "id:", "session"
        };
        for (String marker : markers)
            if (lowered.contains(marker))
                return "Действие сейчас недоступно. Попробуйте позже.";
        return message;
    }
}
