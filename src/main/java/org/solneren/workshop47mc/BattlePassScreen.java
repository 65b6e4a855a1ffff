/*
 * Shows the battle pass as a full-screen menu. loadState copies a JSON snapshot into the fields,
 * and onMessage merges smaller updates: rank, buy quotes, the top list and reward rows. Every
 * frame, method_25394 fits a 640×360 design area to the window and redraws the header and one of
 * three bodies: the level track with quests, the grouped all-rewards view, or the admin top list.
 * While drawing, it rebuilds the list of click targets and works out a hover key. The mouse
 * handlers hit-test the click targets from the last drawn frame. Server actions go through
 * tryAction, which allows only one request at a time until the next loadState.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2509;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_8030;
import net.minecraft.class_9334;

import org.joml.Matrix3x2fStack;

/**
 * All layout values below are design units in a 640×360 space. method_25394 maps them to the
 * window with one uniform scale plus centring offsets. Click targets, hover tests and tooltip
 * anchors are therefore stored in design units, and mouse coordinates are converted back with
 * toLocalX and toLocalY before any comparison.
 */
public final class BattlePassScreen extends class_437 {
    /**
     * uiScale is the smaller of windowWidth/640 and windowHeight/360, so the whole design area
     * always fits and the leftover space is split evenly as side or top margins.
     */
    private static final int DESIGN_WIDTH = 640;
    private static final int DESIGN_HEIGHT = 360;
    private static final int PANEL_BORDER = 10;
    private static final int MARGIN = 20;
    private static final int HEADER_Y = 48;
    private static final int PANEL_WIDTH = 600;
    private static final int HEADER_HEIGHT = 42;
    private static final int BUTTON_HEIGHT = 20;
    private static final int TRACK_X = 96;
    private static final int SECTION_WIDTH = 600;
    private static final int TRACK_PANEL_HEIGHT = 136;
    private static final int LANE_Y = 96;
    private static final int TRACK_LENGTH = 518;
    private static final int NODE_SIZE = 44;
    /**
     * Each track level takes 50 design units horizontally. The scroll limit and the thumb width
     * still multiply maxLevel by the literal 50.0, which keeps that product in double arithmetic,
     * so they do not follow a change of this constant.
     */
    private static final int LEVEL_STEP = 50;
    private static final int MID_Y = 104;
    private static final int CARD_HEIGHT = 152;
    private static final int SECOND_ROW_Y = 170;
    private static final int TRACK_BOTTOM = 220;
    private static final int BAR_MARGIN = 20;
    private static final int REWARDS_PANEL_Y = 238;
    private static final int REWARD_PANEL_WIDTH = 600;
    private static final int REWARDS_PANEL_HEIGHT = 92;
    /**
     * Premium tint, used for premium labels, milestone badges, the premium lock icon and the
     * premium edge of tooltips and cards.
     */
    private static final int PREMIUM_COLOR = -9146;
    private static final int GREEN_COLOR = -9181519;

    /**
     * One reward definition for a level in one lane, built from a bp_rewards row: display name,
     * decoded icon stack, count (shown when above 1) and tooltip lore lines.
     */
    private record Reward(String name, class_1799 icon, int count, List<String> lore) {
    }

    /**
     * One daily quest row from the "quests" array. color is already opaque ARGB, percent fills the
     * progress bar as a percentage, progress and target are printed as "progress/target", and
     * replaceable allows the per-quest reroll button.
     */
    private record Quest(
            String id,
            String category,
            int color,
            String description,
            String progress,
            String target,
            int percent,
            String extra,
            boolean done,
            int points,
            boolean replaceable
    ) {
    }

    /**
     * Reward definitions keyed by main-track level, or by the looped slot for repeating levels.
     * They are static so they survive closing and reopening the screen, and they are emptied only
     * when loadState sees a different stamp.
     */
    private static final Map<Integer, Reward> freeRewards = new HashMap<>();
    private static final Map<Integer, Reward> premiumRewards = new HashMap<>();
    /**
     * Starts at -1, so the first loadState always takes the stamp branch and records the server
     * stamp before any bp_rewards rows can be accepted.
     */
    private static long rewardStamp = -1;

    private LeaderboardScreen.Theme theme = LeaderboardScreen.DEFAULT_THEME;
    private final List<Button> buttons = new ArrayList<>();
    private final Map<String, Float> hoverAnimations = new HashMap<>();
    private final List<Quest> quests = new ArrayList<>();
    /**
     * One status character per main-track level, with index 0 for level 1, using the codes listed
     * above rewardStatus.
     */
    private String freeRewardCodes = "";
    private String premiumRewardCodes = "";
    private String coinItem = "";
    private String resetText = "";
    private String lastHoverKey = "";
    /**
     * Number of node slots on the track. With a reward cycle it becomes mainLevelCap plus the few
     * repeating slots in cycleLevels, not the player's real level range.
     */
    private int maxLevel = 200;
    private int currentLevel;
    private int experience;
    private int premiumPrice;
    private int rerollsLeft;
    private int myRank;
    private int hoveredLevel;
    /**
     * Number of rewards the server reports as claimable at once; a value above zero shows the
     * claim-all button.
     */
    private int bulkClaim;
    /**
     * Buy dialog state. buyTarget is the level the player asked for, and from, cost, balance, unit
     * price and max come from the matching bp_buy reply. buyCalculating stays true until that
     * reply arrives.
     */
    private int buyFrom;
    private int buyTarget;
    private int buyCost;
    private int buyBalance;
    private boolean buyOpen;
    private boolean buyCalculating;
    private int buyUnitPrice;
    private int buyMaxLevel = 200;
    private int mainLevelCap = 200;
    private int rewardCycle;
    private int topMainLevels = 200;
    /**
     * Real level numbers shown in the track slots after mainLevelCap, produced by cycleLevels and
     * indexed by slot minus mainLevelCap minus 1.
     */
    private int[] cycleLevels = new int[0];
    /**
     * Claimed ranges of repeating levels, mapping a range start to its inclusive end. rewardStatus
     * finds the range with floorEntry.
     */
    private final NavigableMap<Integer, Integer> repeatFreeMap = new TreeMap<>();
    private final NavigableMap<Integer, Integer> repeatPremiumMap = new TreeMap<>();
    /**
     * Time of the last startBuy call, used for a 300 ms debounce so a double click sends only one
     * buyquote.
     */
    private long lastBuyClick;
    private String tooltipText;
    private int tooltipX;
    private int tooltipY;
    private double[] buyDialogRect;

    private record Choice(String name, int amount) {
    }

    /**
     * A non-empty list opens the modal stage-choice dialog, which blocks scrolling, hover effects
     * and key 256 until a new state replaces it.
     */
    private final List<Choice> choices = new ArrayList<>();

    private boolean premiumActive;
    private boolean hoveredPremium;
    private boolean dragging;
    /**
     * Makes the first loadState after construction place the track scroll, in the same way a
     * season change does.
     */
    private boolean firstOpen = true;
    private boolean admin;
    /**
     * topOpen shows the admin ranking panel in place of the track. topLoaded turns false while a
     * request for topSeason is outstanding and true once bp_top fills topRows.
     */
    private boolean topOpen;
    private boolean topLoaded;

    private int playerCount;

    private int premiumPlayerCount;

    private int maxedPlayerCount;
    private int seasonNumber;
    private int activeSeason;
    private int pickSeason;
    private int topSeason;
    private long topSeasonEnd;
    private long seasonEnd;
    private long previewStart;
    private boolean preview;
    private boolean hasActiveSeason;
    private boolean individualRerolls;

    /**
     * One ranking row from bp_top. me is true whenever the row object has the "me" key, whatever
     * its value.
     */
    private record RankRow(int rank, String playerName, int level, int xp, int quests, boolean premium, boolean me, int coinLevels, int paidLevels) {
    }

    /**
     * True unless the state says the season is closed or claimOnly is set. It decides which
     * actions tryAction lets through.
     */
    private boolean seasonOpen = true;
    private boolean claimOnly;
    private final List<Integer> adminSeasons = new ArrayList<>();

    private long coinLevels;
    private long paidLevels;
    private static final int GROUP_CELL_SIZE = 38;
    private static final int GROUP_CELL_STEP = 43;
    private static final int FINAL_CARD_SIZE = 56;

    /**
     * Selects the grouped all-rewards view in place of the scrolling track. It is always reset
     * together with lastHoverKey so a stale hover key cannot pop a tooltip.
     */
    private boolean roadMode;
    private double roadScroll;
    private double roadScrollTarget;
    /**
     * Largest scroll offset for the all-rewards view. drawAllRewardsView measures it after laying
     * out its content, so each frame clamps with the value from the frame before.
     */
    private double rewardScrollMax;

    /**
     * Hash of the inputs buildGroups depends on. refreshGroups rebuilds both group lists only when
     * this changes or when both lists are empty.
     */
    private int cachedHash;

    /**
     * One tile in the all-rewards grid: every main-track level in one lane whose reward shares an
     * icon, or a name when there is no icon. It also carries the summed count, and how many of
     * those levels are collected or ready.
     */
    private record RewardGroup(
            String title,
            class_1799 icon,
            boolean premium,
            boolean locked,
            long total,
            List<Integer> levels,
            List<String> lore,
            int collected,
            int ready
    ) {
    }

    /**
     * Mutable accumulator used while scanning levels in buildGroups. Title, icon, lock flag and
     * lore come from the first level added, and the totals grow with each further level.
     */
    private static final class GroupBuilder {
        String title;
        class_1799 icon;
        boolean locked;
        long total;
        final List<Integer> levels = new ArrayList<>();
        List<String> lore;
        int collected;
        int ready;
    }

    /**
     * Start as immutable empty lists, which also makes refreshGroups rebuild on its first call.
     */
    private List<RewardGroup> premiumGroups = List.of();
    private List<RewardGroup> freeGroups = List.of();
    /**
     * Group under the pointer, set by drawGroupGrid and read by drawSelectedGroupCard once the
     * hover delay has passed. It is not cleared when the pointer leaves, but the card only shows
     * while a "g" hover key is active.
     */
    private RewardGroup selectedGroup;

    private final List<RankRow> topRows = new ArrayList<>();
    private double topScroll;
    private double topScrollTarget;
    private long lastTopAction;
    private long seasonEndTime;
    private long stampValue;
    /**
     * Frame timestamp used to compute the animation delta between method_25394 calls.
     */
    private long lastFrameNanos = System.nanoTime();
    /**
     * Start of the 220 ms slide-in animation, reset on first open and on season change.
     */
    private long animStart = System.currentTimeMillis();
    private long lastActionTime;
    /**
     * Time the last action was sent, or 0 when idle. While it is non-zero, most buttons are
     * disabled. After 4 seconds without a clearing loadState, the screen closes itself.
     */
    private long pendingAction;
    /**
     * Time the current hover key first appeared; tooltips wait 250 ms from this moment.
     */
    private long hoverSince;
    /**
     * Horizontal track scroll in design units, where 0 puts level 1 at the left edge. The target
     * is what input changes, and levelScroll eases toward it each frame unless the scrollbar is
     * being dragged.
     */
    private double levelScroll;
    private double levelScrollTarget;

    private double uiScale = 1.0;
    private double offsetX;
    private double offsetY;
    /**
     * Vertical slide-in offset in design units. It is added both in the matrix translation and in
     * the local mouse conversion, so hit tests line up with the shifted drawing.
     */
    private double slideOffset;
    /**
     * Distance from the thumb's left edge to the grab point, so the thumb does not jump under the
     * cursor while dragging.
     */
    private double dragGrab;
    private double tooltipAnchorX;
    private double tooltipAnchorY;

    public BattlePassScreen() {
        super(class_2561.method_43470("Боевой пропуск"));
    }

    @Override public boolean method_25421() {
        return false;
    }

    /**
     * Empty body: the background is painted by LeaderboardScreen.drawBackground at the start of
     * method_25394 instead.
     */
    @Override public void method_25420(class_332 gfx, int mouseX, int mouseY, float partialTick) {
    }

    @Override protected void method_57734(class_332 gfx) {
    }

