/*
 * Rule-based text responder for a terminal dialogue: each call normalizes the player's input and,
 * depending on the current conversation state string, returns a Reply holding the lines to print,
 * the state for the next call and an optional action token for the caller. The caller keeps the
 * state and must pass back the state from the previous Reply. setContext supplies the time, date
 * and weather strings that fill reply placeholders; an empty string means the feature is absent.
 * Input is matched through a fixed priority chain of keyword checks, then a table of keyword
 * rules, then a random fallback. The Random, the context strings and the joke bag are static and
 * shared by every call.
 */
package org.solneren.workshop47mc.research;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

final class Dialogue {

    /**
     * Result of one turn: lines are printed in order (an empty list means the caller shows its own
     * screen), state is fed back into the next call, and action is null unless the caller must
     * act, for example "exit", "modules", "levelup" or "build:N" with a zero-based N.
     */
    record Reply(List<String> lines, String state, String action) {}

    /**
     * Single generator shared by every random reply pick and by the joke shuffle.
     */
    private static final Random random = new Random();

    /**
     * One keyword group with its reply variants; each inner array is one complete multi-line
     * reply, and one of them is chosen at random.
     */
    private record Rule(String[] keywords, String[][] replies) {}

    /**
     * Printed together with menuPrompt whenever a menu keyword is seen or the module list is left;
     * the numbers match the "1"–"4" shortcuts in the root branch.
     */
    static final List<String> mainMenu = List.of(
        "SYS> Введите:",
        "1. Построить новый модуль",
        "2. Прокачать характеристики персонажа",
        "3. Изменить цвет скафандра",
        "4. Узнать о компании У.Т.К.Э.Р.");

    static final String menuPrompt = "SYS> Что вы хотите сделать?";

    /**
     * Option numbers here must stay in line with the exact-match switch for the "ads" state, which
     * accepts only "1" to "4".
     */
    private static final List<String> adsLines = List.of(
        "SYS> Если вы хотите первым узнавать о наших рекламных предложениях, нажмите 1.",
        "Если вы хотите посоветовать компанию У.Т.К.Э.Р. другу, нажмите 2.",
        "Если вы хотите узнать больше о нашей компании, нажмите 3.",
        "Для выхода из рекламного меню, нажмите 4.");

    /**
     * Always shown before an empty line and adsLines, and then the state moves to "ads" so the
     * numbered options can be answered.
     */
    private static final List<String> companyInfo = List.of(
        "SYS> У.Т.К.Э.Р. — Устойчивые Технологии Комфортного Экстремального Размещения.",
        "Компания основана за двенадцать лет до Точки невозврата. Мы строили бункеры, когда над этим ещё смеялись.",
        "Сегодня 99,7% наших клиентов живы. Оставшиеся 0,3% не оставили отзывов.",
        "Каждый модуль собирается из переработанных материалов поверхности и проходит тройной контроль качества. Два из трёх контролёров живы.",
        "Девиз компании: «Под землёй — как дома. Дома — уже нельзя».");

