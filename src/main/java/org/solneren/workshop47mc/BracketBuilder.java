/*
 * Builds rounds of positioned nodes for a knockout bracket. buildFromNames seeds names into a
 * power-of-two slot list, and buildFromPairs takes first-round pairs plus reported results. Both
 * fill a slot array, with null meaning a vacant place, and pass it to buildTree, which pairs
 * adjacent nodes round by round until one remains. The layout uses 31 pixels per first-round row
 * and 148 per round column.
 */
package org.solneren.workshop47mc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Lays out a single-elimination tournament bracket.
 */
public final class BracketBuilder {
	public record Node(int round, int index, int x, int topY, String label, boolean vacant) {
	}

	public record Bracket(List<List<Node>> rounds, int width, int height, int total) {
	}

	public record Result(int round, int match, int winner) {
	}

	public static Bracket buildFromNames(List<String> names) {
		if (names.size() > 1_024) throw new IllegalArgumentException("Bracket team count");
		if (names.isEmpty()) return new Bracket(List.of(), 32, 64, 0);
		int slots = 2;
		while (slots < names.size()) slots *= 2;
		String[] explicit = new String[slots];
		int half = slots / 2;
		for (int i = 0; i < names.size(); i++) {
			// The first half of the names take even slots and the rest take odd ones. For example,
			// 5 names in 8 slots put names 0-3 at 0, 2, 4 and 6 and name 4 at slot 1, so it faces
			// name 0 and the other three face vacancies.
			explicit[i < half ? i * 2 : (i - half) * 2 + 1] = names.get(i);
		}
		return buildTree(explicit, names.size(), List.of());
	}

	/** Rebuilds a tree from an explicit first-round pair list and reported match results. */
	public static Bracket buildFromPairs(List<List<String>> pairs, int total, List<Result> results) {
		if (pairs.size() > 512 || total < 0 || total > 1_024) {
			throw new IllegalArgumentException("Bracket size");
		}
		if (pairs.isEmpty()) {
			if (total != 0) throw new IllegalArgumentException("Missing pairs");
			return new Bracket(List.of(), 32, 64, 0);
		}
		String[] explicit = new String[pairs.size() * 2];
		int reported = 0;
		for (int i = 0; i < pairs.size(); i++) {
			if (pairs.get(i).size() != 2) throw new IllegalArgumentException("Bracket pair");
			for (int slot = 0; slot < 2; slot++) {
				String value = pairs.get(i).get(slot);
				// Null or blank entries stay vacant and do not count toward total.
				if (value == null || value.isBlank()) continue;
				explicit[i * 2 + slot] = value;
				reported++;
			}
		}
		if (reported != total) throw new IllegalArgumentException("Bracket count mismatch");
		return buildTree(explicit, total, results);
	}

	private static Bracket buildTree(String[] explicit, int total, List<Result> results) {
		Map<String, Integer> advance = new HashMap<>();
		for (Result result : results) {
			// winner indexes the first-round slot array, and -1 means the match ended with nobody
			// advancing. match has no upper bound, and a later result with the same round and
			// match overwrites an earlier one.
			if (result.round < 1 || result.match < 0
					|| result.winner < -1 || result.winner >= explicit.length) {
				throw new IllegalArgumentException("Bracket result");
			}
			advance.put(result.round + "/" + result.match, result.winner);
		}
		List<List<Node>> rounds = new ArrayList<>();
		List<Node> first = new ArrayList<>();
		for (int i = 0; i < explicit.length; i++) {
			first.add(new Node(0, i, 16, 28 + i * 31,
				Objects.requireNonNullElse(explicit[i], "Свободное место"),
				explicit[i] == null));
		}
		rounds.add(List.copyOf(first));
		int round = 1;
		while (rounds.getLast().size() > 1) {
			List<Node> previous = rounds.getLast();
			List<Node> current = new ArrayList<>();
			// Ceiling division: with an odd count the last node has no partner and passes through,
			// e.g. 3 pairs give 6, 3, 2 and 1 nodes.
			for (int i = 0; i < (previous.size() + 1) / 2; i++) {
				Node left = previous.get(i * 2);
				Node right = i * 2 + 1 < previous.size() ? previous.get(i * 2 + 1) : null;
				boolean vacant = left.vacant && (right == null || right.vacant);
				// A vacant side lets the other label advance. Otherwise the placeholder is named
				// from the previous round's size: 2 gives the final, up to 4 a semifinal, up to 8
				// a quarterfinal, and larger rounds a numbered stage, each followed by a match
				// number.
				String label = right == null ? left.label
					: left.vacant ? right.label
					: right.vacant ? left.label
					: previous.size() == 2 ? "Финал"
					: (previous.size() <= 4 ? "Полуфинал"
					: previous.size() <= 8 ? "Четвертьфинал" : "Этап " + round) + " №" + (i + 1);
				Integer reportedWinner = advance.get(round + "/" + i);
				// A reported result overrides the computed label with the winner's first-round
				// name, or a vacant place if that slot is empty.
				if (reportedWinner != null) {
					if (reportedWinner < 0) {
						label = "Матч завершён";
						vacant = true;
					} else {
						label = Objects.requireNonNullElse(
							explicit[reportedWinner],
							"Свободное место");
						vacant = explicit[reportedWinner] == null;
					}
				}
				current.add(new Node(round, i, 16 + round * 148,
					right == null ? left.topY : (left.topY + right.topY) / 2, label, vacant));
			}
			rounds.add(List.copyOf(current));
			round++;
		}
		// The width gives one 148-pixel column per round plus margin, and the height grows with
		// the first-round slot count.
		return new Bracket(List.copyOf(rounds), rounds.size() * 148 + 16,
			explicit.length * 31 + 45, total);
	}

	private BracketBuilder() {
	}
}