    private static String getString(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    private static int getInt(JsonObject object, String key, int fallback) {
        return object.has(key) ? object.get(key).getAsInt() : fallback;
    }

    /**
     * Turns a Base64 item string from a reward row into a stack. Empty input, no loaded world (its
     * registries are needed for parsing), oversized data or any parse failure all return the
     * fallback stack class_1799.field_8037, so callers never see null.
     */
    private static class_1799 decodeItemStack(String encoded) {
        class_310 client = class_310.method_1551();
        if (encoded.isEmpty() || client.field_1687 == null) {
            return class_1799.field_8037;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(encoded);

            // Rejects payloads larger than 8192 decoded bytes before any NBT parsing takes place.
            if (bytes.length > 8192) {
                return class_1799.field_8037;
            }
            // The 1_048_576 value is handed to the NBT reader as its limit through
            // class_2505.method_53899, in addition to the raw byte cap above.
            class_2487 tag = class_2507.method_10629(new ByteArrayInputStream(bytes), class_2505.method_53899(1_048_576L));
            return class_1799.field_24671
                    .parse(client.field_1687.method_30349().method_57093(class_2509.field_11560), tag)
                    .result()
                    .orElse(class_1799.field_8037);
        } catch (Exception ignored) {
            return class_1799.field_8037;
        }
    }

    /**
     * Replaces the screen state with a full snapshot. The order matters: the stamp check runs
     * before reward codes are read, mainLevelCap and rewardCycle are set before cycleLevels and
     * maxLevel are derived from them, and previousSeason is captured before seasonNumber is
     * overwritten. Each call also clears pendingAction and closes the buy dialog.
     */
    public void loadState(JsonObject object) {
        theme = getString(object, "theme").equals("v1") ? LeaderboardScreen.V1_THEME : LeaderboardScreen.DEFAULT_THEME;
        stampValue = object.has("stamp") ? object.get("stamp").getAsLong() : 0L;
        // A new stamp means the reward definitions changed, so both static caches are emptied.
        // From here on, onMessage drops bp_rewards rows that carry a different stamp.
        if (stampValue != rewardStamp) {
            freeRewards.clear();
            premiumRewards.clear();
            rewardStamp = stampValue;
        }
        // maxLevel is kept at 1 or more; the scroll thumb width divides by maxLevel * 50.0.
        maxLevel = Math.max(1, getInt(object, "max", 200));
        currentLevel = getInt(object, "level", 1);
        experience = getInt(object, "exp", 0);
        mainLevelCap = getInt(object, "mainLevels", maxLevel);
        rewardCycle = getInt(object, "rewardCycle", 0);
        // Example: mainLevels 200, rewardCycle 10, level 150 gives slots [201, 202, 203, 204, 205,
        // 210], so maxLevel becomes 206. Without a cycle, the array is empty and maxLevel stays as
        // sent.
        cycleLevels = rewardCycle > 0 ? cycleLevels(mainLevelCap, rewardCycle, currentLevel) : new int[0];
        if (rewardCycle > 0) {
            maxLevel = mainLevelCap + cycleLevels.length;
        }
        readRepeatRanges(object, "repeatFree", repeatFreeMap);
        readRepeatRanges(object, "repeatPremium", repeatPremiumMap);
        premiumActive = object.has("premium") && object.get("premium").getAsBoolean();
        premiumPrice = getInt(object, "price", 0);
        coinItem = getString(object, "coin");
        rerollsLeft = getInt(object, "rerolls", 0);
        resetText = getString(object, "reset");
        // The server sends seconds remaining, which become an absolute client time here. A
        // negative value counts as zero, and a missing key leaves 0, which hides the season title
        // in the header.
        seasonEndTime = object.has("season") ? System.currentTimeMillis() + Math.max(0L, object.get("season").getAsLong()) * 1000L : 0L;
        admin = object.has("admin") && object.get("admin").getAsBoolean();
        bulkClaim = getInt(object, "bulk", 0);
        freeRewardCodes = getString(object, "free");

        premiumRewardCodes = getString(object, "prem");
        int previousSeason = seasonNumber;
        seasonNumber = getInt(object, "seasonNumber", 0);
        claimOnly = object.has("claimOnly") && object.get("claimOnly").getAsBoolean();
        // claimOnly always forces the season closed. Otherwise a missing "seasonOpen" key means
        // open.
        seasonOpen = !claimOnly && (!object.has("seasonOpen") || object.get("seasonOpen").getAsBoolean());
        hasActiveSeason = object.has("activeSeason");
        activeSeason = getInt(object, "activeSeason", seasonNumber);
        // Preview is honoured only for admins, and previewStart and seasonEnd are read only while
        // previewing.
        preview = admin && object.has("preview") && object.get("preview").getAsBoolean();
        individualRerolls = object.has("individualRerolls") && object.get("individualRerolls").getAsBoolean();
        previewStart = preview && object.has("previewStart") ? object.get("previewStart").getAsLong() : 0L;
        seasonEnd = preview && object.has("seasonEnd") ? object.get("seasonEnd").getAsLong() : 0L;
        adminSeasons.clear();
        if (admin && object.has("adminSeasons")) {
            for (JsonElement element : object.getAsJsonArray("adminSeasons")) {
                adminSeasons.add(element.getAsInt());
            }
        }
        // First admin season different from the current one. 0 means there is none, which hides
        // the season-switch button.
        pickSeason = adminSeasons.stream().filter(season -> season != seasonNumber).findFirst().orElse(0);
        // Non-admins always lose cached ranking data. Admins keep it unless the season changed, so
        // the top panel survives routine refreshes.
        if (!admin || seasonNumber != previousSeason) {
            topRows.clear();
            topLoaded = false;
            topOpen = false;
            topSeason = seasonNumber;
        }
        quests.clear();
        if (object.has("quests")) {
            for (JsonElement element : object.getAsJsonArray("quests")) {
                JsonObject questObject = element.getAsJsonObject();
                int color;
                try {
                    // "#RRGGBB" becomes opaque ARGB, so "#FF8800" gives 0xFFFF8800. A missing or
                    // non-hex value throws NumberFormatException and falls back to the theme
                    // accent.
                    color = 0xFF000000 | Integer.parseInt(getString(questObject, "color").replace("#", ""), 16);
                } catch (NumberFormatException ignored) {
                    color = theme.accent();
                }
                quests.add(new Quest(
                        getString(questObject, "id"),
                        getString(questObject, "cat"),
                        color,
                        getString(questObject, "d"),
                        getString(questObject, "pr"),
                        getString(questObject, "tg"),
                        getInt(questObject, "pc", 0),
                        getString(questObject, "ex"),
                        questObject.has("done") && questObject.get("done").getAsBoolean(),
                        getInt(questObject, "pts", 0),
                        questObject.has("replaceable") && questObject.get("replaceable").getAsBoolean()
                ));
            }
        }
        // Fresh state ends the in-flight lock and cancels the 4-second auto-close in method_25394.
        pendingAction = 0L;
        buyOpen = false;
        choices.clear();
        // Any non-empty "choice" array opens the stage-choice dialog until a later state arrives
        // without it.
        if (object.has("choice")) {
            for (JsonElement element : object.getAsJsonArray("choice")) {
                JsonObject choiceObject = element.getAsJsonObject();
                choices.add(new Choice(getString(choiceObject, "n"), getInt(choiceObject, "a", 0)));
            }
        }
        // Places the first claimable level two slots right of the track start. Example: next
        // claimable 12 gives 11 * 50 - 100 = 450, then clampScroll. Both values are set so there
        // is no easing jump.
        if (firstOpen || seasonNumber != previousSeason) {
            firstOpen = false;
            animStart = System.currentTimeMillis();
            levelScroll = levelScrollTarget = clampScroll((findNextClaimable() - 1.0) * LEVEL_STEP - 100.0);
            dragging = false;
            lastHoverKey = "";
        }
    }

    /**
     * Merges smaller server messages into the current state; unknown types are ignored.
     */
    public void onMessage(String type, JsonObject object) {
        if (type.equals("bp_rank")) {
            myRank = getInt(object, "rank", 0);
        } else if (type.equals("bp_buy")) {
            // A quote counts only while the dialog is still open for the level it was requested
            // for. A late reply after cancelling or picking another level is dropped.
            if (!buyOpen || getInt(object, "target", -1) != buyTarget) {
                return;
            }
            buyFrom = getInt(object, "from", 0);
            buyCost = getInt(object, "cost", 0);
            buyBalance = getInt(object, "balance", 0);
            buyUnitPrice = getInt(object, "unit", 0);
            buyMaxLevel = getInt(object, "max", 200);
            buyCalculating = false;
        } else if (type.equals("bp_top")) {
            // The ranking is kept only for admins and only if it is for the season last requested.
            // A reply without "seasonNumber" is taken to be for topSeason.
            if (!admin || getInt(object, "seasonNumber", topSeason) != topSeason) {
                return;
            }
            topSeasonEnd = object.has("seasonEnd") ? object.get("seasonEnd").getAsLong() : 0L;
            topRows.clear();
            for (JsonElement element : object.getAsJsonArray("rows")) {
                JsonObject rowObject = element.getAsJsonObject();
                topRows.add(new RankRow(
                        getInt(rowObject, "r", 0),
                        getString(rowObject, "n"),
                        getInt(rowObject, "lv", 0),
                        getInt(rowObject, "xp", 0),
                        getInt(rowObject, "q", 0),
                        rowObject.has("pr") && rowObject.get("pr").getAsBoolean(),
                        rowObject.has("me"),
                        getInt(rowObject, "cl", 0),
                        getInt(rowObject, "pl", 0)
                ));
            }

            topMainLevels = getInt(object, "mainLevels", mainLevelCap);
            playerCount = getInt(object, "players", 0);
            premiumPlayerCount = getInt(object, "premium", 0);

            maxedPlayerCount = getInt(object, "maxed", 0);
            coinLevels = object.has("coinLevels") ? object.get("coinLevels").getAsLong() : 0L;
            paidLevels = object.has("paidLevels") ? object.get("paidLevels").getAsLong() : 0L;
            topLoaded = true;
        } else if (type.equals("bp_rewards")) {
            // Rows from an older reward stamp are ignored so they cannot fill the freshly cleared
            // caches. Each row goes to the premium or free map by its "p" flag, keyed by "lv".
            if (object.get("stamp").getAsLong() != rewardStamp) {
                return;
            }
            for (JsonElement element : object.getAsJsonArray("rows")) {
                JsonObject rowObject = element.getAsJsonObject();
                List<String> lore = new ArrayList<>();
                for (JsonElement line : rowObject.getAsJsonArray("l")) {
                    lore.add(line.getAsString());
                }
                Reward reward = new Reward(
                        getString(rowObject, "n"),
                        decodeItemStack(getString(rowObject, "s")),
                        getInt(rowObject, "c", 1),
                        lore
                );
                (rowObject.get("p").getAsBoolean() ? premiumRewards : freeRewards).put(getInt(rowObject, "lv", 0), reward);
            }
        }
    }

    /**
     * Reads a flat array of start/end pairs. Example: [201, 205, 211, 212] gives {201→205,
     * 211→212}. A trailing unpaired value is skipped, and a missing key leaves the map empty.
     */
    private static void readRepeatRanges(JsonObject object, String key, NavigableMap<Integer, Integer> map) {
        map.clear();
        if (!object.has(key)) {
            return;
        }
        JsonArray array = object.getAsJsonArray(key);
        for (int index = 0; index + 1 < array.size(); index += 2) {
            map.put(array.get(index).getAsInt(), array.get(index + 1).getAsInt());
        }
    }

    /**
     * Main-track levels map to themselves. Repeating levels fold onto the slots mainLevelCap+1 ..
     * mainLevelCap+rewardCycle. Example: cap 200, cycle 10, level 217 gives 201 + (16 % 10) = 207.
     */
    private Reward rewardAt(boolean premium, int level) {
        int effective = rewardCycle > 0 && level > mainLevelCap
                ? mainLevelCap + 1 + ((level - mainLevelCap - 1) % rewardCycle)
                : level;
        return (premium ? premiumRewards : freeRewards).get(effective);
    }

    // Status codes: 'c' claimed, 'r' ready to claim, 'l' level not reached, 'p' premium needed,
    // 'v' preview, 's' secret, '-' no reward.
    private char rewardStatus(boolean premium, int level) {
        // Repeating levels take their status from live data instead of the code strings. A level
        // inside a claimed range is 'c'. Example: ranges {201→205}, level 203 gives floorEntry 201
        // with end 205, so claimed, while level 207 is past 205 and falls through.
        if (rewardCycle > 0 && level > mainLevelCap) {
            if (preview) {
                return 'v';
            }
            var entry = (premium ? repeatPremiumMap : repeatFreeMap).floorEntry(level);
            if (entry != null && level <= entry.getValue()) {
                return 'c';
            }
            if (level > currentLevel) {
                return 'l';
            }
            // Repeating levels never report 's' or '-'; a reached one is 'p' without the pass and
            // 'r' with it.
            return premium && !premiumActive ? 'p' : 'r';
        }
        String codes = premium ? premiumRewardCodes : freeRewardCodes;
        // Any level past the end of the code string, including every level when the string is
        // empty, reads as '-' (no reward). Callers always pass levels of 1 or more.
        return level - 1 < codes.length() ? codes.charAt(level - 1) : '-';
    }

    // Up to five regular repeating levels past the main track, followed by the next milestone level.
    static int[] cycleLevels(int mainLevels, int cycle, int current) {
        // Counting starts from the later of the first repeating level and the player's level, and
        // uses long so the loop and the milestone formula cannot overflow near Integer.MAX_VALUE.
        long start = Math.max(mainLevels + 1L, current);
        int[] levels = new int[6];
        int count = 0;
        for (long level = start; count < 5 && level < Integer.MAX_VALUE; level++) {
            // Levels whose distance from mainLevels is a multiple of cycle are milestones, so they
            // are left out of the five regular slots.
            if ((level - mainLevels) % cycle != 0) {
                levels[count++] = (int) level;
            }
        }
        // Rounds start up to the next milestone. Example: mainLevels 200, cycle 10, start 213
        // gives 213 + (10 - 3) % 10 = 220. When start is itself a milestone (210), the added term
        // is 0, so 210 is appended after the larger regular levels 211–215.
        long next = start + (cycle - (start - mainLevels) % cycle) % cycle;
        if (next < Integer.MAX_VALUE) {
            levels[count++] = (int) next;
        }
        // Trims the six-element buffer when fewer slots were filled near the int limit.
        return Arrays.copyOf(levels, count);
    }

    /**
     * Returns a track slot, not always a real level. It is the first main level with a ready
     * reward in either lane. Failing that, it is the first repeating slot if the player is past
     * the main track, otherwise the current level clamped to [1, maxLevel]. loadState uses it to
     * place the initial scroll.
     */
    private int findNextClaimable() {
        int limit = Math.min(currentLevel, mainLevelCap);
        for (int level = 1; level <= limit; level++) {
            if (rewardStatus(false, level) == 'r' || rewardStatus(true, level) == 'r') {
                return level;
            }
        }
        if (rewardCycle > 0 && currentLevel > mainLevelCap && cycleLevels.length > 0) {
            return mainLevelCap + 1;
        }
        return Math.max(1, Math.min(maxLevel, currentLevel));
    }

    /**
     * Track content is maxLevel * 50 units wide. The 518-unit visible track and 6 more are
     * subtracted. Example: maxLevel 206 gives 10300 - 524 = 9776, and short tracks give 0, which
     * hides the scrollbar.
     */
    private double maxScroll() {
        return Math.max(0.0, maxLevel * 50.0 - 6.0 - TRACK_LENGTH);
    }

    private double clampScroll(double value) {
        return Math.clamp(value, 0.0, maxScroll());
    }

    /**
     * Sends at most one action per 150 ms and only while nothing is pending. When the season is
     * closed, only navigation ("back", "stage", "season") always goes through; claims need
     * claimOnly and "reroll_quest" needs preview. Returns whether the action was sent, which the
     * key 256 handler relies on.
     */
    private boolean tryAction(String action, String argument) {
        long now = System.currentTimeMillis();
        if (now - lastActionTime < 150 || pendingAction > 0) {
            return false;
        }
        if (!seasonOpen) {
            switch (action) {
                case "back", "stage", "season" -> {
                }
                case "claim", "claimall" -> {
                    if (!claimOnly) {
                        return false;
                    }
                }
                case "reroll_quest" -> {
                    if (!preview) {
                        return false;
                    }
                }
                default -> {
                    return false;
                }
            }
        }
        // Setting pendingAction disables every button that checks pendingAction == 0 until
        // loadState clears it.
        lastActionTime = now;
        ActionSender.send(action, argument);
        pendingAction = now;
        return true;
    }

    /**
     * Plays the menu click sound when field_22787 is present; otherwise it does nothing.
     */
    private void playClickSound() {
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(class_1109.method_4757(
                    class_3414.method_47908(class_2960.method_60655("workshop47", "menu_button_1")),
                    1.0F,
                    0.5F
            ));
        }
    }

    /**
     * Frame-rate-independent easing of a 0–1 hover value per key. Example: at 60 fps (delta ≈
     * 0.0167) each frame covers 1 - e^-0.233 ≈ 21% of the remaining gap, so about 0.21 after the
     * first hovered frame. Values persist per key for the lifetime of the screen.
     */
    private float animateHover(String key, boolean hovered, double delta) {
        float current = hoverAnimations.getOrDefault(key, 0.0F);
        float next = current + (float) (((hovered ? 1 : 0) - current) * (1.0 - Math.exp(-14.0 * delta)));
        hoverAnimations.put(key, next);
        return next;
    }

    /**
     * Scales the colour's existing alpha instead of replacing it. Example: 0xFF alpha at 0.5
     * becomes round(127.5) = 128, while fully transparent colours stay transparent. Alpha is
     * clamped to [0, 1].
     */
    private static int withAlpha(int color, double alpha) {
        return ((int) Math.round(((color >>> 24) & 0xFF) * Math.clamp(alpha, 0.0, 1.0)) << 24) | (color & 0xFFFFFF);
    }

    /**
     * Interpolates alpha linearly here and takes RGB from LayoutMath.blendColor, so translucent
     * fills can fade in as well as change colour.
     */
    private static int blendColor(int from, int to, double t) {
        return ((int) Math.round(((from >>> 24) & 0xFF) + (((to >>> 24) & 0xFF) - ((from >>> 24) & 0xFF)) * Math.clamp(t, 0.0, 1.0)) << 24)
                | (LayoutMath.blendColor(from, to, t) & 0xFFFFFF);
    }

    /**
     * Paints the fill, then one-unit top and bottom edges across the full width. The side edges
     * are inset by one row at each end, so no corner pixel is painted twice and a translucent edge
     * colour stays even.
     */
    private static void drawFrame(class_332 gfx, int x, int y, int w, int h, int fill, int edge) {
        gfx.method_25294(x, y, x + w, y + h, fill);
        gfx.method_25294(x, y, x + w, y + 1, edge);
        gfx.method_25294(x, y + h - 1, x + w, y + h, edge);
        gfx.method_25294(x, y + 1, x + 1, y + h - 1, edge);
        gfx.method_25294(x + w - 1, y + 1, x + w, y + h - 1, edge);
    }

    /**
     * Draws four L-shaped corner brackets, each arm size units long and one unit thick, sitting
     * two units outside the rectangle.
     */
    private static void drawCornerBrackets(class_332 gfx, int x, int y, int w, int h, int color, int size) {
        gfx.method_25294(x - 2, y - 2, x + size, y - 1, color);
        gfx.method_25294(x - 2, y - 2, x - 1, y + size, color);
        gfx.method_25294(x + w - size, y - 2, x + w + 2, y - 1, color);
        gfx.method_25294(x + w + 1, y - 2, x + w + 2, y + size, color);
        gfx.method_25294(x - 2, y + h + 1, x + size, y + h + 2, color);
        gfx.method_25294(x - 2, y + h - size, x - 1, y + h + 2, color);
        gfx.method_25294(x + w - size, y + h + 1, x + w + 2, y + h + 2, color);
        gfx.method_25294(x + w + 1, y + h - size, x + w + 2, y + h + 2, color);
    }

    /**
     * align below 0 is left-aligned, 0 is centred (half width rounded down by integer division),
     * and above 0 is right-aligned at x. Coordinates are rounded to whole design units.
     */
    private void drawText(class_332 gfx, class_2561 text, double x, double y, int color, int align) {
        int width = field_22793.method_27525(text);
        gfx.method_27535(
                field_22793,
                text,
                (int) Math.round(x) + (align < 0 ? 0 : (align == 0 ? -width / 2 : -width)),
                (int) Math.round(y),
                color
        );
    }

    /**
     * Removes one trailing character at a time until text plus "…" fits. If nothing fits, the
     * result is just "…", which can still be wider than maxWidth.
     */
    private String ellipsize(String text, int maxWidth) {
        if (field_22793.method_1727(text) <= maxWidth) {
            return text;
        }
        String shown = text;
        while (!shown.isEmpty() && field_22793.method_1727(shown + "…") > maxWidth) {
            shown = shown.substring(0, shown.length() - 1);
        }
        return shown + "…";
    }

    /**
     * Design-to-screen conversion for ItemOutlineRenderer.drawItem, which is given screen-space
     * positions, scale and clip instead of relying on the scaled matrix.
     */
    private double toScreenX(double x) {
        return offsetX + x * uiScale;
    }

    /**
     * slideOffset is added before scaling, matching the translation applied to the matrix stack
     * in method_25394.
     */
    private double toScreenY(double y) {
        return offsetY + (y + slideOffset) * uiScale;
    }

