/*
 * Holds the exchange's pure logic: lots are records, a SearchFilter decides which lots pass
 * through matchesTab and then matchesFilter, and a list of SortKey builds a chained comparator
 * that filterAndSort applies to the lots that pass. Sort lists are immutable, and toggleSort
 * changes them only by returning a new list. It strips the created key and falls back to
 * defaultSort when nothing is left. sortComparator always appends created descending as the last
 * tie-break, so even an empty sort list gives a defined order. Small helpers format remaining
 * time, parse counts and compute percentages rounded up.
 */
package org.solneren.workshop47mc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Чистая логика аукциона — поиск, сортировка, фильтры. */
public final class AuctionUtils
{
	private AuctionUtils()
	{
	}

	/** Лот на бирже. auction=false — товар по фиксированной цене, true — аукцион со ставками. */
	public record AuctionLot(int id, String category, String tag, int quantity, String itemId, int buyNowPrice, String seller, long created, long expires, String name, String icon, boolean auction, int startPrice, int currentBid, String topBidder)
	{
		/** Цена лота: у аукциона — текущая ставка (или стартовая), у обычного — фикс-цена. */
		public int price()
		{
			// An auction with no bid yet (currentBid 0 or below) reports its start price, e.g.
			// startPrice 50 and currentBid 0 give 50, and after a bid of 80 they give 80.
			return auction ? (currentBid > 0 ? currentBid : startPrice) : buyNowPrice;
		}

		public double unitPrice()
		{
			// Dividing by at least 1 avoids division by zero: price 100 with quantity 3 gives
			// 33.33…, and with quantity 0 it gives 100.0.
			return (double)price() / Math.max(1, quantity);
		}

		/** Минимальная следующая ставка: без ставок — стартовая цена, иначе текущая +10%. */
		public int minNextBid()
		{
			// The long product and the clamp keep bids near Integer.MAX_VALUE from wrapping, and
			// ceilDiv rounds up: currentBid 95 gives 104.5 and then 105, while currentBid 1 gives 2.
			return currentBid > 0 ? (int)Math.min(Integer.MAX_VALUE, Math.ceilDiv((long)currentBid * 11, 10)) : startPrice;
		}
	}

	/** Один ключ сортировки: поле и направление. */
	public record SortKey(String key, boolean ascending)
	{
	}

	/** Готовые режимы сортировки: подпись и один ключ. */
	public enum SortMode
	{
		/**
		 * Each preset holds exactly one SortKey whose key string must match a case in
		 * singleKeyComparator, or it falls through to the created/id default.
		 */
		NEW("Сначала новые", "created", false),
		OLD("Сначала старые", "created", true),
		PRICE_ASC("Цена: дешевле", "price", true),
		PRICE_DESC("Цена: дороже", "price", false),
		UNIT_ASC("Цена за 1 шт: дешевле", "unit", true),
		UNIT_DESC("Цена за 1 шт: дороже", "unit", false),
		QTY_DESC("Количество: больше", "qty", false),
		QTY_ASC("Количество: меньше", "qty", true),
		ENDING("Скоро закончатся", "expires", true),
		LONGEST("Дольше всех", "expires", false),
		NAME("Название А–Я", "name", true),
		SELLER("Продавец А–Я", "seller", true);

		public final String label;
		/**
		 * Built once per constant, so of() can match a list element by record equality, which
		 * compares both key and direction.
		 */
		public final SortKey key;

		SortMode(String label, String key, boolean ascending)
		{
			this.label = label;
			this.key = new SortKey(key, ascending);
		}

		/** Если активно ровно одно правило и оно совпадает с пресетом — возвращает его, иначе null. */
		public static SortMode of(List<SortKey> sort)
		{
			// A chain of two or more keys never maps to a preset, even if its first key matches
			// one.
			if(sort.size() != 1) return null;
			for(SortMode m : values()) if(m.key.equals(sort.getFirst())) return m;
			return null;
		}
	}

	/** По умолчанию один ключ — сначала новые. Пустой сорт нельзя оставить руками, всегда есть хоть один ключ. */
	public static final List<SortKey> defaultSort = List.of(SortMode.NEW.key);

	/** Какое направление считается "стандартным" для поля (новые сверху, остальное по возрастанию). */
	public static boolean isAscendingByDefault(String key)
	{
		// Only qty and created start descending; every other key, unknown ones included, starts
		// ascending.
		return !key.equals("qty") && !key.equals("created");
	}

