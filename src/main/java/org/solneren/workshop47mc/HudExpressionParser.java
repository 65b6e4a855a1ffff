/*
 * Compiles a small arithmetic language into a DoubleUnaryOperator of animation time by recursive
 * descent. parseExpression handles + and -, parseTerm handles * and /, and parseFactor handles
 * signs, parentheses, numbers, time and math functions. The result is a lambda tree built once and
 * evaluated on each call, so text is never reparsed. All methods share one cursor, position, over
 * the lowercased and trimmed source, while depth bounds the recursion.
 */
package org.solneren.workshop47mc;

import java.util.Locale;
import java.util.function.DoubleUnaryOperator;
import java.util.regex.Pattern;

public final class HudExpressionParser {
	/**
	 * Matches an unsigned decimal with an optional fraction, or a leading-dot fraction, plus an
	 * optional exponent; compile lowercases first, so 1.5E3 matches too.
	 */
	private static final Pattern NUMBER = Pattern.compile(
			"(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:e[+-]?[0-9]+)?");

	private final String source;
	private int position;
	/**
	 * Count of parseFactor calls currently active.
	 */
	private int depth;

	private HudExpressionParser(String source) {
		this.source = source;
	}

	public static DoubleUnaryOperator compile(String source) {
		// The limit applies before trimming, so surrounding whitespace counts toward it.
		if (source.length() > 1024) {
			throw new IllegalArgumentException("HUD expression size");
		}
		var parser = new HudExpressionParser(source.toLowerCase(Locale.ROOT).trim());
		var result = parser.parseExpression();
		parser.skipWhitespace();
		// Rejects leftover text, such as the x in 2x, where the number match stops before the x.
		if (parser.position != parser.source.length()) {
			throw new IllegalArgumentException("HUD expression suffix");
		}
		return result;
	}

	private void skipWhitespace() {
		while (position < source.length() && Character.isWhitespace(source.charAt(position))) {
			position++;
		}
	}

	private boolean accept(char character) {
		skipWhitespace();
		if (position < source.length() && source.charAt(position) == character) {
			position++;
			return true;
		}
		return false;
	}

	private DoubleUnaryOperator parseExpression() {
		var result = parseTerm();
		while (true) {
			// left is captured on every iteration, so a-b-c builds (a-b)-c: 8-2-1 gives 5.
			var left = result;
			if (accept('+')) {
				var right = parseTerm();
				result = time -> left.applyAsDouble(time)
						+ right.applyAsDouble(time);
			} else if (accept('-')) {
				var right = parseTerm();
				result = time -> left.applyAsDouble(time)
						- right.applyAsDouble(time);
			} else {
				return result;
			}
		}
	}

	private DoubleUnaryOperator parseTerm() {
		var result = parseFactor();
		while (true) {
			var left = result;
			if (accept('*')) {
				var right = parseFactor();
				result = time -> left.applyAsDouble(time)
						* right.applyAsDouble(time);
			} else if (accept('/')) {
				var right = parseFactor();
				result = time -> left.applyAsDouble(time)
						/ right.applyAsDouble(time);
			} else {
				return result;
			}
		}
	}

	private DoubleUnaryOperator parseFactor() {
		// Every sign, parenthesis and function argument passes through here, so more than 64
		// nested levels fail; the finally block undoes the count on every exit, exceptions
		// included.
		if (++depth > 64) {
			throw new IllegalArgumentException("HUD expression depth");
		}
		try {
			if (accept('+')) {
				return parseFactor();
			}
			if (accept('-')) {
				var operand = parseFactor();
				return time -> -operand.applyAsDouble(time);
			}
			if (accept('(')) {
				var result = parseExpression();
				if (!accept(')')) {
					throw new IllegalArgumentException("HUD expression parentheses");
				}
				return result;
			}
			// The regex region starts at position, so whitespace must be skipped first.
			skipWhitespace();
			var numberMatcher = NUMBER.matcher(source);
			numberMatcher.region(position, source.length());
			if (numberMatcher.lookingAt()) {
				double parsedValue = Double.parseDouble(numberMatcher.group());
				// Also rejects values that overflow a float, so 1e39 fails although it fits a
				// double.
				if (!Double.isFinite(parsedValue) || !Float.isFinite((float) parsedValue)) {
					throw new IllegalArgumentException("HUD expression number");
				}
				position = numberMatcher.end();
				return time -> parsedValue;
			}
			int start = position;
			// Identifiers may contain letters, digits, dots and underscores, but cannot start with
			// a digit because numbers are tried first. Any other character leaves an empty
			// identifier, which is reported as unsupported.
			while (position < source.length()
					&& (Character.isLetterOrDigit(source.charAt(position))
							|| "._".indexOf(source.charAt(position)) >= 0)) {
				position++;
			}
			String identifier = source.substring(start, position);
			if (identifier.equals("query.anim_time")
					|| identifier.equals("q.anim_time")) {
				return time -> time;
			}
			if (identifier.equals("math.pi")) {
				return time -> Math.PI;
			}
			int arity = switch (identifier) {
				case "math.sin", "math.cos", "math.abs", "math.sqrt", "math.floor",
						"math.ceil", "math.round" -> 1;
				case "math.min", "math.max" -> 2;
				case "math.clamp" -> 3;
				default -> 0;
			};
			if (arity > 0) {
				if (!accept('(')) {
					throw new IllegalArgumentException("HUD expression function");
				}
				var arguments = new DoubleUnaryOperator[arity];
				for (int i = 0; i < arity; i++) {
					if (i > 0 && !accept(',')) {
						if (arity == 1) {
							throw new IllegalArgumentException("HUD expression arguments");
						}
						// Multi-argument functions may drop trailing arguments, which then become
						// 0: math.min(x) is min(x, 0), and math.clamp(x) is always 0.
						for (; i < arity; i++) {
							arguments[i] = time -> 0.0;
						}
						break;
					}
					arguments[i] = parseExpression();
				}
				if (!accept(')')) {
					throw new IllegalArgumentException("HUD expression function end");
				}
				var first = arguments[0];
				var second = arity > 1 ? arguments[1] : null;
				var third = arity > 2 ? arguments[2] : null;
				return switch (identifier) {
					// Trigonometry takes degrees, so math.sin(90) is 1.
					case "math.sin" -> time -> Math.sin(Math.toRadians(first.applyAsDouble(time)));
					case "math.cos" -> time -> Math.cos(Math.toRadians(first.applyAsDouble(time)));
					case "math.abs" -> time -> Math.abs(first.applyAsDouble(time));
					case "math.sqrt" -> time -> Math.sqrt(first.applyAsDouble(time));
					case "math.floor" -> time -> Math.floor(first.applyAsDouble(time));
					case "math.ceil" -> time -> Math.ceil(first.applyAsDouble(time));
					// Math.round rounds halves upward, so -2.5 gives -2.
					case "math.round" -> time -> (double) Math.round(first.applyAsDouble(time));
					case "math.min" -> time -> Math.min(first.applyAsDouble(time), second.applyAsDouble(time));
					case "math.max" -> time -> Math.max(first.applyAsDouble(time), second.applyAsDouble(time));
					// math.clamp(value, min, max) computes max(min, min(max, value)): clamp(5, 0,
					// 3) is 3, and if min exceeds max the result is min.
					default -> time -> {
						double value = first.applyAsDouble(time);
						return Math.max(second.applyAsDouble(time),
								Math.min(third.applyAsDouble(time), value));
					};
				};
			}
			throw new IllegalArgumentException(
					"Unsupported HUD expression: " + identifier);
		} finally {
			depth--;
		}
	}
}