    /**
     * Rounds outward (floor for the start, ceil for the end) so the screen-space clip fully covers
     * the design rectangle. Width and height are never negative.
     */
    private class_8030 toScaledRect(int x, int y, int w, int h) {
        int left = (int) Math.floor(toScreenX(x));
        int top = (int) Math.floor(toScreenY(y));
        int right = (int) Math.ceil(toScreenX(x + w));
        int bottom = (int) Math.ceil(toScreenY(y + h));
        return new class_8030(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
    }

    /**
     * Draws a button and, when it is enabled and onClick is non-null, registers a click target.
     * Targets registered later sit on top because the click handler searches from the end. A
     * disabled button draws dimmed and is never registered. style 1 draws the accent look with a
     * top sheen, and any other value the plain look.
     */
    private void drawButton(
            class_332 gfx,
            String id,
            int x,
            int y,
            int w,
            int h,
            class_2561 label,
            boolean enabled,
            int style,
            double mouseX,
            double mouseY,
            double delta,
            Runnable onClick
    ) {
        boolean hovered = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        float anim = animateHover("btn:" + id, hovered, delta);
        if (!enabled) {
            drawFrame(gfx, x, y, w, h, withAlpha(theme.button(), 0.7), withAlpha(theme.border(), 0.7));
            drawText(gfx, label, x + w / 2.0, y + (h - 8) / 2.0, withAlpha(theme.mutedText(), 0.8), 0);
            return;
        }
        if (style == 1) {
            drawFrame(
                    gfx,
                    x,
                    y,
                    w,
                    h,
                    blendColor(withAlpha(theme.accent(), 0.35), withAlpha(theme.accent(), 0.6), anim),
                    LayoutMath.blendColor(theme.accent(), 0xFFFFFFFF, anim * 0.6)
            );
            gfx.method_25296(x + 1, y + 1, x + w - 1, y + h / 2, 0x30FFFFFF, 0x00FFFFFF);
        } else {
            drawFrame(gfx, x, y, w, h, blendColor(theme.button(), theme.categoryBottom(), anim), LayoutMath.blendColor(theme.border(), theme.borderHover(), anim));
        }
        // Labels on styled buttons are always fully blended to white; plain buttons whiten only as
        // the hover animation rises.
        drawText(gfx, label, x + w / 2.0, y + (h - 8) / 2.0, LayoutMath.blendColor(theme.text(), 0xFFFFFF, style > 0 ? 1.0 : anim), 0);
        if (onClick != null) {
            buttons.add(new Button(x, y, w, h, onClick));
        }
    }

    /**
     * Per-frame order: measure time and scale, reset click targets and tooltip, paint background,
     * apply slide-in, check the pending timeout, ease scroll, then under the scaled matrix draw
     * header buttons, the active body, footer hint, delayed tooltips and finally any modal dialog
     * on top.
     */
    @Override
    public void method_25394(class_332 gfx, int mouseX, int mouseY, float partialTick) {
        long nanoTime = System.nanoTime();
        // Delta is capped at 0.1 s so a stalled frame does not snap every easing animation to its
        // end.
        double delta = Math.min(0.1, (nanoTime - lastFrameNanos) / 1_000_000_000.0);
        lastFrameNanos = nanoTime;
        long now = System.currentTimeMillis();
        // Example: a 1366×768 window gives min(2.134, 2.133) = 2.133, so offsetX = (1366 -
        // 1365.33) / 2 ≈ 0.33 and offsetY = 0.
        uiScale = Math.min((double) field_22789 / DESIGN_WIDTH, (double) field_22790 / DESIGN_HEIGHT);
        offsetX = (field_22789 - DESIGN_WIDTH * uiScale) / 2;
        offsetY = (field_22790 - DESIGN_HEIGHT * uiScale) / 2;
        // Click targets are rebuilt from scratch each frame, so a click always hits what was drawn
        // in the latest frame.
        buttons.clear();
        tooltipText = null;
        LeaderboardScreen.drawBackground(gfx, theme, field_22789, field_22790, now);
        double progress = Math.min(1.0, (now - animStart) / 220.0);
        // Slide-in offset that eases from 10 down to 0 during the first 220 ms.
        slideOffset = (1.0 - (1.0 - Math.pow(1.0 - progress, 3.0))) * 10.0;
        // Mouse position in design units, with the slide-in offset removed to match the translated
        // drawing.
        double localX = (mouseX - offsetX) / uiScale;
        double localY = (mouseY - offsetY) / uiScale - slideOffset;
        // While a dialog is open, everything underneath gets (-1, -1) as the pointer so nothing
        // highlights. Dialog buttons still get the real local coordinates further down.
        boolean dialogOpen = !choices.isEmpty() || buyOpen;
        double hoverX = dialogOpen ? -1 : localX;
        double hoverY = dialogOpen ? -1 : localY;
        // Auto-close when the last action has had no loadState within 4 seconds. It returns before
        // the matrix push, so no pop is needed.
        if (pendingAction > 0 && now - pendingAction > 4000) {
            method_25419();
            return;
        }
        // While dragging, dragTo sets levelScroll directly, so the easing step is skipped to avoid
        // fighting it.
        if (!dragging) {
            levelScroll += (levelScrollTarget - levelScroll) * (1.0 - Math.exp(-16.0 * delta));
        }
        Matrix3x2fStack stack = gfx.method_51448();
        stack.pushMatrix();
        stack.translate((float) offsetX, (float) (offsetY + slideOffset * uiScale));
        stack.scale((float) uiScale, (float) uiScale);
        String hoveredKey = "";
        class_5250 profileLabel = class_2561.method_43470("‹ В профиль");
        int backWidth = field_22793.method_27525(profileLabel) + 24;
        drawButton(gfx, "back", MARGIN, 18, backWidth, BUTTON_HEIGHT, profileLabel, pendingAction == 0, 0, hoverX, hoverY, delta, () -> {
            playClickSound();
            tryAction("back", "");
        });
        // headerX tracks the right edge of the left-side header content, so the right-side buttons
        // can check whether their labels fit.
        int headerX = MARGIN + backWidth;
        if (seasonEndTime > 0) {
            String seasonTitle = seasonNumber > 0 ? "Сезон " + seasonNumber : "Боевой пропуск";
            if (claimOnly) {
                seasonTitle = "До нового сезона";
            } else if (!preview && seasonOpen) {
                seasonTitle += " · До конца";
            }
            String seasonTime = preview ? "Предпросмотр"
                    : (!seasonOpen && !claimOnly) ? "Завершён" : formatDuration(seasonEndTime - now);
            int titleX = headerX + 12;
            drawText(gfx, class_2561.method_43470(seasonTitle), titleX, 19, theme.mutedText(), -1);
            drawText(gfx, class_2561.method_43470(seasonTime), titleX, 29, -1, -1);
            // The header's left block ends at the wider of the title and the time text.
            headerX = titleX + Math.max(field_22793.method_1727(seasonTitle), field_22793.method_1727(seasonTime));
        }
        // The top-right buttons show only in these states. None of the action buttons appear in
        // preview except the season switch, which then leads back to the active season.
        boolean hasPremiumButton = !preview && (premiumActive || seasonOpen);
        boolean hasClaimAllButton = !preview && bulkClaim > 0 && !topOpen && !roadMode && (seasonOpen || claimOnly);
        boolean hasTopButton = !preview && admin;
        boolean hasSeasonButton = admin && pickSeason > 0 && hasActiveSeason;
        int seasonPick = preview ? activeSeason : pickSeason;
        // Reserves room for the fixed-width premium (150) and top (60) buttons plus 6-unit gaps
        // first, leaving the rest for the variable-width labels.
        int buttonsX = DESIGN_WIDTH - MARGIN;
        if (hasPremiumButton) {
            buttonsX -= 150 + 6;
        }
        if (hasTopButton) {
            buttonsX -= 60 + 6;
        }
        // Label sets from longest to shortest, each holding claim-all, all-rewards and
        // season-switch text. The loop below takes the first set whose buttons (text width + 24,
        // plus a 6 gap each) still leave at least 4 units right of headerX, and falls back to the
        // shortest set.
        String[][] labelSets = {
                {"Забрать всё · " + bulkClaim, "Все награды", preview ? "К сезону " + activeSeason : "Сезон " + pickSeason + " ›"},
                {"Всё · " + bulkClaim, "Все награды", preview ? "‹ Сезон " + activeSeason : "Сезон " + pickSeason + " ›"},
                {"Всё · " + bulkClaim, "Награды", preview ? "‹ С" + activeSeason : "С" + pickSeason + " ›"}
        };
        String[] labels = labelSets[labelSets.length - 1];
        for (String[] candidate : labelSets) {
            int room = buttonsX;
            if (hasClaimAllButton) {
                room -= field_22793.method_1727(candidate[0]) + 24 + 6;
            }
            room -= field_22793.method_1727(candidate[1]) + 24 + 6;
            if (hasSeasonButton) {
                room -= field_22793.method_1727(candidate[2]) + 24 + 6;
            }
            if (room >= headerX + 4) {
                labels = candidate;
                break;
            }
        }
        // Buttons are laid out right to left in this order: premium, top, claim-all, all-rewards,
        // season switch. x moves left by each width plus a 6-unit gap.
        int x = DESIGN_WIDTH - MARGIN;
        if (hasPremiumButton) {
            x -= 150;
            // With an active pass, a static badge is drawn instead of a button, so it registers no
            // click target.
            if (premiumActive) {
                drawFrame(gfx, x, 18, 150, BUTTON_HEIGHT, withAlpha(PREMIUM_COLOR, 0.12), PREMIUM_COLOR);
                drawText(gfx, class_2561.method_43470("Премиум активен").method_54663(PREMIUM_COLOR & 0xFFFFFF), x + 75, 24, -1, 0);
            } else {
                drawButton(gfx, "prem", x, 18, 150, BUTTON_HEIGHT,
                        class_2561.method_43470("Купить премиум · " + LayoutMath.groupDigits(premiumPrice) + " ")
                                .method_10852(class_2561.method_43470(coinItem).method_54663(0xFFFFFF)),
                        pendingAction == 0 && seasonOpen, 1, hoverX, hoverY, delta, () -> {
                            playClickSound();
                            tryAction("premium", "");
                        });
            }
            x -= 6;
        }
        if (hasTopButton) {
            x -= 60;
            drawButton(gfx, "top", x, 18, 60, BUTTON_HEIGHT, class_2561.method_43470("Топ"), pendingAction == 0, topOpen ? 1 : 0, hoverX, hoverY, delta, this::toggleTopPanel);
            x -= 6;
        }
        if (hasClaimAllButton) {
            int width = field_22793.method_1727(labels[0]) + 24;
            x -= width;
            drawButton(gfx, "all", x, 18, width, BUTTON_HEIGHT, class_2561.method_43470(labels[0]), pendingAction == 0, 1, hoverX, hoverY, delta, () -> {
                playClickSound();
                tryAction("claimall", "");
            });
            x -= 6;
        }
        int allRewardsWidth = field_22793.method_1727(labels[1]) + 24;
        x -= allRewardsWidth;
        drawButton(gfx, "allRewards", x, 18, allRewardsWidth, BUTTON_HEIGHT, class_2561.method_43470(labels[1]), true, roadMode ? 1 : 0, hoverX, hoverY, delta, () -> {
            playClickSound();
            if (roadMode) {
                roadMode = false;
                lastHoverKey = "";
            } else {
                openRoadMode();
            }
        });
        x -= 6;
        if (hasSeasonButton) {
            int width = field_22793.method_1727(labels[2]) + 24;
            // seasonPick is the active season while previewing and pickSeason otherwise, so the
            // same button both enters and leaves a preview.
            drawButton(gfx, "seasonSwitch", x - width, 18, width, BUTTON_HEIGHT, class_2561.method_43470(labels[2]), pendingAction == 0, 0, hoverX, hoverY, delta, () -> {
                playClickSound();
                tryAction("season", Integer.toString(seasonPick));
            });
        }
        // Regular mode shows the level header, then the top panel, the all-rewards view or the
        // track with quests, in that priority. Preview mode shows a header with the start
        // countdown and end date, and quests only when individual rerolls are on.
        if (!preview) {
            drawMainHeader(gfx, now);
            if (topOpen) {
                drawTopPanel(gfx, hoverX, hoverY, delta, now);
            } else if (roadMode) {
                hoveredKey = drawAllRewardsView(gfx, hoverX, hoverY, delta, now);
            } else {
                hoveredKey = drawTrack(gfx, hoverX, hoverY, delta, now);
                if (seasonOpen) {
                    drawQuestsPanel(gfx, hoverX, hoverY, delta);
                }
            }
        } else {
            drawFrame(gfx, MARGIN, HEADER_Y, PANEL_WIDTH, HEADER_HEIGHT, theme.panel(), theme.border());
            drawCornerBrackets(gfx, MARGIN, HEADER_Y, PANEL_WIDTH, HEADER_HEIGHT, theme.borderHover(), 8);
            drawText(gfx, class_2561.method_43470("Награды сезона " + seasonNumber), MARGIN + 12, HEADER_Y + 9, -1, -1);
            if (previewStart > now) {
                drawText(gfx, class_2561.method_43470("До начала сезона"), DESIGN_WIDTH - MARGIN - 12, HEADER_Y + 9, theme.mutedText(), 1);
                drawText(gfx, class_2561.method_43470(formatDuration(previewStart - now)), DESIGN_WIDTH - MARGIN - 12, HEADER_Y + 24, theme.text(), 1);
            }
            if (seasonEnd > 0) {
                drawText(
                        gfx,
                        class_2561.method_43470("Окончание сезона · " + Instant.ofEpochMilli(seasonEnd).atZone(ZoneId.of("Europe/Moscow")).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")) + " МСК"),
                        MARGIN + 12,
                        HEADER_Y + 24,
                        theme.mutedText(),
                        -1
                );
            }
            if (roadMode) {
                hoveredKey = drawAllRewardsView(gfx, hoverX, hoverY, delta, now);
            } else {
                hoveredKey = drawTrack(gfx, hoverX, hoverY, delta, now);
                if (individualRerolls) {
                    drawQuestsPanel(gfx, hoverX, hoverY, delta);
                }
            }
        }
        // The repeating-rewards footer appears once the end of the main track is near the right
        // edge. Example: cap 200 puts its right end at 96 + 200 * 50 - scroll, so the footer shows
        // for scroll above 9482.
        if (!topOpen && !roadMode && cycleLevels.length > 0 && TRACK_X + (mainLevelCap * LEVEL_STEP) - levelScroll < TRACK_X + TRACK_LENGTH) {
            drawText(
                    gfx,
                    class_2561.method_43470("После " + mainLevelCap + "-го уровня награды повторяются по кругу"),
                    DESIGN_WIDTH / 2.0,
                    336.0,
                    theme.text(),
                    0
            );
            drawText(
                    gfx,
                    class_2561.method_43470("Каждые " + rewardCycle + " уровней — по 5 премиум-ключей в каждой ветке"),
                    DESIGN_WIDTH / 2.0,
                    348.0,
                    PREMIUM_COLOR,
                    0
            );
        } else if (roadMode) {
            drawText(
                    gfx,
                    class_2561.method_43470("Колёсико — листать · Нажмите на награду, чтобы найти её на треке · Esc — назад"),
                    DESIGN_WIDTH / 2.0,
                    342.0,
                    withAlpha(theme.mutedText(), 0.7),
                    0
            );
        } else {
            drawText(
                    gfx,
                    class_2561.method_43470("Колёсико — листать награды · Esc — назад в профиль"),
                    DESIGN_WIDTH / 2.0,
                    342.0,
                    withAlpha(theme.mutedText(), 0.7),
                    0
            );
        }
        // Any change in the hovered element restarts the 250 ms tooltip delay. Keys starting with
        // "g" come from the all-rewards grid and show a group card; all others show a single-level
        // tooltip.
        if (!hoveredKey.equals(lastHoverKey)) {
            lastHoverKey = hoveredKey;
            hoverSince = now;
        }
        if (!dialogOpen && !hoveredKey.isEmpty() && now - hoverSince > 250) {
            if (hoveredKey.startsWith("g")) {
                drawSelectedGroupCard(gfx);
            } else {
                drawTooltipLevel(gfx);
            }
        }
        // tooltipText is set only for truncated quest descriptions or reroll buttons hovered
        // during this frame.
        if (!dialogOpen && tooltipText != null) {
            drawTooltip(gfx);
        }
        // Targets registered by the content underneath are dropped, so only the dialog's own
        // buttons can be clicked. The dimming rectangle reaches 60 design units past each edge of
        // the design area.
        if (dialogOpen) {
            buttons.clear();
            gfx.method_71048();
            gfx.method_25294(-60, -60, DESIGN_WIDTH + 60, DESIGN_HEIGHT + 60, -1341782766);
            if (!choices.isEmpty()) {
                drawChoiceDialog(gfx, localX, localY, delta);
            } else {
                drawBuyDialog(gfx, localX, localY, delta, now);
            }
        }
        stack.popMatrix();
    }

    /**
     * Russian noun form for a count: 11–19 (by last two digits) take many, a last digit of 1 takes
     * one, 2–4 take few, and everything else takes many. Examples: 21 gives one, 112 gives many,
     * 23 gives few, 25 gives many.
     */
    static String plural(long count, String one, String few, String many) {
        long tens = count % 100;
        long ones = count % 10;
        return count + " " + ((tens > 10 && tens < 20) ? many : ones == 1 ? one : (ones >= 2 && ones <= 4) ? few : many);
    }

    /**
     * Shows only the largest whole unit, rounded down, so 90 061 000 ms is "1 день". Negative
     * durations show as zero seconds.
     */
    static String formatDuration(long millis) {
        long seconds = Math.max(0, millis / 1000);
        if (seconds >= 86400) {
            return plural(seconds / 86400, "день", "дня", "дней");
        }
        if (seconds >= 3600) {
            return plural(seconds / 3600, "час", "часа", "часов");
        }
        if (seconds >= 60) {
            return plural(seconds / 60, "минута", "минуты", "минут");
        }
        return plural(seconds, "секунда", "секунды", "секунд");
    }

    /**
     * Draws level and rank on the left. A closed season replaces the progress bar and quest-reset
     * text with a status message and returns early.
     */
    private void drawMainHeader(class_332 gfx, long now) {
        drawFrame(gfx, MARGIN, HEADER_Y, PANEL_WIDTH, HEADER_HEIGHT, theme.panel(), theme.border());
        drawCornerBrackets(gfx, MARGIN, HEADER_Y, PANEL_WIDTH, HEADER_HEIGHT, theme.borderHover(), 8);
        drawText(gfx, class_2561.method_43470("Уровень " + currentLevel), MARGIN + 12, HEADER_Y + 9, -1, -1);
        drawText(
                gfx,
                class_2561.method_43470(myRank > 0 ? "Место в рейтинге: #" + myRank : "Место в рейтинге: …"),
                MARGIN + 12,
                HEADER_Y + 23,
                theme.mutedText(),
                -1
        );
        if (!seasonOpen) {
            drawText(
                    gfx,
                    class_2561.method_43470(claimOnly
                            ? "Сезон " + seasonNumber + " завершён · можно забрать награды"
                            : "Сезон завершён"),
                    DESIGN_WIDTH - MARGIN - 12,
                    HEADER_Y + 9,
                    theme.text(),
                    1
            );
            if (claimOnly) {
                drawText(gfx, class_2561.method_43470("Задания остановлены"), DESIGN_WIDTH - MARGIN - 12, HEADER_Y + 23, theme.mutedText(), 1);
            }
            return;
        }
        int barX = 190;
        int barWidth = 270;
        int barY = HEADER_Y + 24;
        // Only a track without a repeating cycle has a true maximum; with a cycle, the bar always
        // shows progress.
        boolean atMax = rewardCycle == 0 && currentLevel >= maxLevel;
        drawText(gfx, class_2561.method_43470(atMax ? "Максимальный уровень" : "До следующего уровня"), barX, HEADER_Y + 9, theme.mutedText(), -1);
        // Experience is shown against a fixed 1 000 points per level.
        drawText(gfx, class_2561.method_43470(atMax ? "" : LayoutMath.groupDigits(experience) + " / 1 000 очков"), barX + barWidth, HEADER_Y + 9, theme.text(), 1);
        drawFrame(gfx, barX, barY, barWidth, 9, theme.button(), theme.border());
        int innerWidth = barWidth - 4;
        // Example: experience 250 fills round(266 * 0.25) = round(66.5) = 67 of the 266 inner
        // columns. Values outside 0–1000 are clamped.
        int filled = atMax ? innerWidth : (int) Math.round(innerWidth * Math.clamp(experience / 1000.0, 0.0, 1.0));
        if (filled > 0) {
            // Each one-unit column gets its own colour, blended by its position across the full
            // inner width, so the gradient does not stretch as the bar fills. Math.max only guards
            // against dividing by zero.
            for (int step = 0; step < filled; step++) {
                gfx.method_25294(
                        barX + 2 + step,
                        barY + 2,
                        barX + 3 + step,
                        barY + 7,
                        LayoutMath.blendColor(theme.secondaryAccent(), theme.accent(), (double) step / Math.max(1, innerWidth))
                );
            }
            // Thin highlight along the top of the filled part.
            gfx.method_25294(barX + 2, barY + 2, barX + 2 + filled, barY + 3, 0x50FFFFFF);
        }
        drawText(gfx, class_2561.method_43470("Сброс заданий через"), DESIGN_WIDTH - MARGIN - 12, HEADER_Y + 9, theme.mutedText(), 1);
        drawText(gfx, class_2561.method_43470(resetText), DESIGN_WIDTH - MARGIN - 12, HEADER_Y + 23, -1, 1);
    }

    /**
     * Draws both lanes for the visible slots and the scrollbar, and returns the hover key of the
     * node under the pointer ("p" or "f" plus the real level), or "" when none is hovered or
     * rewards are still loading.
     */
    private String drawTrack(class_332 gfx, double mouseX, double mouseY, double delta, long now) {
        drawFrame(gfx, MARGIN, LANE_Y, SECTION_WIDTH, TRACK_PANEL_HEIGHT, theme.panel(), theme.border());
        drawCornerBrackets(gfx, MARGIN, LANE_Y, SECTION_WIDTH, TRACK_PANEL_HEIGHT, theme.borderHover(), 10);
        drawText(gfx, class_2561.method_43470("Премиум"), 30.0, 122.0, PREMIUM_COLOR, -1);
        if (!premiumActive) {
            drawPadlock(gfx, 82, 121, PREMIUM_COLOR);
        }
        drawText(gfx, class_2561.method_43470("Бесплатно"), 30.0, 188.0, theme.secondaryAccent(), -1);
        // Until the first bp_rewards rows arrive, both caches are empty and an animated loading
        // text is shown instead of nodes.
        if (freeRewards.isEmpty() && premiumRewards.isEmpty()) {
            drawText(
                    gfx,
                    class_2561.method_43470("Загрузка наград" + ".".repeat((int) ((now / 400) % 4))),
                    355.0,
                    156.0,
                    theme.mutedText(),
                    0
            );
            return "";
        }
        String hovered = "";
        // Same viewport two ways: clip is the screen-space rectangle passed to
        // ItemOutlineRenderer, while method_44379 receives design coordinates under the current
        // matrix.
        class_8030 clip = toScaledRect(94, 98, 522, 132);
        gfx.method_44379(94, 98, 616, 230);
        // Only slots near the viewport are drawn. Example: scroll 450 gives first slot 9 and last
        // slot 968 / 50 + 2 = 21, capped at maxLevel.
        int firstLevel = Math.max(1, (int) (levelScroll / LEVEL_STEP));
        int lastLevel = (int) Math.min(maxLevel,
                (long) ((levelScroll + TRACK_LENGTH) / LEVEL_STEP) + 2L);
        for (int level = firstLevel; level <= lastLevel; level++) {
            // Slots past mainLevelCap show the corresponding cycleLevels entry. Because maxLevel
            // equals mainLevelCap plus that array's length whenever a cycle exists, the index
            // stays in range.
            int realLevel = level <= mainLevelCap ? level : cycleLevels[level - mainLevelCap - 1];
            // Slot 1 starts at x 96 when scroll is 0, and each following slot is 50 units to the
            // right.
            int nodeX = (int) Math.round(TRACK_X + (level - 1.0) * LEVEL_STEP - levelScroll);
            boolean reached = realLevel <= currentLevel;
            boolean behind = realLevel < currentLevel;
            // Connector to the next slot. It is left out after the last slot and between the final
            // main level and the first repeating slot, where a divider is drawn instead.
            if (level < maxLevel && (rewardCycle == 0 || level != mainLevelCap)) {
                gfx.method_25294(
                        nodeX + 22,
                        159,
                        nodeX + 22 + LEVEL_STEP,
                        160,
                        behind ? withAlpha(theme.accent(), 0.8) : withAlpha(theme.border(), 0.9)
                );
            }
            if (rewardCycle > 0 && level == mainLevelCap + 1) {
                gfx.method_25294(nodeX - 4, 104, nodeX - 3, 220, withAlpha(theme.borderHover(), 0.55));
            }
            String levelText = String.valueOf(realLevel);
            int badgeWidth = field_22793.method_1727(levelText) + 8;
            int badgeX = nodeX + 22 - badgeWidth / 2;
            boolean current = realLevel == currentLevel;
            // The last main level and every cycle milestone get the premium-tinted badge.
            boolean milestone = rewardCycle > 0 && (realLevel == mainLevelCap || realLevel > mainLevelCap && (realLevel - mainLevelCap) % rewardCycle == 0);
            // Badge colour priority: current level, then milestone, then reached, then plain
            // panel.
            int badgeColor = current ? theme.accent() : milestone ? withAlpha(PREMIUM_COLOR, 0.22) : reached ? -12967600 : theme.panel();
            // Two overlapping rectangles, each one unit shorter on alternate axes, give the badge
            // clipped corners.
            gfx.method_25294(badgeX + 1, 154, badgeX + badgeWidth - 1, 165, badgeColor);
            gfx.method_25294(badgeX, 155, badgeX + badgeWidth, 164, badgeColor);
            // The current level's badge also gets a one-unit white outline around it.
            if (current) {
                gfx.method_25294(badgeX + 1, 153, badgeX + badgeWidth - 1, 154, -1);
                gfx.method_25294(badgeX + 1, 165, badgeX + badgeWidth - 1, 166, -1);
                gfx.method_25294(badgeX - 1, 155, badgeX, 164, -1);
                gfx.method_25294(badgeX + badgeWidth, 155, badgeX + badgeWidth + 1, 164, -1);
            }
            drawText(
                    gfx,
                    class_2561.method_43470(levelText),
                    nodeX + 22.0,
                    156.0,
                    current ? -1 : milestone ? PREMIUM_COLOR : reached ? -19466 : withAlpha(theme.mutedText(), 0.8),
                    0
            );
            String premiumHover = drawRewardNode(gfx, nodeX, MID_Y, realLevel, true, mouseX, mouseY, delta, now, clip);
            if (!premiumHover.isEmpty()) {
                hovered = premiumHover;
            }
            String freeHover = drawRewardNode(gfx, nodeX, SECOND_ROW_Y, realLevel, false, mouseX, mouseY, delta, now, clip);
            if (!freeHover.isEmpty()) {
                hovered = freeHover;
            }
        }
        gfx.method_44380();
        double scrollMax = maxScroll();
        if (scrollMax > 0) {
            int thumbWidth = Math.max(20, (int) (TRACK_LENGTH * (double) TRACK_LENGTH
                    / (maxLevel * 50.0)));
            int thumbX = TRACK_X
                    + (int) Math.round((TRACK_LENGTH - thumbWidth) * levelScroll / scrollMax);
            boolean thumbHover = dragging || (mouseX >= TRACK_X && mouseX < TRACK_X + TRACK_LENGTH && mouseY >= 217.0 && mouseY < 226.0);
            gfx.method_25294(TRACK_X, 220, TRACK_X + TRACK_LENGTH, 223, 0x30FFFFFF);
            gfx.method_25294(thumbX, 220, thumbX + thumbWidth, 223, thumbHover ? -1 : theme.borderHover());
        }
        return hovered;
    }

    /**
     * Draws one reward node and returns its hover key. Along the way it may record the tooltip
     * anchor and hovered level, and register a click action that depends on status: claim when
     * ready, buy levels when not yet reached, buy premium when the pass is missing.
     */
    private String drawRewardNode(class_332 gfx, int x, int y, int level, boolean premium, double mouseX, double mouseY, double delta, long now, class_8030 clip) {
        char status = rewardStatus(premium, level);
        Reward reward = rewardAt(premium, level);
        // A '-' status or a missing cached definition draws an empty half-transparent slot with no
        // hover or click.
        if (status == '-' || reward == null) {
            drawFrame(gfx, x, y, NODE_SIZE, NODE_SIZE, withAlpha(theme.card(), 0.5), withAlpha(theme.border(), 0.5));
            return "";
        }
        // Hover needs the pointer inside the track viewport, so nodes scrolled under the clip edge
        // cannot be hovered. It is disabled while the scrollbar is being dragged.
        boolean hovered = (mouseX >= TRACK_X && mouseX < TRACK_X + TRACK_LENGTH
                && mouseY >= LANE_Y && mouseY < LANE_Y + TRACK_PANEL_HEIGHT)
                && mouseX >= x && mouseX < x + NODE_SIZE && mouseY >= y && mouseY < y + NODE_SIZE && !dragging;
        float anim = animateHover((premium ? "p" : "f") + level, hovered, delta);
        int nameColor = premium ? PREMIUM_COLOR : theme.secondaryAccent();
        int ringColor;
        switch (status) {
            case 'c' -> ringColor = withAlpha(GREEN_COLOR, 0.6);
            // Ready rewards get a pulsing ring with a period of about 1.4 s, from sin(now / 220).
            case 'r' -> ringColor = LayoutMath.blendColor(theme.accent(), 0xFFFFFFFF, 0.3 * (0.5 + 0.5 * Math.sin(now / 220.0)));
            default -> ringColor = LayoutMath.blendColor(theme.border(), nameColor, 0.25 + 0.5 * anim);
        }
        // Hover lifts the node up by as much as 2 units; the same offset is applied to every later
        // drawing step for the node.
        int lift = Math.round(-2.0F * anim);
        drawFrame(gfx, x, y + lift, NODE_SIZE, NODE_SIZE, blendColor(theme.card(), theme.cardBottom(), anim), ringColor);
        if (status == 'r') {
            gfx.method_25296(x + 1, y + lift + 1, x + NODE_SIZE - 1, y + lift + NODE_SIZE - 1, withAlpha(theme.accent(), 0.28), withAlpha(theme.accent(), 0.06));
        } else {
            gfx.method_25296(x + 1, y + lift + 1, x + NODE_SIZE - 1, y + lift + 20, withAlpha(nameColor, 0.1 + 0.12 * anim), 0);
        }
        // The "?" is shown only when the icon is empty and the reward is secret or the screen is
        // in preview; an empty icon in any other case leaves the slot blank.
        if ((status != 's' && !preview) || !reward.icon().method_7960()) {
            if (!reward.icon().method_7960()) {
                ItemOutlineRenderer.drawItem(
                        gfx,
                        reward.icon(),
                        toScreenX(x + 22.0 - 14.0),
                        toScreenY(y + lift + 22.0 - 14.0),
                        28.0 * uiScale,
                        clip
                );
            }
        } else {
            drawText(gfx, class_2561.method_43470("?"), x + 22.0, y + lift + 22.0 - 4.0, theme.mutedText(), 0);
        }
        if (reward.count() > 1) {
            drawText(gfx, class_2561.method_43470(String.valueOf(reward.count())), x + NODE_SIZE - 3, y + lift + NODE_SIZE - 11, -1, 1);
        }
        if (status == 'l' || status == 'p') {
            gfx.method_25294(x + 1, y + lift + 1, x + NODE_SIZE - 1, y + lift + NODE_SIZE - 1, -1945499626);
            drawPadlock(gfx, x + NODE_SIZE - 10, y + lift + 3, status == 'p' ? PREMIUM_COLOR : theme.mutedText());
        }
        if (status == 'c') {
            gfx.method_25294(x + 1, y + lift + 1, x + NODE_SIZE - 1, y + lift + NODE_SIZE - 1, 1711933462);
            drawText(gfx, class_2561.method_43470("✔"), x + NODE_SIZE - 5, y + lift + 3, GREEN_COLOR, 1);
        }
        // Tooltip anchor in design units, just right of the node's lifted top edge.
        if (hovered) {
            tooltipAnchorX = x + NODE_SIZE + 6;
            tooltipAnchorY = y + lift;
            hoveredLevel = level;
            hoveredPremium = premium;
        }
        // The click rectangle is the part of the node visible inside the viewport (x 96–614, y
        // 98–230), so a half-hidden node can be clicked only on its visible part.
        int clipTop = Math.max(y, 98);
        int clipBottom = Math.min(y + NODE_SIZE, 230);
        int clipLeft = Math.max(x, TRACK_X);
        int clipRight = Math.min(x + NODE_SIZE, TRACK_X + TRACK_LENGTH);
        // No click targets while an action is pending or once the season is fully closed. In
        // claim-only mode, only ready rewards stay clickable, because the 'l' and 'p' branches
        // require seasonOpen.
        if (clipBottom > clipTop && clipRight > clipLeft && pendingAction == 0 && (seasonOpen || claimOnly)) {
            Runnable onClick = switch (status) {
                case 'r' -> () -> {
                    playClickSound();
                    tryAction("claim", (premium ? "p:" : "f:") + level);
                };
                case 'l' -> seasonOpen && isLevelUnlocked(level) ? () -> {
                    playClickSound();
                    startBuy(level);
                } : null;
                case 'p' -> seasonOpen ? () -> {
                    playClickSound();
                    tryAction("premium", "");
                } : null;
                default -> null;
            };
            if (onClick != null) {
                buttons.add(new Button(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop, onClick));
            }
        }
        return hovered ? (premium ? "p" : "f") + level : "";
    }

    /**
     * Main-track levels are always purchasable. With a cycle, repeating levels up to 9999 are too.
     */
    private boolean isLevelUnlocked(int level) {
        return level <= mainLevelCap || rewardCycle > 0 && level <= 9999;
    }

    /**
     * Opens the buy dialog in its calculating state and asks the server for a quote for this
     * level. The dialog fills in only when a bp_buy reply with the same target arrives. Clicks
     * within 300 ms of the last one are ignored.
     */
    private void startBuy(int level) {
        long now = System.currentTimeMillis();
        if (now - lastBuyClick < 300) {
            return;
        }
        lastBuyClick = now;
        buyOpen = true;
        buyCalculating = true;
        buyTarget = level;
        ActionSender.send("buyquote", String.valueOf(level));
    }

    /**
     * Draws the shared dialog chrome: a theme-dependent background, corner brackets, a centred
     * title and a divider line under it.
     */
    private void drawDialogFrame(class_332 gfx, int x, int y, int w, int h, String label, int color) {
        drawFrame(gfx, x, y, w, h, theme == LeaderboardScreen.V1_THEME ? -99352528 : -99611362, theme.borderHover());
        drawCornerBrackets(gfx, x, y, w, h, theme.accent(), 10);
        drawText(gfx, class_2561.method_43470(label), x + w / 2.0, y + 10, color, 0);
        gfx.method_25294(x + 10, y + 23, x + w - 10, y + 24, theme.border());
    }

    /**
     * Amount in the given colour (alpha stripped) followed by the coin item name in white.
     */
    private class_2561 priceText(int amount, int color) {
        return class_2561.method_43470(LayoutMath.groupDigits(amount) + " ")
                .method_54663(color & 0xFFFFFF)
                .method_10852(class_2561.method_43470(coinItem).method_54663(0xFFFFFF));
    }

    /**
     * Keeps the target within [buyFrom + 1, buyMaxLevel] and recomputes the cost locally. Example:
     * from 10, target 15, unit 100 costs 500. If nothing can be bought (max ≤ from), the target
     * and cost stay unchanged.
     */
    private void setBuyTarget(int level) {
        if (buyMaxLevel <= buyFrom) {
            return;
        }
        buyTarget = Math.clamp(level, buyFrom + 1, buyMaxLevel);
        buyCost = (buyTarget - buyFrom) * buyUnitPrice;
    }

    /**
     * Highest level the balance covers, at least one above the current level and at most
     * buyMaxLevel. Example: balance 750, unit 100, from 10 gives 17. A missing or zero unit price
     * gives from + 1.
     */
    private int maxAffordableLevel() {
        return buyUnitPrice <= 0 ? buyFrom + 1 : Math.max(buyFrom + 1, Math.min(buyMaxLevel, buyFrom + buyBalance / buyUnitPrice));
    }

    /**
     * Three states: waiting for the quote (only cancel), nothing purchasable (message and OK), or
     * the full picker with stepper, quick buttons, cost summary and either buy or top-up. The
     * dialog is centred in the design area.
     */
    private void drawBuyDialog(class_332 gfx, double mouseX, double mouseY, double delta, long now) {
        int dialogWidth = 320;
        int dialogHeight = 168;
        int dialogX = (DESIGN_WIDTH - dialogWidth) / 2;
        int dialogY = (DESIGN_HEIGHT - dialogHeight) / 2;
        drawDialogFrame(gfx, dialogX, dialogY, dialogWidth, dialogHeight, "Покупка уровней", PREMIUM_COLOR);
        if (buyCalculating) {
            drawText(gfx, class_2561.method_43470("Считаю цену" + ".".repeat((int) ((now / 400) % 4))), dialogX + dialogWidth / 2.0, dialogY + 70, theme.mutedText(), 0);
            drawButton(gfx, "bcancel", dialogX + dialogWidth / 2 - 50, dialogY + dialogHeight - 30, 100, 20, class_2561.method_43470("Отмена"), true, 0, mouseX, mouseY, delta, () -> {
                playClickSound();
                buyOpen = false;
            });
            return;
        }
        if (buyFrom >= buyMaxLevel || buyUnitPrice <= 0) {
            drawText(
                    gfx,
                    class_2561.method_43470(buyFrom >= buyMaxLevel ? "У вас уже максимальный уровень" : "Покупка недоступна"),
                    dialogX + dialogWidth / 2.0,
                    dialogY + 70,
                    -1,
                    0
            );
            drawButton(gfx, "bok", dialogX + dialogWidth / 2 - 50, dialogY + dialogHeight - 30, 100, 20, class_2561.method_43470("Понятно"), true, 0, mouseX, mouseY, delta, () -> {
                playClickSound();
                buyOpen = false;
            });
            return;
        }

        // The requested level may already be at or below the current level, so the target is moved
        // up to the first level that can be bought before anything is shown.
        if (buyTarget <= buyFrom) {
            setBuyTarget(buyFrom + 1);
        }
        int levelsCount = buyTarget - buyFrom;
        drawText(
                gfx,
                class_2561.method_43470("Сейчас " + buyFrom + " уровень · купить до").method_54663(theme.mutedText() & 0xFFFFFF),
                dialogX + dialogWidth / 2.0,
                dialogY + 31,
                -1,
                0
        );
        int rowY = dialogY + 44;
        int centerX = dialogX + dialogWidth / 2;
        // The stepper arrows are disabled at the ends of the range, and setBuyTarget clamps as
        // well.
        drawButton(gfx, "bminus", centerX - 70, rowY, 22, 20, class_2561.method_43470("−"), buyTarget > buyFrom + 1, 0, mouseX, mouseY, delta, () -> {
            playClickSound();
            setBuyTarget(buyTarget - 1);
        });
        drawFrame(gfx, centerX - 44, rowY, 88, 20, theme.button(), theme.borderHover());
        drawText(gfx, class_2561.method_43470(buyTarget + " ур.").method_54663(PREMIUM_COLOR & 0xFFFFFF), centerX, rowY + 6, -1, 0);
        drawButton(gfx, "bplus", centerX + 48, rowY, 22, 20, class_2561.method_43470("+"), buyTarget < buyMaxLevel, 0, mouseX, mouseY, delta, () -> {
            playClickSound();
            setBuyTarget(buyTarget + 1);
        });
        String[] quickLabels = {"+1", "+5", "+10", "Макс. по балансу"};
        int[] quickSteps = {1, 5, 10, -1};
        int[] quickWidths = {34, 34, 40, 110};
        int groupWidth = 0;
        for (int width : quickWidths) {
            groupWidth += width;
        }
        groupWidth += 6 * 3;
        int quickX = dialogX + (dialogWidth - groupWidth) / 2;
        for (int index = 0; index < 4; index++) {
            int step = quickSteps[index];
            // A step of -1 means the highest affordable level. A quick button is disabled when its
            // target equals the current target, goes past buyMaxLevel, or is not above buyFrom;
            // overshooting targets are disabled, not clamped.
            int target = step < 0 ? maxAffordableLevel() : buyTarget + step;
            drawButton(gfx, "bq" + index, quickX, rowY + 26, quickWidths[index], 16, class_2561.method_43470(quickLabels[index]), target != buyTarget && target <= buyMaxLevel && target > buyFrom, 0, mouseX, mouseY, delta, () -> {
                playClickSound();
                setBuyTarget(target);
            });
            quickX += quickWidths[index] + 6;
        }
        int summaryY = rowY + 50;
        // Inline Russian plural for the level count. Example: 1 and 21 give the singular form, 2–4
        // and 22 give the few form, and 11–14 and 25 give the many form.
        drawText(
                gfx,
                class_2561.method_43470(levelsCount + " " + ((levelsCount % 10 == 1 && levelsCount % 100 != 11)
                                ? "уровень"
                                : (((levelsCount % 10 >= 2 && levelsCount % 10 <= 4) && (levelsCount % 100 < 12 || levelsCount % 100 > 14)) ? "уровня" : "уровней")) + " · ")
                        .method_54663(theme.mutedText() & 0xFFFFFF)
                        .method_10852(priceText(buyCost, PREMIUM_COLOR)),
                dialogX + dialogWidth / 2.0,
                summaryY,
                -1,
                0
        );
        drawText(gfx, class_2561.method_43470("Баланс: ").method_54663(theme.mutedText() & 0xFFFFFF).method_10852(priceText(buyBalance, 0xFFFFFF)), dialogX + dialogWidth / 2.0, summaryY + 13, -1, 0);
        // Compares against the locally computed cost: when affordable, the primary button confirms
        // the purchase; otherwise it sends "topup".
        boolean affordable = buyBalance >= buyCost;
        if (!affordable) {
            drawText(gfx, class_2561.method_43470("Не хватает ").method_54663(0xFF6B6B).method_10852(priceText(buyCost - buyBalance, 0xFF6B6B)), dialogX + dialogWidth / 2.0, summaryY + 26, -1, 0);
        }
        int buttonWidth = (dialogWidth - 30) / 2;
        int buttonY = dialogY + dialogHeight - 30;
        if (affordable) {
            // Only the target level is sent; the cost shown here is recomputed locally and is not
            // part of the request.
            drawButton(gfx, "bbuy", dialogX + 10, buttonY, buttonWidth, 20, class_2561.method_43470("Купить за ").method_10852(priceText(buyCost, 0xFFFFFF)), pendingAction == 0, 1, mouseX, mouseY, delta, () -> {
                playClickSound();
                tryAction("buyconfirm", String.valueOf(buyTarget));
            });
        } else {
            drawButton(gfx, "btop", dialogX + 10, buttonY, buttonWidth, 20, class_2561.method_43470("Пополнить"), pendingAction == 0, 1, mouseX, mouseY, delta, () -> {
                playClickSound();
                tryAction("topup", "");
            });
        }
        drawButton(gfx, "bcancel", dialogX + 20 + buttonWidth, buttonY, buttonWidth, 20, class_2561.method_43470("Отмена"), true, 0, mouseX, mouseY, delta, () -> {
            playClickSound();
            buyOpen = false;
        });
        buyDialogRect = new double[]{dialogX, dialogY, dialogWidth, dialogHeight};
    }

    /**
     * Lists up to five resource choices; the dialog grows 12 units per listed line. Both buttons
     * send a "stage" action, which tryAction allows even when the season is closed.
     */
    private void drawChoiceDialog(class_332 gfx, double mouseX, double mouseY, double delta) {
        int dialogWidth = 320;
        int visible = Math.min(5, choices.size());
        int dialogHeight = 96 + 12 * visible;
        int dialogX = (DESIGN_WIDTH - dialogWidth) / 2;
        int dialogY = (DESIGN_HEIGHT - dialogHeight) / 2;
        drawDialogFrame(gfx, dialogX, dialogY, dialogWidth, dialogHeight, "Куда зачислить ресурсы?", PREMIUM_COLOR);
        int lineY = dialogY + 32;
        for (int index = 0; index < visible; index++) {
            Choice choice = choices.get(index);
            drawText(gfx, class_2561.method_43470(choice.name()).method_54663(0xFFFFFF)
                    .method_10852(class_2561.method_43470(" — ").method_54663(theme.mutedText() & 0xFFFFFF))
                    .method_10852(class_2561.method_43470(LayoutMath.groupDigits(choice.amount()) + " шт.").method_54663(PREMIUM_COLOR & 0xFFFFFF)), dialogX + dialogWidth / 2.0, lineY, -1, 0);
            lineY += 12;
        }
        drawText(gfx, class_2561.method_43470("Ресурсы придут на донат-склад выбранного этапа."), dialogX + dialogWidth / 2.0, lineY + 4, theme.mutedText(), 0);
        drawText(gfx, class_2561.method_43470("Без выбора через минуту — на 1-й этап."), dialogX + dialogWidth / 2.0, lineY + 15, withAlpha(theme.mutedText(), 0.8), 0);
        int buttonWidth = (dialogWidth - 30) / 2;
        int buttonY = dialogY + dialogHeight - 30;
        drawButton(gfx, "st1", dialogX + 10, buttonY, buttonWidth, 20, class_2561.method_43470("1-й этап"), pendingAction == 0, 1, mouseX, mouseY, delta, () -> {
            playClickSound();
            tryAction("stage", "1");
        });
        drawButton(gfx, "st2", dialogX + 20 + buttonWidth, buttonY, buttonWidth, 20, class_2561.method_43470("2-й этап"), pendingAction == 0, 1, mouseX, mouseY, delta, () -> {
            playClickSound();
            tryAction("stage", "2");
        });
    }

    // Small padlock icon.
    private void drawPadlock(class_332 gfx, int x, int y, int color) {
        gfx.method_25294(x + 1, y, x + 5, y + 1, color);
        gfx.method_25294(x, y + 1, x + 1, y + 3, color);
        gfx.method_25294(x + 5, y + 1, x + 6, y + 3, color);
        gfx.method_25294(x - 1, y + 3, x + 7, y + 8, color);
        gfx.method_25294(x + 2, y + 4, x + 4, y + 6, -16119786);
    }

    /**
     * Opening the ranking always leaves the all-rewards view. Data is requested only the first
     * time, or after a season change cleared it.
     */
    private void toggleTopPanel() {
        playClickSound();
        topOpen = !topOpen;
        roadMode = false;
        if (topOpen && !topLoaded) {
            openTop(topSeason, false);
        }
    }

    /**
     * Debounced at 150 ms. It clears the shown data, resets scrolling and requests the ranking.
     * The season number is sent only when admin seasons exist, and replies for other seasons are
     * dropped in onMessage.
     */
    private void openTop(int season, boolean playSound) {
        long now = System.currentTimeMillis();
        if (now - lastTopAction < 150) {
            return;
        }
        lastTopAction = now;
        if (playSound) {
            playClickSound();
        }
        topSeason = season;
        topSeasonEnd = 0;
        topLoaded = false;
        topScrollTarget = 0;
        topScroll = 0;
        ActionSender.send("top", adminSeasons.isEmpty() ? "" : Integer.toString(season));
    }

    /**
     * Draws the admin ranking: season buttons, end date, five summary cards, then a scrollable
     * clipped table with rows 18 units high. It shows a loading or empty message instead when
     * there is no data yet.
     */
    private void drawTopPanel(class_332 gfx, double mouseX, double mouseY, double delta, long now) {
        int panelX = MARGIN;
        int panelY = LANE_Y;
        int panelWidth = PANEL_WIDTH;
        int panelHeight = 234;
        drawFrame(gfx, panelX, panelY, panelWidth, panelHeight, theme.panel(), theme.border());
        drawCornerBrackets(gfx, panelX, panelY, panelWidth, panelHeight, theme.borderHover(), 10);
        drawText(gfx, class_2561.method_43470("Топ боевого пропуска"), panelX + 12, panelY + 9, -1, -1);
        // Season buttons are right-aligned on a 78-unit pitch. The button for the season already
        // loaded is disabled.
        int seasonX = panelX + panelWidth - 12 - adminSeasons.size() * 78;
        for (int season : adminSeasons) {
            drawButton(gfx, "top-season-" + season, seasonX, panelY + 4, 72, 16, class_2561.method_43470("Сезон " + season), season != topSeason || !topLoaded, 0, mouseX, mouseY, delta, () -> openTop(season, true));
            seasonX += 78;
        }
        if (topSeasonEnd > 0) {
            drawText(
                    gfx,
                    class_2561.method_43470("Конец · " + Instant.ofEpochMilli(topSeasonEnd).atZone(ZoneId.of("Europe/Moscow")).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")) + " МСК"),
                    panelX + 174,
                    panelY + 9,
                    theme.mutedText(),
                    -1
            );
        }
        gfx.method_25294(panelX + 6, panelY + 22, panelX + panelWidth - 6, panelY + 23, theme.border());
        int innerX = panelX + 8;
        int innerY = panelY + 28;
        int innerWidth = panelWidth - 16;
        int innerHeight = panelHeight - 34;
        int rowHeight = 18;
        if (!topLoaded) {
            drawText(gfx, class_2561.method_43470("Загрузка" + ".".repeat((int) ((now / 400) % 4))), panelX + panelWidth / 2.0, innerY + innerHeight / 2.0 - 4, theme.mutedText(), 0);
            return;
        }
        String[][] statRows = {
                {"Игроков в БП", LayoutMath.groupDigits(playerCount)},
                {"С премиумом", LayoutMath.groupDigits(premiumPlayerCount)},
                {"Дошли до " + topMainLevels + " ур.", LayoutMath.groupDigits(maxedPlayerCount)},
                {"Ур. за монеты", LayoutMath.groupDigits(coinLevels)},
                {"Ур. из наборов", LayoutMath.groupDigits(paidLevels)}
        };
        // (584 - 24) / 5 = 112 units per card, with four 6-unit gaps filling the inner width.
        int statWidth = (innerWidth - 24) / 5;
        for (int index = 0; index < statRows.length; index++) {
            int statX = innerX + index * (statWidth + 6);
            drawFrame(gfx, statX, innerY, statWidth, 28, theme.card(), theme.border());
            gfx.method_25294(statX, innerY, statX + 2, innerY + 28, index == 1 ? PREMIUM_COLOR : theme.accent());
            drawText(gfx, class_2561.method_43470(ellipsize(statRows[index][0], statWidth - 12)), statX + 8, innerY + 4, theme.mutedText(), -1);
            drawText(gfx, class_2561.method_43470(statRows[index][1]), statX + 8, innerY + 16, -1, -1);
        }
        innerY += 34;
        innerHeight -= 34;
        if (topRows.isEmpty()) {
            drawText(gfx, class_2561.method_43470("Пока здесь никого нет"), panelX + panelWidth / 2.0, innerY + innerHeight / 2.0 - 4, theme.mutedText(), 0);
            return;
        }
        drawText(gfx, class_2561.method_43470("Игрок"), innerX + 44, innerY, theme.mutedText(), -1);
        drawText(gfx, class_2561.method_43470("Уровень"), innerX + innerWidth - 330, innerY, theme.mutedText(), 1);
        drawText(gfx, class_2561.method_43470("Очки"), innerX + innerWidth - 270, innerY, theme.mutedText(), 1);
        drawText(gfx, class_2561.method_43470("Задания"), innerX + innerWidth - 206, innerY, theme.mutedText(), 1);
        drawText(gfx, class_2561.method_43470("За монеты"), innerX + innerWidth - 134, innerY, theme.mutedText(), 1);
        drawText(gfx, class_2561.method_43470("Из наборов"), innerX + innerWidth - 54, innerY, theme.mutedText(), 1);
        drawText(gfx, class_2561.method_43470("Прем."), innerX + innerWidth - 8, innerY, theme.mutedText(), 1);
        innerY += 13;
        innerHeight -= 13;
        // Example: 30 rows × 18 = 540 against a 153-unit table (234 - 34 - 34 - 13) allows 387
        // units of scroll. The target is clamped before easing so the wheel cannot build up
        // overshoot.
        double maxTopScroll = Math.max(0, topRows.size() * rowHeight - innerHeight);
        topScrollTarget = Math.clamp(topScrollTarget, 0.0, maxTopScroll);
        topScroll += (topScrollTarget - topScroll) * (1.0 - Math.exp(-18.0 * delta));
        topScroll = Math.clamp(topScroll, 0.0, maxTopScroll);
        gfx.method_44379(innerX, innerY, innerX + innerWidth, innerY + innerHeight);
        for (int index = 0; index < topRows.size(); index++) {
            RankRow row = topRows.get(index);
            int rowY = (int) Math.round(innerY + index * rowHeight - topScroll);
            // Rows entirely outside the table area are skipped; partly visible ones are cut off by
            // the clip.
            if (rowY + rowHeight < innerY || rowY > innerY + innerHeight) {
                continue;
            }
            if (index % 2 == 0) {
                gfx.method_25294(innerX, rowY, innerX + innerWidth - 6, rowY + rowHeight, 0x0CFFFFFF);
            }
            if (row.me()) {
                gfx.method_25294(innerX, rowY, innerX + innerWidth - 6, rowY + rowHeight, theme.highlight());
            }
            // The top three ranks get their own colours and a side marker; every other rank uses
            // the accent colour.
            int rankColor = row.rank() == 1 ? -11413
                    : row.rank() == 2 ? -2564375
                    : row.rank() == 3 ? -2056080
                    : theme.accent();
            if (row.rank() <= 3) {
                gfx.method_25294(innerX, rowY + 2, innerX + 2, rowY + rowHeight - 2, rankColor);
            }
            drawText(gfx, class_2561.method_43470("#" + row.rank()), innerX + 36, rowY + 5, rankColor, 1);
            drawText(gfx, class_2561.method_43470(row.playerName()), innerX + 44, rowY + 5, -1, -1);
            // Players at or past the main level count shown in the header have their level tinted.
            drawText(gfx, class_2561.method_43470(String.valueOf(row.level())), innerX + innerWidth - 330, rowY + 5, row.level() >= topMainLevels ? PREMIUM_COLOR : -1, 1);
            drawText(gfx, class_2561.method_43470(LayoutMath.groupDigits(row.xp())), innerX + innerWidth - 270, rowY + 5, theme.text(), 1);
            drawText(gfx, class_2561.method_43470(LayoutMath.groupDigits(row.quests())), innerX + innerWidth - 206, rowY + 5, theme.text(), 1);
            drawText(gfx, class_2561.method_43470(row.coinLevels() > 0 ? LayoutMath.groupDigits(row.coinLevels()) : "—"), innerX + innerWidth - 134, rowY + 5, row.coinLevels() > 0 ? theme.accent() : theme.mutedText(), 1);
            drawText(gfx, class_2561.method_43470(row.paidLevels() > 0 ? LayoutMath.groupDigits(row.paidLevels()) : "—"), innerX + innerWidth - 54, rowY + 5, row.paidLevels() > 0 ? theme.secondaryAccent() : theme.mutedText(), 1);
            drawText(gfx, class_2561.method_43470(row.premium() ? "✔" : "—"), innerX + innerWidth - 20, rowY + 5, row.premium() ? PREMIUM_COLOR : theme.mutedText(), 0);
        }
        gfx.method_44380();
        if (maxTopScroll > 0) {
            // Thumb height is the table height times the visible fraction, at least 12 units.
            int thumbHeight = Math.max(12, (int) (innerHeight * (double) innerHeight / (topRows.size() * rowHeight)));
            int thumbY = innerY + (int) Math.round((innerHeight - thumbHeight) * topScroll / maxTopScroll);
            gfx.method_25294(innerX + innerWidth - 3, innerY, innerX + innerWidth, innerY + innerHeight, 0x30FFFFFF);
            gfx.method_25294(innerX + innerWidth - 3, thumbY, innerX + innerWidth, thumbY + thumbHeight, theme.borderHover());
        }
    }

    /**
     * Builds the single-level tooltip from hoveredLevel and hoveredPremium as set during this
     * frame's drawing: name, level and lane, cycle note, lore, then a status hint. Empty
     * components become 5-unit spacers in drawTooltipBox.
     */
    private void drawTooltipLevel(class_332 gfx) {
        Reward reward = rewardAt(hoveredPremium, hoveredLevel);
        if (reward == null) {
            return;
        }
        char status = rewardStatus(hoveredPremium, hoveredLevel);
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(reward.name()).method_54663((hoveredPremium ? PREMIUM_COLOR : theme.secondaryAccent()) & 0xFFFFFF));
        lines.add(class_2561.method_43470("Уровень " + hoveredLevel + " · " + (hoveredPremium ? "премиум" : "бесплатно")).method_54663(theme.mutedText() & 0xFFFFFF));
        // For repeating levels, milestone levels (a multiple of rewardCycle past the cap) are
        // labelled differently from ordinary repeats.
        if (rewardCycle > 0 && hoveredLevel > mainLevelCap) {
            boolean milestone = (hoveredLevel - mainLevelCap) % rewardCycle == 0;
            lines.add(class_2561.method_43470(milestone
                            ? "Рубеж каждые " + rewardCycle + " уровней"
                            : "Повторяемая награда")
                    .method_54663((milestone ? PREMIUM_COLOR : theme.mutedText()) & 0xFFFFFF));
        }
        if (!reward.lore().isEmpty()) {
            lines.add(class_2561.method_43473());
        }
        for (String line : reward.lore()) {
            lines.add(class_2561.method_43470(line));
        }
        lines.add(class_2561.method_43473());
        // The click hints mirror drawRewardNode: buying is offered only when seasonOpen allows the
        // click there.
        class_5250 statusLine = switch (status) {
            case 'c' -> class_2561.method_43470("✔ Уже получено").method_54663(GREEN_COLOR & 0xFFFFFF);
            case 'l' -> class_2561.method_43470("Нужен " + hoveredLevel + " уровень"
                    + (seasonOpen && isLevelUnlocked(hoveredLevel) ? " · нажмите, чтобы купить" : "")).method_54663(16747146);
            case 'p' -> class_2561.method_43470("Нужен премиум-пропуск"
                    + (seasonOpen ? " · нажмите, чтобы купить" : "")).method_54663(PREMIUM_COLOR & 0xFFFFFF);
            case 'r' -> class_2561.method_43470(!seasonOpen && !claimOnly ? "Сезон завершён" : "Нажмите, чтобы забрать")
                    .method_54663(theme.accent() & 0xFFFFFF);
            default -> class_2561.method_43470("Скоро").method_54663(theme.mutedText() & 0xFFFFFF);
        };
        lines.add(statusLine);
        drawTooltipBox(gfx, lines, hoveredPremium ? PREMIUM_COLOR : theme.accent(), NODE_SIZE);
    }

    /**
     * Builds the group card for selectedGroup: title, lane and level count, up to 12 level numbers
     * with a remainder count, lore (or a single placeholder when locked), the season total and
     * collection progress outside preview.
     */
    private void drawSelectedGroupCard(class_332 gfx) {
        RewardGroup group = selectedGroup;
        if (group == null) {
            return;
        }
        int edgeColor = group.premium() ? PREMIUM_COLOR : theme.secondaryAccent();
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(group.title()).method_54663(edgeColor & 0xFFFFFF));
        lines.add(class_2561.method_43470((group.premium() ? "Премиум" : "Бесплатно") + " · " + plural(group.levels().size(), "уровень", "уровня", "уровней")).method_54663(theme.mutedText() & 0xFFFFFF));
        StringBuilder builder = new StringBuilder("Уровни: ");
        int shown = Math.min(12, group.levels().size());
        for (int index = 0; index < shown; index++) {
            if (index > 0) {
                builder.append(", ");
            }
            builder.append(group.levels().get(index));
        }
        if (group.levels().size() > shown) {
            builder.append(" и ещё ").append(group.levels().size() - shown);
        }
        lines.add(class_2561.method_43470(builder.toString()).method_54663(theme.mutedText() & 0xFFFFFF));

        List<String> loreLines = new ArrayList<>();
        if (group.locked()) {
            loreLines.add("Откроется позже");
        } else {
            for (String line : group.lore()) {
                // Lore lines starting with these prefixes are left out, since the card shows its
                // own total.
                if (!line.startsWith("Количество:") && !line.startsWith("Ключей:")) {
                    loreLines.add(line);
                }
            }
        }
        if (!loreLines.isEmpty()) {
            lines.add(class_2561.method_43473());
            for (String line : loreLines) {
                lines.add(class_2561.method_43470(line));
            }
        }
        if (group.total() > 1) {
            lines.add(class_2561.method_43473());
            lines.add(class_2561.method_43470("Всего за сезон: ").method_54663(theme.mutedText() & 0xFFFFFF).method_10852(class_2561.method_43470(LayoutMath.groupDigits(group.total())).method_54663(0xFFFFFF)));
        }
        if (!preview) {
            boolean complete = group.collected() == group.levels().size();
            lines.add(class_2561.method_43470("Получено: " + group.collected() + " из " + group.levels().size()).method_54663((complete ? GREEN_COLOR : theme.text()) & 0xFFFFFF));
            if (group.ready() > 0) {
                lines.add(class_2561.method_43470("Можно забрать: " + group.ready()).method_54663(theme.accent() & 0xFFFFFF));
            }
        }
        lines.add(class_2561.method_43473());
        lines.add(class_2561.method_43470("Нажмите, чтобы найти на треке").method_54663(theme.accent() & 0xFFFFFF));
        drawTooltipBox(gfx, lines, edgeColor, GROUP_CELL_SIZE);
    }

    /**
     * Wraps lines at 200 units. Each empty line becomes a 5-unit spacer, and each wrapped part is
     * 10 units, plus 8 of padding. The box sits at the recorded anchor and flips to the left of
     * the anchor element when it would pass x 634, then is clamped into [6, 634] horizontally and
     * [6, 354] vertically.
     */
    private void drawTooltipBox(class_332 gfx, List<class_2561> lines, int edgeColor, int anchorWidth) {
        List<class_5481> wrapped = new ArrayList<>();
        int maxWidth = 0;
        for (class_2561 line : lines) {
            if (line.getString().isEmpty()) {
                wrapped.add(null);
                continue;
            }
            for (class_5481 part : field_22793.method_1728(line, 200)) {
                wrapped.add(part);
                maxWidth = Math.max(maxWidth, field_22793.method_30880(part));
            }
        }
        int boxHeight = 8;
        for (class_5481 part : wrapped) {
            boxHeight += part == null ? 5 : 10;
        }
        int boxWidth = maxWidth + 14;
        int boxX = (int) tooltipAnchorX;
        int boxY = (int) tooltipAnchorY;
        // Flip to the left side of the hovered element when there is no room on the right.
        if (boxX + boxWidth > 634) {
            // Moves the box left past the hovered element. Example: anchor 400, element width 44,
            // box 150 gives 400 - 44 - 12 - 150 = 194.
            boxX = (int) tooltipAnchorX - anchorWidth - 12 - boxWidth;
        }
        boxX = Math.clamp(boxX, 6, 634 - boxWidth);
        boxY = Math.clamp(boxY, 6, 354 - boxHeight);
        gfx.method_71048();
        drawFrame(gfx, boxX, boxY, boxWidth, boxHeight, theme == LeaderboardScreen.V1_THEME ? -132906960 : -99348442, theme.borderHover());
        gfx.method_25294(boxX + 1, boxY + 1, boxX + 3, boxY + boxHeight - 1, edgeColor);
        int lineY = boxY + 5;
        for (class_5481 part : wrapped) {
            if (part == null) {
                lineY += 5;
            } else {
                gfx.method_35720(field_22793, part, boxX + 8, lineY, theme.text());
                lineY += 10;
            }
        }
    }

    /**
     * Opening the all-rewards view closes the ranking and starts it scrolled to the top.
     */
    private void openRoadMode() {
        roadMode = true;
        topOpen = false;
        roadScrollTarget = 0;
        roadScroll = 0;
        lastHoverKey = "";
    }

    /**
     * Leaves the all-rewards view and puts the level two slots right of the track start, with no
     * easing. Example: level 30 gives 29 * 50 - 100 = 1350, then clamped.
     */
    private void jumpToLevel(int level) {
        roadMode = false;
        lastHoverKey = "";
        levelScroll = levelScrollTarget = clampScroll((level - 1.0) * LEVEL_STEP - 100.0);
    }

    /**
     * Groups the main-track levels 1 to mainLevelCap - 1 of one lane; the final level is left out
     * because it has its own card. Levels without a definition or with status '-' are skipped, and
     * all secret levels share the single "\0" key. LinkedHashMap keeps groups in order of first
     * appearance.
     */
    private List<RewardGroup> buildGroups(boolean premium) {
        Map<String, GroupBuilder> builders = new LinkedHashMap<>();
        ArrayList<class_1799> iconList = new ArrayList<>();
        for (int level = 1; level < mainLevelCap; level++) {
            Reward reward = (premium ? premiumRewards : freeRewards).get(level);
            if (reward == null) {
                continue;
            }
            char status = rewardStatus(premium, level);
            if (status == '-') {
                continue;
            }
            boolean secret = status == 's';
            GroupBuilder builder = builders.computeIfAbsent(
                    secret ? "\0" : groupKey(reward, iconList),
                    key -> new GroupBuilder()
            );
            // The first level that creates a group decides its title, icon, lock state and lore.
            if (builder.levels.isEmpty()) {
                builder.title = secret ? "Секретная награда" : reward.name();
                builder.icon = secret ? class_1799.field_8037 : reward.icon();
                builder.locked = secret;
                builder.lore = reward.lore();
            }
            builder.levels.add(level);
            // Counts of 0 or below still add 1 to the total.
            builder.total += Math.max(1, reward.count());
            if (status == 'c') {
                builder.collected++;
            }
            if (status == 'r') {
                builder.ready++;
            }
        }
        List<RewardGroup> groups = new ArrayList<>();
        for (GroupBuilder builder : builders.values()) {
            groups.add(new RewardGroup(
                    builder.title,
                    builder.icon,
                    premium,
                    builder.locked,
                    builder.total,
                    List.copyOf(builder.levels),
                    builder.lore,
                    builder.collected,
                    builder.ready
            ));
        }
        return groups;
    }

    /**
     * Key for grouping. Rewards without an icon group by name. Otherwise a one-item copy, with
     * three components removed through method_57381, is compared with method_31577 against the
     * icons seen so far, and the key is that icon's index. The "n:" and "i:" prefixes keep name
     * keys and icon keys apart.
     */
    private static String groupKey(Reward reward, List<class_1799> icons) {
        if (reward.icon() == null || reward.icon().method_7960()) {
            return "n:" + reward.name();
        }
        class_1799 stack = reward.icon().method_46651(1);
        stack.method_57381(class_9334.field_49631);
        stack.method_57381(class_9334.field_50239);
        stack.method_57381(class_9334.field_49632);
        for (int index = 0; index < icons.size(); index++) {
            if (class_1799.method_31577(icons.get(index), stack)) {
                return "i:" + index;
            }
        }
        // New distinct icons are appended, so the returned index stays stable for the rest of this
        // buildGroups pass.
        icons.add(stack);
        return "i:" + (icons.size() - 1);
    }

    /**
     * Rebuilds only when the stamp, cache sizes, status strings, cap or preview flag change. An
     * empty result is rebuilt every call, so groups appear as soon as reward rows arrive.
     */
    private void refreshGroups() {
        int hash = Objects.hash(rewardStamp, freeRewards.size(), premiumRewards.size(), freeRewardCodes, premiumRewardCodes, mainLevelCap, preview);
        if (hash != cachedHash || premiumGroups.isEmpty() && freeGroups.isEmpty()) {
            cachedHash = hash;
            premiumGroups = buildGroups(true);
            freeGroups = buildGroups(false);
        }
    }

    /**
     * Compact counts: 2 500 000 gives "2.5м", 3 000 000 gives "3м", 15 300 gives "15к" (rounded
     * down), and 9 999 stays "9999".
     */
    private static String shortNumber(long value) {
        if (value >= 1_000_000) {
            return (value % 1_000_000 == 0 ? String.valueOf(value / 1_000_000) : String.format(Locale.ROOT, "%.1f", value / 1_000_000.0)) + "м";
        }
        if (value >= 10_000) {
            return (value / 1000) + "к";
        }
        return String.valueOf(value);
    }

    /**
     * Draws a title and a muted description wrapped at 168 units, and returns the height used: 14
     * plus 10 per wrapped line.
     */
    private int drawSection(class_332 gfx, int x, int y, String title, int titleColor, String description) {
        drawText(gfx, class_2561.method_43470(title), x, y, titleColor, -1);
        int lineY = y + 14;
        for (class_5481 line : field_22793.method_1728(class_2561.method_43470(description), 168)) {
            gfx.method_35720(field_22793, line, x, lineY, theme.mutedText());
            lineY += 10;
        }
        return lineY - y;
    }

    /**
     * All-rewards view: the final-level cards, then premium and free group grids, then an optional
     * repeating-rewards note, all in one clipped, vertically scrolling column. It returns the
     * hover key from the cards or grids. Layout heights are summed while drawing, and the
     * resulting scroll limit applies from the next frame.
     */
    private String drawAllRewardsView(class_332 gfx, double mouseX, double mouseY, double delta, long now) {
        int panelX = MARGIN;
        int panelY = LANE_Y;
        int panelWidth = PANEL_WIDTH;
        int panelHeight = 234;
        drawFrame(gfx, panelX, panelY, panelWidth, panelHeight, theme.panel(), theme.border());
        drawCornerBrackets(gfx, panelX, panelY, panelWidth, panelHeight, theme.borderHover(), 10);
        drawText(gfx, class_2561.method_43470(seasonNumber > 0 ? "Все награды сезона " + seasonNumber : "Все награды сезона"), panelX + 12, panelY + 9, -1, -1);
        drawButton(gfx, "allBack", panelX + panelWidth - 12 - 104, panelY + 4, 104, 16, class_2561.method_43470("‹ К пропуску"), true, 0, mouseX, mouseY, delta, () -> {
            playClickSound();
            roadMode = false;
            lastHoverKey = "";
        });
        gfx.method_25294(panelX + 6, panelY + 22, panelX + panelWidth - 6, panelY + 23, theme.border());
        int innerX = panelX + 8;
        int innerY = panelY + 26;
        int innerWidth = panelWidth - 16;
        int innerHeight = panelHeight - 32;
        if (freeRewards.isEmpty() && premiumRewards.isEmpty()) {
            drawText(gfx, class_2561.method_43470("Загрузка наград" + ".".repeat((int) ((now / 400) % 4))), panelX + panelWidth / 2.0, innerY + innerHeight / 2.0 - 4, theme.mutedText(), 0);
            return "";
        }
        refreshGroups();
        // The clamp uses the limit measured in the previous frame, because this frame's content
        // height is only known after drawing.
        roadScrollTarget = Math.clamp(roadScrollTarget, 0.0, rewardScrollMax);
        roadScroll += (roadScrollTarget - roadScroll) * (1.0 - Math.exp(-18.0 * delta));
        roadScroll = Math.clamp(roadScroll, 0.0, rewardScrollMax);
        boolean inside = mouseX >= innerX && mouseX < innerX + innerWidth && mouseY >= innerY && mouseY < innerY + innerHeight;
        class_8030 clip = toScaledRect(innerX, innerY, innerWidth, innerHeight);
        gfx.method_44379(innerX, innerY, innerX + innerWidth, innerY + innerHeight);
        String hovered = "";
        int firstX = innerX + 8;
        int secondX = innerX + 190;
        // Grid columns fit in the width right of the 190-unit text column. Example: (584 - 190 -
        // 10 + 43 - 38) / 43 = 9 columns.
        int maxColumns = Math.max(1,
                (innerWidth - 190 - 10 + GROUP_CELL_STEP - GROUP_CELL_SIZE) / GROUP_CELL_STEP);
        int rowY = (int) Math.round(innerY + 8 - roadScroll);
        int startY = rowY;
        List<Integer> finalKinds = new ArrayList<>();
        for (boolean premium : new boolean[]{true, false}) {
            // The final card lists premium first, and each lane only when it has a definition and
            // a status other than '-' at mainLevelCap.
            if (rewardAt(premium, mainLevelCap) != null && rewardStatus(premium, mainLevelCap) != '-') {
                finalKinds.add(premium ? 1 : 0);
            }
        }
        if (!finalKinds.isEmpty()) {
            int finalHeader = drawSection(
                    gfx,
                    firstX,
                    rowY,
                    "Финальная награда",
                    PREMIUM_COLOR,
                    "Уникальная награда за " + mainLevelCap + "-й уровень — самая ценная в сезоне."
            );
            for (int index = 0; index < finalKinds.size(); index++) {
                String hit = drawFinalCard(
                        gfx,
                        secondX + index * 196,
                        rowY,
                        finalKinds.get(index) == 1,
                        mouseX,
                        mouseY,
                        delta,
                        now,
                        clip,
                        inside,
                        innerY,
                        innerHeight
                );
                if (!hit.isEmpty()) {
                    hovered = hit;
                }
            }
            // The final section takes at least 60 units so its 56-unit cards fit even with a short
            // description.
            rowY += Math.max(finalHeader, 60) + 10;
            gfx.method_25294(firstX, rowY - 5, innerX + innerWidth - 14, rowY - 4, withAlpha(theme.border(), 0.8));
        }
        int premiumHeader = drawSection(
                gfx,
                firstX,
                rowY,
                "Премиум-награды",
                PREMIUM_COLOR,
                "Выдаются после покупки премиум-пропуска по мере получения уровней."
        );
        if (!preview) {
            int buyY = rowY + premiumHeader + 4;
            if (premiumActive) {
                drawText(gfx, class_2561.method_43470("✔ Премиум активен"), firstX, buyY + 4, GREEN_COLOR, -1);
            } else if (seasonOpen) {
                // The buy button is hoverable and clickable only while fully inside the viewport;
                // otherwise it gets a (-1, -1) pointer and no click action.
                boolean buyHover = buyY >= innerY && buyY + 18 <= innerY + innerHeight;
                drawButton(
                        gfx,
                        "allPrem",
                        firstX,
                        buyY,
                        150,
                        18,
                        class_2561.method_43470("Купить премиум · " + LayoutMath.groupDigits(premiumPrice) + " ").method_10852(class_2561.method_43470(coinItem).method_54663(0xFFFFFF)),
                        pendingAction == 0,
                        1,
                        buyHover ? mouseX : -1,
                        buyHover ? mouseY : -1,
                        delta,
                        buyHover ? () -> {
                            playClickSound();
                            tryAction("premium", "");
                        } : null
                );
            }
            // The premium section's left column grows by 26 units to leave room for the button or
            // badge line.
            premiumHeader += 26;
        }
        String premiumHit = drawGroupGrid(gfx, premiumGroups, secondX, rowY, maxColumns, mouseX, mouseY, delta, now, clip, inside, innerY, innerHeight);
        if (!premiumHit.isEmpty()) {
            hovered = premiumHit;
        }
        // Each section takes the taller of its text column and its grid. Example: 20 groups at 9
        // columns need 3 rows × 43 = 129 units.
        rowY += Math.max(premiumHeader, listRows(premiumGroups, maxColumns) * GROUP_CELL_STEP) + 14;
        gfx.method_25294(firstX, rowY - 7, innerX + innerWidth - 14, rowY - 6, withAlpha(theme.border(), 0.8));
        int freeHeader = drawSection(gfx, firstX, rowY, "Бесплатные награды", theme.secondaryAccent(), "Выдаются всем игрокам по мере получения уровней.");
        String freeHit = drawGroupGrid(gfx, freeGroups, secondX, rowY, maxColumns, mouseX, mouseY, delta, now, clip, inside, innerY, innerHeight);
        if (!freeHit.isEmpty()) {
            hovered = freeHit;
        }
        int endY = rowY + Math.max(freeHeader, listRows(freeGroups, maxColumns) * GROUP_CELL_STEP) + 14;
        if (rewardCycle > 0) {
            gfx.method_25294(firstX, endY - 7, innerX + innerWidth - 14, endY - 6, withAlpha(theme.border(), 0.8));
            endY += (drawSection(
                    gfx,
                    firstX,
                    endY,
                    "После " + mainLevelCap + "-го уровня",
                    theme.borderHover(),
                    "Награды повторяются по кругу. Каждые " + rewardCycle + " уровней — по 5 премиум-ключей в каждой ветке."
            ) + 6);
        }
        gfx.method_44380();
        // Content height minus the viewport, plus 4 units of slack. Example: content from 130 to
        // 700 in a 202-unit viewport gives 570 + 4 - 202 = 372.
        rewardScrollMax = Math.max(0, endY - startY + 4 - innerHeight);
        if (rewardScrollMax > 0) {
            // Thumb size is the viewport times its share of the total content, at least 14 units.
            int thumbHeight = Math.max(14, (int) (innerHeight * innerHeight / (innerHeight + rewardScrollMax)));
            int thumbY = innerY + (int) Math.round((innerHeight - thumbHeight) * roadScroll / rewardScrollMax);
            gfx.method_25294(innerX + innerWidth - 3, innerY, innerX + innerWidth, innerY + innerHeight, 0x30FFFFFF);
            gfx.method_25294(innerX + innerWidth - 3, thumbY, innerX + innerWidth, thumbY + thumbHeight, theme.borderHover());
        }
        return hovered;
    }

    /**
     * Ceiling division, at least one row, so an empty lane still reserves room for its "Нет
     * наград" text.
     */
    private static int listRows(List<RewardGroup> groups, int columns) {
        return Math.max(1, (groups.size() + columns - 1) / columns);
    }

    /**
     * One 56-unit card for the final level, with a pulsing halo and frame. Clicking it jumps the
     * track to mainLevelCap; hovering it gives the normal single-level tooltip. Callers draw it
     * only when rewardAt returned a definition.
     */
    private String drawFinalCard(class_332 gfx, int x, int y, boolean premium, double mouseX, double mouseY, double delta, long now, class_8030 clip, boolean inside, int clipTop, int clipHeight) {
        Reward reward = rewardAt(premium, mainLevelCap);
        char status = rewardStatus(premium, mainLevelCap);
        boolean hovered = inside && mouseX >= x && mouseX < x + FINAL_CARD_SIZE && mouseY >= y && mouseY < y + FINAL_CARD_SIZE;
        float anim = animateHover("fin" + premium, hovered, delta);
        double pulse = 0.5 + 0.5 * Math.sin(now / 260.0);
        int tint = premium ? PREMIUM_COLOR : theme.secondaryAccent();
        int lift = Math.round(-2.0F * anim);
        gfx.method_25294(x - 3, y + lift - 3, x + FINAL_CARD_SIZE + 3, y + lift + FINAL_CARD_SIZE + 3, withAlpha(tint, 0.1 + 0.1 * pulse));
        drawFrame(
                gfx,
                x,
                y + lift,
                FINAL_CARD_SIZE,
                FINAL_CARD_SIZE,
                blendColor(theme.card(), theme.cardBottom(), anim),
                LayoutMath.blendColor(tint, 0xFFFFFFFF, 0.15 + 0.35 * pulse * (status == 'r' ? 1.0 : 0.4))
        );
        gfx.method_25296(
                x + 1,
                y + lift + 1,
                x + FINAL_CARD_SIZE - 1,
                y + lift + FINAL_CARD_SIZE - 1,
                withAlpha(tint, 0.28 + 0.1 * anim),
                withAlpha(tint, 0.04)
        );
        drawCornerBrackets(gfx, x, y + lift, FINAL_CARD_SIZE, FINAL_CARD_SIZE, tint, 6);
        // Same icon rule as the track nodes: "?" only for an empty icon when secret or previewing.
        if ((status != 's' && !preview) || !reward.icon().method_7960()) {
            if (!reward.icon().method_7960()) {
                ItemOutlineRenderer.drawItem(
                        gfx,
                        reward.icon(),
                        toScreenX(x + 28.0 - 19.0),
                        toScreenY(y + lift + 28.0 - 19.0),
                        38.0 * uiScale,
                        clip
                );
            }
        } else {
            drawText(gfx, class_2561.method_43470("?"), x + 28.0, y + lift + 28.0 - 4.0, theme.mutedText(), 0);
        }
        if (reward.count() > 1) {
            drawText(gfx, class_2561.method_43470(shortNumber(reward.count())), x + FINAL_CARD_SIZE - 3, y + lift + FINAL_CARD_SIZE - 11, -1, 1);
        }
        if (status == 'c') {
            gfx.method_25294(x + 1, y + lift + 1, x + FINAL_CARD_SIZE - 1, y + lift + FINAL_CARD_SIZE - 1, 1711933462);
            drawText(gfx, class_2561.method_43470("✔"), x + FINAL_CARD_SIZE - 5, y + lift + 3, GREEN_COLOR, 1);
        }
        int textX = x + FINAL_CARD_SIZE + 10;
        drawText(
                gfx,
                class_2561.method_43470(premium ? "Премиум" : "Бесплатно"),
                textX,
                y + 4,
                tint,
                -1
        );
        // The name wraps at 118 units, and only the first two lines are drawn.
        List<class_5481> titleLines = field_22793.method_1728(class_2561.method_43470(status == 's' ? "Секретная награда" : reward.name()), 118);
        int lineY = y + 17;
        for (int index = 0; index < Math.min(2, titleLines.size()); index++) {
            gfx.method_35720(field_22793, titleLines.get(index), textX, lineY, -1);
            lineY += 10;
        }
        if (!preview) {
            // Every status other than collected, ready or premium-needed, including 's' and '-',
            // is shown as the level requirement.
            String statusText = switch (status) {
                case 'c' -> "✔ Получено";
                case 'r' -> "Можно забрать";
                case 'p' -> "Нужен премиум";
                default -> "Нужен " + mainLevelCap + " уровень";
            };
            drawText(
                    gfx,
                    class_2561.method_43470(statusText),
                    textX,
                    y + FINAL_CARD_SIZE - 10,
                    status == 'c' ? GREEN_COLOR : status == 'r' ? theme.accent() : theme.mutedText(),
                    -1
            );
        }
        // The click target is clipped only vertically to the viewport; the view does not scroll
        // horizontally.
        int visibleTop = Math.max(y, clipTop);
        int visibleBottom = Math.min(y + FINAL_CARD_SIZE, clipTop + clipHeight);
        if (visibleBottom > visibleTop) {
            buttons.add(new Button(x, visibleTop, FINAL_CARD_SIZE, visibleBottom - visibleTop, () -> {
                playClickSound();
                jumpToLevel(mainLevelCap);
            }));
        }
        if (hovered) {
            tooltipAnchorX = x + FINAL_CARD_SIZE + 6;
            tooltipAnchorY = y + lift;
            hoveredLevel = mainLevelCap;
            hoveredPremium = premium;
            return (premium ? "p" : "f") + mainLevelCap;
        }
        return "";
    }

    /**
     * Lays groups out in 38-unit cells on a 43-unit pitch, left to right then down. Hover keys are
     * "g" + lane + index, so the tooltip logic shows the group card. Clicking jumps to the group's
     * first uncollected level, or its first level when previewing or when all are collected.
     */
    private String drawGroupGrid(
            class_332 gfx,
            List<RewardGroup> groups,
            int x,
            int y,
            int columns,
            double mouseX,
            double mouseY,
            double delta,
            long now,
            class_8030 clip,
            boolean inside,
            int clipTop,
            int clipHeight
    ) {
        String hovered = "";
        if (groups.isEmpty()) {
            drawText(gfx, class_2561.method_43470("Нет наград"), x, y + 4, theme.mutedText(), -1);
            return "";
        }
        for (int index = 0; index < groups.size(); index++) {
            RewardGroup group = groups.get(index);
            int cellX = x + index % columns * GROUP_CELL_STEP;
            int cellY = y + index / columns * GROUP_CELL_STEP;
            // Cells more than 4 units outside the viewport are skipped.
            if (cellY + GROUP_CELL_SIZE < clipTop - 4 || cellY > clipTop + clipHeight + 4) {
                continue;
            }
            String key = "g" + (group.premium() ? "p" : "f") + index;
            boolean hovering = inside && mouseX >= cellX && mouseX < cellX + GROUP_CELL_SIZE && mouseY >= cellY && mouseY < cellY + GROUP_CELL_SIZE;
            float anim = animateHover(key, hovering, delta);
            int tint = group.premium() ? PREMIUM_COLOR : theme.secondaryAccent();
            boolean allCollected = !preview && group.collected() == group.levels().size();
            // Ring priority: pulsing when any level is ready, green when all are collected,
            // otherwise border blended toward the lane tint by hover.
            int ringColor = group.ready() > 0 && !preview
                    ? LayoutMath.blendColor(theme.accent(), 0xFFFFFFFF, 0.3 * (0.5 + 0.5 * Math.sin(now / 220.0)))
                    : allCollected
                    ? withAlpha(GREEN_COLOR, 0.6)
                    : LayoutMath.blendColor(theme.border(), tint, 0.25 + 0.5 * anim);
            int lift = Math.round(-2.0F * anim);
            drawFrame(gfx, cellX, cellY + lift, GROUP_CELL_SIZE, GROUP_CELL_SIZE, blendColor(theme.card(), theme.cardBottom(), anim), ringColor);
            gfx.method_25296(cellX + 1, cellY + lift + 1, cellX + GROUP_CELL_SIZE - 1, cellY + lift + 18, withAlpha(tint, 0.1 + 0.12 * anim), 0);
            if (group.locked() || group.icon().method_7960()) {
                drawText(gfx, class_2561.method_43470("?"), cellX + 19.0, cellY + lift + 19.0 - 4.0, theme.mutedText(), 0);
            } else {
                ItemOutlineRenderer.drawItem(
                        gfx,
                        group.icon(),
                        toScreenX(cellX + 19.0 - 12.0),
                        toScreenY(cellY + lift + 19.0 - 13.0),
                        24.0 * uiScale,
                        clip
                );
            }
            if (group.total() > 1) {
                drawText(gfx, class_2561.method_43470(shortNumber(group.total())), cellX + GROUP_CELL_SIZE - 3, cellY + lift + GROUP_CELL_SIZE - 10, -1, 1);
            }
            if (allCollected) {
                gfx.method_25294(cellX + 1, cellY + lift + 1, cellX + GROUP_CELL_SIZE - 1, cellY + lift + GROUP_CELL_SIZE - 1, 1711933462);
                drawText(gfx, class_2561.method_43470("✔"), cellX + GROUP_CELL_SIZE - 4, cellY + lift + 2, GREEN_COLOR, 1);
            }
            int visibleTop = Math.max(cellY, clipTop);
            int visibleBottom = Math.min(cellY + GROUP_CELL_SIZE, clipTop + clipHeight);
            if (visibleBottom > visibleTop) {
                int firstLevel = group.levels().get(0);
                if (!preview) {
                    for (int level : group.levels()) {
                        if (rewardStatus(group.premium(), level) != 'c') {
                            firstLevel = level;
                            break;
                        }
                    }
                }
                int targetLevel = firstLevel;
                buttons.add(new Button(cellX, visibleTop, GROUP_CELL_SIZE, visibleBottom - visibleTop, () -> {
                    playClickSound();
                    jumpToLevel(targetLevel);
                }));
            }
            if (hovering) {
                tooltipAnchorX = cellX + GROUP_CELL_SIZE + 6;
                tooltipAnchorY = cellY + lift;
                selectedGroup = group;
                hovered = key;
            }
        }
        return hovered;
    }

    /**
     * Daily quest table. In individual-reroll mode every row gets a reroll button and the columns
     * shift right by 19 units; otherwise one shared reroll button sits in the header.
     */
    private void drawQuestsPanel(class_332 gfx, double mouseX, double mouseY, double delta) {
        drawFrame(gfx, MARGIN, REWARDS_PANEL_Y, REWARD_PANEL_WIDTH, REWARDS_PANEL_HEIGHT, theme.panel(), theme.border());
        drawCornerBrackets(gfx, MARGIN, REWARDS_PANEL_Y, REWARD_PANEL_WIDTH, REWARDS_PANEL_HEIGHT, theme.borderHover(), 8);
        drawText(gfx, class_2561.method_43470(preview ? "Пример заданий" : "Задания дня"), MARGIN + 10, REWARDS_PANEL_Y + 6, -1, -1);
        int progressX = MARGIN + 354;
        int categoryX = MARGIN + (individualRerolls ? 34 : 15);
        int descriptionX = MARGIN + (individualRerolls ? 143 : 124);
        drawText(gfx, class_2561.method_43470("Прогресс"), progressX, REWARDS_PANEL_Y + 6, theme.mutedText(), -1);
        drawText(gfx, class_2561.method_43470("Выполнено"), MARGIN + 542, REWARDS_PANEL_Y + 6, theme.mutedText(), 1);
        drawText(gfx, class_2561.method_43470("Очки"), MARGIN + 590, REWARDS_PANEL_Y + 6, theme.mutedText(), 1);
        if (individualRerolls) {
            drawText(gfx, class_2561.method_43470("Осталось замен · " + rerollsLeft), descriptionX, REWARDS_PANEL_Y + 6, theme.mutedText(), -1);
        } else {
            drawButton(gfx, "reroll", MARGIN + 120, REWARDS_PANEL_Y + 3, 124, 14, class_2561.method_43470("Сменить · " + rerollsLeft), pendingAction == 0 && rerollsLeft > 0 && seasonOpen, 0, mouseX, mouseY, delta, () -> {
                playClickSound();
                tryAction("reroll", "");
            });
        }
        int rowY = REWARDS_PANEL_Y + 21;
        for (Quest quest : quests) {
            // Rows stop before running past the panel bottom. Starting at 259 with a 14-unit
            // pitch, rows land at 259 to 315, so at most five are shown.
            if (rowY + 13 > 330) {
                break;
            }
            int rerollX = MARGIN + 13;
            boolean rerollHover = individualRerolls && mouseX >= rerollX && mouseX < rerollX + 16 && mouseY >= rowY - 1 && mouseY < rowY + 12;
            float rerollAnim = individualRerolls ? animateHover("questAction:" + quest.id(), rerollHover, delta) : 0.0F;
            gfx.method_25294(MARGIN + 8, rowY - 1, MARGIN + REWARD_PANEL_WIDTH - 8, rowY + 12, withAlpha(quest.color(), 0.06 + 0.08 * rerollAnim));
            gfx.method_25294(MARGIN + 8, rowY - 1, MARGIN + 10, rowY + 12, quest.color());
            drawText(gfx, class_2561.method_43470(ellipsize(quest.category(), descriptionX - categoryX - 5)), categoryX, rowY + 1, quest.color(), -1);
            String description = ellipsize(quest.description(), progressX - descriptionX - 8);
            // The full description appears as a tooltip only when the shown text was truncated and
            // the pointer is over it.
            boolean descriptionHover = !description.equals(quest.description()) && mouseX >= descriptionX && mouseX < progressX - 4 && mouseY >= rowY - 1 && mouseY < rowY + 12;
            drawText(gfx, class_2561.method_43470(description), descriptionX, rowY + 1, descriptionHover ? -1 : quest.done() ? theme.mutedText() : theme.text(), -1);
            if (descriptionHover) {
                tooltipText = quest.description();
                tooltipX = descriptionX;
                tooltipY = rowY - 1;
            }
            int barX = progressX;
            int barWidth = 70;
            drawFrame(gfx, barX, rowY + 2, barWidth, 7, theme.button(), theme.border());
            // percent is read as a percentage of the 68-unit inner bar; 50 fills 34 units.
            int barFill = (int) Math.round((barWidth - 2) * quest.percent() / 100.0);
            if (barFill > 0) {
                gfx.method_25294(barX + 1, rowY + 3, barX + 1 + barFill, rowY + 8, quest.done() ? GREEN_COLOR : quest.color());
            }
            drawText(
                    gfx,
                    class_2561.method_43470(quest.done() ? "Готово" : quest.progress() + "/" + quest.target()),
                    barX + barWidth + 5,
                    rowY + 1,
                    quest.done() ? GREEN_COLOR : theme.text(),
                    -1
            );
            if (individualRerolls) {
                drawQuestReroll(gfx, quest, rerollX, rowY - 1, rerollHover, rerollAnim);
            }
            drawText(gfx, class_2561.method_43470(quest.extra()), 540.0, rowY + 1, theme.mutedText(), 0);
            drawText(
                    gfx,
                    class_2561.method_43470(!quest.done() && quest.points() > 0 ? "+" + quest.points() : "—"),
                    MARGIN + 590,
                    rowY + 1,
                    !quest.done() && quest.points() > 0 ? theme.accent() : theme.mutedText(),
                    1
            );
            rowY += 14;
        }
    }

    /**
     * Per-quest reroll button with a small two-arrow icon. It is active only when idle, rerolls
     * remain, the quest is replaceable and the season is open or previewing. Only an active button
     * registers a click sending "reroll_quest" with the quest id. The hover text checks done
     * first, then no rerolls left, then active.
     */
    private void drawQuestReroll(class_332 gfx, Quest quest, int x, int y, boolean hovered, float anim) {
        boolean active = pendingAction == 0 && rerollsLeft > 0 && quest.replaceable() && (seasonOpen || preview);
        int border = active ? blendColor(theme.border(), quest.color(), 0.28 + anim * 0.45) : withAlpha(theme.border(), 0.55);
        drawFrame(
                gfx,
                x,
                y,
                16,
                13,
                active ? blendColor(theme.button(), withAlpha(quest.color(), 0.22), anim) : withAlpha(theme.button(), 0.55),
                border
        );
        int iconX = x + 4;
        int iconY = y + 2;
        int icon = active ? blendColor(quest.color(), -1, anim * 0.65) : withAlpha(theme.mutedText(), 0.48);
        gfx.method_25294(iconX + 2, iconY, iconX + 6, iconY + 1, icon);
        gfx.method_25294(iconX + 1, iconY + 1, iconX + 2, iconY + 3, icon);
        gfx.method_25294(iconX + 6, iconY, iconX + 7, iconY + 3, icon);
        gfx.method_25294(iconX + 4, iconY + 2, iconX + 8, iconY + 3, icon);
        gfx.method_25294(iconX + 5, iconY + 3, iconX + 7, iconY + 4, icon);
        gfx.method_25294(iconX + 2, iconY + 8, iconX + 6, iconY + 9, icon);
        gfx.method_25294(iconX + 6, iconY + 6, iconX + 7, iconY + 8, icon);
        gfx.method_25294(iconX + 1, iconY + 6, iconX + 2, iconY + 9, icon);
        gfx.method_25294(iconX, iconY + 6, iconX + 4, iconY + 7, icon);
        gfx.method_25294(iconX + 1, iconY + 5, iconX + 3, iconY + 6, icon);
        if (active) {
            buttons.add(new Button(x, y, 16.0, 13.0, () -> {
                playClickSound();
                tryAction("reroll_quest", quest.id());
            }));
        }
        if (hovered) {
            tooltipText = quest.done() ? "Задание выполнено" : rerollsLeft == 0 ? "Замены на сегодня закончились"
                    : active ? "Заменить задание · 1 попытка" : "Замена недоступна";
            tooltipX = MARGIN + 15;
            tooltipY = y;
        }
    }

    /**
     * Draws tooltipText wrapped at 248 units, in a box whose bottom sits 3 units above the anchor
     * row, clamped horizontally within 6 units of the design edges. Nothing stops it going above
     * the top edge.
     */
    private void drawTooltip(class_332 gfx) {
        List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(tooltipText), 248);
        int width = lines.stream().mapToInt(field_22793::method_30880).max().orElse(0) + 7 * 2;
        int height = 8 + 10 * lines.size();
        int clampedX = Math.clamp(tooltipX, 6, DESIGN_WIDTH - width - 6);
        int boxY = tooltipY - height - 3;
        gfx.method_71048();
        drawFrame(gfx, clampedX, boxY, width, height, -99348442, theme.borderHover());
        for (int index = 0; index < lines.size(); index++) {
            gfx.method_35720(field_22793, lines.get(index), clampedX + 7, boxY + 4 + index * 10, theme.text());
        }
    }

