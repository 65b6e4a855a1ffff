/*
 * Maps internal building and unit type codes to Russian display names using pure static lookups
 * with no state. Unknown codes written as constants get a generic name, and any other text is
 * returned unchanged.
 */
package org.solneren.workshop47mc;

public final class DisplayNames
{
    private DisplayNames() { }

    /**
     * A null type makes the switch throw NullPointerException.
     */
    public static String buildingName(String type)
    {
        return switch (type)
        {
            case "MEJDY_PORTAL" -> "Межмировой портал";
            case "VERSIFORM_SBOR" -> "Автосборщик версиформа";
            case "EIDOS_SBOR" -> "Автосборщик эйдосов";
            case "EFIR_SBOR" -> "Автосборщик эфира";
            // Both spellings map to the same name.
            case "TRADER_TENT", "TRAIDER_TENT" -> "Палатка торговца";
            case "BARRACK" -> "Казарма";
            case "WALL" -> "Стена";
            case "TOWER" -> "Башня лучников";
            case "WORKSHOP" -> "Плотницкая мастерская";
            case "LIBRARY" -> "Библиотека";
            case "SMITHY" -> "Кузница";
            case "STORAGE" -> "Склад";
            case "FILIAL_STORAGE" -> "Филиал склада";
            case "YASHER_HOUSE" -> "Гнездо Ящериц";
            case "RF" -> "Рисовое поле";
            case "TH" -> "Ратуша";
            case "SHOP" -> "Рынок";
            case "CELLTOWER" -> "Вышка";
            case "PORTAL" -> "Портал";
            case "HOUSE" -> "Жилой дом";
            // An unknown uppercase code such as "GATE" gets the generic "Постройка". Text with
            // other characters, such as "Мост", is returned as is, and an empty string also passes
            // through because the pattern needs at least one character.
            default -> type.matches("[A-Z_0-9]+") ? "Постройка" : type;
        };
    }

    public static String unitName(String type)
    {
        return switch (type)
        {
            case "FARMER" -> "Фермер";
            case "MINER" -> "Шахтёр";
            case "BUILDER" -> "Строитель";
            case "FISHER" -> "Рыбак";
            case "CARPENTER" -> "Плотник";
            case "EFIRER" -> "Сборщик Эфира";
            case "TRADER" -> "Торговец";
            case "MOBILIZED" -> "Мобилизованный";
            case "RECRUIT" -> "Рекрут";
            case "SPEARMAN" -> "Копейщик";
            case "ARCHER" -> "Лучник";
            case "CROSSBOWMAN" -> "Арбалетчик";
            case "HEALER" -> "Лекарь";
            case "SAMURAI" -> "Самурай";
            case "TARAN" -> "Таран";
            case "BERSERK" -> "Берсерк";
            case "ELITE_MERCENARY" -> "Элитный Наёмник";
            case "YASHER" -> "Ящерица";
            case "JACKAL" -> "Шакал";
            case "DEFAULT" -> "Формикс";
            // Unknown uppercase codes share the name used for "DEFAULT", and any other text passes
            // through unchanged.
            default -> type.matches("[A-Z_0-9]+") ? "Формикс" : type;
        };
    }
}