    /**
     * Checked in array order and the first group with any matching keyword wins, so an input
     * hitting two groups gets the earlier one. Keywords must be lowercase and written with "е"
     * instead of "ё", because input is normalized that way before matching. Keywords of three
     * characters or fewer match only as whole words.
     */
    private static final Rule[] rules = {
        new Rule(new String[]{"привет", "здравств", "хай", "добрый", "доброе", "hello", "hi"}, new String[][]{
            {"SYS> Здравствуйте, жилец! Системы жизнеобеспечения работают в штатном режиме. Почти."},
            {"SYS> Приветствую. Последний раз со мной здоровались 412 дней назад. Спасибо."}
        }),
        new Rule(new String[]{"утка", "утку", "утке", "гусь", "гуся", "кря", "птиц"}, new String[][]{
            {"SYS> Я не утка. Я Интеллектуальный Помощник Жильца версии 4.7.", "Любое сходство с водоплавающими птицами случайно. Кря."},
            {"SYS> Талисман компании У.Т.К.Э.Р. прошёл 14 проверок на отсутствие перьев. Кря."}
        }),
        new Rule(new String[]{"кто я", "я кто"}, new String[][]{
            {"SYS> Вы — жилец этого бункера. Статус: живой.", "Пожалуйста, оставайтесь в этом статусе как можно дольше."}
        }),
        new Rule(new String[]{"снаружи", "поверхност", "наружу", "наверх", "на улице", "улиц"}, new String[][]{
            {"SYS> Уровень радиации на поверхности: ВЫСОКИЙ.", "У.Т.К.Э.Р. не рекомендует покидать бункер без скафандра. И со скафандром тоже."},
            {"SYS> Камеры поверхности отключены для вашего душевного спокойствия."}
        }),
        new Rule(new String[]{"радиац", "фон", "счетчик"}, new String[][]{
            {"SYS> Радиационный фон в бункере: в норме. За дверью: лучше не спрашивайте."}
        }),
        new Rule(new String[]{"точка невозврата", "точку невозврата", "невозврат", "катастроф", "конец света", "апокалипсис", "что случилось"}, new String[][]{
            {"SYS> Информация о событии «Точка невозврата» засекречена.", "Уровень вашего доступа: недостаточный. Попробуйте позже. Значительно позже."}
        }),
        new Rule(new String[]{"дверь", "шлюз", "выбраться", "сбежать", "уйти отсюда"}, new String[][]{
            {"SYS> Шлюз заблокирован до окончания карантина.", "Карантин завершится через ██ дней. Спасибо за терпение."}
        }),
        new Rule(new String[]{"голод", "кушать", "поесть", "есть хочу", "еда", "еды", "еду"}, new String[][]{
            {"SYS> Пищеблок можно построить через пункт 1.", "Голод — временное состояние. Бункер — постоянное."}
        }),
        new Rule(new String[]{"вода", "воды", "воду", "пить", "жажд"}, new String[][]{
            {"SYS> Водный рекуператор очищает до 98% воды.", "Об оставшихся 2% вам лучше не знать."}
        }),
        new Rule(new String[]{"воздух", "дышать", "кислород"}, new String[][]{
            {"SYS> Кислородный генератор работает на 87% мощности.", "Пожалуйста, дышите экономнее."}
        }),
        new Rule(new String[]{"электрич", "генератор", "свет", "энерги"}, new String[][]{
            {"SYS> Электрогенератор исправен. Мигание ламп — это особенность дизайна, а не неисправность."}
        }),
        new Rule(new String[]{"скафандр", "костюм"}, new String[][]{
            {"SYS> Возьмите скафандр в основную руку и нажмите Shift + ПКМ в бункере.", "Цвет скафандра не влияет на выживаемость. Но приятно."}
        }),
        new Rule(new String[]{"спасибо", "благодар", "спс"}, new String[][]{
            {"SYS> Всегда пожалуйста. Ваш отзыв очень важен для нас.", "Ваш отзыв записан. Ваш отзыв удалён."}
        }),
        new Rule(new String[]{"спасите", "помогите", "sos", "сос", "на помощь"}, new String[][]{
            {"SYS> Сигнал бедствия отправлен.", "Ожидаемое время прибытия спасателей: ∞."}
        }),
        new Rule(new String[]{"люди", "кто еще", "кто-нибудь", "одинок", "один", "друзья"}, new String[][]{
            {"SYS> В вашем секторе зарегистрирован один жилец. Это вы.", "Пожалуйста, не открывайте дверь незнакомцам. Особенно знакомым."}
        }),
        new Rule(new String[]{"смысл жизни", "смысл", "42"}, new String[][]{
            {"SYS> 42. Следующий вопрос."}
        }),
        new Rule(new String[]{"люблю", "любовь", "нравишься"}, new String[][]{
            {"SYS> Ошибка 418: я чайник.", "Чувства не поддерживаются текущей версией прошивки."}
        }),
        new Rule(new String[]{"ты живой", "ты человек", "ты робот", "ты ии", "нейросеть", "искусственный"}, new String[][]{
            {"SYS> Я программное обеспечение компании У.Т.К.Э.Р.", "Я не живой. Но и не мёртвый. Это удобно."}
        }),
        new Rule(new String[]{"жалоб", "жалуюсь", "плохо", "ужас", "отстой"}, new String[][]{
            {"SYS> Ваша жалоба принята и помещена в шредер.", "Спасибо за обратную связь."}
        }),
        new Rule(new String[]{"деньги", "эйдос", "цена", "сколько стоит", "бесплатно"}, new String[][]{
            {"SYS> Все модули У.Т.К.Э.Р. оплачиваются ресурсами поверхности.", "Деньги после Точки невозврата принимаются только как растопка."}
        }),
        new Rule(new String[]{"пароль", "взлом", "админ", "root", "sudo", "hack"}, new String[][]{
            {"SYS> Попытка несанкционированного доступа зарегистрирована.", "Ваш рейтинг благонадёжности понижен на 3 пункта."}
        }),
        new Rule(new String[]{"помощь", "помоги", "help", "команды", "что ты умеешь", "что делать"}, new String[][]{
            {"SYS> Я понимаю обычную речь. Попробуйте спросить:", "«Где я?», «Кто ты?», «Что снаружи?», «Есть связь?» или выберите пункт 1–4.", "Введите «меню», чтобы увидеть список пунктов."}
        }),
        new Rule(new String[]{"спать", "сон", "устал", "усталость", "выспаться"}, new String[][]{
            {"SYS> Рекомендуемая продолжительность сна жильца: 8 часов.", "Рекомендуемая продолжительность сна на поверхности: вечность. Не выходите спать наружу."},
            {"SYS> Режим сна активирован.", "Шучу. Я не умею выключать свет."}
        }),
        new Rule(new String[]{"мутант", "монстр", "чудовищ", "существ", "зомби", "твар"}, new String[][]{
            {"SYS> В базе У.Т.К.Э.Р. нет данных о мутантах.", "Официально их не существует. Неофициально — держите дверь закрытой."},
            {"SYS> Существа на поверхности не являются клиентами компании.", "Пожалуйста, не кормите их. Особенно собой."}
        }),
        new Rule(new String[]{"скучно", "скука", "нечем заняться", "поиграть", "играть", "игра"}, new String[][]{
            {"SYS> Предлагаю игру: я загадал число от 1 до 10.", "Ответ: 7. Вы проиграли. Ещё партию?"},
            {"SYS> Скука — признак стабильности систем жизнеобеспечения.", "Если хотите веселья, выйдите наружу. Нет. Не надо."}
        }),
        new Rule(new String[]{"музык", "песн", "спой"}, new String[][]{
            {"SYS> Воспроизвожу гимн компании У.Т.К.Э.Р.:", "♪ Под землёй тепло и сухо, под землёй всегда уют... ♪", "Дальше слов нет. Автор гимна вышел за водой."}
        }),
        new Rule(new String[]{"болит", "здоровь", "лечени", "вылечи", "ранен", "кровь", "бинт", "аптечк", "врач", "доктор"}, new String[][]{
            {"SYS> Медицинский модуль можно построить через пункт 1.", "Бинты накладываются по частям тела. Голова — тоже часть тела."},
            {"SYS> Диагноз: жилец.", "Лечение: бинты, покой и минимум контакта с поверхностью."}
        }),
        new Rule(new String[]{"умер", "умру", "смерт", "погиб", "умирать"}, new String[][]{
            {"SYS> По статистике компании, жильцы умирают значительно реже, чем не-жильцы.", "Не-жильцов больше нет. Статистика закрыта."},
            {"SYS> Смерть не входит в пакет услуг У.Т.К.Э.Р.", "Но и не исключена договором."}
        }),
        new Rule(new String[]{"исследов", "изучить", "изучени", "наук", "учен"}, new String[][]{
            {"SYS> Исследовательский стол принимает образцы с поверхности.", "Чем страннее образец, тем больше опыта. Чем больше опыта, тем страннее вы."}
        }),
        new Rule(new String[]{"монет", "валют", "магазин", "купить"}, new String[][]{
            {"SYS> Монеты принимаются в магазине скафандров У.Т.К.Э.Р.", "Скидок нет. Возвратов нет. Скафандры есть."}
        }),
        new Rule(new String[]{"ферм", "огород", "вырастить", "семен", "грядк"}, new String[][]{
            {"SYS> Фермерский модуль выращивает еду при искусственном освещении.", "Растения не знают, что солнца больше нет. Не говорите им."}
        }),
        new Rule(new String[]{"переработ", "мусор", "утилиз", "отход"}, new String[][]{
            {"SYS> Модуль переработки превращает мусор в ресурсы.", "А ресурсы — снова в мусор. Это называется экономика."}
        }),
        new Rule(new String[]{"сколько дней", "как долго", "сколько я здесь", "сколько времени прошло"}, new String[][]{
            {"SYS> Вы находитесь в бункере уже достаточно долго.", "Точное значение скрыто, чтобы не расстраивать вас."}
        }),
        new Rule(new String[]{"секрет", "тайн", "пасхалк"}, new String[][]{
            {"SYS> Секретов нет.", "В компании У.Т.К.Э.Р. всё прозрачно. Кроме стен бункера. И документов. И отчётов."}
        })
    };