    /**
     * Inverse of toScreenX and toScreenY; the Y version removes the slide-in offset the same way
     * method_25394 does.
     */
    private double toLocalX(double screenX) {
        return (screenX - offsetX) / uiScale;
    }

    private double toLocalY(double screenY) {
        return (screenY - offsetY) / uiScale - slideOffset;
    }

    /**
     * Maps the thumb's left edge back to a scroll value and sets both current and target, so
     * dragging has no easing lag. Example: maxLevel 200 gives scroll limit 9476 and thumb 26; a
     * thumb left edge at 342 gives (342 - 96) / 492 × 9476 = 4738.
     */
    private void dragTo(double localX) {
        double max = maxScroll();
        int thumbWidth = Math.max(20, (int) (TRACK_LENGTH * (double) TRACK_LENGTH
                / (maxLevel * 50.0)));
        levelScroll = levelScrollTarget = clampScroll((localX - dragGrab - TRACK_X) / Math.max(1, TRACK_LENGTH - thumbWidth) * max);
    }

    /**
     * Only the primary button is handled; other buttons are swallowed. Without a dialog, a press
     * in the scrollbar band starts dragging, grabbing at the click point on the thumb or at the
     * thumb's centre otherwise. Any other press runs the topmost click target registered in the
     * last frame. With a dialog, only the dialog's targets exist. Every event is consumed.
     */
    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        double localX = toLocalX(event.comp_4798());
        double localY = toLocalY(event.comp_4799());
        if (event.method_74245() != 0) {
            return true;
        }
        if (choices.isEmpty() && !buyOpen) {
            if (!roadMode && (preview || !topOpen) && maxScroll() > 0.0 && localX >= TRACK_X && localX < TRACK_X + TRACK_LENGTH && localY >= 217.0 && localY < 226.0) {
                int thumbWidth = Math.max(20, (int) (TRACK_LENGTH * (double) TRACK_LENGTH
                        / (maxLevel * 50.0)));
                int thumbX = TRACK_X
                        + (int) Math.round((TRACK_LENGTH - thumbWidth) * levelScroll / maxScroll());
                // Pressing on the thumb keeps the grab offset; pressing elsewhere on the bar
                // centres the thumb on the pointer before the first dragTo.
                dragGrab = localX >= thumbX && localX < thumbX + thumbWidth ? localX - thumbX : thumbWidth / 2.0;
                dragging = true;
                dragTo(localX);
                return true;
            }
            for (int index = buttons.size() - 1; index >= 0; index--) {
                if (buttons.get(index).contains(localX, localY)) {
                    buttons.get(index).onClick().run();
                    break;
                }
            }
            return true;
        }
        for (int index = buttons.size() - 1; index >= 0; index--) {
            if (buttons.get(index).contains(localX, localY)) {
                buttons.get(index).onClick().run();
                break;
            }
        }
        return true;
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        if (dragging) {
            dragTo(toLocalX(event.comp_4798()));
        }
        return true;
    }

    /**
     * Any release ends a scrollbar drag, and easing resumes on the next frame.
     */
    @Override
    public boolean method_25406(class_11909 event) {
        dragging = false;
        return true;
    }

    /**
     * The wheel goes to the topmost layer: the choice dialog swallows it, the buy dialog steps the
     * target by one level, the ranking scrolls 54 units per notch, the all-rewards view 64.5, and
     * the track 100 per notch but only when the pointer is in its vertical band.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        double localY = toLocalY(mouseY);
        if (!choices.isEmpty()) {
            return true;
        }
        if (buyOpen) {
            if (!buyCalculating) {
                setBuyTarget(buyTarget + (scrollY > 0 ? 1 : scrollY < 0 ? -1 : 0));
            }
            return true;
        }
        if (topOpen) {
            topScrollTarget -= scrollY * 18.0 * 3.0;
            return true;
        }
        if (roadMode) {
            roadScrollTarget -= scrollY * 43.0 * 1.5;
            return true;
        }
        if (localY >= LANE_Y && localY < LANE_Y + TRACK_PANEL_HEIGHT) {
            // Horizontal and vertical wheel amounts are added, so both scroll the track.
            levelScrollTarget = clampScroll(levelScrollTarget - (scrollY + scrollX) * LEVEL_STEP * 2.0);
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        int keyCode = event.comp_4795();
        // Key 256 closes one layer at a time: it is ignored while the stage choice is open, then
        // closes the buy dialog, the ranking or the all-rewards view in that order, and otherwise
        // sends "back". If tryAction refuses because of the debounce or a pending action, the
        // screen closes locally instead.
        if (keyCode == 256 && !choices.isEmpty()) {
            return true;
        }
        if (keyCode == 256 && buyOpen) {
            playClickSound();
            buyOpen = false;
            return true;
        }
        if (keyCode == 256 && topOpen) {
            playClickSound();
            topOpen = false;
            return true;
        }
        if (keyCode == 256 && roadMode) {
            playClickSound();
            roadMode = false;
            lastHoverKey = "";
            return true;
        }
        if (keyCode == 256) {
            playClickSound();
            if (!tryAction("back", "")) {
                method_25419();
            }
            return true;
        }
        // Keys 69, 262 and 263: the first closes the screen directly, the other two move the track
        // target by three slots right or left. Every other key goes to the parent handler.
        if (keyCode == 69) {
            method_25419();
            return true;
        }
        if (keyCode == 262) {
            levelScrollTarget = clampScroll(levelScrollTarget + 150.0);
            return true;
        }
        if (keyCode == 263) {
            levelScrollTarget = clampScroll(levelScrollTarget - 150.0);
            return true;
        }
        return super.method_25404(event);
    }

    /**
     * Tells the server the screen went away by sending "close" with an empty argument each time it
     * is called.
     */
    public void method_25432() {
        ActionSender.send("close", "");
    }

    /**
     * Click target in design units with a half-open hit test, so cells that touch at an edge never
     * both claim the same point.
     */
    private record Button(double x, double y, double width, double height, Runnable onClick) {
        boolean contains(double px, double py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }
}