	/**
	 * Тоггл поля в составе сортировки по правилу трёх кликов: выключено → дефолтное
	 * направление; дефолтное → обратное; обратное → поле убирается из сорта. "created" как отдельный ключ
	 * не трогается тогглом — это скрытый тай-брейк, который добавляется автоматически в comparator.
	 */
	public static List<SortKey> toggleSort(List<SortKey> sort, String key)
	{
		// Builds a new list instead of mutating, because the input may be the immutable
		// defaultSort.
		List<SortKey> next = new ArrayList<>();
		// created всегда идёт последним в цепочке тай-брейков, не вместе с пользовательскими ключами.
		for(SortKey k : sort) if(!k.key.equals("created")) next.add(k);
		int idx = -1;
		// Keeps the last matching index; with no duplicate keys it is the only one.
		for(int i = 0; i < next.size(); i++) if(next.get(i).key.equals(key)) idx = i;
		// Cycle for price (default ascending): absent → added ascending → flipped to descending →
		// removed. For qty the cycle starts at descending.
		if(idx < 0) next.add(new SortKey(key, isAscendingByDefault(key)));
		else if(next.get(idx).ascending == isAscendingByDefault(key)) next.set(idx, new SortKey(key, !next.get(idx).ascending));
		else next.remove(idx);
		// Because created was stripped, toggling price starting from defaultSort yields [price
		// asc] instead of [created desc, price asc].
		return next.isEmpty() ? defaultSort : List.copyOf(next);
	}

	public static SortKey findSortKey(List<SortKey> sort, String key)
	{
		// Returns the first key for the field, or null when the field is not in the chain.
		for(SortKey k : sort) if(k.key.equals(key)) return k;
		return null;
	}

	/** Позиция поля в цепочке сортировки (с 1), либо 0. */
	public static int sortPosition(List<SortKey> sort, String key)
	{
		// Positions are 1-based so that 0 can mean absent, e.g. [price, qty] gives 2 for qty.
		for(int i = 0; i < sort.size(); i++) if(sort.get(i).key.equals(key)) return i + 1;
		return 0;
	}

	/**
	 * Фильтр биржи: вкладка, точный предмет, свободный текст поиска, флаг buyable, имя игрока
	 * и имеющиеся количества по предметам. При buyable остаются только чужие лоты, цену которых
	 * (у аукциона — минимальную следующую ставку) покрывает количество предмета в owned.
	 */
	public record SearchFilter(String tab, String itemId, String text, boolean buyable, String user, Map<String, Long> owned)
	{
	}

	/** Вкладки биржи: res/item/pet/skin — лоты товаров по категории, auction — аукцион, mine — свои лоты, bids — мои ставки. */
	public static boolean matchesTab(AuctionLot lot, String tab, String user)
	{
		// Unknown tab names, the empty string included, match every lot.
		return switch(tab)
		{
			// auction в категории не заходит — для них отдельная вкладка, а не дублирование внутри res/item/...
			case "res" -> lot.category.equals("res") && !lot.auction;
			case "item" -> lot.category.equals("item") && !lot.auction;
			case "pet" -> lot.category.equals("pet") && !lot.auction;
			case "skin" -> lot.category.equals("skin") && !lot.auction;
			case "auction" -> lot.auction;
			case "mine" -> lot.seller.equalsIgnoreCase(user);
			// Without the empty-user check, an empty user would match every auction whose
			// topBidder is also empty.
			case "bids" -> lot.auction && lot.topBidder.equalsIgnoreCase(user) && !user.isEmpty();
			default -> true;
		};
	}

	public static boolean matchesFilter(AuctionLot lot, SearchFilter filter)
	{
		// Checks run in order: tab, exact item, affordability, then text tokens, with an early
		// return on the first failure.
		if(!matchesTab(lot, filter.tab, filter.user)) return false;
		// filter.itemId — точное значение предмета; текст все равно продолжает искаться ниже.
		if(!filter.itemId.isEmpty() && !lot.itemId.equals(filter.itemId)) return false;
		if(filter.buyable)
		{
			if(lot.seller.equalsIgnoreCase(filter.user)) return false;
			// A fixed-price lot at 500 needs owned ≥ 500; an auction at currentBid 100 needs owned
			// ≥ 110, the next minimum bid.
			long needed = lot.auction ? lot.minNextBid() : lot.buyNowPrice;
			// Items missing from owned count as 0, so with buyable set such lots are dropped
			// unless the price needed is 0 or less.
			long heldAmount = filter.owned.getOrDefault(lot.itemId, 0L);
			if(heldAmount < needed) return false;
		}
		String query = filter.text.strip().toLowerCase(Locale.ROOT);
		// Text that is empty or only whitespace accepts every lot that passed the earlier checks.
		if(query.isEmpty()) return true;
		// Пробел режет запрос на несколько AND-условий: "обсидиан ф" найдёт лот с обоими словами в имени/продавце.
		for(String token : query.split("\\s+"))
		{
			if(!lot.name.toLowerCase(Locale.ROOT).contains(token) && !lot.seller.toLowerCase(Locale.ROOT).contains(token)) return false;
		}
		return true;
	}