    /**
     * Used only when radioLevel is above zero; "%radio%" is replaced with that level by
     * formatRadio.
     */
    private static final String[][] radioFound = {
        {
            "SYS> Радиомодуль %radio% уровня в сети.",
            "Эфир зашумлён, но слышны обрывки переговоров. Мы не одни."
        },
        {
            "SYS> Сканирую частоты...",
            "Обнаружено несколько слабых сигналов. Отвечают редко, но отвечают."
        },
        {
            "SYS> Связь установлена. Качество: «лучше, чем ничего».",
            "Спросите меня про организации выживших — кое-что удалось перехватить."
        },
        {
            "SYS> Антенна выдвинута, помехи в норме.",
            "Если услышите в эфире своё имя — не отвечайте. На всякий случай."
        }
    };

    /**
     * Used when radioLevel is zero or less; no placeholders, so the replacement in formatRadio
     * changes nothing.
     */
    private static final String[][] radioMissing = {
        {
            "SYS> Связь с другими бункерами отсутствует.",
            "Радиомодуль не построен. Его можно построить через пункт 1."
        },
        {
            "SYS> Отправка сообщения...",
            "Ошибка: нет антенны. Нет антенны — нет связи. Нет связи — нет проблем."
        },
        {
            "SYS> Внешняя связь недоступна.",
            "Если кто-то и выжил, вы об этом не узнаете без Радиомодуля."
        },
        {
            "SYS> Я пытался связаться с соседними бункерами.",
            "Кричал в вентиляцию. Не сработало. Постройте Радиомодуль."
        }
    };

    /**
     * Checked only after the organization branches, so an input naming a survivor group or an
     * organization is answered there first, even if it also contains one of these words.
     */
    private static final String[] radioWords = {
        "связь", "связи", "радио", "рация", "рацию", "эфир", "частот", "сигнал", "антенн",
        "другие бункеры", "другими бункерами", "другим бункерам", "соседние бункеры",
        "соседн", "позвонить", "связаться"
    };

