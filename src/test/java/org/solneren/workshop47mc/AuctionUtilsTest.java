/*
 * Checks AuctionUtils against hand-traced lots. It covers bid and unit prices, the sort-key toggle
 * cycle and its SortMode mapping, tab and filter matching, filterAndSort ordering, and the
 * duration, count and percent helpers. Lots come from a fixed-price helper and an auction helper,
 * and filters from a helper that holds one coin balance.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import org.solneren.workshop47mc.AuctionUtils.AuctionLot;
import org.solneren.workshop47mc.AuctionUtils.SearchFilter;
import org.solneren.workshop47mc.AuctionUtils.SortKey;
import org.solneren.workshop47mc.AuctionUtils.SortMode;

class AuctionUtilsTest {
    /**
     * A fixed-price lot: the auction flag is false, start price and bid are 0, and there is no top
     * bidder.
     */
    private static AuctionLot fixed(int id, String category, String seller, String name, int price, int quantity,
            long created, long expires) {
        return new AuctionLot(id, category, "", quantity, "coin", price, seller, created, expires, name, "", false, 0, 0, "");
    }

    /**
     * An auction lot of quantity 1 and fixed price 0; its id doubles as its created and expiry
     * times.
     */
    private static AuctionLot auction(int id, String seller, String name, int startPrice, int currentBid, String topBidder) {
        return new AuctionLot(id, "item", "", 1, "coin", 0, seller, id, id, name, "", true, startPrice, currentBid, topBidder);
    }

    /**
     * The balance is keyed by "coin", the same currency both lot helpers use.
     */
    private static SearchFilter filter(String tab, String itemId, String text, boolean buyable, String user, long coins) {
        return new SearchFilter(tab, itemId, text, buyable, user, Map.of("coin", coins));
    }

    private static List<Integer> ids(List<AuctionLot> lots) {
        return lots.stream().map(AuctionLot::id).toList();
    }

    @Test
    void lotPricesAndNextBid() {
        var fresh = auction(1, "s", "n", 50, 0, "");
        var bid = auction(2, "s", "n", 50, 95, "b");
        assertEquals(50, fresh.price());
        assertEquals(50, fresh.minNextBid());
        assertEquals(95, bid.price());
        // A bid of 95 needs 105 next. The later cases expect 1 to become 2 and 100 to become 110,
        // and a bid one below Integer.MAX_VALUE to give Integer.MAX_VALUE.
        assertEquals(105, bid.minNextBid());
        assertEquals(2, auction(3, "s", "n", 1, 1, "b").minNextBid());
        assertEquals(110, auction(3, "s", "n", 1, 100, "b").minNextBid());
        assertEquals(Integer.MAX_VALUE, auction(4, "s", "n", 1, Integer.MAX_VALUE - 1, "b").minNextBid());
        assertEquals(100 / 3.0, fixed(5, "res", "s", "n", 100, 3, 0, 0).unitPrice());
        // A quantity of 0 gives the whole price as the unit price; it does not divide by zero.
        assertEquals(100, fixed(6, "res", "s", "n", 100, 0, 0, 0).unitPrice());
    }

    @Test
    void toggleSortCyclesDefaultThenReverseThenOff() {
        // Toggling one key goes through ascending (true), then descending (false), then removed.
        var price = AuctionUtils.toggleSort(AuctionUtils.defaultSort, "price");
        assertEquals(List.of(new SortKey("price", true)), price);
        assertEquals(SortMode.PRICE_ASC, SortMode.of(price));
        price = AuctionUtils.toggleSort(price, "price");
        assertEquals(List.of(new SortKey("price", false)), price);
        var both = AuctionUtils.toggleSort(price, "qty");
        assertEquals(List.of(new SortKey("price", false), new SortKey("qty", false)), both);
        assertNull(SortMode.of(both));
        // Positions are 1-based, with 0 for a key that is not in the list.
        assertEquals(2, AuctionUtils.sortPosition(both, "qty"));
        assertEquals(0, AuctionUtils.sortPosition(both, "name"));
        // Toggling a descending key removes it and leaves the other keys in their order.
        assertEquals(List.of(new SortKey("qty", false)), AuctionUtils.toggleSort(both, "price"));
        // The last key switched off falls back to the default sort.
        assertEquals(AuctionUtils.defaultSort,
                AuctionUtils.toggleSort(AuctionUtils.toggleSort(List.of(new SortKey("name", true)), "name"), "name"));
        assertEquals(AuctionUtils.defaultSort, AuctionUtils.toggleSort(List.of(new SortKey("name", false)), "name"));
        assertEquals(SortMode.NEW, SortMode.of(AuctionUtils.defaultSort));
    }

    @Test
    void tabsSelectCategoryAuctionsOwnLotsAndBids() {
        var res = fixed(1, "res", "Me", "iron", 10, 1, 0, 0);
        var open = auction(2, "other", "sword", 10, 0, "");
        var myBid = auction(3, "other", "axe", 10, 20, "me");
        // Tabs: a category tab matches the category, but auctions appear only under "auction".
        // "mine" and "bids" compare the user without regard to case, and an empty tab matches
        // every lot.
        assertTrue(AuctionUtils.matchesTab(res, "res", "me"));
        assertFalse(AuctionUtils.matchesTab(res, "item", "me"));
        assertFalse(AuctionUtils.matchesTab(open, "item", "me"));
        assertTrue(AuctionUtils.matchesTab(open, "auction", "me"));
        assertTrue(AuctionUtils.matchesTab(res, "mine", "me"));
        assertFalse(AuctionUtils.matchesTab(open, "mine", "me"));
        assertTrue(AuctionUtils.matchesTab(myBid, "bids", "ME"));
        assertFalse(AuctionUtils.matchesTab(open, "bids", ""));
        assertTrue(AuctionUtils.matchesTab(open, "", "me"));
        assertEquals(2, AuctionUtils.countMatching(List.of(res, open, myBid), "auction", "me"));
    }

    @Test
    void filterChecksItemAffordabilityAndEveryTextWord() {
        var own = fixed(1, "res", "me", "Обсидиан", 10, 1, 0, 0);
        var cheap = fixed(2, "res", "Фёдор", "Обсидиан чёрный", 500, 1, 0, 0);
        var bid = auction(3, "other", "Обсидиан", 50, 100, "x");
        // Every blank-separated word must occur, ignoring case, in the name or the seller; here
        // "фёд" is found in the seller.
        assertTrue(AuctionUtils.matchesFilter(cheap, filter("", "", "  обсидиан  фёд ", false, "me", 0)));
        assertFalse(AuctionUtils.matchesFilter(cheap, filter("", "", "обсидиан зелёный", false, "me", 0)));
        assertFalse(AuctionUtils.matchesFilter(cheap, filter("", "gem", "", false, "me", 0)));
        // Buyable: not one's own, and the coins held cover the price (for an auction, the next bid).
        assertFalse(AuctionUtils.matchesFilter(own, filter("", "", "", true, "ME", 1000)));
        assertTrue(AuctionUtils.matchesFilter(cheap, filter("", "", "", true, "me", 500)));
        assertFalse(AuctionUtils.matchesFilter(cheap, filter("", "", "", true, "me", 499)));
        assertTrue(AuctionUtils.matchesFilter(bid, filter("", "", "", true, "me", 110)));
        assertFalse(AuctionUtils.matchesFilter(bid, filter("", "", "", true, "me", 109)));
        // With no balance for the lot's currency, a buyable filter refuses it.
        assertFalse(AuctionUtils.matchesFilter(cheap, new SearchFilter("", "", "", true, "me", Map.of())));
    }

    @Test
    void sortChainsKeysThenNewestFirst() {
        var a = fixed(1, "res", "bob", "b", 10, 1, 100, 5);
        var b = fixed(2, "res", "amy", "A", 10, 2, 300, 9);
        var c = fixed(3, "res", "cid", "c", 5, 1, 200, 7);
        var d = fixed(4, "res", "dan", "c", 10, 1, 300, 1);
        var lots = List.of(a, b, c, d);
        var all = filter("", "", "", false, "me", 0);
        // With no keys, the newest created lot comes first. Lots 4 and 2 both have created time
        // 300, and 4 is expected first.
        assertEquals(List.of(4, 2, 3, 1), ids(AuctionUtils.filterAndSort(lots, all, List.of())));
        // Lot 3 costs 5; the three lots at 10 fall back to newest first, so the order is 4, 2,
        // then 1.
        assertEquals(List.of(3, 4, 2, 1), ids(AuctionUtils.filterAndSort(lots, all, SortMode.PRICE_ASC)));
        assertEquals(List.of(3, 4, 1, 2), ids(AuctionUtils.filterAndSort(lots, all,
                List.of(new SortKey("price", true), new SortKey("qty", true)))));
        assertEquals(List.of(2, 1, 4, 3), ids(AuctionUtils.filterAndSort(lots, all, SortMode.NAME)));
        // Oldest first: times 100, 200, 300, 300, with lot 2 expected before lot 4 at the tie.
        assertEquals(List.of(1, 3, 2, 4), ids(AuctionUtils.filterAndSort(lots, all, SortMode.OLD)));
        assertEquals(List.of(4, 1, 3, 2), ids(AuctionUtils.filterAndSort(lots, all, SortMode.ENDING)));
        assertEquals(List.of(2, 1, 3, 4), ids(AuctionUtils.filterAndSort(lots, all, SortMode.SELLER)));
        // The word "c" matches lot 4 by name and lot 3 by both name and seller. Descending unit
        // price puts 10 before 5.
        assertEquals(List.of(4, 3), ids(AuctionUtils.filterAndSort(lots, filter("", "", "c", false, "me", 0),
                List.of(new SortKey("unit", false)))));
    }

    @Test
    void durationCountAndPercent() {
        assertEquals("истёк", AuctionUtils.formatDuration(0));
        // 90,061,000 ms is 1 d 1 h 1 min 1 s; only the two largest units are shown.
        assertEquals("1д 1ч", AuctionUtils.formatDuration(90_061_000));
        // The 59 seconds are dropped, not rounded.
        assertEquals("5ч 20м", AuctionUtils.formatDuration((5 * 3600 + 20 * 60 + 59) * 1000L));
        assertEquals("4м 10с", AuctionUtils.formatDuration(250_999));
        assertEquals("0с", AuctionUtils.formatDuration(999));
        assertEquals(0, AuctionUtils.parseCount(""));
        assertEquals(0, AuctionUtils.parseCount("-5"));
        assertEquals(0, AuctionUtils.parseCount("12a"));
        assertEquals(42, AuctionUtils.parseCount("42"));
        // A count above the int range saturates; it does not fail or overflow.
        assertEquals(Integer.MAX_VALUE, AuctionUtils.parseCount("3000000000"));
        // 5 percent of 199 is 9.95 and is expected as 10.
        assertEquals(10, AuctionUtils.percentOf(199, 5));
        assertEquals(7, AuctionUtils.percentOf(100, 7));
        assertEquals(Integer.MAX_VALUE, AuctionUtils.percentOf(Integer.MAX_VALUE, 200));
    }
}