	/** Компаратор одного ключа по возрастанию; неизвестный ключ — по дате создания и id. */
	private static Comparator<AuctionLot> singleKeyComparator(String key)
	{
		// Every case sorts ascending; sortComparator reverses it for descending keys.
		return switch(key)
		{
			case "price" -> Comparator.comparingInt(AuctionLot::price);
			case "unit" -> Comparator.comparingDouble(AuctionLot::unitPrice);
			case "qty" -> Comparator.comparingInt(AuctionLot::quantity);
			case "expires" -> Comparator.comparingLong(AuctionLot::expires);
			// Names are compared lower-cased, so letter case does not change the order.
			case "name" -> Comparator.comparing(lot -> lot.name.toLowerCase(Locale.ROOT));
			case "seller" -> Comparator.comparing(lot -> lot.seller.toLowerCase(Locale.ROOT));
			// created has no case of its own and lands here, ordered by created and then by id.
			default -> Comparator.<AuctionLot>comparingLong(AuctionLot::created).thenComparingInt(AuctionLot::id);
		};
	}

	/** Комбинированный компаратор: первый ключ — главный, остальные — тай-брейки по цепочке приоритетов.
	 * В самом конце всегда created по убыванию; если весь сорт пустой — только он. */
	public static Comparator<AuctionLot> sortComparator(List<SortKey> sort)
	{
		Comparator<AuctionLot> comparator = null;
		for(SortKey k : sort)
		{
			// reversed() flips the whole single-key comparator, including the id tie inside the
			// default case.
			Comparator<AuctionLot> single = k.ascending ? singleKeyComparator(k.key) : singleKeyComparator(k.key).reversed();
			comparator = comparator == null ? single : comparator.thenComparing(single);
		}
		// Applied after every user key, so lots equal on all user keys come newest first, then by
		// higher id.
		Comparator<AuctionLot> tieBreak = singleKeyComparator("created").reversed();
		return comparator == null ? tieBreak : comparator.thenComparing(tieBreak);
	}

	/** Компаратор по пресету. */
	public static Comparator<AuctionLot> modeComparator(SortMode mode)
	{
		return sortComparator(List.of(mode.key));
	}

	/** Главная биржевая операция: фильтр + сортировка по цепочке правил. Пустой сорт = created по убыванию. */
	public static List<AuctionLot> filterAndSort(Collection<AuctionLot> lots, SearchFilter filter, List<SortKey> sort)
	{
		// Returns a new mutable list and leaves the input collection untouched.
		List<AuctionLot> result = new ArrayList<>();
		for(AuctionLot lot : lots) if(matchesFilter(lot, filter)) result.add(lot);
		result.sort(sortComparator(sort));
		return result;
	}

	public static List<AuctionLot> filterAndSort(Collection<AuctionLot> lots, SearchFilter filter, SortMode mode)
	{
		return filterAndSort(lots, filter, List.of(mode.key));
	}

	/** Сколько лотов подходит под только tab-фильтр. */
	public static int countMatching(Collection<AuctionLot> lots, String tab, String user)
	{
		int total = 0;
		for(AuctionLot lot : lots) if(matchesTab(lot, tab, user)) ++total;
		return total;
	}

	/** "3д 14ч", "5ч 20м", "4м 10с", "истёк" — компактный формат оставшегося времени. */
	public static String formatDuration(long millis)
	{
		// Zero and negative remaining time both read as expired.
		if(millis <= 0) return "истёк";
		// Milliseconds are cut to whole seconds: 90_061_000 ms gives 90061 s, which is 1 day and 1
		// hour, shown as "1д 1ч".
		long total = millis / 1000;
		long days = total / 86400;
		long hours = total % 86400 / 3600;
		long minutes = total % 3600 / 60;
		if(days > 0) return days + "д " + hours + "ч";
		if(hours > 0) return hours + "ч " + minutes + "м";
		// Below an hour it shows minutes and seconds; below a minute only seconds, so 999 ms gives
		// 0 s and "0с".
		if(minutes > 0) return minutes + "м " + total % 60 + "с";
		return total + "с";
	}

	/** Разбирает неотрицательное количество; пустая или неверная строка — 0, сверху ограничено Integer.MAX_VALUE. */
	public static int parseCount(String text)
	{
		// Empty text returns 0 without attempting a parse.
		if(text.isEmpty()) return 0;
		try
		{
			// Parsing as long lets large values clamp instead of failing: "-5" gives 0 and
			// "3000000000" gives 2147483647. Text outside the long range or not numeric gives 0
			// via the catch.
			long value = Long.parseLong(text);
			return (int)Math.min(Integer.MAX_VALUE, Math.max(0, value));
		}
		catch(NumberFormatException e)
		{
			return 0;
		}
	}

	/** Процент от числа с округлением вверх. Безопасно от переполнения. */
	public static int percentOf(int amount, int percent)
	{
		// The product is computed in long and rounded up: amount 199 at percent 5 gives 9.95 and
		// then 10. Only the upper end is clamped.
		return (int)Math.min(Integer.MAX_VALUE, Math.ceilDiv((long)amount * percent, 100));
	}
}