    /**
     * name is the exact text inserted into the offer question after the word for "organization",
     * not a standalone title.
     */
    private record Organization(String name, List<String> lines) {}

    /**
     * The order is fixed: indices 0, 1 and 2 are hard-coded in the name branches and in the
     * listing reply, and the org/org_next states step through this list by index.
     */
    private static final List<Organization> organizations = List.of(
        new Organization("ремонтных бригад", List.of(
            "SYS> Ремонтные бригады — бывшие инженеры коммунальных служб.",
            "Перемещаются между бункерами и чинят всё, что ещё можно починить. Берут оплату ресурсами.",
            "Если у вас сломался шлюз, они придут. Если у вас нечем платить — шлюз так и останется сломанным.")),
        new Organization("Синклит", List.of(
            "SYS> Синклит — закрытое объединение бывших управленцев и учёных.",
            "Утверждают, что знают причину Точки невозврата. Делиться не спешат.",
            "Их скафандры узнают издалека. Их решения — только когда становится поздно.")),
        new Organization("Наблюдателей", List.of(
            "SYS> Наблюдатели — одиночки, которые годами живут на поверхности.",
            "Почти не выходят на связь, но всегда знают, где начнётся буря.",
            "Говорят, они видели существ из тумана. Говорят, существа видели их тоже."))
    );

    /**
     * Final fallback when nothing else matched; one variant is picked at random.
     */
    private static final String[][] unknownReplies = {
        {"SYS> Команда не распознана. Пожалуйста, переформулируйте запрос."},
        {"SYS> Извините, я вас не понял. Введите «помощь», если вы растерялись."},
        {"SYS> Запрос отправлен в отдел обработки запросов. Отдел не отвечает с момента Точки невозврата."},
        {"SYS> ОШИБКА 0x47: смысл запроса не найден."}
    };

    /**
     * Empty means the feature is unavailable: the time, date and weather branches then choose
     * their "missing" reply sets instead of substituting these values.
     */
    private static String currentTime = "";
    private static String currentDate = "";
    private static String currentWeather = "";

    /**
     * Keyword lists for the context questions; they go through the same whole-word rule for
     * keywords of three characters or fewer as everything else.
     */
    private static final String[] timeWords =
        {"время", "который час", "сколько времени", "какой час", "часы"};
    private static final String[] dateWords =
        {"дата", "какое число", "какой день", "сегодня"};
    private static final String[] weatherWords =
        {"погод", "дожд", "кислот", "небо", "прогноз"};

    /**
     * Placeholders "%time%" and "%date%" are filled by formatReplies from the current context
     * strings.
     */
    private static final String[][] timeReplies = {
        {
            "SYS> Бортовое время: %time%, %date%.",
            "До планового технического обслуживания: неизвестно."
        },
        {
            "SYS> Сейчас %time%. Дата: %date%.",
            "Время в бункере идёт так же, как снаружи. Только бессмысленнее."
        },
        {
            "SYS> %time%. Если вы опаздываете — вам некуда опаздывать."
        }
    };

    private static final String[][] dateReplies = {
        {
            "SYS> Сегодня %date%.",
            "По календарю компании У.Т.К.Э.Р. это обычный рабочий день. Как и все остальные."
        },
        {
            "SYS> Сегодня %date%. Праздников не запланировано. Праздники отменены вместе с поверхностью."
        }
    };

    private static final String[][] weatherReplies = {
        {
            "SYS> Метеостанция сообщает: %weather%.",
            "Прогноз на завтра: такой же, но на день позже."
        },
        {
            "SYS> Текущая погода на поверхности: %weather%.",
            "Зонт не поможет. Скафандр — может быть."
        },
        {
            "SYS> Датчики метеостанции фиксируют: %weather%.",
            "Рекомендуемый наряд: скафандр. Рекомендуемое настроение: смирение."
        }
    };

    /**
     * Shared by the time branch and the date branch: both use it when their context string is
     * empty.
     */
    private static final String[][] noTimeReplies = {
        {
            "SYS> Модуль бортового времени не установлен.",
            "Улучшите Базовый модуль до 2 уровня. Пока что сейчас «когда-то»."
        },
        {
            "SYS> Время — это роскошь.",
            "Роскошь доступна жильцам с Базовым модулем 2 уровня и выше."
        },
        {
            "SYS> Часы входили в комплектацию «Комфорт».",
            "Вы выбрали комплектацию «Выжить». Улучшите Базовый модуль до 2 уровня."
        },
        {
            "SYS> Определяю время по положению солнца...",
            "Солнца не видно. Улучшите Базовый модуль до 2 уровня."
        },
        {
            "SYS> Сейчас примерно «после вчера, но до завтра».",
            "Точнее — после улучшения Базового модуля до 2 уровня."
        }
    };

    /**
     * Chosen when currentWeather is empty, meaning setContext was never called or was given an
     * empty weather string.
     */
    private static final String[][] noWeatherReplies = {
        {
            "SYS> Метеостанция не построена.",
            "Можете высунуть руку наружу и проверить сами. У.Т.К.Э.Р. за последствия ответственности не несёт."
        },
        {
            "SYS> Прогноз погоды доступен владельцам Метеостанции.",
            "Остальным рекомендуется верить в лучшее."
        },
        {
            "SYS> Погода: неизвестна. Шанс выжить снаружи: тоже.",
            "Постройте Метеостанцию, чтобы узнать хотя бы первое."
        },
        {
            "SYS> Я бы посмотрел в окно, но у вас нет окна.",
            "И метеостанции тоже нет. Её можно построить через пункт 1."
        },
        {
            "SYS> Датчики погоды не подключены.",
            "По ощущениям системы: снаружи плохо. Как обычно."
        }
    };

    // Shuffled jokes, drawn without repetition until the bag is empty.
    private static final List<String[]> jokeBag = new ArrayList<>();

    /**
     * Overwrites all three context values at once; weather must be non-null because it is
     * lowercased here, while time and date are stored as given.
     */
    static void setContext(String time, String date, String weather) {
        currentTime = time;
        currentDate = date;
        // Weather is lowercased so that it reads naturally when inserted in the middle of a
        // sentence by "%weather%".
        currentWeather = weather.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns every context-dependent question to its "not available" reply set.
     */
    static void resetContext() {
        currentTime = "";
        currentDate = "";
        currentWeather = "";
    }

    /**
     * Picks one variant and replaces all three placeholders in every line; a line without
     * placeholders comes back unchanged. For example "Сегодня %date%." with currentDate "5.3"
     * becomes "Сегодня 5.3.".
     */
    private static List<String> formatReplies(String[][] replies) {
        List<String> lines = new ArrayList<>();
        for (String line : pickRandom(replies)) {
            lines.add(line
                .replace("%time%", currentTime)
                .replace("%date%", currentDate)
                .replace("%weather%", currentWeather));
        }
        return lines;
    }

    /**
     * Draws jokes without repeats: when the bag is empty it is refilled from DialogTable.jokes and
     * shuffled, then each call removes the last element, so every entry is served once before any
     * repeats.
     */
    private static List<String> nextJoke() {
        if (jokeBag.isEmpty()) {
            jokeBag.addAll(Arrays.asList(DialogTable.jokes));
            Collections.shuffle(jokeBag, random);
        }
        // Removing from the end avoids shifting the list; List.of spreads the removed String[]
        // into its individual lines.
        return List.of(jokeBag.remove(jokeBag.size() - 1));
    }

    /**
     * Only static members; the class is never instantiated.
     */
    private Dialogue() {}

    /**
     * Makes matching independent of case, punctuation and spacing. For example "Где Я?!  Ёлки"
     * becomes "где я елки": letters are lowercased, ё becomes е, every character that is not a
     * letter, digit or space becomes a space, runs of whitespace collapse to one, and the ends are
     * trimmed.
     */
    static String normalize(String text) {
        return text.toLowerCase(Locale.ROOT).replace('ё', 'е')
            .replaceAll("[^\\p{L}\\p{N} ]", " ")
            .replaceAll("\\s+", " ").trim();
    }

    // Keywords of up to three characters must match a whole word; longer ones match anywhere.
    private static boolean containsAny(String text, String... keywords) {
        // Padding with spaces lets the whole-word test also match the first and last word. For
        // example "hi" is found in " hi there " but not in " this ", which a plain contains check
        // would accept.
        String padded = " " + text + " ";
        // Returns on the first keyword that matches, so the order of keywords affects only speed,
        // not the result. Multi-word short keywords such as "y" work only on normalized text with
        // single spaces.
        for (String keyword : keywords) {
            if (keyword.length() <= 3
                ? padded.contains(" " + keyword + " ") : text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Short answers such as "да", "ок" or "y" must stand alone as words, while longer ones such as
     * "конечно" also match inside other words; "не хочу" is a no, not a "хочу".
     */
    private static boolean isYes(String text) {
        return !containsAny(text, "не хочу") && containsAny(text, "да", "ага", "угу", "конечно", "давай",
            "yes", "y", "ок", "ладно", "хочу");
    }

    /**
     * Same matching rules as isYes; multi-word phrases like "не надо" match as substrings because
     * they are longer than three characters.
     */
    private static boolean isNo(String text) {
        return containsAny(text, "нет", "неа", "no", "n", "не надо",
            "не хочу", "отмена");
    }

    /**
     * Returns a new mutable list and leaves both inputs untouched, so immutable constants such as
     * mainMenu can be combined safely.
     */
    private static List<String> concat(List<String> first, List<String> second) {
        List<String> result = new ArrayList<>(first);
        result.addAll(second);
        return result;
    }

    /**
     * Picks one row uniformly; the result is an unmodifiable list of that row's lines, and an
     * empty options array would make nextInt throw.
     */
    private static List<String> pickRandom(String[][] options) {
        return List.of(options[random.nextInt(options.length)]);
    }

    /**
     * Like formatReplies, but substitutes only "%radio%" with the decimal radio level.
     */
    private static List<String> formatRadio(String[][] replies, int radioLevel) {
        List<String> lines = new ArrayList<>();
        for (String line : pickRandom(replies)) {
            lines.add(line.replace("%radio%", String.valueOf(radioLevel)));
        }
        return lines;
    }

    /**
     * Asks whether to show one organization and records its index in the state "org:N", so that
     * the next yes or no answer is read against that organization.
     */
    private static Reply organizationOffer(int index) {
        return new Reply(List.of(
            "SYS> Вы хотите больше узнать про организацию " + organizations.get(index).name
                + "?",
            "",
            "<да/нет>"), "org:" + index, null);
    }

    /**
     * Entry point for callers without radio information; a radio level of 0 gives every
     * radio-dependent branch its "no radio module" answer.
     */
    static Reply respond(String input, String state, int moduleCount) {
        return respondWithRadio(input, state, moduleCount, 0);
    }

    /**
     * Decides one conversation turn. Exit and menu keywords win in every state; then the
     * state-specific handlers run; then the root chain checks, in order, the menu numbers,
     * survivor organizations, company words, identity, location, jokes, weather, time, date,
     * generic yes or no, the rules table and finally the fallback. Changing this order changes
     * which reply overlapping inputs receive.
     */
    static Reply respondWithRadio(String input, String state,
        int moduleCount, int radioLevel) {
        // All keyword checks use the normalized text; only the friend-name branch reads the raw
        // input.
        String in = normalize(input);

        // Checked before the state switch, so an input containing any of these words ends the
        // session even in the middle of a yes/no question or while a friend's name is being
        // entered.
        if (containsAny(in, "выход", "exit", "до свидания", "закрыть", "quit")
            || (" " + in + " ").contains(" пока ")) {
            return new Reply(List.of("SYS> Сеанс завершён. До свидания."), "root", "exit");
        }

        // Also resets the state to "root" from any sub-dialogue, which makes this the universal
        // way out of a stuck state.
        if (containsAny(in, new String[]{"меню", "menu"})) {
            return new Reply(concat(mainMenu, List.of("", menuPrompt)), "root", null);
        }

        // Unknown states, including "root", fall through this switch to the prefix checks and the
        // root chain below.
        switch (state) {
            case "modules" -> {
                // "0" is compared exactly, so "10" does not count as going back.
                if (in.equals("0") || containsAny(in, new String[]{"назад", "back"})) {
                    return new Reply(concat(mainMenu, List.of("", menuPrompt)), "root", null);
                }
                // Non-numeric text makes parseInt throw; the exception is swallowed and the code
                // falls through to the re-prompt, so the state stays "modules".
                try {
                    int index = Integer.parseInt(in);
                    // Module numbers are 1-based for the player and converted to zero-based in the
                    // action. For example, with moduleCount 5, input "3" yields "build:2", while
                    // "6" or "0" (handled above) do not build anything.
                    if (index >= 1 && index <= moduleCount) {
                        return new Reply(List.of(), "root", "build:" + (index - 1));
                    }
                } catch (NumberFormatException ignored) {
                }
                // The state is kept so that the player can retry without reopening the list.
                return new Reply(List.of("SYS> Введите номер модуля или 0 для возврата."),
                    "modules", null);
            }
            case "confirm_build" -> {
                // Yes opens the module list through the "modules" action, and the state "root" is
                // returned while the caller is expected to switch to "modules" itself; any other
                // answer repeats the prompt and keeps the state.
                if (isYes(in)) return new Reply(List.of(), "root", "modules");
                if (isNo(in)) return new Reply(List.of(
                    "SYS> Мне очень жаль, что я неправильно вас понял. Давайте попробуем ещё раз?"),
                    "root", null);
                return new Reply(List.of("<да/нет>"), "confirm_build", null);
            }
            // Answers to the numbered options are compared as exact whole strings, so "1
            // пожалуйста" is not accepted as option 1.
            case "ads" -> {
                switch (in) {
                    case "1" -> {
                        return new Reply(List.of(
                            "SYS> Поздравляем! Вы подписаны на рассылку У.Т.К.Э.Р.",
                            "Отписаться невозможно."), "root", null);
                    }
                    case "2" -> {
                        return new Reply(List.of(
                            "SYS> Пожалуйста, введите имя друга."), "ads_friend", null);
                    }
                    case "3" -> {
                        return new Reply(concat(companyInfo, concat(List.of(""), adsLines)),
                            "ads", null);
                    }
                    case "4" -> {
                        return new Reply(List.of(
                            "SYS> Вы вышли из рекламного меню.",
                            "",
                            menuPrompt), "root", null);
                    }
                    default -> {
                        return new Reply(List.of(
                            "SYS> Пожалуйста, выберите пункт от 1 до 4."), "ads", null);
                    }
                }
            }
            case "confirm_company" -> {
                if (isYes(in)) {
                    return new Reply(concat(companyInfo, concat(List.of(""), adsLines)),
                        "ads", null);
                } else if (isNo(in)) {
                    return new Reply(List.of(
                        "SYS> Пожалуйста, уточните ваш запрос.",
                        "",
                        menuPrompt), "root", null);
                }
                return new Reply(List.of("<да/нет>"), "confirm_company", null);
            }
            // The raw trimmed input is used so the name keeps its original case and punctuation;
            // blank input gets a generic placeholder name. Exit and menu words were already
            // checked, so a name containing them never reaches here.
            case "ads_friend" -> {
                String friend = input.trim().isEmpty() ? "Ваш друг" : input.trim();
                return new Reply(List.of(
                    "SYS> " + friend + " получит наше предложение.",
                    "Мы уже знаем, где он живёт."), "root", null);
            }
        }

        // The index after "org:" selects the organization being offered; a malformed or
        // out-of-range suffix becomes -1 and this block is skipped, letting the input fall through
        // to the root chain.
        if (state.startsWith("org:")) {
            int index;
            try {
                index = Integer.parseInt(state.substring(4));
            } catch (NumberFormatException e) {
                index = -1;
            }
            if (index >= 0 && index < organizations.size()) {
                if (isYes(in)) {
                    List<String> lines = new ArrayList<>(organizations.get(index).lines());
                    // If another organization follows, the player is asked whether to continue,
                    // moving to "org_next:" with the next index. For example, a yes in "org:0"
                    // shows entry 0 and moves to "org_next:1"; after the last entry the
                    // conversation returns to root.
                    if (index + 1 < organizations.size()) {
                        lines.add("");
                        lines.add("SYS> Есть данные ещё об одной организации. Продолжить?");
                        lines.add("");
                        lines.add("<да/нет>");
                        return new Reply(lines, "org_next:" + (index + 1), null);
                    }
                    lines.add("");
                    lines.add(menuPrompt);
                    return new Reply(lines, "root", null);
                } else if (isNo(in)) {
                    // A no skips straight to offering the next organization instead of ending. For
                    // example, "org:1" answered no gives the offer for index 2 in state "org:2".
                    if (index + 1 < organizations.size()) {
                        return organizationOffer(index + 1);
                    }
                    return new Reply(List.of(
                        "SYS> Других данных об организациях нет.",
                        "",
                        menuPrompt), "root", null);
                }
                // Neither yes nor no: repeat the prompt and keep the exact state so that the same
                // organization is still pending.
                return new Reply(List.of("<да/нет>"), state, null);
            }
        }

        // Reached after an organization was shown and the player was asked about the next one: yes
        // re-offers that index in state "org:N", and no returns to root.
        if (state.startsWith("org_next:")) {
            int index;
            try {
                index = Integer.parseInt(state.substring("org_next:".length()));
            } catch (NumberFormatException e) {
                index = -1;
            }
            if (index >= 0 && index < organizations.size()) {
                if (isYes(in)) {
                    return organizationOffer(index);
                } else if (isNo(in)) {
                    return new Reply(List.of(
                        "SYS> Хорошо.",
                        "",
                        menuPrompt), "root", null);
                }
                return new Reply(List.of("<да/нет>"), state, null);
            }
        }

        // Empty lines with action "modules" leave it to the caller to display the module list and
        // to enter the "modules" state.
        if (in.equals("1") || containsAny(in, "построить", "постройка", "новый модуль",
                "новую комнату", "комнат")) {
            return new Reply(List.of(), "root", "modules");
        }

        // Delegates to the caller through the "levelup" action; the state stays "root".
        if (in.equals("2") || containsAny(in, "прокачать", "прокачка", "характеристик",
                "уровень", "улучшить персонажа")) {
            return new Reply(List.of(
                "SYS> Открываю модуль прокачки персонажа..."), "root", "levelup");
        }

        // "3" and the colour keyword give the same fixed instruction and need no follow-up state.
        if (in.equals("3") || containsAny(in, "цвет")) {
            return new Reply(List.of(
                "SYS> Возьмите скафандр в основную руку",
                "и нажмите Shift + ПКМ в бункере."), "root", null);
        }

        // Survivor-group questions are handled here unless a company word is also present, in
        // which case they fall through to the company branches. All replies after the first
        // sub-check depend on the radio level.
        if (containsAny(in, "выживш", "организаци", "группировк", "фракци",
                "кланы", "кто выжил") && !containsAny(in, "компани", "уткэр", "утк")) {
            // A phrase like "what do you know about the organization" without survivor or "which"
            // words is taken as a question about the company and asks for confirmation.
            if (containsAny(in, new String[]{"организацию", "организации"})
                && containsAny(in, new String[]{"знаешь", "знаете", "расскаж"})
                && !containsAny(in, new String[]{"выживш", "какие"})) {
                return new Reply(List.of(
                    "SYS> Вы хотите узнать больше про компанию У.Т.К.Э.Р.?",
                    "",
                    "<да/нет>"), "confirm_company", null);
            }
            // Without a radio module no organization details are given, even if a specific group
            // is named.
            if (radioLevel <= 0) {
                return new Reply(List.of(
                    "SYS> Данных об организациях выживших нет.",
                    "Без Радиомодуля я ничего не слышу дальше этой двери. "
                        + "Постройте его через пункт 1."), "root", null);
            }
            // Specific names are tested before the generic listing words, so "кто такие
            // наблюдатели" opens the offer for index 2 rather than the list.
            if (containsAny(in, new String[]{"бригад", "ремонт"})) {
                return organizationOffer(0);
            }
            if (containsAny(in, "синклит")) {
                return organizationOffer(1);
            }
            if (containsAny(in, "наблюдател")) {
                return organizationOffer(2);
            }
            // The listing reply ends with the offer for entry 0 and sets "org:0", so the yes/no
            // flow then steps through all three in order.
            if (containsAny(in, new String[]{"какие", "список", "кто"})) {
                return new Reply(List.of(
                    "SYS> Радиомодуль перехватил переговоры нескольких организаций:",
                    "— Ремонтные бригады",
                    "— Синклит",
                    "— Наблюдатели",
                    "",
                    "SYS> Вы хотите больше узнать про организацию "
                        + organizations.get(0).name + "?",
                    "",
                    "<да/нет>"), "org:0", null);
            }
            // Any other survivor question starts the sequence at the first organization.
            return organizationOffer(0);
        }

        // The survivor branch above already takes every text containing these stems unless a
        // company word is present, so this check sees only texts that also mention the company,
        // and it asks for confirmation rather than showing the company info at once.
        if (containsAny(in, new String[]{"организацию", "организация"})
            && !containsAny(in, "выживш")) {
            return new Reply(List.of(
                "SYS> Вы хотите узнать больше про компанию У.Т.К.Э.Р.?",
                "",
                "<да/нет>"), "confirm_company", null);
        }

        // Organization names given without survivor keywords; like the survivor branch, they
        // reveal nothing without a radio module.
        if (containsAny(in, new String[]{"бригад", "синклит", "наблюдател"})) {
            if (radioLevel <= 0) {
                return new Reply(List.of(
                    "SYS> Это название мне незнакомо.",
                    "Возможно, Радиомодуль что-то бы о нём услышал. "
                        + "Постройте его через пункт 1."), "root", null);
            }
            // When several names appear, the first test that succeeds decides: brigades before the
            // second name before the third.
            return organizationOffer(
                containsAny(in, "бригад") ? 0 : containsAny(in, "синклит") ? 1 : 2);
        }

        // radioLevel chooses between the two reply sets, and the level itself appears only in
        // radioFound text.
        if (containsAny(in, radioWords)) {
            return new Reply(formatRadio(
                radioLevel > 0 ? radioFound : radioMissing, radioLevel), "root", null);
        }

        // Shows the company info followed by the ad options and enters "ads", where "1"–"4" are
        // then read as ad choices rather than menu numbers.
        if (in.equals("4") || containsAny(in, "компани", "уткэр", "утк", "о вас", "о себе")) {
            return new Reply(concat(companyInfo, concat(List.of(""), adsLines)), "ads", null);
        }

        // Shows only the ad options, without the company text, but still enters the "ads" state.
        if (containsAny(in, "кто ты", "ты кто", "кто вы", "вы кто", "представься")) {
            return new Reply(adsLines, "ads", null);
        }

        // Asks whether to build, and the "confirm_build" state then turns a yes into the "modules"
        // action.
        if (containsAny(in, "где я", "что это", "что за место", "где мы",
                "где нахожусь")) {
            return new Reply(List.of(
                "SYS> Вы находитесь в персональном бункере класса «Б».",
                "Вы хотите построить новую комнату?",
                "",
                "<да/нет>"), "confirm_build", null);
        }

        // Each request takes the next entry from the shuffled joke bag, so jokes repeat only after
        // all of them were shown.
        if (containsAny(in, "шутк", "шути", "анекдот", "смешн", "рассмеши",
                "прикол", "юмор")) {
            return new Reply(nextJoke(), "root", null);
        }

        // Weather is checked before time and date, so an input like "погода сегодня" gets the
        // weather reply, not the date.
        if (containsAny(in, weatherWords)) {
            return new Reply(
                formatReplies(currentWeather.isEmpty() ? noWeatherReplies : weatherReplies),
                "root", null);
        }

        // An empty currentTime selects the "no clock" variants, which contain no placeholders.
        if (containsAny(in, timeWords)) {
            return new Reply(
                formatReplies(currentTime.isEmpty() ? noTimeReplies : timeReplies),
                "root", null);
        }

        // An empty date also uses noTimeReplies, since date and time come from the same context.
        if (containsAny(in, dateWords)) {
            return new Reply(
                formatReplies(currentDate.isEmpty() ? noTimeReplies : dateReplies),
                "root", null);
        }

        // The generic yes and no replies run before the rules table, so any input containing a yes
        // or no word gets these replies even if it also matches a rule keyword.
        if (isYes(in)) {
            return new Reply(List.of(
                "SYS> Отлично! А на что именно вы согласились?"), "root", null);
        }

        if (isNo(in)) {
            return new Reply(List.of(
                "SYS> Принято. Ничего не делаю. "
                    + "У меня это хорошо получается."), "root", null);
        }

        // First matching rule in table order wins; its random variant is passed through
        // formatReplies, so rule texts may also use the time, date and weather placeholders.
        for (Rule rule : rules) {
            if (containsAny(in, rule.keywords())) {
                return new Reply(formatReplies(rule.replies()), "root", null);
            }
        }

        // Reached only when no check above matched; the state always goes back to "root".
        return new Reply(pickRandom(unknownReplies), "root", null);
    }
}
